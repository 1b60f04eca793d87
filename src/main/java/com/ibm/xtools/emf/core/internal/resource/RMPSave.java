/*
 * Extends the MSL save so that, once the inherited tokens are written, each signature occurrence
 * held by the resource is appended to the output document as a processing instruction.
 */
package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.internal.signature.SignatureOccurrence;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.gmf.runtime.emf.core.internal.resources.MSLSave;

public class RMPSave
		extends MSLSave {

	public RMPSave(XMLHelper helper) {
		super(helper);
		// Sets the inherited flush threshold to 1048576, that is 1024 × 1024.
		flushThreshold = 1048576;
	}

	/**
	 * Write the processing instruction of each SignatureOccurrence on a new line, skipping the
	 * NO_SIGNATURES marker.
	 */
	protected void writeSignatureOccurrences() {
		// The helper's resource must be an RMPResource, or this cast throws ClassCastException.
		Collection signatures = ((RMPResource) helper.getResource()).getSignatureOccurrence();
		Iterator i = signatures.iterator();
		while (i.hasNext()) {
			SignatureOccurrence s = (SignatureOccurrence) i.next();
			if (s != RMPResource.NO_SIGNATURES) {
				doc.add(s.getProcInstr());
				doc.addLine();
			}
		}
	}

	protected void writeTokens() {
		// The inherited tokens are written first, so the signature instructions follow them in the
		// document.
		super.writeTokens();
		writeSignatureOccurrences();
	}
}
