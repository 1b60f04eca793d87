package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.IURIHandler;
import com.ibm.xtools.emf.core.internal.Trace;
import com.ibm.xtools.emf.core.internal.version.VersionManager;
import com.ibm.xtools.emf.core.resource.IRMPResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMIException;

/**
 * The RMPURIHandler dispatches the listing of version specific scheme and signature handlers at runtime.
 * 
 * 
 */
public class RMPURIHandler implements IURIHandler {

    /**
     * The list of cached scheme handlers
     */
    private Map schemeHandlersMap = new HashMap();

    /**
     * The map of cached scheme specific signatures converters indexed by scheme
     */
    private Map signatureSchemeHandlersMap = new HashMap();

    /**
     * The list of signature handlers that ANY URI will be passed through.
     */
    private List signatureHandlers = new ArrayList();

    /**
     * The list of cached revert scheme handlers
     */
    private Map revertSchemeHandlers = new HashMap();

    /**
     * A default URI handler, meant to be returned when no URI handler is found. Caching this default
     * handler allows us to avoid repeated queries of version manager for a given scheme.
     */
    private static final IURIHandler DEFAULT_HANDLER = new IURIHandler() {

        // Returning the very same instance lets the identity checks in convert and revert treat
        // the URI as unchanged, so the next handler in line gets its turn.
        public URI convert(URI original, IRMPResource resource) {
            return original;
        }

        public URI revert(URI newFormatURI, IRMPResource resource) {
            return newFormatURI;
        }
    };

    /**
     * Runs three stages in order: the scheme handler for the original scheme, then the first
     * signature handler registered for the resulting scheme that changes the URI, then the first
     * general signature handler that changes it. Revert runs the same stages in reverse order.
     */
    public URI convert(URI original, IRMPResource resource) {
        if (Trace.IS_TRACING) {
            Trace.uhDispatch("Beginning conversion of URI " + original); //$NON-NLS-1$
        }

        // The resource must be an RMPResource or the cast throws. A fresh list is written back
        // only if it ends up non-empty.
        List deferredErrors = ((RMPResource) resource).deferredErrors;
        if (deferredErrors == null) {
            deferredErrors = new ArrayList();
        }

        String originalScheme = original.scheme();
        IURIHandler handler = (IURIHandler) schemeHandlersMap.get(originalScheme);
        if (handler == null) {
            // Try the extension point
            if (Trace.IS_TRACING) {
                Trace.uhDispatch("Could not find local cache of a URI handler for scheme " + originalScheme); //$NON-NLS-1$
            }

            // A missing handler is replaced by DEFAULT_HANDLER and cached like a real one, so the
            // version manager is asked at most once per scheme.
            handler = VersionManager.getInstance().getURIHandler(originalScheme);
            if (handler == null) {
                if (Trace.IS_TRACING) {
                    Trace.uhDispatch("Could not find URI handler for scheme " + originalScheme + " registered against the extension point."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                handler = DEFAULT_HANDLER;
            } else if (Trace.IS_TRACING) {
                Trace.uhDispatch("URI converter found for scheme " + originalScheme + " registered against the extension point"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Cache the scheme handler
            addSchemeHandler(resource, handler, originalScheme);
        }

        // Let the scheme handler handle it
        URI retVal = null;
        // Snapshot of the error count, so that only errors the handler adds during this call are
        // moved to the deferred list.
        int errorCount = resource.getErrors().size();
        try {
            try {
                retVal = handler.convert(original, resource);
            } catch (RuntimeException re) {
                // Error in converting. Cloak this as an XMI error.
                deferredErrors.add(new XMIException(re));
                // Set the handler as default, so future attempts to read will work
                schemeHandlersMap.put(originalScheme, DEFAULT_HANDLER);
                // Falls back to the unconverted URI. The scheme is now mapped to DEFAULT_HANDLER,
                // so the failing handler is not called again for this scheme.
                retVal = original;
            }
        } finally {
            // removeAll drops every error equal to any deferred entry, including entries deferred
            // by earlier stages, not just the ones added since errorCount.
            if (errorCount < resource.getErrors().size()) {
                for (int i = errorCount; i < resource.getErrors().size(); i++) {
                    Object error = resource.getErrors().get(i);
                    // Store all of the scheme handler errors in the deferred list
                    deferredErrors.add(error);
                }
                // Now, remove these from the saved list, to prevent saving errors.
                resource.getErrors().removeAll(deferredErrors);
            }
        }

        // Re-register in case the scheme converted
        revertSchemeHandlers.put(retVal.scheme(), handler);

        if (Trace.IS_TRACING) {
            Trace.uhDispatch("URI converted from " + original + " to " + retVal + " by scheme handler."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        // Now, let's see if anyone else wants to convert the new scheme
        List signatureSchemeHandlers = (List) signatureSchemeHandlersMap.get(retVal.scheme());
        if (signatureSchemeHandlers != null) {
            if (Trace.IS_TRACING) {
                Trace.uhDispatch("Discovered signature handlers for scheme " + retVal.scheme()); //$NON-NLS-1$
            }

            // A ListIterator is used so that i.remove() can drop a failing handler from the shared
            // per-scheme list, which affects every later convert and revert.
            for (ListIterator i = signatureSchemeHandlers.listIterator(); i.hasNext();) {
                IURIHandler sigSchemeHandler = (IURIHandler) i.next();
                URI newURI = null;
                errorCount = resource.getErrors().size();
                try {
                    try {
                        newURI = sigSchemeHandler.convert(retVal, resource);
                    } catch (RuntimeException re) {
                        deferredErrors.add(new XMIException(re));
                        // Drop the failing handler from future lookups
                        i.remove();
                        newURI = retVal;
                    }
                } finally {
                    if (errorCount < resource.getErrors().size()) {
                        for (int j = errorCount; j < resource.getErrors().size(); j++) {
                            Object error = resource.getErrors().get(j);
                            // Store all of the scheme handler errors in the deferred list
                            deferredErrors.add(error);
                        }
                        // Now, remove these from the saved list, to prevent saving errors.
                        resource.getErrors().removeAll(deferredErrors);
                    }
                }

                // Compares by identity. A handler that returns an equal but distinct URI counts as
                // a conversion and ends this stage.
                if (newURI == retVal) {
                    // Unchanged, let the next converter try
                    continue;
                }

                if (Trace.IS_TRACING) {
                    Trace.uhDispatch("A signature scheme handler has converted the URI from " + retVal + " to " + newURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                // Only the first converting handler applies; the general signature handlers then
                // see its result.
                retVal = newURI;
                break;
            }
        }

        // Now, give the signature handlers a shot at it
        for (ListIterator i = signatureHandlers.listIterator(); i.hasNext();) {
            IURIHandler sigHandler = (IURIHandler) i.next();
            URI newURI = null;
            // General signature handlers run for every URI whatever its scheme, after any
            // scheme-specific signature handler.
            errorCount = resource.getErrors().size();

            try {
                try {
                    newURI = sigHandler.convert(retVal, resource);
                } catch (RuntimeException re) {
                    deferredErrors.add(new XMIException(re));
                    // Drop the failing handler from future lookups
                    i.remove();
                    newURI = retVal;
                }
            } finally {
                if (errorCount < resource.getErrors().size()) {
                    for (int j = errorCount; j < resource.getErrors().size(); j++) {
                        Object error = resource.getErrors().get(j);
                        // Store all of the signature handler errors in the deferred list
                        deferredErrors.add(error);
                    }
                    // Now, remove these from the saved list, to prevent saving errors.
                    resource.getErrors().removeAll(deferredErrors);
                }
            }
            if (newURI == retVal) {
                // Unchanged, let the next converter try
                continue;
            }

            if (Trace.IS_TRACING) {
                Trace.uhDispatch("A signature handler has converted the URI from " + retVal + " to " + newURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            retVal = newURI;
            break;
        }

        // Later calls pick up this list through the same field and append to it.
        if (!deferredErrors.isEmpty()) {
            // Store the deferred errors on the resource
            ((RMPResource) resource).deferredErrors = deferredErrors;
        }
        return retVal;
    }

    /**
     * Unlike convert, errors go straight onto the resource and failing handlers stay registered.
     */
    public URI revert(URI newFormatURI, IRMPResource resource) {
        if (Trace.IS_TRACING) {
            Trace.uhDispatch("Beginning revert of URI " + newFormatURI); //$NON-NLS-1$
        }
        URI retVal = newFormatURI;

        // Pass everyone through the signature handlers

        for (Iterator i = signatureHandlers.iterator(); i.hasNext();) {
            IURIHandler sigHandler = (IURIHandler) i.next();

            URI newURI = null;
            try {
                newURI = sigHandler.revert(retVal, resource);
            } catch (RuntimeException re) {
                // Error in converting. Cloak this as an XMI error.
                resource.getErrors().add(new XMIException(re));
                newURI = retVal;
            }
            if (newURI == retVal) {
                // Unchanged, let the next converter try
                continue;
            }

            if (Trace.IS_TRACING) {
                Trace.uhDispatch("A signature handler has converted the URI from " + retVal + " to " + newURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            retVal = newURI;
            break;
        }

        // Pass the new or unconverted URI through the signature scheme handlers, if any
        List signatureSchemeHandlers = (List) signatureSchemeHandlersMap.get(retVal.scheme());
        if (signatureSchemeHandlers != null) {
            if (Trace.IS_TRACING) {
                Trace.uhDispatch("Signature handers were found for the scheme " + retVal.scheme()); //$NON-NLS-1$
            }

            for (Iterator i = signatureSchemeHandlers.iterator(); i.hasNext();) {
                IURIHandler sigSchemeHandler = (IURIHandler) i.next();
                URI newURI = null;

                try {
                    newURI = sigSchemeHandler.revert(retVal, resource);
                } catch (RuntimeException re) {
                    // Error in converting. Cloak this as an XMI error.
                    resource.getErrors().add(new XMIException(re));
                    newURI = retVal;
                }

                if (newURI == retVal) {
                    // Unchanged, let the next converter try
                    continue;
                }

                if (Trace.IS_TRACING) {
                    Trace.uhDispatch("A signature scheme handler has converted the URI from " + retVal + " to " + newURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                retVal = newURI;
                break;
            }
        }

        // Look up the scheme handler for the original scheme
        IURIHandler handler = (IURIHandler) revertSchemeHandlers.get(retVal.scheme());
        // A scheme that no convert call has produced gets DEFAULT_HANDLER cached. A later convert
        // that yields that scheme overwrites the entry.
        if (handler == null) {
            handler = DEFAULT_HANDLER;
            revertSchemeHandlers.put(retVal.scheme(), handler);
        }

        URI newURI = null;
        try {
            newURI = handler.revert(retVal, resource);
        } catch (RuntimeException re) {
            // Error in converting. Cloak this as an XMI error.
            resource.getErrors().add(new XMIException(re));
            newURI = retVal;
        }

        // DEFAULT_HANDLER returns its input unchanged, so it is not traced as a conversion.
        if (handler != DEFAULT_HANDLER && Trace.IS_TRACING) {
            Trace.uhDispatch("A scheme handler has converted the URI from " + retVal + " to " + newURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        retVal = newURI;

        return retVal;
    }

    /**
     * Registration order is the order in which handlers are tried. The class must match ArrayList
     * exactly: any other list, including a subclass, is added to the general list as a handler.
     * Element 0 must be the scheme String and element 1 the handler.
     */
    protected void addSignatureHandlers(Collection uriHandlers) {
        for (Iterator i = uriHandlers.iterator(); i.hasNext();) {
            Object o = i.next();
            // Scheme specific signature handlers are represented as an ArrayList
            // in the format {SCHEME, URIHANDLER}
            if (o.getClass() == ArrayList.class) {
                ArrayList list = (ArrayList) o;
                addSignatureSchemeHandler((IURIHandler) list.get(1), (String) list.get(0));
            } else {
                signatureHandlers.add(o);
            }

        }
    }

    protected void addSignatureSchemeHandler(IURIHandler handler, String scheme) {
        List handlers = (List) signatureSchemeHandlersMap.get(scheme);
        if (handlers == null) {
            handlers = new ArrayList();
            signatureSchemeHandlersMap.put(scheme, handlers);
        }
        handlers.add(handler);
    }

    protected void addSchemeHandler(IRMPResource resource, IURIHandler handler, String fromScheme) {
        schemeHandlersMap.put(fromScheme, handler);
    }
}
