package com.ibm.xtools.emf.core.internal.signature;

import com.ibm.xtools.emf.core.signature.IFeatureDescription;

import org.w3c.dom.Element;

/**
 * Name, version, information URL and description of a feature, read from and written to a DOM
 * element.
 */
public class FeatureDescription
		implements IFeatureDescription {

	private static final String NAME_ATTR = "name"; //$NON-NLS-1$
	private static final String VERSION_ATTR = "version"; //$NON-NLS-1$
	private static final String URL_ATTR = "url"; //$NON-NLS-1$
	private static final String DESCR_ATTR = "description"; //$NON-NLS-1$

	private String name;
	private String version;
	private String url;
	private String description;

	FeatureDescription() {
		// do nothing
	}

	/**
	 * Attempts to load and parse the feature description from
	 * the specified DOM Element.
	 * 
	 * @param element DOM Element containing the feature description.
	 */
	FeatureDescription(Element element) {
		// A DOM getAttribute returns an empty string for a missing attribute, so none of these
		// fields is null after this constructor.
		name = element.getAttribute(NAME_ATTR);
		version = element.getAttribute(VERSION_ATTR);
		url = element.getAttribute(URL_ATTR);
		description = element.getAttribute(DESCR_ATTR);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getInformationURL() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String toString() {
		return new StringBuffer("Feature:").append(name).append(" version:").append(version) //$NON-NLS-1$ //$NON-NLS-2$
			.toString();
	}

	/**
	 * Attempts to fill in the information from this Feature
	 * into the specified Element.
	 * 
	 * @param element Element into which the feature information should
	 *            be put.
	 */
	void fillInDetails(Element element) {
		// Name and version are written even when unset. URL and description are omitted only when
		// null, which the setters and the DOM constructor never produce.
		element.setAttribute(NAME_ATTR, name);
		element.setAttribute(VERSION_ATTR, version);
		if (url != null)
			element.setAttribute(URL_ATTR, url);
		if (description != null)
			element.setAttribute(DESCR_ATTR, description);
	}

	/**
	 * Null is normalized to an empty string; setName and setVersion do no such normalization.
	 */
	void setDescription(String description) {
		if (description == null)
			this.description = ""; //$NON-NLS-1$
		else
			this.description = description;
	}

	void setName(String name) {
		this.name = name;
	}

	void setVersion(String version) {
		this.version = version;
	}

	void setInformationURL(String url) {
		if (url == null)
			this.url = ""; //$NON-NLS-1$
		else
			this.url = url;
	}

}
