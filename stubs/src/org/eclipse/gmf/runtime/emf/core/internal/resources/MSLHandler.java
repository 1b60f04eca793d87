/*
 * Stand-in for the GMF runtime's SAX XMI handler, which no registry serves. While the load
 * option "ABORT_ON_ERROR" is TRUE an error aborts the load with an AbortResourceLoadException
 * caused by that error. Proxy fragments are decoded, unless taken without decoding.
 */
package org.eclipse.gmf.runtime.emf.core.internal.resources;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.SAXXMIHandler;
import org.eclipse.gmf.runtime.emf.core.resources.AbortResourceLoadException;

public class MSLHandler extends SAXXMIHandler {

	private final boolean abortOnError;

	public MSLHandler(XMLResource xmiResource, XMLHelper helper, Map options) {
		super(xmiResource, helper, options);
		abortOnError = Boolean.TRUE.equals(options.get("ABORT_ON_ERROR")); //$NON-NLS-1$
	}

	public void error(XMIException e) {
		if (abortOnError) {
			throw new AbortResourceLoadException(e);
		}
		super.error(e);
	}

	protected void handleProxy(InternalEObject proxy, String uriLiteral) {
		super.handleProxy(proxy, uriLiteral);
		URI uri = proxy.eProxyURI();
		if (uri.hasFragment()) {
			proxy.eSetProxyURI(uri.trimFragment().appendFragment(URI.decode(uri.fragment())));
		}
	}

	protected void handleProxyWithoutDecoding(InternalEObject proxy, String uriLiteral) {
		super.handleProxy(proxy, uriLiteral);
	}
}
