/*
 * Forwards an XML resource's load and save callbacks to an ordered list of handlers supplied at
 * construction. Only postLoad and preSave are forwarded, and preLoad and postSave do nothing. In
 * each pass, every handler gets the same copy of the options map, so changes made by one handler
 * are seen by later handlers but not by the caller's map. A handler that throws a RuntimeException
 * is recorded as an XMIException in the resource's error list, and the loop moves on to the next
 * handler.
 */
package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.internal.Trace;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * {@link org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler}that delegates
 * to a list of other resource handlers.
 * 
 */
public class DelegatingResourceHandler
		implements XMLResource.ResourceHandler {
	/**
	 * Elements are cast to XMLResource.ResourceHandler and called in iteration order. The list is
	 * stored by reference, not copied, so later changes to it affect later dispatches.
	 */
	private List handlers;

	public DelegatingResourceHandler(List handlers) {
		this.handlers = handlers;
	}

	public void postSave(XMLResource resource, OutputStream outputStream,
			Map options) {

	}

	public void preLoad(XMLResource resource, InputStream inputStream,
			Map options) {

	}

	public void postLoad(XMLResource resource, InputStream inputStream,
			Map options) {

		if (Trace.IS_TRACING) {
			Trace.rhDispatch("DelegatingResourceHandler: Beginning postLoad() phase"); //$NON-NLS-1$
		}

		// Copies the options so handlers can add or change entries without touching the caller's
		// map. A null options map fails here, before any handler runs.
		Map copiedOptions = new HashMap(options);

		// Delegate to the contributed resource handlers
		if (Trace.IS_TRACING) {
			Trace.rhDispatch("Delegate to contributed resource handlers"); //$NON-NLS-1$
		}
		for (Iterator it = handlers.iterator(); it.hasNext();) {
			XMLResource.ResourceHandler handler = (XMLResource.ResourceHandler) it
				.next();
			try {
				handler.postLoad(resource, inputStream, copiedOptions);
			} catch (RuntimeException e) {
				// Failures are caught per handler so one bad handler does not stop the rest. The
				// error is reported through the resource instead of propagating, with the
				// handler's class name in the message.
				resource.getErrors().add(
					new XMIException(MessageFormat.format(
						EmfCoreMessages.RMPResourceHandler_ResourceHandlerPostLoadFail,
						new Object[] {handler.getClass().getName()}), e));
			}
		}
		if (Trace.IS_TRACING) {
			Trace.rhDispatch("DelegatingResourceHandler: End of postLoad() phase"); //$NON-NLS-1$
		}
	}

	public void preSave(XMLResource resource, OutputStream outputStream,
			Map options) {

		if (Trace.IS_TRACING) {
			Trace.rhDispatch("DelegatingResourceHandler: Beginning preSave() phase"); //$NON-NLS-1$
		}

		// Same shared-copy rule as postLoad: all handlers in this pass see one mutable copy.
		Map copiedOptions = new HashMap(options);

		// Delegate to the contributed resource handlers
		if (Trace.IS_TRACING) {
			Trace.rhDispatch("Delegate to contributed resource handlers"); //$NON-NLS-1$
		}
		for (Iterator it = handlers.iterator(); it.hasNext();) {
			XMLResource.ResourceHandler handler = (XMLResource.ResourceHandler) it
				.next();
			try {
				handler.preSave(resource, outputStream, copiedOptions);
			} catch (RuntimeException e) {
				// Same per-handler isolation as postLoad, but using the pre-save failure message.
				resource.getErrors().add(
					new XMIException(MessageFormat.format(
						EmfCoreMessages.RMPResourceHandler_ResourceHandlerPreSaveFail,
						new Object[] {handler.getClass().getName()}), e));
			}
		}

		if (Trace.IS_TRACING) {
			Trace.rhDispatch("DelegatingResourceHandler: End of preSave() phase"); //$NON-NLS-1$
		}
	}

}
