/*
 * Stand-in for the GMF runtime's resource factory, which no registry serves. Subclasses create
 * the resources.
 */
package org.eclipse.gmf.runtime.emf.core.resources;

import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

public class GMFResourceFactory extends ResourceFactoryImpl {
}
