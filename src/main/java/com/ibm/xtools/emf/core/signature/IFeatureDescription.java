package com.ibm.xtools.emf.core.signature;

/**
 * Describes a feature that belongs to a signature: its name, version,
 * information URL and description.
 * 
 */
public interface IFeatureDescription {
	/**
	 * SignatureUtil treats an empty string from any getter here as missing information.
	 */
	String getName();
	String getVersion();
	String getInformationURL();
	String getDescription();
}
