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
    public static final String DEBUG = new StringBuffer().append(
        EmfCorePlugin.getDefault().getBundle().getSymbolicName()).append("/debug").toString();//$NON-NLS-1$

    /** /debug/exceptions/catching */
    public static final String EXCEPTIONS_CATCHING = new StringBuffer().append(DEBUG).append(
        "/exceptions/catching").toString();//$NON-NLS-1$

    /** /debug/exceptions/throwing */
    public static final String EXCEPTIONS_THROWING = new StringBuffer().append(DEBUG).append(
        "/exceptions/throwing").toString();//$NON-NLS-1$

    /** /debug/methods/entering */
    public static final String METHODS_ENTERING = new StringBuffer().append(DEBUG).append(
        "/methods/entering").toString();//$NON-NLS-1$

    /** /debug/methods/exiting */
    public static final String METHODS_EXITING = new StringBuffer().append(DEBUG).append(
        "/methods/exiting").toString();//$NON-NLS-1$

    /** /debug/backwardcompat/registration */
    public static final String BACKWARD_COMPAT_REGISTRATION = new StringBuffer().append(DEBUG)
        .append("/backwardcompat/registration").toString();//$NON-NLS-1$

    /** /debug/signature/registration */
    public static final String SIGNATURE_REGISTRATION = new StringBuffer().append(DEBUG).append(
        "/signature/registration").toString();//$NON-NLS-1$

    /** /debug/backwardcompat/resourcehandlerdispatch */
    public static final String RESOURCE_HANDLER_DISPATCH = new StringBuffer().append(DEBUG).append(
        "/backwardcompat/resourcehandlerdispatch").toString();//$NON-NLS-1$

    /** /debug/backwardcompat/uriconverterdispatch */
    public static final String URICONVERT_DISPATCH = new StringBuffer().append(DEBUG).append(
        "/backwardcompat/uriconverterdispatch").toString();//$NON-NLS-1$

    /** /debug/backwardcompat/ecore2xmldispatch */
    public static final String ECORE2XML_DISPATCH = new StringBuffer().append(DEBUG).append(
        "/backwardcompat/ecore2xmldispatch").toString();//$NON-NLS-1$

    /** /debug/signature/details */
    public static final String SIGNATURE_DETAIL = new StringBuffer().append(DEBUG).append(
        "/signature/details").toString();//$NON-NLS-1$

    /** /debug/resource/internalstate */
    public static final String RESOURCE_STATE = new StringBuffer().append(DEBUG).append(
        "/resource/internalstate").toString();//$NON-NLS-1$

}
