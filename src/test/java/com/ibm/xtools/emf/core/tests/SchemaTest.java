/*
 * Checks how documents written against older library namespaces are read into the current library
 * package, and how a preserving save writes back the old namespace, element names and schema
 * locations. It also checks how content from an unregistered namespace is kept or dropped on save,
 * and how bad namespace registrations are logged. Documents are built from Models.document with
 * the library namespace replaced, written to the temporary folder and loaded with no options. One
 * test clears VersionManager's private registry field by reflection so that the next lookup reads
 * the registrations again.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.internal.version.VersionManager;
import com.ibm.xtools.emf.core.resource.IRMPResource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xmi.PackageNotFoundException;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Older schemas, unknown schemas and schema locations. */
@RunWith(EquinoxRunner.class)
public class SchemaTest {

	/**
	 * Template whose %s is the library namespace; it also declares a zoo namespace for a keeper
	 * nested in the Library and for a second root, Zoo.
	 */
	private static final String XMI = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + String.format(Models.SIGNATURE_PI, "2.0.0")
		+ "<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:library=\"%s\" xmlns:zoo=\"http://test/zoo/1.0\">\n"
		+ "<library:Library xmi:id=\"_lib\" name=\"lib\"><zoo:keeper name=\"k\"/></library:Library>\n"
		+ "<zoo:Zoo xmi:id=\"_zoo\" name=\"z\"/>\n</xmi:XMI>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void clearEvents() {
		Handlers.events.clear();
	}

	/**
	 * Writes text under name in the temporary folder and loads it with no options.
	 */
	private RMPResource load(String name, String text) throws Exception {
		return Models.load(Models.write(new File(folder.getRoot(), name), text), null);
	}

	/**
	 * Takes a default document holding the given book markup and puts nsURI everywhere the current
	 * library namespace appears.
	 */
	private static String library(String nsURI, String books) {
		return Models.document("", books).replace(Models.LIBRARY_NS, nsURI);
	}

	@Test
	public void anOlderSchemaLoadsAsTheNewPackageThroughItsMappingFile() throws Exception {
		// Under namespace 1.0 the element is "volumes"; the mapping turns it into a Novel of the
		// current package, and that namespace's descriptor maps "books" to nothing.
		RMPResource resource = load("v1.tmodel", library("http://test/library/1.0", "<volumes xmi:id=\"_b1\" name=\"b1\"/>"));
		EObject root = resource.getContents().get(0);
		assertSame(Models.library(), root.eClass().getEPackage());
		EObject book = Models.book(root, 0);
		assertEquals("Novel", book.eClass().getName());
		assertEquals("b1", Models.get(book, "name"));
		assertTrue(resource.hasMigratedSchemas());
		assertEquals(Collections.singletonList("schema.postLoad"), Handlers.events);
		assertNull(VersionManager.getInstance().getNamespaceURIDescriptor("http://test/library/1.0").getXMITypeMappings()
			.getDestinationXMIType(null, null, "books"));

		// A preserving save writes namespace 1.0 and "volumes" back; a plain save writes namespace
		// 2.0 and "books" typed library:Novel, with signature version 2.0.0.
		String preserved = Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE));
		assertEquals(Arrays.asList("schema.postLoad", "schema.preSave"), Handlers.events);
		assertTrue(preserved.contains("\"http://test/library/1.0\"") && preserved.contains("<volumes"));

		String current = Models.save(resource, null);
		assertTrue(current.contains("\"http://test/library/2.0\"") && current.contains("<books xsi:type=\"library:Novel\""));
		assertTrue(current.contains("<signature id=\"test.signature\" version=\"2.0.0\">"));
	}

	@Test
	public void anOlderSchemaWithoutMappingFileLoadsAsTheNewPackage() throws Exception {
		// Namespace 0.9 has no mapping, so "books" stays a plain Book while the package is still
		// the current one.
		RMPResource resource = load("v09.tmodel", library("http://test/library/0.9", "<books xmi:id=\"_b1\" name=\"b1\"/>"));
		EObject root = resource.getContents().get(0);
		assertSame(Models.library(), root.eClass().getEPackage());
		assertEquals("Book", Models.book(root, 0).eClass().getName());
		assertTrue(Models.save(resource, null).contains("\"http://test/library/2.0\""));
	}

	@Test
	public void badRegistrationsAreLogged() throws Exception {
		// Clearing the private registry field makes the next lookup read the registrations again,
		// which logs the codes 105, 105 and 103 in that order.
		Field registry = VersionManager.class.getDeclaredField("registry");
		registry.setAccessible(true);
		registry.set(VersionManager.getInstance(), null);
		List<IStatus> logged = Models.logged(() -> VersionManager.getInstance().getNamespaceURIDescriptor("http://test/library/1.0"));
		assertEquals(Arrays.asList(105, 105, 103), logged.stream().map(IStatus::getCode).collect(Collectors.toList()));

		// The load may throw for these namespaces; all that is asserted is that each one logs a
		// status with code 105.
		for (String version : new String[] {"0.1", "0.2", "0.3", "0.4"}) {
			logged = Models.logged(() -> {
				try {
					load(version + ".tmodel", library("http://test/library/" + version, ""));
				} catch (Exception e) {
					// the document needs the map that failed
				}
			});
			assertTrue(logged.stream().anyMatch(status -> status.getCode() == 105));
		}
	}

	@Test
	public void unknownContentIsKeptUnlessASaveDropsIt() throws Exception {
		// Under the current library namespace the zoo elements have no registered package. The
		// load warns with a PackageNotFoundException, the Zoo root becomes an AnyType and the
		// nested keeper sits in the Library root's extension map.
		RMPResource resource = load("unknown.tmodel", String.format(XMI, Models.LIBRARY_NS));
		assertTrue(resource.getWarnings().get(0) instanceof PackageNotFoundException);
		assertTrue(resource.getContents().get(1) instanceof AnyType);
		assertTrue(resource.getEObjectToExtensionMap().containsKey(resource.getContents().get(0)));

		// A preserving save and a save with no options both write the unknown content, and only an
		// explicit FALSE drops it. That save also removes the Zoo root from the contents, leaving
		// one root.
		assertTrue(Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE)).contains(":keeper"));
		String unset = Models.save(resource, null);
		assertTrue(unset.contains(":keeper") && unset.contains(":Zoo"));
		String dropped = Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.FALSE));
		assertFalse(dropped.contains("http://test/zoo/1.0"));
		assertEquals(1, resource.getContents().size());
	}

	@Test
	public void migrationKeepsTheUnrecognizedRootsWhenAsked() throws Exception {
		// An older library namespace marks the resource migrated; with
		// OPTION_PRESERVE_UNKNOWN_CONTENT_ROOTS the save keeps the Zoo root, drops the nested
		// keeper and writes the current library namespace.
		RMPResource resource = load("mixed.tmodel", String.format(XMI, "http://test/library/1.0"));
		assertTrue(resource.hasMigratedSchemas());
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RMPResource.OPTION_PRESERVE_UNKNOWN_CONTENT_ROOTS, Boolean.TRUE);
		String saved = Models.save(resource, options);
		assertTrue(saved.contains(":Zoo") && !saved.contains(":keeper"));
		assertTrue(saved.contains("\"" + Models.LIBRARY_NS + "\""));
	}

	@Test
	public void schemaLocationsAreMappedOnLoadAndWrittenBackOnAPreservingSave() throws Exception {
		// Two locations for namespace 0.5, one ending .ecore and one .xml, each loaded into the
		// same file name. Each must give a Library root, flag an older version and come back
		// unchanged in the preserving save's text.
		for (String location : new String[] {"http://test/locations/library-1.ecore", "http://test/locations/library-7.xml"}) {
			RMPResource resource = load("located.tmodel", Models.document("", "<books xmi:id=\"_b1\" name=\"b1\"/>")
				.replace(Models.LIBRARY_NS, "http://test/library/0.5")
				.replace("xmi:id=\"_lib\"", "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://test/library/0.5 "
					+ location + "\" xmi:id=\"_lib\""));
			assertEquals("Library", resource.getContents().get(0).eClass().getName());
			assertTrue(resource.isOlderArtifactVersion());
			String preserved = Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE));
			assertTrue(preserved, preserved.contains(location));
		}
	}
}
