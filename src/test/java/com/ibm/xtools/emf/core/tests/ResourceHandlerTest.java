/*
 * Loads a file written under signature version 1.5.0 and checks that the handlers registered for
 * that older signature run on load and, in reverse order, on a preserving save. It also checks
 * that a handler's exception becomes an error on the resource. A plain save, or a load or save
 * with client options, calls none of them. Before each test, writeOlderFile writes the file afresh
 * and clears the shared Handlers.events.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.resource.IRMPResource;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.BasicResourceHandler;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Resource handlers of an older signature, and loads and saves with client options. */
@RunWith(EquinoxRunner.class)
public class ResourceHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rewritten before every test by writeOlderFile, so each test loads the same 1.5.0 document.
	 */
	private File file;

	@Before
	public void writeOlderFile() throws Exception {
		file = Models.write(new File(folder.getRoot(), "v15.tmodel"),
			Models.document(String.format(Models.SIGNATURE_PI, "1.5.0"), "<books xmi:id=\"_b1\" name=\"b1\"/>"));
		Handlers.events.clear();
	}

	@Test
	public void olderSignatureResourceHandlersRunInMigrationMode() throws Exception {
		RMPResource resource = Models.load(file, null);
		// The deferring handler is called once more after the renaming handler, and the throwing
		// handler's exception becomes the single error.
		assertEquals(Arrays.asList("defer.postLoad", "throwing.postLoad", "rename.postLoad", "defer.postLoad"), Handlers.events);
		assertEquals(1, resource.getErrors().size());
		assertTrue(resource.getErrors().get(0).getMessage().contains(Handlers.ThrowingResourceHandler.class.getName()));
		assertTrue(resource.hasMigratedSchemas());
		assertTrue(resource.isOlderArtifactVersion());
		// Each handler class has its own store map on the resource, and the deferring handler
		// leaves "deferred" = TRUE in its own map.
		assertEquals(Boolean.TRUE, resource.getResourceHandlerStore(Handlers.DeferringResourceHandler.class).get("deferred"));
		assertNotSame(resource.getResourceHandlerStore(Handlers.DeferringResourceHandler.class),
			resource.getResourceHandlerStore(Handlers.RenamingResourceHandler.class));
		assertEquals("_b1", resource.getID(resource.getContents().get(0).eContents().get(0)));

		Handlers.events.clear();
		// With OPTION_PRESERVE_CONTENT_VERSION the preSave calls run in reverse of the load order.
		// The output keeps version 1.5.0 and the renamed book, while the root's in-memory name
		// reads "lib" afterwards.
		String preserved = Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE));
		assertEquals(Arrays.asList("rename.preSave", "throwing.preSave", "defer.preSave"), Handlers.events);
		assertEquals(1, resource.getErrors().size());
		assertTrue(preserved.contains("name=\"renamed by handler\"") && preserved.contains("version=\"1.5.0\""));
		assertEquals("lib", Models.get(resource.getContents().get(0), "name"));

		Handlers.events.clear();
		// A save without options writes version 2.0.0 in place of 1.5.0 and calls no handler.
		String current = Models.save(resource, null);
		assertTrue(Handlers.events.isEmpty());
		assertTrue(current.contains("version=\"2.0.0\"") && !current.contains("version=\"1.5.0\""));
	}

	@Test
	public void clientOptionsLoadAndSavePlainly() throws Exception {
		// With OPTION_EXTENDED_META_DATA supplied on load, no handler runs and the resource is
		// flagged neither migrated nor older.
		RMPResource plain = Models.load(file, Collections.singletonMap(XMLResource.OPTION_EXTENDED_META_DATA, new BasicExtendedMetaData()));
		assertTrue(Handlers.events.isEmpty());
		assertFalse(plain.hasMigratedSchemas());
		assertFalse(plain.isOlderArtifactVersion());

		RMPResource migrated = Models.load(file, null);
		Handlers.events.clear();
		// With a client OPTION_RESOURCE_HANDLER on save, none of the registered handlers run: the
		// name stays "lib" and version 1.5.0 is written.
		String saved = Models.save(migrated, Collections.singletonMap(XMLResource.OPTION_RESOURCE_HANDLER, new BasicResourceHandler()));
		assertTrue(Handlers.events.isEmpty());
		assertTrue(saved.contains("name=\"lib\"") && saved.contains("version=\"1.5.0\""));
	}
}
