package com.ibm.xtools.emf.core.internal;

/**
 * A private class implementation to hold the debug options
 */
public final class DebugOptions {

    /**
     * Don't allow instantiation.
     */
    private DebugOptions() {
        // The constants below are built when this class first loads. EmfCorePlugin.getDefault()
        // must already return the plug-in by then, or the DEBUG initializer calls getBundle() on
        // null and the class fails to load. Every option is DEBUG plus a fixed suffix. For
        // example, EXCEPTIONS_CATCHING is "<bundle symbolic name>/debug/exceptions/catching".
        super();
    }

    /**
     * Debug options location strings
     */
    public static final String DEBUG = EmfCorePlugin.getDefault().getBundle().getSymbolicName()
        + "/debug";//$NON-NLS-1$

    /** /debug/exceptions/catching */
    public static final String EXCEPTIONS_CATCHING = DEBUG + "/exceptions/catching";//$NON-NLS-1$

    /** /debug/exceptions/throwing */
    public static final String EXCEPTIONS_THROWING = DEBUG + "/exceptions/throwing";//$NON-NLS-1$

    /** /debug/methods/entering */
    public static final String METHODS_ENTERING = DEBUG + "/methods/entering";//$NON-NLS-1$

    /** /debug/methods/exiting */
    public static final String METHODS_EXITING = DEBUG + "/methods/exiting";//$NON-NLS-1$

    /** /debug/backwardcompat/registration */
    public static final String BACKWARD_COMPAT_REGISTRATION = DEBUG + "/backwardcompat/registration";//$NON-NLS-1$

    /** /debug/signature/registration */
    public static final String SIGNATURE_REGISTRATION = DEBUG + "/signature/registration";//$NON-NLS-1$

    /** /debug/backwardcompat/resourcehandlerdispatch */
    public static final String RESOURCE_HANDLER_DISPATCH = DEBUG + "/backwardcompat/resourcehandlerdispatch";//$NON-NLS-1$

    /** /debug/backwardcompat/uriconverterdispatch */
    public static final String URICONVERT_DISPATCH = DEBUG + "/backwardcompat/uriconverterdispatch";//$NON-NLS-1$

    /** /debug/backwardcompat/ecore2xmldispatch */
    public static final String ECORE2XML_DISPATCH = DEBUG + "/backwardcompat/ecore2xmldispatch";//$NON-NLS-1$

    /** /debug/signature/details */
    public static final String SIGNATURE_DETAIL = DEBUG + "/signature/details";//$NON-NLS-1$

    /** /debug/resource/internalstate */
    public static final String RESOURCE_STATE = DEBUG + "/resource/internalstate";//$NON-NLS-1$

}
