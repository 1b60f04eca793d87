/*
 * Supplies the URI handlers, resource handlers and resource factory that the client bundle
 * registers. Most handlers append a tag to the shared events list as they run, so a test can see
 * which callbacks ran and in what order. The URI handlers rewrite a last segment or a prefix, and
 * each revert undoes its convert. Nothing here clears events, so a reader must reset or offset it
 * between runs.
 */
package com.ibm.xtools.emf.core.tests;

import com.ibm.xtools.emf.core.IURIHandler;
import com.ibm.xtools.emf.core.ResourceHandlerOptions;
import com.ibm.xtools.emf.core.resource.IRMPResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.BasicResourceHandler;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory;

/** The handlers that the client bundle registers; each records what it was asked to do. */
public final class Handlers {

	/**
	 * A plain static ArrayList, shared by all handlers and not synchronized.
	 */
	static final List<String> events = new ArrayList<String>();

	/** Renames old.tmodel to renamed.tmodel and back. */
	public static class RenameURIHandler implements IURIHandler {
		public URI convert(URI uri, IRMPResource resource) {
			return replaceLastSegment(uri, "old.tmodel", "renamed.tmodel");
		}

		public URI revert(URI uri, IRMPResource resource) {
			return replaceLastSegment(uri, "renamed.tmodel", "old.tmodel");
		}

		private static URI replaceLastSegment(URI uri, String from, String to) {
			// file:/x/old.tmodel#_b1 becomes file:/x/renamed.tmodel#_b1, with the fragment
			// appended again after the segment is replaced. Any other last segment returns the URI
			// unchanged.
			return from.equals(uri.lastSegment()) ? uri.trimSegments(1).appendSegment(to).appendFragment(uri.fragment()) : uri;
		}
	}

	/** Replaces one prefix of a URI by another and back. */
	static class PrefixURIHandler implements IURIHandler {
		private final String from;
		private final String to;

		PrefixURIHandler(String from, String to) {
			this.from = from;
			this.to = to;
		}

		public URI convert(URI uri, IRMPResource resource) {
			return uri.toString().startsWith(from) ? URI.createURI(to + uri.toString().substring(from.length())) : uri;
		}

		public URI revert(URI uri, IRMPResource resource) {
			return uri.toString().startsWith(to) ? URI.createURI(from + uri.toString().substring(to.length())) : uri;
		}
	}

	/** Registered against a signature and the archive scheme. */
	public static class ArchiveURIHandler extends PrefixURIHandler {
		public ArchiveURIHandler() {
			super("store://v1/", "store://v2/");
		}
	}

	/** Registered against the legacy scheme alone. */
	public static class LegacySchemeURIHandler extends PrefixURIHandler {
		public LegacySchemeURIHandler() {
			super("legacy:/", "current:/");
		}
	}

	public static class ThrowingURIHandler implements IURIHandler {
		/**
		 * Records the call before throwing, so a test can tell that the handler was reached even
		 * though the conversion fails.
		 */
		public URI convert(URI uri, IRMPResource resource) {
			events.add("throwing.convert");
			throw new IllegalStateException("cannot convert " + uri);
		}

		public URI revert(URI uri, IRMPResource resource) {
			// Revert does nothing, so only convert fails.
			return uri;
		}
	}

	/** Asks for a second pass once per load, and keeps a note in its store. */
	public static class DeferringResourceHandler extends BasicResourceHandler {
		public void postLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options) {
			events.add("defer.postLoad");
			// The store is per resource and per handler class. put returns null only when
			// "deferred" was absent, so OPTION_DEFER is set once for each store.
			Map store = ((IRMPResource) resource).getResourceHandlerStore(getClass());
			if (store.put("deferred", Boolean.TRUE) == null) {
				((Map) options).put(ResourceHandlerOptions.OPTION_DEFER, Boolean.TRUE);
			}
		}

		public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
			events.add("defer.preSave");
		}
	}

	public static class ThrowingResourceHandler extends BasicResourceHandler {
		public void postLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options) {
			events.add("throwing.postLoad");
			// Records before throwing, so the event shows the callback ran even though it failed.
			throw new IllegalStateException("postLoad fails");
		}

		public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
			events.add("throwing.preSave");
			throw new IllegalStateException("preSave fails");
		}
	}

	/** Renames the library while it is saved. */
	public static class RenamingResourceHandler extends BasicResourceHandler {
		public void postLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options) {
			events.add("rename.postLoad");
		}

		public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
			events.add("rename.preSave");
			// Expects the first root to have a "name" feature. Because it changes the model during
			// save, the saved file shows the new name.
			EObject library = resource.getContents().get(0);
			library.eSet(library.eClass().getEStructuralFeature("name"), "renamed by handler");
		}
	}

	/** Registered against an older schema. */
	public static class SchemaResourceHandler extends BasicResourceHandler {
		public void postLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options) {
			events.add("schema.postLoad");
		}

		public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options) {
			events.add("schema.preSave");
		}
	}

	/**
	 * Adds nothing, so it keeps BasicResourceHandler's empty callbacks.
	 */
	public static class ModelResourceHandler extends BasicResourceHandler {
	}

	public static class SubmodelResourceHandler extends BasicResourceHandler {
	}

	/** A client's factory for the cmodel extension; it answers proxy questions of its own. */
	public static class ClientResourceFactory extends XMIResourceFactoryImpl implements IExtendedResourceFactory {
		/**
		 * Each proxy question gets a fixed answer, so a test can tell that this factory answered
		 * rather than RMP's. resolve returns the proxy unchanged.
		 */
		public String getProxyClassID(EObject proxy) {
			return "client class";
		}

		public String getProxyID(EObject proxy) {
			return "client id";
		}

		public String getProxyName(EObject proxy) {
			return "client name";
		}

		public String getProxyQualifiedName(EObject proxy) {
			return "client qualified name";
		}

		public EObject resolve(TransactionalEditingDomain domain, EObject proxy) {
			return proxy;
		}
	}

	private Handlers() {
	}
}
