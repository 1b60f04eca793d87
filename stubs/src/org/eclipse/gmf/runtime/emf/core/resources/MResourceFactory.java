/*
 * Stand-in for the GMF runtime class, which no registry serves: the default load and save
 * options of its resources.
 */
package org.eclipse.gmf.runtime.emf.core.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMLResource;

public class MResourceFactory {

	private static final Map loadOptions = new HashMap();

	private static final Map saveOptions = new HashMap();

	static {
		loadOptions.put(XMLResource.OPTION_LAX_FEATURE_PROCESSING, Boolean.TRUE);
		saveOptions.put(XMLResource.OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
	}

	public static Map getDefaultLoadOptions() {
		return loadOptions;
	}

	public static Map getDefaultSaveOptions() {
		return saveOptions;
	}
}
