/*
 * Stand-in for the GMF runtime's utility, which no registry serves. A proxy URI reads
 * uri#fragment?encodedQualifiedName?; the id is the fragment, the qualified name is decoded from
 * between the question marks, the name is its last segment.
 */
package org.eclipse.gmf.runtime.emf.core.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class MSLUtil {

	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	public static String encodeQName(String qName) {
		try {
			return URLEncoder.encode(qName, ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getProxyID(EObject proxy) {
		String fragment = getFragment(proxy);
		int index = fragment == null ? -1 : fragment.indexOf('?');
		return index < 0 ? fragment : fragment.substring(0, index);
	}

	public static String getProxyQName(EObject proxy) {
		String fragment = getFragment(proxy);
		int start = fragment == null ? -1 : fragment.indexOf('?');
		int end = fragment == null ? -1 : fragment.lastIndexOf('?');
		if (start < 0 || end <= start) {
			return ""; //$NON-NLS-1$
		}
		try {
			return URLDecoder.decode(fragment.substring(start + 1, end), ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getProxyName(EObject proxy) {
		String qName = getProxyQName(proxy);
		int index = qName.lastIndexOf("::"); //$NON-NLS-1$
		return index < 0 ? qName : qName.substring(index + 2);
	}

	public static String getProxyClassID(EObject proxy) {
		return EcoreUtil.getURI(proxy.eClass()).toString();
	}

	public static EObject resolve(TransactionalEditingDomain domain, EObject proxy, boolean strict) {
		EObject resolved = EcoreUtil.resolve(proxy, domain.getResourceSet());
		return resolved.eIsProxy() ? null : resolved;
	}

	private static String getFragment(EObject proxy) {
		URI uri = ((InternalEObject) proxy).eProxyURI();
		return uri == null ? null : uri.fragment();
	}
}
