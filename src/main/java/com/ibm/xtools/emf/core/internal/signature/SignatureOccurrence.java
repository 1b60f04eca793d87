/*
 * Represents a signature as an id, a version and a list of feature descriptions, and converts it
 * to and from the data of a processing instruction. createSignature parses the instruction data
 * into a DOM and builds one FeatureDescription per feature element. getProcInstr runs the reverse
 * path: it builds a signature element with one child per feature, filled in by fillInDetails, and
 * serializes it inside "<?target ... ?>". Both paths log any exception and return a fallback, null
 * or an empty string, instead of throwing. Equality and hashing use only id and version.
 */
package com.ibm.xtools.emf.core.internal.signature;

import com.ibm.xtools.emf.core.internal.Log;
import com.ibm.xtools.emf.core.internal.StatusCodes;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A signature as it occurs in an artifact: its id, version and features, written as one
 * processing instruction before the root element.
 */
public class SignatureOccurrence {

	/**
	 * Target of the processing instructions that hold signatures.
	 */
	private static final String PROC_INST_TARGET = "com.ibm.xtools.emf.core.signature"; //$NON-NLS-1$
	/**
	 * These names are shared by parsing and serializing, so changing one stops instructions
	 * written under the old name from being read.
	 */
	private static final String E_SIGNATURE = "signature"; //$NON-NLS-1$
	private static final String E_FEATURE = "feature"; //$NON-NLS-1$
	private static final String A_ID = "id"; //$NON-NLS-1$
	private static final String A_VERSION = "version"; //$NON-NLS-1$

	private String id;
	private PluginVersionIdentifier version;
	/**
	 * The package constructor stores the given list as is, and getFeatureDescriptions hands out
	 * that same list.
	 */
	private List featureDescriptions;

	public SignatureOccurrence(String id, PluginVersionIdentifier version) {
		// Starts with a fresh empty ArrayList, so features can be added through
		// getFeatureDescriptions.
		this(id, version, new ArrayList());
	}

	SignatureOccurrence(String id, PluginVersionIdentifier version, List featureDescriptions) {
		this.id = id;
		this.version = version;
		this.featureDescriptions = featureDescriptions;
	}

	/**
	 * Reads a signature from a processing instruction.
	 * 
	 * @return the signature, or <code>null</code> when the instruction is not a signature's or its
	 *         data can't be read (logged)
	 */
	public static SignatureOccurrence createSignature(String target, String data) {
		// Other targets return null without logging, so a caller can pass every processing
		// instruction it meets.
		if (!PROC_INST_TARGET.equals(target)) {
			return null;
		}
		try {
			// The data must be one well-formed element, such as <signature id="x"
			// version="1.0.0"/>. The root element's name is not checked.
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
				new InputSource(new StringReader(data))).getDocumentElement();
			List features = new ArrayList();
			// getElementsByTagName finds feature elements at any depth below the root, in document
			// order.
			NodeList children = element.getElementsByTagName(E_FEATURE);
			for (int i = 0; i < children.getLength(); i++) {
				features.add(new FeatureDescription((Element) children.item(i)));
			}
			// An exception from this step, including one from building the version, is caught
			// below. A missing id attribute yields an empty string.
			return new SignatureOccurrence(element.getAttribute(A_ID), new PluginVersionIdentifier(
				element.getAttribute(A_VERSION)), features);
		} catch (Exception e) {
			// The raw instruction data goes into the logged message, and null is returned.
			Log.error(StatusCodes.BAD_SIGNATURE_PROC_INST_ENCODING, MessageFormat.format(
				EmfCoreMessages.SignatureOccurence_BadSignatureProcInstEncoding, new Object[] {data}), e);
			return null;
		}
	}

	public String getId() {
		return id;
	}

	public PluginVersionIdentifier getVersion() {
		return version;
	}

	public List getFeatureDescriptions() {
		return featureDescriptions;
	}

	/**
	 * @return the whole processing instruction, or an empty string when it can't be serialized
	 *         (logged)
	 */
	public String getProcInstr() {
		try {
			// A new document is built on every call, so calls share no DOM state.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = document.createElement(E_SIGNATURE);
			element.setAttribute(A_ID, id);
			// toString gives the dotted form, which the copies write as version="2.0.0".
			element.setAttribute(A_VERSION, version.toString());
			for (Iterator i = featureDescriptions.iterator(); i.hasNext();) {
				Element feature = document.createElement(E_FEATURE);
				((FeatureDescription) i.next()).fillInDetails(feature);
				element.appendChild(feature);
			}
			document.appendChild(element);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The output is embedded inside a processing instruction, so an XML declaration there
			// would end up inside the instruction.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			// The serialized element follows the target after one space, giving the shape of
			// Models.SIGNATURE_PI: <?com.ibm.xtools.emf.core.signature <signature id="…"
			// version="…"/>?>.
			return new StringBuffer("<?").append(PROC_INST_TARGET).append(' ').append(writer) //$NON-NLS-1$
				.append("?>").toString(); //$NON-NLS-1$
		} catch (Exception e) {
			Log.error(StatusCodes.BAD_SIGNATURE_OCCURRENCE, MessageFormat.format(
				EmfCoreMessages.SignatureOccurrence_FailureToSerialize, new Object[] {this}), e);
			// On failure the caller gets an empty string, so writing the result adds nothing.
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Features are ignored, so two occurrences with the same id and version but different features
	 * are equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SignatureOccurrence)) {
			return false;
		}
		SignatureOccurrence other = (SignatureOccurrence) obj;
		return id.equals(other.id) && version.equals(other.version);
	}

	public int hashCode() {
		// Combines the same two fields that equals compares, which keeps hashCode consistent with
		// equals.
		return id.hashCode() ^ version.hashCode();
	}

	public String toString() {
		return new StringBuffer("Signature:").append(id).append(" version:").append(version) //$NON-NLS-1$ //$NON-NLS-2$
			.toString();
	}
}
