package com.ibm.xtools.emf.core.internal;

/**
 * Utility class which collects all the status codes specific to this plugin in one place.
 * <p>
 * There is sort of an enum specifying differnt types of status codes, and can be increased as the
 * plugin grows.
 */
public class StatusCodes {

    /**
     * Default OK status code.
     */
    public static final int OK = 0;

    /**
     * Code for problems associated with bad feature associations
     */
    public static final int BAD_FEATURE_ASSOCIATION = 100;

    /**
     * Code for more detailed {@link #BAD_FEATURE_ASSOCIATION}s.
     */
    public static final int FEATURE_REGISTRY_EXCEPTION = 101;

    /**
     * Status code for bad signatures.
     */
    public static final int BAD_SIGNATURE_OCCURRENCE = 102;

    /**
     * Represents a bad URI handler registration
     */
    public static final int BAD_URI_HANDLER_REGISTRATION = 103;

    /**
     * For bad resource handler registrations
     */
    public static final int BAD_RESOURCE_HANDLER_REGISTRATION = 104;

    /**
     * For bad ecore2xml registrations
     */
    public static final int BAD_ECORE2XML_REGISTRATION = 105;

    /**
     * For bad processing instruction encoding for signature occurrences.
     */
    public static final int BAD_SIGNATURE_PROC_INST_ENCODING = 106;

    /**
     * For bad signature header versions.
     */
    public static final int BAD_SIGNATURE_VERSION = 107;

    /**
     * For general exception cases that we would like logged, but nonetheless can be ignored.
     */
    public static final int IGNORED_EXCEPTION_WARNING = 9;

    /**
     * Don't allow instantiation. Static constants only.
     */
    private StatusCodes() {
        // The codes are plain ints handed to Log. Codes 100 to 107 are registration and signature
        // problems. IGNORED_EXCEPTION_WARNING is 9, outside that range. A new code must not reuse
        // a value already taken here, or log entries become ambiguous.
        super();
    }
}
