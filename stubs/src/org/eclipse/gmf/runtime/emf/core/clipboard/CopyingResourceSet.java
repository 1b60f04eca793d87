/*
 * Stand-in for the GMF runtime's copying resource set, which no registry serves: maps original
 * resources to their copies.
 */
package org.eclipse.gmf.runtime.emf.core.clipboard;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class CopyingResourceSet extends ResourceSetImpl {

	private final Map resourcesMap = new HashMap();

	public Map getResourcesMap() {
		return resourcesMap;
	}
}
