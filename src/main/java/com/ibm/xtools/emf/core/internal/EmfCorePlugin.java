/*
 * Serves as this bundle's plugin instance. The constructor publishes it through a static field,
 * start requests a license and then sets the tracing flag, and stop clears the field again.
 */
package com.ibm.xtools.emf.core.internal;

import com.ibm.cic.licensing.common.LicenseCheck;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The Eclipse plugin class for the EMF Core plugin
 */
public class EmfCorePlugin extends Plugin {
    
    private static EmfCorePlugin plugin;
    
	public EmfCorePlugin() {
        // Set at construction, so getDefault returns this instance even before start runs.
        plugin = this;
    }

	public void start(BundleContext context) throws Exception {
        super.start(context);
        // A CoreException from the license request ends start here, so the tracing flag below is
        // then never set.
        initializeLicenseManager();
        Trace.IS_TRACING = org.eclipse.gmf.runtime.common.core.util.Trace.shouldTrace(
            this, DebugOptions.DEBUG);
    }

    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }

    public static EmfCorePlugin getDefault() {
        return plugin;
    }
    
    private void initializeLicenseManager() throws Exception {
    	try {
			LicenseCheck.requestLicense(
					this,
					EmfCoreMessages.EmfCore_LicenseCheck_feature,
					EmfCoreMessages.EmfCore_LicenseCheck_version);
    	} catch (CoreException e) {
    		// The failure is logged as a warning and rethrown, so start fails.
    		Log.warning(getDefault(), 9, e.getMessage(), e);
			throw e;
    	}
    }
}
