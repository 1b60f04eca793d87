/*
 * Stand-in for the GMF runtime's Log, which no registry serves: writes a status (severity, the
 * bundle's name, code, message, throwable) to the plug-in's log.
 */
package org.eclipse.gmf.runtime.common.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class Log {

	public static void error(Plugin plugin, int code, String message) {
		error(plugin, code, message, null);
	}

	public static void error(Plugin plugin, int code, String message, Throwable throwable) {
		log(plugin, IStatus.ERROR, code, message, throwable);
	}

	public static void warning(Plugin plugin, int code, String message) {
		warning(plugin, code, message, null);
	}

	public static void warning(Plugin plugin, int code, String message, Throwable throwable) {
		log(plugin, IStatus.WARNING, code, message, throwable);
	}

	public static void log(Plugin plugin, int severity, int code, String message, Throwable throwable) {
		plugin.getLog().log(new Status(severity, plugin.getBundle().getSymbolicName(), code, message, throwable));
	}
}
