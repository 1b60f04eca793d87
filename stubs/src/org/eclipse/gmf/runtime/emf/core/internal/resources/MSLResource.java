/*
 * Stand-in for the GMF runtime's XMI resource, which no registry serves: objects get UUIDs, and
 * doUnload can be called on its own, as a load that restarts does.
 */
package org.eclipse.gmf.runtime.emf.core.internal.resources;

import java.util.ArrayList;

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

	protected void doUnload() {
		// unload() sets the contents being unloaded; a direct call sets them here
		boolean direct = unloadingContents == null;
		if (direct) {
			unloadingContents = new ArrayList(getContents());
		}
		try {
			super.doUnload();
		} finally {
			if (direct) {
				unloadingContents = null;
			}
		}
	}

	protected XMLHelper createXMLHelper() {
		return new MSLHelper(this);
	}
}
