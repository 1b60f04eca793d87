/*
 * Stand-in for the GMF runtime's XMI save, which no registry serves: writeTokens is called after
 * the XML declaration and before the root element; by itself it writes nothing.
 */
package org.eclipse.gmf.runtime.emf.core.internal.resources;

import java.util.List;

import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMISaveImpl;

public class MSLSave extends XMISaveImpl {

	public MSLSave(XMLHelper helper) {
		super(helper);
	}

	public void traverse(List contents) {
		if (!toDOM) {
			if (declareXML) {
				doc.add("<?xml version=\"" + xmlVersion + "\" encoding=\"" + encoding + "\"?>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				doc.addLine();
				declareXML = false;
			}
			writeTokens();
		}
		super.traverse(contents);
	}

	protected void writeTokens() {
		// nothing of its own
	}
}
