/*
 * Checks that the resource handler registry returns, for a content type, the handlers registered
 * for that type and for its base type, hands out the same handler instance on later lookups, and
 * logs a registration named Handlers$Missing. It also checks that the registry follows a bundle
 * installed and then uninstalled while the test runs. A second test drives a
 * DelegatingResourceHandler over three handlers and reads the shared static list Handlers.events
 * to check the call order. Both tests run under EquinoxRunner and use the platform's content type
 * manager, extension registry and bundle context.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.DelegatingResourceHandler;
import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.internal.resource.ResourceHandlerRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

/** Resource handlers registered for content types, and their delegation. */
@RunWith(EquinoxRunner.class)
public class ResourceHandlerRegistryTest {

	/**
	 * Prefix shared by the test content type ids and the handler class names, so types("model")
	 * looks up the id TESTS + "model".
	 */
	private static final String TESTS = "com.ibm.xtools.emf.core.tests.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The parameter is a raw List and is cast unchecked, so elements of any class pass; comparing
	 * simple class names lets the expected lists be plain strings.
	 */
	private static List<String> classNames(List handlers) {
		return ((List<Object>) handlers).stream().map(h -> h.getClass().getSimpleName()).collect(Collectors.toList());
	}

	/**
	 * getResourceHandlers takes an array of content types, so the one looked-up type is wrapped;
	 * an unknown id gives a null element, since getContentType returns null for it.
	 */
	private static IContentType[] types(String id) {
		return new IContentType[] {Platform.getContentTypeManager().getContentType(TESTS + id)};
	}

	@Test
	public void handlersComeForContentTypesAndTheirBaseTypesAndGoWithTheirExtension() throws Exception {
		// One-element array lets the lambda passed to Models.logged store the result, because a
		// lambda may capture only effectively final locals.
		final List[] handlers = new List[1];
		List<IStatus> logged = Models.logged(() -> handlers[0] = ResourceHandlerRegistry.getInstance().getResourceHandlers(types("submodel")));
		// The model handler comes before the submodel's own handler, and the lookup still returns
		// both even though a status naming Handlers$Missing is logged exactly once.
		assertEquals(Arrays.asList("ModelResourceHandler", "SubmodelResourceHandler"), classNames(handlers[0]));
		assertEquals(1, logged.stream().filter(s -> s.getMessage().contains("Handlers$Missing")).count());

		logged = Models.logged(() -> handlers[0] = ResourceHandlerRegistry.getInstance().getResourceHandlers(types("model")));
		// Asking for the model type alone yields only its own handler and logs nothing.
		assertEquals(Collections.singletonList("ModelResourceHandler"), classNames(handlers[0]));
		assertTrue(logged.isEmpty());
		// assertSame shows that the model handler found through the submodel lookup is the very
		// instance returned for the model type.
		assertSame(handlers[0].get(0), ResourceHandlerRegistry.getInstance().getResourceHandlers(types("submodel")).get(0));

		// a removed extension takes its handlers with it
		Manifest manifest = new Manifest();
		// Manifest for a minimal bundle that requires the test bundle, so the class named in its
		// extension can be loaded through that dependency.
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		// singleton:=true is required for a bundle whose plugin.xml contributes extensions.
		main.putValue("Bundle-SymbolicName", "dynamic.client;singleton:=true");
		main.putValue("Require-Bundle", "com.ibm.xtools.emf.core.tests");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
			out.putNextEntry(new ZipEntry("plugin.xml"));
			// The extension registers the submodel handler class for the model content type, so
			// the model type should gain a second handler.
			out.write(("<?xml version=\"1.0\"?><plugin><extension point=\"com.ibm.xtools.emf.core.resourceHandler\">"
				+ "<resourceHandler class=\"" + TESTS + "Handlers$SubmodelResourceHandler\" contentTypeIds=\"" + TESTS
				+ "model\"/></extension></plugin>").getBytes(StandardCharsets.UTF_8));
		}
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		Bundle bundle = Platform.getBundle("org.eclipse.osgi").getBundleContext().installBundle("dynamic.client",
			new ByteArrayInputStream(jar.toByteArray()));
		bundle.start();
		// The registry may see the new extension only after start returns, so the test polls until
		// the model type has two handlers.
		waitFor(() -> registry.getResourceHandlers(types("model")).size() == 2);
		assertEquals(Arrays.asList("ModelResourceHandler", "SubmodelResourceHandler"), classNames(registry.getResourceHandlers(types("model"))));
		bundle.uninstall();
		// Uninstalling the bundle takes its contribution away, and the model type drops back to
		// one handler.
		waitFor(() -> registry.getResourceHandlers(types("model")).size() == 1);
	}

	/**
	 * Checks the condition up to 100 times with 50 ms sleeps, about five seconds, then asserts it
	 * once more so that a timeout fails the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void delegatingHandlerRunsItsHandlersInOrderAndRecordsFailures() throws Exception {
		// Resource file d.tmodel in the temporary folder, with one Library root named "lib".
		RMPResource resource = Models.newResource(new ResourceSetImpl(), new File(folder.getRoot(), "d.tmodel"));
		resource.getContents().add(Models.create("Library", "lib"));
		DelegatingResourceHandler delegating = new DelegatingResourceHandler(Arrays.asList(
			new Handlers.SchemaResourceHandler(), new Handlers.ThrowingResourceHandler(), new Handlers.RenamingResourceHandler()));
		// Handlers.events is static and shared by every test, so it is cleared just before the
		// calls whose order is asserted.
		Handlers.events.clear();
		delegating.postLoad(resource, null, Collections.emptyMap());
		delegating.preSave(resource, null, Collections.emptyMap());
		// Each call runs all three handlers in list order, and the exception from the throwing
		// handler does not stop the renaming handler after it.
		assertEquals(Arrays.asList("schema.postLoad", "throwing.postLoad", "rename.postLoad",
			"schema.preSave", "throwing.preSave", "rename.preSave"), Handlers.events);
		// One error is recorded per throwing call, two in all; the first error's message names the
		// throwing handler class, and the renaming handler's change shows on the root.
		assertEquals(2, resource.getErrors().size());
		assertTrue(resource.getErrors().get(0).getMessage().contains(Handlers.ThrowingResourceHandler.class.getName()));
		assertEquals("renamed by handler", Models.get(resource.getContents().get(0), "name"));
	}
}
