/*
 * Holds the plugin's localized message strings as public static fields, which Eclipse's NLS fills
 * from the properties bundle named by BUNDLE_NAME when the class is first loaded. Each field is
 * matched to a bundle key by its own name, so renaming a field also means renaming its key in the
 * bundle.
 */
package com.ibm.xtools.emf.core.internal.l10n;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings for the emf.core plugin.
 */
public class EmfCoreMessages
		extends NLS {
	/**
	 * Bundle name of these resources
	 */
	private static final String BUNDLE_NAME = "com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages"; //$NON-NLS-1$

	/**
	 * Initialize externalized strings
	 */
	static {
		// Runs once during class initialization, so the fields are already filled from the bundle
		// before any caller can read them.
		NLS.initializeMessages(BUNDLE_NAME, EmfCoreMessages.class);
	}

	// general
	public static String SignatureDescriptor_BadFeatureAssociation;

	public static String SignatureDescriptor_FeatureRegistryProblem;

	public static String SignatureDescriptor_FeatureRefResolutionProblem;

	public static String UnknownSignatureDiagnostic_MissingSignatureMsg;

	public static String VersionManager_URIHandlerInstantiationError;

	public static String VersionManager_URIHandlerRegistrationTypeError;

	public static String VersionManager_URIHandlerRegistrationTooMany;

	public static String VersionManager_ResourceHandlerInstantiationError;

	public static String VersionManager_ResourceHandlerRegistrationTypeError;

	public static String VersionManager_ResourceHandlerRegistrationTooMany;

	public static String VersionManager_Ecore2XMLRegistrationDocumentPluginNotFound;

	public static String VersionManager_Ecore2XMLRegistrationDocumentInvalid;

	public static String VersionManager_Ecore2XMLRegistrationIncorrectNumberOfSchemas;

	public static String VersionManager_Ecore2XMLRegistrationDestinationEPackageNotFound;

	public static String VersionManager_Ecore2XMLRegistrationDocumentNotFound;

	public static String SignatureDescriptor_BadSignatureVersion;

	public static String SignatureOccurence_BadSignatureProcInstEncoding;

	public static String SignatureOccurrence_FailureToSerialize;

	public static String SignatureUtil_MissingFeatureDescription;

	public static String SignatureUtil_MissingFeatureNoInformation;

	public static String SignatureUtil_MissingFeatureMessage;

	// license check
	public static String EmfCore_LicenseCheck_feature;

	public static String EmfCore_LicenseCheck_version;

	/**
	 * Formatted with MessageFormat by DelegatingResourceHandler.postLoad, with the failing
	 * handler's class name as argument {0}.
	 */
	public static String RMPResourceHandler_ResourceHandlerPostLoadFail;

	/**
	 * Formatted the same way by DelegatingResourceHandler.preSave, again with the handler's class
	 * name as {0}.
	 */
	public static String RMPResourceHandler_ResourceHandlerPreSaveFail;

	public static String ResourceHandlerManager_load_resourceHandler_ERROR_;
}
