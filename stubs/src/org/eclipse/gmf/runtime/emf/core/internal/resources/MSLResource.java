/*
 * Stand-in for the GMF runtime's XMI resource, which no registry serves: objects get UUIDs, and
 * a load aborted by an AbortResourceLoadException surfaces as an IOWrappedException around it.
 */
package org.eclipse.gmf.runtime.emf.core.internal.resources;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class MSLResource extends XMIResourceImpl {

	public MSLResource(URI uri) {
		super(uri);
	}

	protected boolean useUUIDs() {
		return true;
	}

	protected XMLHelper createXMLHelper() {
		return new MSLHelper(this);
	}
}
