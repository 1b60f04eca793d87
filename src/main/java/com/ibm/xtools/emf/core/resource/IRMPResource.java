package com.ibm.xtools.emf.core.resource;

import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Extension of <code>Resource</code> that adds public support for
 * additional methods.
 * 
 */
public interface IRMPResource extends Resource {

	/**
	 * Resource option that causes the resource to preserve the version of
	 * the content it was loaded with.
	 */
	public static final String OPTION_PRESERVE_CONTENT_VERSION = new String(
		"OPTION_PRESERVE_CONTENT_VERSION"); //$NON-NLS-1$
	
	/**
	 * Queries whether the loaded content is of an older version than
	 * this software.
	 * 
	 * @return <code>true</code> if is an older version than the current
	 *      program
	 */
	boolean isOlderArtifactVersion();
	
	/**
	 * Obtains the store of resource handlers for the given class.
	 * 
	 * @param clazz an object of interest to obtain the map from
	 * @return the Map of Object-to-ResourceHandler objects handlers.
	 */
	Map getResourceHandlerStore(Class clazz);
}
