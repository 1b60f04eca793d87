package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.collections.HashedCollectionFactory;
import com.ibm.xtools.emf.core.internal.signature.SignatureManager;
import com.ibm.xtools.emf.core.internal.signature.SignatureOccurrence;
import com.ibm.xtools.emf.core.resource.RMPResourceFactory;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLSave;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.gmf.runtime.emf.core.clipboard.CopyingResource;
import org.eclipse.gmf.runtime.emf.core.clipboard.CopyingResourceSet;
import org.eclipse.gmf.runtime.emf.core.internal.util.MSLUtil;
import org.eclipse.gmf.runtime.emf.core.util.EMFCoreUtil;

/**
 * This class extends the CopyingResource for correct encoding/decoding of model
 * references.
 * 
 */
public class RMPCopyingResource
		extends CopyingResource {
	protected class RMPCopyingHelper
			extends CopyingResource.CopyingHelper {

		/**
		 * Constructor.
		 * 
		 * 
		 */
		protected RMPCopyingHelper(RMPCopyingResource resource) {
			super(RMPCopyingResource.this, resource);
		}

		/**
		 * Overridden to append the encoded qualified name of the referenced
		 * object to the fragment of references into RMP resources. References
		 * into other resources use their plain encoded URI fragment.
		 */
		protected URI getHREF(Resource otherResource, EObject obj) {

			// A reference to an original resource is redirected to its copy in the copying
			// resource set when one exists. The map's values must be RMPCopyingResource or the
			// cast fails.
			if (!(otherResource instanceof RMPCopyingResource)) {
				RMPCopyingResource copyingResource =
					(RMPCopyingResource) getMslCopyingResourceSet()
						.getResourcesMap().get(otherResource);
				if (copyingResource != null) {
					otherResource = copyingResource;
				}
			}

			if (otherResource instanceof RMPCopyingResource
				|| otherResource instanceof RMPResource) {

				String qName = EMFCoreUtil.getQualifiedName(obj, true);

				// The href has the form uri#fragment?encodedQualifiedName?. Objects with an empty
				// qualified name fall through to the superclass href.
				if (qName.length() > 0) {
					StringBuffer buf =
						new StringBuffer(otherResource.getURIFragment(obj));
					buf.append('?');
					buf.append(MSLUtil.encodeQName(qName));
					buf.append('?');
					return otherResource.getURI().appendFragment(buf.toString());
				}
			} else if (!(otherResource instanceof RMPResource)) {
				String fragment = getURIFragment(otherResource, obj);
				// Encode the fragment so that it only uses characters valid for an href
				//
				fragment = URI.encodeFragment(fragment, false);
				return otherResource.getURI().appendFragment(fragment);
			}
			return super.getHREF(otherResource, obj);
		}
	}

	protected class RMPCopyingSave
			extends RMPSave {
		/**
		 * Constructor.
		 * 
		 * 
		 * @param helper
		 */
		protected RMPCopyingSave(XMLHelper helper) {
			super(helper);
		}

		/**
		 * Overridden to write the signature occurrences of the content types
		 * matching this resource's path, each on its own line.
		 */
		protected void writeSignatureOccurrences() {
			// Content types are matched on the URI path alone; every matching type contributes its
			// signature occurrences.
			IContentType[] contentTypes = Platform.getContentTypeManager()
				.findContentTypesFor(RMPCopyingResource.this.getURI().path());

			EditingDomain editingDomain = TransactionUtil.getEditingDomain(RMPCopyingResource.this);
			for (int i = 0; i < contentTypes.length; i++) {
				Iterator it = SignatureManager.getInstance()
					.getSignatureOccurrences(contentTypes[i], editingDomain)
					.iterator();

				while (it.hasNext()) {
					SignatureOccurrence aSigOcc = (SignatureOccurrence) it
						.next();
					// NO_SIGNATURES is a marker compared by identity and is never written.
					if (aSigOcc != RMPResource.NO_SIGNATURES) {
						doc.add(aSigOcc.getProcInstr());
						doc.addLine();
					}
				}
			}
		}

		/**
		 * Overridden to determine if EObject are all properly contained EList
		 * members of this resource. Returns 0 for an empty list, 1 if all
		 * values are in this resource and 2 otherwise.
		 */
		protected int sameDocMany(EObject o, EStructuralFeature f) {
			// basicIterator walks the list without resolving proxies, so unresolved entries are
			// seen as proxies and force a cross-document reference.
			InternalEList values = (InternalEList) helper.getValue(o, f);
			if (values.isEmpty()) {
				return 0;
			}

			// if any element is a proxy or not in this resource,
			// then we must treat as a cross-document reference
			for (Iterator i = values.basicIterator(); i.hasNext();) {
				EObject value = (EObject) i.next();
				if (value.eIsProxy() || !isInResource(value)) {
					return 2;
				}
			}

			return 1;
		}

		/**
		 * Overridden to determine whether the single-valued EObject is from a
		 * different resource. Returns 0 for no value, 1 if it is in this
		 * resource and 2 otherwise.
		 */
		protected int sameDocSingle(EObject o, EStructuralFeature f) {
			EObject value = (EObject) helper.getValue(o, f);
			if (value == null) {
				return 0;
			} else if (value.eIsProxy()) {
				return 2;
			} else {
				return isInResource(value)
					? 1
					: 2;
			}
		}

	}

	public RMPCopyingResource(XMLResource xmlResource, URI uri,
			CopyingResourceSet copyingResourceSet, boolean createNewIDs) {

		// IDs are set up after the superclass constructor, so the ID maps may still be null here;
		// the lazy getters create them.
		super(xmlResource, uri, copyingResourceSet, createNewIDs);

		if (createNewIDs) {
			createNewIDs();
		} else {
			copyIDs();
		}

		// Default save options are copied from a fresh resource made by RMPResourceFactory for the
		// same URI, which must be an RMPResource or the cast fails.
		setEncoding("UTF-8"); //$NON-NLS-1$
		getDefaultSaveOptions().putAll(
			((RMPResource) new RMPResourceFactory()
				.createResource(uri)).getDefaultSaveOptions());
	}

	private void createNewIDs() {
		Iterator it = EcoreUtil.getAllProperContents(getXMLResource(), true);
		while (it.hasNext()) {
			// Every properly contained object of the source resource gets a new UUID, so copies
			// never share IDs with the originals.
			setID((EObject) it.next(), EcoreUtil.generateUUID());
		}
	}

	private void copyIDs() {
		Map eObjectToIDMap = getEObjectToIDMap();
		Map idToEObjectMap = getIDToEObjectMap();

		XMLResource xmlResource = getXMLResource();

		for (Iterator i = EcoreUtil.getAllProperContents(xmlResource, true); i
			.hasNext();) {
			EObject eObject = (EObject) i.next();
			// The source resource's IDs are reused in both directions, so the copy can be looked
			// up by the original IDs.
			String id = xmlResource.getID(eObject);
			eObjectToIDMap.put(eObject, id);
			idToEObjectMap.put(id, eObject);
		}
	}

	/**
	 * Determines whether the specified <code>eObject</code> is contained in
	 * this resource.
	 * 
	 * @param eObject
	 *            an eobject--not a proxy
	 * @return <code>true</code> if <code>eObject</code> is contained in this
	 *         resource rather than a resource which is a sibling within a
	 *         shared resource set, <code>false</code> otherwise
	 */
	protected boolean isInResource(EObject eObject) {
		// The comparison is with the source XML resource being copied, not with this copying
		// resource.
		if (eObject.eResource() == getXMLResource()) {
			return true;
		}
		return false;
	}

	public Map getIDToEObjectMap() {
		if (idToEObjectMap == null) {
			idToEObjectMap = HashedCollectionFactory.createMap();
		}
		return idToEObjectMap;
	}

	public Map getEObjectToIDMap() {
		if (eObjectToIDMap == null) {
			eObjectToIDMap = HashedCollectionFactory.createMap();
		}
		return eObjectToIDMap;
	}

	protected XMLSave createXMLSave() {
		return new RMPCopyingSave(createXMLHelper());
	}

	protected XMLHelper createXMLHelper() {
		return new RMPCopyingHelper(this);
	}
}
