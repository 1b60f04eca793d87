/*
 * Builds a descriptor for one signature from an Eclipse configuration element. It holds the
 * signature's id, its version and one FeatureDescription for each "feature-association" child. The
 * static factory checks the version attribute first and only then calls the private constructor.
 * When the version is invalid, it logs an error and returns null instead. The constructor copies
 * each child's name, url and version attributes and its text value into a FeatureDescription.
 */
package com.ibm.xtools.emf.core.internal.signature;

import com.ibm.xtools.emf.core.internal.Log;
import com.ibm.xtools.emf.core.internal.StatusCodes;
import com.ibm.xtools.emf.core.internal.Trace;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.PluginVersionIdentifier;

/**
 * Descriptor that stores details of the signature for easy access
 */
class SignatureDescriptor {

	private static final String A_SIGNATURE_ID = "id"; //$NON-NLS-1$
	private static final String A_SIGNATURE_VERSION = "version"; //$NON-NLS-1$
	private static final String E_FEATURE_ASSOCIATION = "feature-association"; //$NON-NLS-1$
	/**
	 * Same attribute name as A_SIGNATURE_VERSION, but it is read from each feature-association
	 * child rather than from the signature element.
	 */
	private static final String A_FEATURE_VERSION = "version"; //$NON-NLS-1$
	private static final String A_FEATURE_NAME = "name"; //$NON-NLS-1$
	private static final String A_FEATURE_URL = "url"; //$NON-NLS-1$

	private String id;
	private PluginVersionIdentifier version;
	private List featureDescriptions;

	private SignatureDescriptor(String id, PluginVersionIdentifier version, IConfigurationElement[] featureAssociations) {
		this.id = id;
		this.version = version;
		// The capacity matches the number of children, since exactly one description is added for
		// each child.
		this.featureDescriptions = new ArrayList(featureAssociations.length);

		FeatureDescription description;
		for (int i = 0; i < featureAssociations.length; i++) {
			description = new FeatureDescription();
			description.setName(featureAssociations[i].getAttribute(A_FEATURE_NAME));
			description.setInformationURL(featureAssociations[i].getAttribute(A_FEATURE_URL));
			description.setVersion(featureAssociations[i].getAttribute(A_FEATURE_VERSION));
			// The setters turn a null url or a null text value into an empty string, while a
			// missing name or version is stored as returned.
			description.setDescription(featureAssociations[i].getValue());
			featureDescriptions.add(description);
		}
	}

	/*
	 * Public API
	 */
	public String getId() {
		return id;
	}

	public PluginVersionIdentifier getVersion() {
		return version;
	}

	/*
	 * Package level API to the list of feature descriptors. This is protected by synchronising on the method.
	 */
	synchronized List getFeatureDescriptions() {
		// Hands back the internal list itself, so the lock covers only reading the reference and
		// not later use of the list.
		return featureDescriptions;
	}

	public static SignatureDescriptor createSignatureDescriptor(IConfigurationElement element) {

		if (Trace.IS_TRACING)
			Trace.sigReg(new StringBuffer("[SignatureDescriptor]Registering from plugin ")//$NON-NLS-1$
				.append(element.getNamespaceIdentifier()).toString());
		String versionStr = element.getAttribute(A_SIGNATURE_VERSION);
		// Validating first means only a checked string reaches the PluginVersionIdentifier
		// constructor.
		if (!(PluginVersionIdentifier.validateVersion(versionStr).isOK())) {
			Log
				.error(
					StatusCodes.BAD_SIGNATURE_VERSION,
					MessageFormat
						.format(EmfCoreMessages.SignatureDescriptor_BadSignatureVersion, element.getAttribute(A_SIGNATURE_ID), element
							.getNamespaceIdentifier()));
			// Callers must handle null, which marks a signature with a bad version.
			return null;
		}

		PluginVersionIdentifier version = new PluginVersionIdentifier(versionStr);
		return new SignatureDescriptor(element.getAttribute(A_SIGNATURE_ID), version, element
			.getChildren(E_FEATURE_ASSOCIATION));
	}
}
