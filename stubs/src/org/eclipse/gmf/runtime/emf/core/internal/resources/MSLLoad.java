/*
 * Stand-in for the GMF runtime's XMI load, which no registry serves: parses with an MSLHandler
 * and turns an aborted parse into an IOWrappedException around the AbortResourceLoadException.
 */
package org.eclipse.gmf.runtime.emf.core.internal.resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.SAXWrapper;
import org.eclipse.emf.ecore.xmi.impl.XMILoadImpl;
import org.eclipse.gmf.runtime.emf.core.resources.AbortResourceLoadException;
import org.xml.sax.helpers.DefaultHandler;

public class MSLLoad extends XMILoadImpl {

	public MSLLoad(XMLHelper helper) {
		super(helper);
	}

	public void load(XMLResource resource, InputStream inputStream, Map options)
			throws IOException {
		try {
			super.load(resource, inputStream, options);
		} catch (AbortResourceLoadException e) {
			throw new Resource.IOWrappedException(e);
		}
	}

	protected DefaultHandler makeDefaultHandler() {
		return new SAXWrapper(new MSLHandler(resource, helper, options));
	}
}
