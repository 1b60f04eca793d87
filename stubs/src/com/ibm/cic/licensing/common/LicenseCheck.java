/*
 * Stand-in for the licensing library, which no registry serves. It always refuses: no feature,
 * version or plug-in gets a licence from it.
 */
package com.ibm.cic.licensing.common;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class LicenseCheck {

	public static void requestLicense(Plugin plugin, String feature, String version)
			throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
			"No licence for feature " + feature + " version " + version //$NON-NLS-1$ //$NON-NLS-2$
				+ ": the licence stand-in refuses every request.")); //$NON-NLS-1$
	}
}
