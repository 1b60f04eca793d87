/*
 * Stand-in for the GMF runtime's helper, which no registry serves.
 */
package org.eclipse.gmf.runtime.emf.core.resources;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.emf.core.internal.resources.MSLHelper;

public class GMFHelper extends MSLHelper {

	public GMFHelper(XMLResource resource) {
		super(resource);
	}
}
