/*
 * Stand-in for the GMF runtime's shared editing domain, which no registry serves: one resource
 * set shared by its callers.
 */
package org.eclipse.gmf.runtime.emf.core.edit;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class MEditingDomain {

	public static final MEditingDomain INSTANCE = new MEditingDomain();

	private final ResourceSet resourceSet = new ResourceSetImpl();

	public ResourceSet getResourceSet() {
		return resourceSet;
	}
}
