/*
 * Replaces the class that JUnit passes in with the class of the same name loaded from the test
 * bundle inside an Equinox framework, so the tests run under OSGi class loading and registries.
 * The framework is launched once per JVM and cached in testBundle; launch is synchronized so that
 * concurrent runners share it. Every entry of the surefire class path that has a
 * Bundle-SymbolicName is installed in place, except org.eclipse.osgi. After all bundles resolve,
 * SCR, the core runtime and the plug-in are started, in that order.
 */
package com.ibm.xtools.emf.core.tests;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs a test class inside Equinox: launches the framework once per JVM with every bundle of the
 * test class path, starts the plug-in as the host does, and runs the class loaded from the test
 * bundle.
 */
public class EquinoxRunner extends BlockJUnit4ClassRunner {

	private static final String PLUGIN = "com.ibm.xtools.emf.core";

	private static Bundle testBundle;

	public EquinoxRunner(Class<?> klass) throws InitializationError {
		// The superclass receives the class loaded in the framework, so static state such as
		// Handlers.events is that bundle's copy.
		super(loadInHost(klass));
	}

	private static Class<?> loadInHost(Class<?> klass) throws InitializationError {
		try {
			// Any failure becomes an InitializationError, which JUnit reports against the test
			// class.
			return launch().loadClass(klass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	private static synchronized Bundle launch() throws Exception {
		// testBundle is set only at the end, so a launch that failed earlier is attempted again by
		// the next runner.
		if (testBundle != null) {
			return testBundle;
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File("target/osgi").getAbsolutePath());
		// The storage area is cleaned on first init, so bundles installed by an earlier JVM do not
		// linger.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("osgi.instance.area", new File("target/workspace").toURI().toString());
		// Exports the JUnit and Hamcrest packages from the system bundle, so the test bundle uses
		// the same classes as the runner outside the framework.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.junit,org.junit.function,org.junit.runner,"
			+ "org.junit.runner.notification,org.junit.runners,org.junit.runners.model,org.junit.rules,org.hamcrest");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		Map<String, Bundle> bundles = new HashMap<String, Bundle>();
		String testClasses = new File("target/test-classes").getAbsolutePath();
		for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			String name = symbolicName(file);
			if (name != null && !name.equals("org.eclipse.osgi")) {
				// "reference:" installs the jar or directory in place instead of copying it into
				// storage.
				Bundle bundle = context.installBundle("reference:" + file.toURI());
				bundles.put(file.getAbsolutePath().equals(testClasses) ? "test" : name, bundle);
			}
		}
		// resolveBundles with null tries every installed bundle and returns false if any stays
		// unresolved.
		if (!framework.adapt(FrameworkWiring.class).resolveBundles(null)) {
			StringBuilder unresolved = new StringBuilder("Bundles that do not resolve:");
			for (Bundle bundle : context.getBundles()) {
				if (bundle.getState() == Bundle.INSTALLED) {
					try {
						// Starting an unresolved bundle throws a BundleException whose message
						// states why; the messages are collected for the error.
						bundle.start(Bundle.START_TRANSIENT);
					} catch (BundleException e) {
						unresolved.append('\n').append(e.getMessage());
					}
				}
			}
			throw new IllegalStateException(unresolved.toString());
		}
		// SCR starts first, then the core runtime, then the plug-in.
		bundles.get("org.apache.felix.scr").start();
		bundles.get("org.eclipse.core.runtime").start();
		try {
			// The plug-in's start failure is swallowed, and the bundles are still used.
			bundles.get(PLUGIN).start();
		} catch (BundleException e) {
			// the licence check refuses: that is the expected result
		}
		testBundle = bundles.get("test");
		return testBundle;
	}

	/**
	 * Returns null when there is no manifest or no symbolic name header, so plain jars on the
	 * class path are skipped.
	 */
	private static String symbolicName(File file) throws IOException {
		Manifest manifest = null;
		if (file.isDirectory()) {
			File mf = new File(file, "META-INF/MANIFEST.MF");
			if (mf.isFile()) {
				try (InputStream in = new FileInputStream(mf)) {
					manifest = new Manifest(in);
				}
			}
		} else if (file.isFile()) {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		// Drops directives, so "org.foo; singleton:=true" gives "org.foo".
		return name == null ? null : name.split(";")[0].trim();
	}
}
