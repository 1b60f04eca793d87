/*
 * Stand-in for the GMF runtime's copying resource, which no registry serves: saves the objects of
 * an original resource under its own URI and IDs, and registers itself as the original's copy in
 * its CopyingResourceSet.
 */
package org.eclipse.gmf.runtime.emf.core.clipboard;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIHelperImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class CopyingResource extends XMIResourceImpl {

	public static class CopyingHelper extends XMIHelperImpl {

		protected CopyingHelper(CopyingResource copyingResource, XMLResource resource) {
			super(resource);
		}
	}

	private final XMLResource xmlResource;

	private final CopyingResourceSet copyingResourceSet;

	public CopyingResource(XMLResource xmlResource, URI uri, CopyingResourceSet copyingResourceSet,
			boolean createNewIDs) {
		super(uri);
		this.xmlResource = xmlResource;
		this.copyingResourceSet = copyingResourceSet;
		copyingResourceSet.getResources().add(this);
		copyingResourceSet.getResourcesMap().put(xmlResource, this);
	}

	public XMLResource getXMLResource() {
		return xmlResource;
	}

	protected CopyingResourceSet getMslCopyingResourceSet() {
		return copyingResourceSet;
	}

	public EList getContents() {
		return xmlResource.getContents();
	}

	public String getURIFragment(EObject eObject) {
		String id = getID(eObject);
		return id != null ? id : xmlResource.getURIFragment(eObject);
	}
}
