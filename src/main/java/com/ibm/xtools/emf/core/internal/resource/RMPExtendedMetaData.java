package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.internal.Trace;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.mapping.ecore2xml.impl.Ecore2XMLRegistryImpl;
import org.eclipse.emf.mapping.ecore2xml.util.Ecore2XMLExtendedMetaData;

/**
 * <code>ExtendedMetaData</code> for RMP resources that records the schema
 * URIs used by a resource and keeps a namespace to EPackage mapping for the
 * registered XML maps.
 * 
 */
public class RMPExtendedMetaData
		extends Ecore2XMLExtendedMetaData {

	/**
	 * An XML map lookup for a namespace that has no XML map yet also records it as a schema URI
	 * of the current resource.
	 */
	private static class Registry
			extends Ecore2XMLRegistryImpl {

		private static final long serialVersionUID = -1228817415346629389L;
		private Map namespaceToEPkg = new HashMap();
		private RMPResource resource;

		/**
		 * Constructor.
		 * 
		 * 
		 */
		public Registry(RMPResource resource) {
			this.resource = resource;
		}

		/**
		 * Records the namespace URI as a schema URI of the resource the first
		 * time it is asked for, so its handlers are added once, and returns the
		 * XML map registered for it.
		 */
		public XMLResource.XMLMap getXMLMap(String nsURI) {
			if (nsURI != null && !containsKey(nsURI)) {
				// A resource must have been set, or a lookup with a non-null namespace fails here.
				resource.addSchemaURI(nsURI);
			}

			return (XMLResource.XMLMap) get(nsURI);
		}

		/**
		 * Adds an EPackage to the registry at the specified namespace.
		 * 
		 * @param namespace
		 *            The namespace for which the EPackage is to be added.
		 * @param ePkg
		 *            An EPackage that applies to the passed namespace, or
		 *            <code>null</code>.
		 */
		public void addNamespaceToEPkgMapping(String namespace, EPackage ePkg) {
			// A null EPackage is stored as is and reads back the same as an absent mapping.
			namespaceToEPkg.put(namespace, ePkg);
		}

		/**
		 * Returns the namespace/EPackage cached pair for the specified
		 * namespace. A <code>null</code> value is a possible return value. If
		 * the method returns <code>null</code>, then callers should consult
		 * the PackageRegistry.
		 * 
		 * @param namespace
		 *            A valid namespace, or <code>null</code>.
		 * @return A cached namespace/EPackage pair, or <code>null</code>.
		 */
		public EPackage getEPackage(String namespace) {
			return (EPackage) namespaceToEPkg.get(namespace);
		}
	}

	public RMPExtendedMetaData(RMPResource r) {
		// The resource must already belong to a resource set, whose package registry is used for
		// lookups.
		super(r.getResourceSet().getPackageRegistry(), new Registry(r));
		extendedMetaDataHolderCache = new HashMap();
	}

	public void addXmlMap(String nsURI, EPackage ePkg, XMLResource.XMLMap xmlMap) {
		// The XML map and the EPackage mapping are kept under the same namespace key.
		ecore2xmlRegistry.put(nsURI, xmlMap);
		((Registry) ecore2xmlRegistry).addNamespaceToEPkgMapping(nsURI, ePkg);
	}

	public EPackage getPackage(String namespace) {
		// The package registry is consulted first; the cached mapping is only a fallback when it
		// finds nothing.
		EPackage ePkg = super.getPackage(namespace);
		if (ePkg == null) {
			if (Trace.IS_TRACING) {
				Trace
					.ecore2xmlDispatch("Retrieving EPackage for namespace URI " + namespace); //$NON-NLS-1$
			}
			ePkg = ((Registry) ecore2xmlRegistry).getEPackage(namespace);
			if (ePkg != null && Trace.IS_TRACING) {
				Trace
					.ecore2xmlDispatch("Found EPackage for namespace URI in the registry."); //$NON-NLS-1$
			}
		}
		return ePkg;
	}

	/**
	 * Only the XML maps are cleared; namespace to EPackage mappings stay, so getPackage still
	 * finds them.
	 */
	public void clearEcore2XMLRegistry() {
		ecore2xmlRegistry.clear();
	}

	/**
	 * Schema URIs from later lookups are recorded on the new resource instead.
	 */
	public void setResource(RMPResource resource) {
		((Registry) ecore2xmlRegistry).resource = resource;
	}
}
