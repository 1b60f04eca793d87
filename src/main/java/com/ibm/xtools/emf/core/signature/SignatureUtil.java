package com.ibm.xtools.emf.core.signature;

import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import java.text.MessageFormat;
import java.util.Iterator;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.Resource.Diagnostic;
import org.eclipse.gmf.runtime.common.core.util.Log;

/**
 * Helper class for utilities related to signatures. 
 *
 */
public class SignatureUtil {

	/**
	 * Logs the unknown signature diagnostics to the
	 * Eclipse log.
	 * 
	 * @param plugin The plugin in whose log to write the warnings
	 * @param logCode An integer code to associate this message with the
	 *  	Eclipse log
	 * @param resource The resource that possibly hit any unknown signatures.
	 * 
	 * @return Returns the final string that was logged, 
	 * 		or <code>null</code> if nothing needed to be written to the log
	 */
	public static String warnUnknownSignatures(Plugin plugin, int logCode, Resource resource) {
		// Only UnknownSignatureDiagnostic warnings contribute. Other warnings and all errors are
		// skipped.
		StringBuffer warnings = new StringBuffer();
		
		for(Iterator iter = resource.getWarnings().iterator(); iter.hasNext(); ) {
			Diagnostic diag = (Diagnostic)iter.next();
			if (diag instanceof UnknownSignatureDiagnostic) {
				warnings.append(internalObtainUnknownSignatureDiagnosticInfo(
					(UnknownSignatureDiagnostic)diag));
			}
		}
		
		// Nothing is logged and null is returned when there are no unknown-signature warnings, or
		// when none of them has feature descriptions.
		if (warnings.length() > 0) {
			String allWarnings = warnings.toString();
			// The concatenated text of every feature is formatted into the message as its single
			// argument.
			Log.warning(plugin, logCode, 
				MessageFormat.format(EmfCoreMessages.SignatureUtil_MissingFeatureMessage, allWarnings));
			return allWarnings;
		}
		return null;
	}
	
	/**
	 * Harvests all of the descriptive information in this Diagnostic
	 * into a string.  This includes all the descriptions of the features.
	 * 
	 * @param diagnostic the diagnostic to obtain the information from.
	 * @return obtains the information from the diagnostic object into
	 * 		a string (never <code>null</code>)
	 */
	public static String obtainUnknownSignatureDiagnosticInfo(UnknownSignatureDiagnostic diagnostic) {
		// Returns an empty string when the diagnostic has no feature descriptions.
		return internalObtainUnknownSignatureDiagnosticInfo(diagnostic).toString();
	}
	
	/**
	 * Returns a buffer so that warnUnknownSignatures can append it directly without building an
	 * intermediate String.
	 */
	private static StringBuffer internalObtainUnknownSignatureDiagnosticInfo(UnknownSignatureDiagnostic diagnostic) {
		StringBuffer warnings = new StringBuffer();
		
		for(Iterator iter = diagnostic.getFeatureDescriptions().iterator(); iter.hasNext(); ) {
			IFeatureDescription fd = (IFeatureDescription)iter.next();

			String desc = fd.getDescription();
			// Only an empty string is replaced by the placeholder. A null value is passed to the
			// format unchanged.
			if ("".equals(desc)) { //$NON-NLS-1$
				desc = EmfCoreMessages.SignatureUtil_MissingFeatureNoInformation;
			}
			
			String url = fd.getInformationURL();
			if ("".equals(url)) { //$NON-NLS-1$
				url = EmfCoreMessages.SignatureUtil_MissingFeatureNoInformation;
			}
			
			String version = fd.getVersion();
			if ("".equals(version)) { //$NON-NLS-1$
				version = EmfCoreMessages.SignatureUtil_MissingFeatureNoInformation;
			}
			
			String name = fd.getName();
			if ("".equals(name)) { //$NON-NLS-1$
				name = EmfCoreMessages.SignatureUtil_MissingFeatureNoInformation;
			}
			
			// Arguments go in the order name, version, URL, description, matching positions 0 to 3
			// of the template. Entries are appended back to back, one per feature.
			warnings.append(
				MessageFormat.format(
					EmfCoreMessages.SignatureUtil_MissingFeatureDescription, 
						new Object [] { name, version, url, desc }));
		}
		return warnings;
	}
}
