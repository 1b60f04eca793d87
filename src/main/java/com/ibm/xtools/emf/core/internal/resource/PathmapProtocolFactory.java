package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.resource.RMPResourceFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory;

/**
 * Resource factory supporting the pathmap protocol by delegating to the
 * factory registered for the URI's extension or its normalized form.
 * 
 */
public class PathmapProtocolFactory
		implements Resource.Factory, IExtendedResourceFactory {
	/**
	 * The global registry is used, so factories registered anywhere in the platform are found
	 * here.
	 */
	private static Resource.Factory.Registry registry =
		Resource.Factory.Registry.INSTANCE;

	/**
	 * Normalizes a pathmap URI using the URI converter of the shared editing
	 * domain's resource set.
	 * 
	 * @param uri
	 * @return The normalized URI.
	 */
	private URI normalizePathmapURI(URI uri) {

		// Normalization always uses the shared MEditingDomain resource set's converter, not the
		// converter of the set that owns the resource.
		final URIConverter uriConverter =
			MEditingDomain.INSTANCE.getResourceSet().getURIConverter();
		return uriConverter.normalize(uri);

	}

	/**
	 * Lookup order: the registered factory for the file extension, then the registry's factory for
	 * the normalized URI, then a new RMPResourceFactory. A null URI, or one with no extension and
	 * no change on normalization, gets the default.
	 */
	private Resource.Factory getResourceFactory(URI uri) {

		if (uri != null) {
			// Look in extension to factory map
			//
			String extension = uri.fileExtension();

			if (extension != null && extension.length() > 0) {
				Object resultObj =
					registry.getExtensionToFactoryMap().get(extension);
				// A descriptor is turned into a factory on every lookup; the created factory is
				// not stored back in the map.
				if (resultObj instanceof Resource.Factory.Descriptor) {
					resultObj =
						((Resource.Factory.Descriptor) resultObj)
							.createFactory();
				}
				if (resultObj instanceof Resource.Factory) {
					return (Resource.Factory) resultObj;
				}
			}

			URI normalizedUri = normalizePathmapURI(uri);

			// Only a URI that normalization actually changed gets a second lookup.
			if (!uri.equals(normalizedUri)) {
				Object resultObj = registry.getFactory(normalizedUri);
				if (resultObj instanceof Resource.Factory) {
					return (Resource.Factory) resultObj;
				}
			}
		}
		return new RMPResourceFactory();
	}

	public Resource createResource(URI uri) {
		return getResourceFactory(uri).createResource(uri);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory#getProxyClassID(org.eclipse.emf.ecore.EObject)
	 */
	public String getProxyClassID(EObject proxy) {
		// The proxy must be an InternalEObject. A non-proxy has a null proxy URI, so it is handled
		// by the default factory.
		URI proxyURI = ((InternalEObject) proxy).eProxyURI();
		Resource.Factory factory = getResourceFactory(proxyURI);
		if (factory instanceof IExtendedResourceFactory) {
			return ((IExtendedResourceFactory) factory).getProxyClassID(proxy);
		} else {
			// Fall back to the default resource factory
			return new RMPResourceFactory().getProxyClassID(proxy);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory#getProxyID(org.eclipse.emf.ecore.EObject)
	 */
	public String getProxyID(EObject proxy) {
		URI proxyURI = ((InternalEObject) proxy).eProxyURI();
		Resource.Factory factory = getResourceFactory(proxyURI);
		if (factory instanceof IExtendedResourceFactory) {
			return ((IExtendedResourceFactory) factory).getProxyID(proxy);
		} else {
			// Fall back to the default resource factory
			return new RMPResourceFactory().getProxyID(proxy);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory#getProxyName(org.eclipse.emf.ecore.EObject)
	 */
	public String getProxyName(EObject proxy) {
		URI proxyURI = ((InternalEObject) proxy).eProxyURI();
		Resource.Factory factory = getResourceFactory(proxyURI);
		if (factory instanceof IExtendedResourceFactory) {
			return ((IExtendedResourceFactory) factory).getProxyName(proxy);
		} else {
			// Fall back to the default resource factory
			return new RMPResourceFactory().getProxyName(proxy);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory#getProxyQualifiedName(org.eclipse.emf.ecore.EObject)
	 */
	public String getProxyQualifiedName(EObject proxy) {
		URI proxyURI = ((InternalEObject) proxy).eProxyURI();
		Resource.Factory factory = getResourceFactory(proxyURI);
		if (factory instanceof IExtendedResourceFactory) {
			return ((IExtendedResourceFactory) factory)
				.getProxyQualifiedName(proxy);
		} else {
			// Fall back to the default resource factory
			return new RMPResourceFactory().getProxyQualifiedName(proxy);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory#resolve(org.eclipse.emf.transaction.TransactionalEditingDomain,
	 *      org.eclipse.emf.ecore.EObject)
	 */
	public EObject resolve(TransactionalEditingDomain domain, EObject proxy) {

		URI proxyURI = ((InternalEObject) proxy).eProxyURI();

		Resource.Factory factory = getResourceFactory(proxyURI);

		if (factory instanceof IExtendedResourceFactory) {
			return ((IExtendedResourceFactory) factory).resolve(domain, proxy);
		}

		// Fall back to the default resource factory
		return new RMPResourceFactory().resolve(domain, proxy);
	}
}
