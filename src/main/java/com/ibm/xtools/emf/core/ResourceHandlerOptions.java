package com.ibm.xtools.emf.core;

/**
 * Encapsulates the option fields used when calling methods on resource handlers
 * 
 * @see IResourceHandler
 */
public final class ResourceHandlerOptions {

    /**
     * Common option for resource handlers which defer operations until save or load time. This
     * option, which is held on the <code>Resource</code>, should be used only by resource
     * handlers.
     */
    public static final String OPTION_DEFER = "option_defer"; //$NON-NLS-1$

    /**
     * Don't allow instantiation
     */
    private ResourceHandlerOptions() {
        // Only the Object constructor runs here; the class holds one constant and is never
        // instantiated.
        super();
    }
}
