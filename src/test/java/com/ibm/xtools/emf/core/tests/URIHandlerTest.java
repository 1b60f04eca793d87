/*
 * Loads documents whose single book holds related proxies and checks how URI handlers rewrite the
 * proxy URIs on load and restore them on a preserving save. The handlers covered are those
 * registered for an older signature version, for files without a signature and for a URI scheme.
 * load builds the document, and proxyURI reads a proxy's URI back.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.resource.IRMPResource;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.InternalEObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** URI handlers of older signatures, of no signature and of schemes. */
@RunWith(EquinoxRunner.class)
public class URIHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each href becomes a related element of the one book _b1; instructions goes before the root
	 * and is a signature instruction or empty.
	 */
	private RMPResource load(String name, String instructions, String... hrefs) throws Exception {
		StringBuilder related = new StringBuilder();
		for (String href : hrefs) {
			related.append("<related href=\"").append(href).append("\"/>");
		}
		return Models.load(Models.write(new File(folder.getRoot(), name),
			Models.document(instructions, "<books xmi:id=\"_b1\" name=\"b1\">" + related + "</books>")), null);
	}

	/**
	 * Takes the index-th entry of the first book's related list, casts it to InternalEObject and
	 * returns its eProxyURI as text.
	 */
	private static String proxyURI(RMPResource resource, int index) {
		List related = (List) Models.get(Models.book(resource.getContents().get(0), 0), "related");
		return ((InternalEObject) related.get(index)).eProxyURI().toString();
	}

	@Test
	public void olderSignatureURIHandlersConvertOnLoadAndRevertOnAPreservingSave() throws Exception {
		RMPResource resource = load("v1.tmodel", String.format(Models.SIGNATURE_PI, "1.0.0"),
			"old.tmodel#_a", "store://v1/x.tmodel#_b");
		assertTrue(resource.isOlderArtifactVersion());
		assertTrue(proxyURI(resource, 0).endsWith("/renamed.tmodel#_a"));
		assertEquals("store://v2/x.tmodel#_b", proxyURI(resource, 1));

		String preserved = Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE));
		assertTrue(preserved.contains("old.tmodel#_a store://v1/x.tmodel#_b"));
		assertTrue(preserved.contains("version=\"1.0.0\"") && !preserved.contains("version=\"2.0.0\""));

		String current = Models.save(resource, null);
		assertTrue(current.contains("renamed.tmodel#_a store://v2/x.tmodel#_b"));
		assertTrue(current.contains("<signature id=\"test.signature\" version=\"2.0.0\">"));
	}

	@Test
	public void aThrowingURIHandlerBecomesAnErrorAfterTheLoadAndIsNotCalledAgain() throws Exception {
		Handlers.events.clear();
		// Under 0.9.0 the throwing handler is called once only, for the first href, and its
		// exception gives one error; the second href is only resolved against the file.
		RMPResource resource = load("v09.tmodel", String.format(Models.SIGNATURE_PI, "0.9.0"), "a.tmodel#_a", "b.tmodel#_b");
		assertEquals(Collections.singletonList("throwing.convert"), Handlers.events);
		assertEquals(1, resource.getErrors().size());
		assertTrue(proxyURI(resource, 1).endsWith("/b.tmodel#_b"));
	}

	@Test
	public void aFileWithoutSignatureUsesTheNoSignatureRegistrationAndUndecodedFragments() throws Exception {
		// Without a signature the NO_SIGNATURES registration applies: the fragment x%20y?q is kept
		// undecoded and gains a trailing "?", while other.tmodel is only resolved.
		RMPResource resource = load("nosig.tmodel", "", "old.tmodel#x%20y?q", "other.tmodel#plain");
		assertTrue(resource.hasSignatureOccurrence(RMPResource.NO_SIGNATURES));
		assertTrue(resource.isOlderArtifactVersion());
		assertTrue(proxyURI(resource, 0).endsWith("/renamed.tmodel#x%20y?q?"));
		assertTrue(proxyURI(resource, 1).endsWith("/other.tmodel#plain"));
	}

	@Test
	public void schemeURIHandlersConvertEveryURIOfTheirSchemeAndRevertOnAPreservingSave() throws Exception {
		final RMPResource[] loaded = new RMPResource[1];
		// The first logged status has code 103. legacy: becomes current:, both broken: URIs stay
		// as written with one error between them, and the file counts as older even though its
		// signature is 2.0.0.
		List<IStatus> logged = Models.logged(() -> loaded[0] = load("scheme.tmodel",
			String.format(Models.SIGNATURE_PI, "2.0.0"), "legacy:/a.tmodel#_a", "broken:/b.tmodel#_b", "broken:/c.tmodel#_c"));
		RMPResource resource = loaded[0];
		assertEquals(103, logged.get(0).getCode());
		assertEquals("current:/a.tmodel#_a", proxyURI(resource, 0));
		assertEquals("broken:/b.tmodel#_b", proxyURI(resource, 1));
		assertEquals("broken:/c.tmodel#_c", proxyURI(resource, 2));
		assertEquals(1, resource.getErrors().size());
		assertTrue(resource.isOlderArtifactVersion());

		String preserved = Models.save(resource, Collections.singletonMap(IRMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE));
		// The preserving save restores the legacy: href, and a plain save writes none.
		assertTrue(preserved.contains("legacy:/a.tmodel#_a broken:/b.tmodel#_b"));
		assertFalse(Models.save(resource, null).contains("legacy:"));
	}
}
