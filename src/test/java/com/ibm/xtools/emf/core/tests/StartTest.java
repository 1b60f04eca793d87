/*
 * Checks the host bundle after its start was refused: it stays RESOLVED,
 * EmfCorePlugin.getDefault() still answers with that bundle and tracing is off. Starting it again
 * must throw a BundleException caused by the CoreException from the licence request. A WARNING
 * with code 9, the same message and the bundle's symbolic name must be logged.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xtools.emf.core.internal.EmfCorePlugin;
import com.ibm.xtools.emf.core.internal.Trace;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/** The host's start is refused by the licence check; the classes stay usable. */
@RunWith(EquinoxRunner.class)
public class StartTest {

	@Test
	public void startIsRefusedByTheLicenceCheckAndClassesStayUsable() throws Exception {
		Bundle bundle = Platform.getBundle("com.ibm.xtools.emf.core");
		assertEquals("the host's start failed", Bundle.RESOLVED, bundle.getState());
		assertSame(bundle, EmfCorePlugin.getDefault().getBundle());
		assertFalse(Trace.IS_TRACING);

		final List<IStatus> logged = new ArrayList<IStatus>();
		// Collects every status logged during start; it is removed in finally so that later tests
		// do not feed it.
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			bundle.start();
			fail("the licence stand-in must refuse");
		} catch (BundleException e) {
			assertTrue(e.getCause() instanceof CoreException);
			// findFirst().get() throws when no status with code 9 was logged, which also fails the
			// test.
			IStatus warning = logged.stream().filter(s -> s.getCode() == 9).findFirst().get();
			assertEquals(IStatus.WARNING, warning.getSeverity());
			assertEquals(e.getCause().getMessage(), warning.getMessage());
			assertEquals(bundle.getSymbolicName(), warning.getPlugin());
		} finally {
			Platform.removeLogListener(listener);
		}
		// The refused start leaves the bundle RESOLVED, and the default plug-in instance still
		// holds the same bundle.
		assertEquals(Bundle.RESOLVED, bundle.getState());
		assertSame(bundle, EmfCorePlugin.getDefault().getBundle());
	}
}
