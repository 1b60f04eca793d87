package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.ResourceHandlerOptions;
import com.ibm.xtools.emf.core.internal.Trace;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Manages the notifications for signatures that are handling load and
 * save time operations on a particular resource.
 */
public class RMPResourceHandler
	implements XMLResource.ResourceHandler {

	/**
	 * Version resource handlers of the schema.
	 */
	protected List schemaHandlers;

	/**
	 * Signature resource handlers of the signature currently going into play.
	 */
	protected List signatureHandlers;

	/**
	 * Creates an empty, multi-mode resource handler.
	 */
	public RMPResourceHandler() {

		schemaHandlers = new ArrayList();
		signatureHandlers = new ArrayList();
	}

	public void preLoad(XMLResource resource, InputStream inputStream,
		Map options) {

		// Empty
	}

	public void postLoad(XMLResource resource, InputStream inputStream,
		Map options) {

		if (Trace.IS_TRACING) {
			Trace.rhDispatch("Beginning postLoad() phase"); //$NON-NLS-1$
		}
		// The resource handlers need their own copy of the options
		Map copiedOptions = new HashMap(options);

		// Schema handlers should be visited from lowest to highest,
		// and signatures should be ordered lower to higher precedence.
		// Implement a defer protocol for version resource handlers that
		// need to be notified after another signature resource handler.
		List handlers = null;
		List deferred = new ArrayList();
		int passes = 0;

		// Visit schema handlers first...
		handlers = schemaHandlers;
		do {
			deferred.clear();
			if (Trace.IS_TRACING) {
				Trace.rhDispatch("Schema handler pass " + passes); //$NON-NLS-1$
			}
			Iterator i = handlers.iterator();
			while (i.hasNext()) {
				XMLResource.ResourceHandler handler = (XMLResource.ResourceHandler) i.next();
				try {
					// Each handler signals deferral by putting Boolean.TRUE under OPTION_DEFER
					// in the shared options map. Deferred handlers run again on the next pass, in
					// their original order.
					handler.postLoad(resource, inputStream, copiedOptions);
				}
				catch (RuntimeException e) {
					// A failing handler is recorded in the resource's errors instead of stopping
					// the load, so the remaining handlers still run.
					resource.getErrors().add(
						new XMIException(MessageFormat.format(
							EmfCoreMessages.RMPResourceHandler_ResourceHandlerPostLoadFail,
							new Object[] {handler.getClass().getName()}), e));
				}
				if (Boolean.TRUE.equals(copiedOptions.get(ResourceHandlerOptions.OPTION_DEFER))) {
					if (Trace.IS_TRACING) {
						Trace.rhDispatch("Handler defers for another pass"); //$NON-NLS-1$
					}
					deferred.add(handler);
				}
				// The flag is cleared after every handler, so one handler's deferral never carries
				// over to the next.
				copiedOptions.remove(ResourceHandlerOptions.OPTION_DEFER);
			}
			handlers = new ArrayList(deferred);
			++passes;
		} while (deferred.size() > 0 && passes <= schemaHandlers.size());

		// Visit signatures next...
		handlers = signatureHandlers;
		passes = 0;
		do {
			deferred.clear();
			if (Trace.IS_TRACING) {
				Trace.rhDispatch("Signature handler pass " + passes); //$NON-NLS-1$
			}
			Iterator i = handlers.iterator();
			while (i.hasNext()) {
				XMLResource.ResourceHandler handler = (XMLResource.ResourceHandler) i.next();
				try {
					handler.postLoad(resource, inputStream, copiedOptions);
				}
				catch (RuntimeException e) {
					resource.getErrors().add(
						new XMIException(MessageFormat.format(
							EmfCoreMessages.RMPResourceHandler_ResourceHandlerPostLoadFail,
							new Object[] {handler.getClass().getName()}), e));
				}
				if (Boolean.TRUE.equals(copiedOptions.get(ResourceHandlerOptions.OPTION_DEFER))) {
					if (Trace.IS_TRACING) {
						Trace.rhDispatch("Handler defers for another pass"); //$NON-NLS-1$
					}
					deferred.add(handler);

				}
				copiedOptions.remove(ResourceHandlerOptions.OPTION_DEFER);
			}
			handlers = new ArrayList(deferred);
			++passes;
		} while (deferred.size() > 0 && passes <= signatureHandlers.size());
		if (Trace.IS_TRACING) {
			Trace.rhDispatch("End of postLoad() phase"); //$NON-NLS-1$
		}
	}

	public void preSave(XMLResource resource, OutputStream outputStream,
		Map options) {

		if (Trace.IS_TRACING) {
			Trace.rhDispatch("Beginning preSave() phase"); //$NON-NLS-1$
		}
		// The resource handlers need their own copy of the options
		Map copiedOptions = new HashMap(options);

		// Schema handlers should be visited from lowest to highest,
		// and signatures should be ordered higher to lower precedence.
		// Implement a defer protocol for version resource handlers that
		// need to be notified after another signature resource handler.
		List handlers = null;
		List deferred = new ArrayList();
		int passes = 0;

		// Visit signatures first, from the last added to the first...
		handlers = new ArrayList(signatureHandlers);
		Collections.reverse(handlers);
		do {
			deferred.clear();
			if (Trace.IS_TRACING) {
				Trace.rhDispatch("Signature handler pass " + passes); //$NON-NLS-1$
			}
			Iterator i = handlers.iterator();
			while (i.hasNext()) {
				XMLResource.ResourceHandler handler = (XMLResource.ResourceHandler) i.next();
				try {
					handler.preSave(resource, outputStream, copiedOptions);
				}
				catch (RuntimeException e) {
					// Save-time failures are also collected as resource errors so that the save
					// can continue.
					resource.getErrors().add(
						new XMIException(MessageFormat.format(
							EmfCoreMessages.RMPResourceHandler_ResourceHandlerPreSaveFail,
							new Object[] {handler.getClass().getName()}), e));
				}
				if (Boolean.TRUE.equals(copiedOptions.get(ResourceHandlerOptions.OPTION_DEFER))) {
					if (Trace.IS_TRACING) {
						Trace.rhDispatch("Handler defers for another pass"); //$NON-NLS-1$
					}
					deferred.add(handler);
				}
				copiedOptions.remove(ResourceHandlerOptions.OPTION_DEFER);
			}
			handlers = new ArrayList(deferred);
			++passes;
		} while (deferred.size() > 0 && passes <= signatureHandlers.size());
		deferred.clear();

		// Visit schema handlers next...
		passes = 0;
		handlers = schemaHandlers;
		do {
			deferred.clear();
			if (Trace.IS_TRACING) {
				Trace.rhDispatch("Schema handler pass " + passes); //$NON-NLS-1$
			}
			Iterator i = handlers.iterator();
			while (i.hasNext()) {
				XMLResource.ResourceHandler handler = (XMLResource.ResourceHandler) i.next();
				try {
					handler.preSave(resource, outputStream, copiedOptions);
				}
				catch (RuntimeException e) {
					resource.getErrors().add(
						new XMIException(MessageFormat.format(
							EmfCoreMessages.RMPResourceHandler_ResourceHandlerPreSaveFail,
							new Object[] {handler.getClass().getName()}), e));
				}
				if (Boolean.TRUE.equals(copiedOptions.get(ResourceHandlerOptions.OPTION_DEFER))) {
					if (Trace.IS_TRACING) {
						Trace.rhDispatch("Handler defers for another pass"); //$NON-NLS-1$
					}
					deferred.add(handler);
				}
				copiedOptions.remove(ResourceHandlerOptions.OPTION_DEFER);

			}
			handlers = new ArrayList(deferred);
			++passes;
		} while (deferred.size() > 0 && passes <= schemaHandlers.size());
		if (Trace.IS_TRACING) {
			Trace.rhDispatch("End of preSave() phase"); //$NON-NLS-1$
		}
	}

	public void postSave(XMLResource resource, OutputStream outputStream,
		Map options) {

		// Empty
	}

	/**
	 * Adds a number of signatures resource handlers to the current
	 * signature collection.
	 * 
	 * @param resourceHandlers the handlers of the version.
	 */
	public void addSignatureHandlers(Collection resourceHandlers) {

		// Handlers are called in the order they are added on load, and in reverse order on save.
		signatureHandlers.addAll(resourceHandlers);
	}

	/**
	 * Adds a schema resource handler to the schema handler collection.
	 * 
	 * @param resourceHandler the handlers of the version.
	 */
	public void addSchemaHandler(XMLResource.ResourceHandler resourceHandler) {

		schemaHandlers.add(resourceHandler);
	}

}
