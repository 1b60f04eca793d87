package com.ibm.xtools.emf.core.internal;

/**
 * Each method routes a message to GMF tracing under its own option from DebugOptions, with a
 * bracketed tag in front. Callers test IS_TRACING first so message strings are not built when
 * tracing is off. EmfCorePlugin.start() sets IS_TRACING once from the DEBUG option.
 */
public class Trace {

    /**
     * Global boolean flag, for quickly checking whether tracing is enabled. This is initialized upon
     * plug-in start-up. Do not call the <code>Trace</code> methods unless this is true.
     */
    public static boolean IS_TRACING = false;

    /**
     * Traces back compatibility registration messages
     * 
     * @param message
     *            message to trace out
     */
    public static void bcReg(String message) {
        // The tag and message are joined with no space. For example, "x" is traced as
        // "[BackwardCompatRegistration]x".
        org.eclipse.gmf.runtime.common.core.util.Trace
            .trace(EmfCorePlugin.getDefault(), DebugOptions.BACKWARD_COMPAT_REGISTRATION,
                "[BackwardCompatRegistration]" + message); //$NON-NLS-1$
    }

    /**
     * Traces signature registration messages
     * 
     * @param message
     *            message to trace out
     */
    public static void sigReg(String message) {
        org.eclipse.gmf.runtime.common.core.util.Trace.trace(EmfCorePlugin.getDefault(),
            DebugOptions.SIGNATURE_REGISTRATION, "[SignatureRegistration]" + message); //$NON-NLS-1$
    }

    /**
     * Traces when a resource handler is invoked by the version manager
     * 
     * @param message
     *            message to trace out
     */
    public static void rhDispatch(String message) {
        // The option lives under the backwardcompat path even though the tag says
        // ResourceHandlerDispatch.
        org.eclipse.gmf.runtime.common.core.util.Trace.trace(EmfCorePlugin.getDefault(),
            DebugOptions.RESOURCE_HANDLER_DISPATCH, "[ResourceHandlerDispatch]" + message); //$NON-NLS-1$
    }

    /**
     * Traces when a URI handler is invoked by the version manager
     * 
     * @param message
     *            message to trace out
     */
    public static void uhDispatch(String message) {
        org.eclipse.gmf.runtime.common.core.util.Trace.trace(EmfCorePlugin.getDefault(),
            DebugOptions.URICONVERT_DISPATCH, "[URIConvertDispatch]" + message); //$NON-NLS-1$
    }

    /**
     * Traces when we are dispatching to our overriding ecore2xml registration in
     * {@link com.ibm.xtools.emf.core.internal.resource.RMPExtendedMetaData}
     * 
     * @param message
     *            message to trace out
     */
    public static void ecore2xmlDispatch(String message) {
        // RMPExtendedMetaData.getPackage calls this when the superclass finds no EPackage for a
        // namespace.
        org.eclipse.gmf.runtime.common.core.util.Trace.trace(EmfCorePlugin.getDefault(),
            DebugOptions.ECORE2XML_DISPATCH, "[Ecore2XMLDispatch]" + message); //$NON-NLS-1$
    }

    /**
     * Traces details of signature occurrence usage
     * 
     * @param message
     *            message to trace out
     */
    public static void sigDetails(String message) {
        org.eclipse.gmf.runtime.common.core.util.Trace.trace(EmfCorePlugin.getDefault(),
            DebugOptions.SIGNATURE_DETAIL, "[SignatureDetails]" + message); //$NON-NLS-1$
    }

    /**
     * Traces details of the state of a resource
     * 
     * @param message
     *            message to trace out
     */
    public static void resState(String message) {
        // The tag is "[Resource]", shorter than the option name RESOURCE_STATE.
        org.eclipse.gmf.runtime.common.core.util.Trace.trace(EmfCorePlugin.getDefault(),
            DebugOptions.RESOURCE_STATE, "[Resource]" + message); //$NON-NLS-1$
    }
}
