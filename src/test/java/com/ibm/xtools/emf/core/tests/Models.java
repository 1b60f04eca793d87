/*
 * Helpers that build library models from the client bundle's package, registered under LIBRARY_NS,
 * and that create, save, load and read RMP resources as files. They also write library documents
 * with chosen signature instructions and collect log statuses. Features are reached by name
 * through eGet and eSet, so nothing here needs generated model classes. A resource passed to save
 * must have a file URI, because the saved text is read back from that file.
 */
package com.ibm.xtools.emf.core.tests;

import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.resource.RMPResourceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;

/** Test models of the client bundle's library package, and files of them. */
final class Models {

	static final String LIBRARY_NS = "http://test/library/2.0";

	/**
	 * String.format fills %s with a version, giving a single test.signature instruction such as
	 * version="2.0.0".
	 */
	static final String SIGNATURE_PI = "<?com.ibm.xtools.emf.core.signature <signature id=\"test.signature\" version=\"%s\"/>?>";

	static EPackage library() {
		// Returns null if the package is not registered under this namespace.
		return EPackage.Registry.INSTANCE.getEPackage(LIBRARY_NS);
	}

	static EObject create(String className, String name) {
		EClass eClass = (EClass) library().getEClassifier(className);
		EObject object = library().getEFactoryInstance().create(eClass);
		// The name is set at once; PathmapAndProxyTest passes null here.
		object.eSet(eClass.getEStructuralFeature("name"), name);
		return object;
	}

	/** A library in the resource, with a book named after each ID without its first character. */
	static EObject library(XMLResource resource, String name, String... bookIds) {
		EObject library = create("Library", name);
		resource.getContents().add(library);
		for (String id : bookIds) {
			// The book's name is its ID without the first character: "_a1" gives "a1", and "c id"
			// gives " id".
			EObject book = create("Book", id.substring(1));
			((List) get(library, "books")).add(book);
			// The library is added to the resource before the books, so each book is already
			// inside the resource when its ID is set.
			resource.setID(book, id);
		}
		return library;
	}

	static EObject book(EObject library, int index) {
		return (EObject) ((List) get(library, "books")).get(index);
	}

	static Object get(EObject object, String feature) {
		// Passes false for resolve, so references come back as unresolved proxies whose URIs can
		// be checked.
		return object.eGet(object.eClass().getEStructuralFeature(feature), false);
	}

	static RMPResource newResource(ResourceSet set, File file) {
		RMPResource resource = (RMPResource) new RMPResourceFactory().createResource(URI.createFileURI(file.getAbsolutePath()));
		set.getResources().add(resource);
		return resource;
	}

	static RMPResource load(File file, Map<?, ?> options) throws IOException {
		// A fresh ResourceSetImpl per load, so references to other files stay proxies instead of
		// reaching objects loaded elsewhere.
		RMPResource resource = newResource(new ResourceSetImpl(), file);
		resource.load(options == null ? Collections.emptyMap() : options);
		return resource;
	}

	static String save(Resource resource, Map<?, ?> options) throws IOException {
		resource.save(options == null ? Collections.emptyMap() : options);
		// toFileString yields a path only for file URIs, which the resources here all have.
		return read(new File(resource.getURI().toFileString()));
	}

	static String read(File file) throws IOException {
		// Decodes as UTF-8, the encoding RMP resources are created with.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A library document of the given signature processing instructions and books. */
	static String document(String instructions, String books) {
		// The instructions sit between the XML declaration and the root, which has xmi:id _lib and
		// name lib.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + instructions
			+ "\n<library:Library xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:library=\""
			+ LIBRARY_NS + "\" xmi:id=\"_lib\" name=\"lib\">\n" + books + "\n</library:Library>\n";
	}

	/** Runs the action and answers the statuses logged meanwhile. */
	static List<IStatus> logged(Action action) throws Exception {
		final List<IStatus> logged = new ArrayList<IStatus>();
		// Collects every status logged by any plug-in while the action runs. The finally block
		// removes the listener even if the action throws, so later runs don't collect into this
		// list.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			action.run();
		} finally {
			Platform.removeLogListener(listener);
		}
		return logged;
	}

	interface Action {
		void run() throws Exception;
	}

	private Models() {
	}
}
