/*
 * Stand-in for the GMF runtime's utility, which no registry serves: the qualified name of an
 * object is its name behind those of its named containers, joined by "::"; empty when the object
 * has no name.
 */
package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class EMFCoreUtil {

	private static final String SEPARATOR = "::"; //$NON-NLS-1$

	public static String getQualifiedName(EObject eObject, boolean formatted) {
		String name = getName(eObject);
		if (name.length() == 0) {
			return name;
		}
		StringBuffer qName = new StringBuffer(name);
		for (EObject container = eObject.eContainer(); container != null; container = container.eContainer()) {
			String containerName = getName(container);
			if (containerName.length() > 0) {
				qName.insert(0, SEPARATOR).insert(0, containerName);
			}
		}
		return qName.toString();
	}

	private static String getName(EObject eObject) {
		EStructuralFeature feature = eObject.eClass().getEStructuralFeature("name"); //$NON-NLS-1$
		Object name = feature == null ? null : eObject.eGet(feature);
		return name instanceof String ? (String) name : ""; //$NON-NLS-1$
	}
}
