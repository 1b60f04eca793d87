package com.ibm.xtools.emf.core.signature;

import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;
import com.ibm.xtools.emf.core.internal.signature.SignatureOccurrence;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource.Diagnostic;

/**
 * Represents a warning from a resource that specified a signature
 * that is not recognized by this version of the software.
 * 
 */
public final class UnknownSignatureDiagnostic
	implements Diagnostic
{
	private SignatureOccurrence signature;
	private URI resourceURI;
	
	/**
	 * signature and resourceURI must be non-null, because getMessage, getLocation and
	 * getFeatureDescriptions dereference them.
	 */
	public UnknownSignatureDiagnostic(SignatureOccurrence signature, URI resourceURI) {
		this.signature = signature;
		this.resourceURI = resourceURI;
	}

	/**
	 * Returns a localized message indicating that this signature has a problem.
	 */
	public String getMessage() {
		// The message identifies the signature by its id only. Feature details are available from
		// getFeatureDescriptions.
		return MessageFormat.format(EmfCoreMessages.UnknownSignatureDiagnostic_MissingSignatureMsg, signature.getId());
	}

	/**
	 * Returns the URI of the resource that contained this signature, as a string.
	 * 
	 * @see org.eclipse.emf.ecore.resource.Resource.Diagnostic#getLocation()
	 */
	public String getLocation() {
		return resourceURI.toString();
	}

	/**
	 * Returns zero.
	 * 
	 * @see org.eclipse.emf.ecore.resource.Resource.Diagnostic#getLine()
	 */
	public int getLine() {
		// No document position is recorded for a signature, so line and column are always zero.
		return 0;
	}

	/**
	 * Returns zero.
	 * 
	 * @see org.eclipse.emf.ecore.resource.Resource.Diagnostic#getColumn()
	 */
	public int getColumn() {
		return 0;
	}

	/**
	 * Obtains the feature descriptions of the signature.
	 * The returned collection is <b>not</b> modifiable.
	 * 
	 * @see com.ibm.xtools.emf.core.signature.IFeatureDescription 
	 * 
	 * @return an unmodifiable collection of IFeatureDescription objects.
	 */
	public Collection getFeatureDescriptions() {
		// A new read-only view is made on each call. It still reflects later changes to the
		// signature's own list.
		return Collections.unmodifiableList(signature.getFeatureDescriptions());
	}

}
