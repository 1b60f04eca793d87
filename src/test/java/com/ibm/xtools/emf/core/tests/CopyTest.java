/*
 * Builds libraries in three RMP resources and one plain XMI resource, with one book of libA
 * referring to books in all four. It then copies d and a into a shared CopyingResourceSet and
 * checks the saved copy of a. The copy of a gets fresh IDs. References into other RMP resources
 * are written as the target's ID followed by its encoded qualified name between question marks,
 * while the reference into the XMI resource carries only its ID. The reference into d names d's
 * copy, d2.tmodel. Finally the copy is reloaded and its references are checked.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.RMPCopyingResource;
import com.ibm.xtools.emf.core.internal.resource.RMPResource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.gmf.runtime.emf.core.clipboard.CopyingResourceSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Copies of RMP resources. */
@RunWith(EquinoxRunner.class)
public class CopyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ResourceSet set = new ResourceSetImpl();

	private URI uri(String name) {
		return URI.createFileURI(new File(folder.getRoot(), name).getAbsolutePath());
	}

	@Test
	public void copiesWriteQualifiedReferencesAndPointAtOtherCopies() throws Exception {
		RMPResource a = Models.newResource(set, new File(folder.getRoot(), "a.tmodel"));
		RMPResource b = Models.newResource(set, new File(folder.getRoot(), "b.tmodel"));
		RMPResource d = Models.newResource(set, new File(folder.getRoot(), "d.tmodel"));
		XMIResourceImpl c = new XMIResourceImpl(uri("c.xmi"));
		set.getResources().add(c);
		EObject libA = Models.library(a, "libA", "_a1", "_a2");
		EObject libB = Models.library(b, "libB", "_target");
		// The ID contains a space, so it is written as c%20id in the reference.
		EObject libC = Models.library(c, "libC", "c id");
		EObject libD = Models.library(d, "libD", "_dbook");
		((List) Models.get(Models.book(libA, 1), "related")).addAll(Arrays.asList(Models.book(libA, 0), Models.book(libB, 0), Models.book(libC, 0), Models.book(libD, 0)));

		CopyingResourceSet copies = new CopyingResourceSet();
		// Made first and registered in copies under d, as the next line checks; the saved
		// reference into d then names d2.tmodel.
		RMPCopyingResource copyOfD = new RMPCopyingResource(d, uri("d2.tmodel"), copies, false);
		RMPCopyingResource copyOfA = new RMPCopyingResource(a, uri("a2.tmodel"), copies, true);
		assertSame(copyOfD, copies.getResourcesMap().get(d));
		// The copy made with true must assign a new ID, different from the source's _a1 and from
		// the other copied book's.
		String newID = copyOfA.getID(Models.book(libA, 0));
		assertNotEquals("_a1", newID);
		assertNotEquals(copyOfA.getID(Models.book(libA, 1)), newID);

		String copy = Models.save(copyOfA, null);
		assertTrue(copy.contains("<signature id=\"test.signature\" version=\"2.0.0\">"));
		assertFalse(copy.contains("_a1"));
		// For the book "a1" in libA, the qualified name libA::a1 is written URL-encoded as
		// libA%3A%3Aa1. The same-resource reference starts with '#' and the new ID.
		assertTrue(copy, copy.contains("related=\"#" + newID + "?libA%3A%3Aa1? b.tmodel#_target?libB%3A%3Atarget? c.xmi#c%20id d2.tmodel#_dbook?libD%3A%3Adbook?\""));
		// The copy made with false keeps the source's ID _dbook.
		assertTrue(Models.save(copyOfD, null).contains("xmi:id=\"_dbook\""));

		RMPResource reloaded = Models.load(new File(folder.getRoot(), "a2.tmodel"), null);
		EObject reloadedLibrary = reloaded.getContents().get(0);
		assertEquals("libA", Models.get(reloadedLibrary, "name"));
		List related = (List) Models.get(Models.book(reloadedLibrary, 1), "related");
		assertSame(Models.book(reloadedLibrary, 0), related.get(0));
		// Reloaded cross-resource references are proxies whose URI still ends with the decoded
		// qualified name.
		assertTrue(((InternalEObject) related.get(1)).eProxyURI().toString().endsWith("/b.tmodel#_target?libB::target?"));
		assertEquals(4, related.size());
	}
}
