/*
 * Stand-in for the GMF runtime's Trace, which no registry serves: an option is traced only while
 * the plug-in is debugging and that debug option is "true".
 */
package org.eclipse.gmf.runtime.common.core.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class Trace {

	public static boolean shouldTrace(Plugin plugin, String option) {
		return plugin.isDebugging() && "true".equalsIgnoreCase(Platform.getDebugOption(option)); //$NON-NLS-1$
	}

	public static void trace(Plugin plugin, String option, String message) {
		if (shouldTrace(plugin, option)) {
			System.out.println(message);
		}
	}
}
