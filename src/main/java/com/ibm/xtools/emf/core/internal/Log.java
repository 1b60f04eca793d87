package com.ibm.xtools.emf.core.internal;

/**
 * Utility class to provide access to the {@link org.eclipse.core.runtime.ILog} in a simpler form.
 * This is just a short cut class to {@link org.eclipse.gmf.runtime.common.core.util.Log}
 * 
 */
public class Log
        extends org.eclipse.gmf.runtime.common.core.util.Log {

    /**
     * Logs a error.
     * 
     * @param code
     *            a status code
     * @param message
     *            a human readable error message
     */
    public static void error(int code, String message) {
        // The plug-in comes from getDefault(), which is null before construction and after stop().
        error(EmfCorePlugin.getDefault(), code, message);
    }

    /**
     * Logs a error.
     * 
     * @param code
     *            a status code
     * @param message
     *            a human readable error message
     * @param throwable
     *            an error
     */
    public static void error(int code, String message, Throwable throwable) {
        // This passes the throwable along to GMF logging, using the same plug-in lookup as the
        // other overloads.
        error(EmfCorePlugin.getDefault(), code, message, throwable);
    }

    /**
     * Logs a warning.
     * 
     * @param code
     *            a status code
     * @param message
     *            a human readable error message
     */
    public static void warning(int code, String message) {
        // This is the warning counterpart; it has no throwable overload here.
        warning(EmfCorePlugin.getDefault(), code, message);
    }

}
