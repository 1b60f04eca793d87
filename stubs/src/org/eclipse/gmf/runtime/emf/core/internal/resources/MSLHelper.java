/*
 * Stand-in for the GMF runtime's helper, which no registry serves: hrefs carry encoded
 * fragments, unless asked for without encoding.
 */
package org.eclipse.gmf.runtime.emf.core.internal.resources;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;

public class MSLHelper extends XMIHelperImpl {

	public MSLHelper(XMLResource resource) {
		super(resource);
	}

	public String getHREF(EObject obj) {
		String href = getHREFNotEncoded(obj);
		int index = href == null ? -1 : href.indexOf('#');
		if (index < 0) {
			return href;
		}
		return href.substring(0, index + 1) + URI.encodeFragment(href.substring(index + 1), false);
	}

	public String getHREFNotEncoded(EObject obj) {
		return super.getHREF(obj);
	}
}
