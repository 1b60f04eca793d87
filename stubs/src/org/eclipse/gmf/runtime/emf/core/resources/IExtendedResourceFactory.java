/*
 * Stand-in for the GMF runtime interface, which no registry serves: a resource factory that
 * answers questions about proxies of its resources.
 */
package org.eclipse.gmf.runtime.emf.core.resources;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public interface IExtendedResourceFactory {

	String getProxyClassID(EObject proxy);

	String getProxyID(EObject proxy);

	String getProxyName(EObject proxy);

	String getProxyQualifiedName(EObject proxy);

	EObject resolve(TransactionalEditingDomain domain, EObject proxy);
}
