/*
 * Checks the signature processing instruction that a save writes right after the XML declaration
 * and that a load reads back. Round-tripping the current signature gives no warnings or errors and
 * keeps xmi ids. Unknown or newer signatures become UnknownSignatureDiagnostic warnings that
 * SignatureUtil formats and logs. A malformed instruction is logged, and the content still loads.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.RMPResource;

import com.ibm.xtools.emf.core.internal.EmfCorePlugin;
import com.ibm.xtools.emf.core.signature.IFeatureDescription;
import com.ibm.xtools.emf.core.signature.SignatureUtil;
import com.ibm.xtools.emf.core.signature.UnknownSignatureDiagnostic;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Signatures written on save and checked on load. */
@RunWith(EquinoxRunner.class)
public class SignatureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savesTheRuntimesSignaturesAndReloadsThemAsCurrent() throws Exception {
		File file = new File(folder.getRoot(), "current.tmodel");
		RMPResource resource = Models.newResource(new ResourceSetImpl(), file);
		EObject library = Models.library(resource, "lib", "_b1");
		EObject book = Models.book(library, 0);
		String text = Models.save(resource, null);
		// The checks rely on the save putting the declaration, the signature instruction and the
		// root element on the first three lines.
		String[] lines = text.split("\n");
		assertTrue(lines[0].startsWith("<?xml "));
		assertTrue(lines[1].startsWith("<?com.ibm.xtools.emf.core.signature "));
		assertTrue(lines[1].contains("id=\"test.signature\"") && lines[1].contains("version=\"2.0.0\""));
		assertTrue(lines[2].startsWith("<library:Library"));

		// The reloaded file is not flagged older and keeps the xmi ids of both the library and its
		// book.
		RMPResource reloaded = Models.load(file, null);
		assertTrue(reloaded.getWarnings().isEmpty());
		assertTrue(reloaded.getErrors().isEmpty());
		assertFalse(reloaded.isOlderArtifactVersion());
		EObject reloadedLibrary = reloaded.getContents().get(0);
		assertEquals("lib", Models.get(reloadedLibrary, "name"));
		EObject reloadedBook = Models.book(reloadedLibrary, 0);
		assertEquals(resource.getID(book), reloaded.getID(reloadedBook));
		assertEquals(resource.getID(library), reloaded.getID(reloadedLibrary));
	}

	@Test
	public void unknownAndNewerSignaturesBecomeWarnings() throws Exception {
		// The document carries a signature with an unknown id and the test's own signature at
		// 3.0.0, newer than the 2.0.0 a save writes; each gives one warning, in that order.
		File file = Models.write(new File(folder.getRoot(), "unknown.tmodel"), Models.document(
			"<?com.ibm.xtools.emf.core.signature <signature id=\"other.signature\" version=\"1.0.0\">"
				+ "<feature name=\"Other\" version=\"\" url=\"http://example.org/other\" description=\"\"/></signature>?>\n"
				+ String.format(Models.SIGNATURE_PI, "3.0.0"), ""));
		RMPResource resource = Models.load(file, null);
		assertEquals(2, resource.getWarnings().size());
		UnknownSignatureDiagnostic unknown = (UnknownSignatureDiagnostic) resource.getWarnings().get(0);
		assertTrue(unknown.getMessage().contains("other.signature"));
		// The diagnostic's location is the resource URI as text, and its feature descriptions come
		// from the feature element.
		assertEquals(resource.getURI().toString(), unknown.getLocation());
		IFeatureDescription feature = (IFeatureDescription) unknown.getFeatureDescriptions().iterator().next();
		assertEquals("Other", feature.getName());
		assertTrue(((UnknownSignatureDiagnostic) resource.getWarnings().get(1)).getMessage().contains("test.signature"));
		assertFalse(resource.isOlderArtifactVersion());

		// The formatted text names the feature and its url and includes the
		// SignatureUtil_MissingFeatureNoInformation message.
		String info = SignatureUtil.obtainUnknownSignatureDiagnosticInfo(unknown);
		assertTrue(info.contains("Other") && info.contains("http://example.org/other"));
		assertTrue(info.contains(com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages.SignatureUtil_MissingFeatureNoInformation));

		final String[] text = new String[1];
		// warnUnknownSignatures returns the same text and logs one WARNING with the given code 42
		// whose message contains it.
		List<IStatus> logged = Models.logged(() -> text[0] = SignatureUtil.warnUnknownSignatures(EmfCorePlugin.getDefault(), 42, resource));
		assertEquals(info, text[0]);
		assertEquals(1, logged.size());
		assertEquals(42, logged.get(0).getCode());
		assertEquals(IStatus.WARNING, logged.get(0).getSeverity());
		assertTrue(logged.get(0).getMessage().contains(info));

		// For a file with only the current signature, warnUnknownSignatures returns null.
		assertNull(SignatureUtil.warnUnknownSignatures(EmfCorePlugin.getDefault(), 42, Models.load(
			Models.write(new File(folder.getRoot(), "plain.tmodel"), Models.document(String.format(Models.SIGNATURE_PI, "2.0.0"), "")), null)));
	}

	@Test
	public void aMalformedSignatureIsLoggedAndIgnored() throws Exception {
		// The instruction breaks off inside the id attribute; the load logs code 106, adds no
		// warning, records NO_SIGNATURES and still reads the library.
		File file = Models.write(new File(folder.getRoot(), "malformed.tmodel"),
			Models.document("<?com.ibm.xtools.emf.core.signature <signature id=?>", ""));
		final RMPResource[] resource = new RMPResource[1];
		List<IStatus> logged = Models.logged(() -> resource[0] = Models.load(file, null));
		assertEquals(106, logged.get(0).getCode());
		assertTrue(resource[0].getWarnings().isEmpty());
		assertTrue(resource[0].hasSignatureOccurrence(RMPResource.NO_SIGNATURES));
		assertEquals("lib", Models.get(resource[0].getContents().get(0), "name"));
	}
}
