package com.ibm.xtools.emf.core.internal.signature;

import com.ibm.xtools.emf.core.internal.EmfCorePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * The signatures that the runtime contributes through the signature extension point, and the
 * content types that each one is bound to.
 */
public class SignatureManager {

	/**
	 * How a signature found in an artifact compares with the runtime's signature of the same id.
	 */
	public static final class SignatureState {

		private final String name;

		private SignatureState(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final SignatureState NOT_FOUND = new SignatureState("NOT_FOUND"); //$NON-NLS-1$

	public static final SignatureState NEWER_VERSION = new SignatureState("NEWER_VERSION"); //$NON-NLS-1$

	public static final SignatureState OLDER_VERSION = new SignatureState("OLDER_VERSION"); //$NON-NLS-1$

	public static final SignatureState SAME_VERSION = new SignatureState("SAME_VERSION"); //$NON-NLS-1$

	private static final String EXT_PT = "signature"; //$NON-NLS-1$

	private static final String E_SIGNATURE = "signature"; //$NON-NLS-1$

	private static final String A_CONTENT_TYPE_IDS = "contentTypeIds"; //$NON-NLS-1$

	private static SignatureManager instance;

	/** signature id to its descriptor */
	private Map descriptors = new HashMap();

	/** content type id to the list of descriptors bound to it */
	private Map contentTypeToDescriptors = new HashMap();

	public static synchronized SignatureManager getInstance() {
		if (instance == null) {
			instance = new SignatureManager();
			instance.register(Platform.getExtensionRegistry().getConfigurationElementsFor(
				EmfCorePlugin.getDefault().getBundle().getSymbolicName(), EXT_PT));
		}
		return instance;
	}

	private void register(IConfigurationElement[] configs) {
		for (int i = 0; i < configs.length; i++) {
			if (!E_SIGNATURE.equals(configs[i].getName())) {
				continue;
			}
			SignatureDescriptor descriptor = SignatureDescriptor.createSignatureDescriptor(configs[i]);
			if (descriptor == null) {
				continue;
			}
			descriptors.put(descriptor.getId(), descriptor);
			String ids = configs[i].getAttribute(A_CONTENT_TYPE_IDS);
			if (ids != null) {
				String[] idsStrings = ids.split(","); //$NON-NLS-1$
				for (int j = 0; j < idsStrings.length; j++) {
					List bound = (List) contentTypeToDescriptors.get(idsStrings[j].trim());
					if (bound == null) {
						bound = new ArrayList();
						contentTypeToDescriptors.put(idsStrings[j].trim(), bound);
					}
					bound.add(descriptor);
				}
			}
		}
	}

	public SignatureState getSignatureState(SignatureOccurrence signature) {
		SignatureDescriptor descriptor = (SignatureDescriptor) descriptors.get(signature.getId());
		if (descriptor == null) {
			return NOT_FOUND;
		} else if (signature.getVersion().isGreaterThan(descriptor.getVersion())) {
			return NEWER_VERSION;
		} else if (signature.getVersion().equals(descriptor.getVersion())) {
			return SAME_VERSION;
		}
		return OLDER_VERSION;
	}

	/**
	 * @return the occurrences, with their features, of the signatures bound to the content type
	 */
	public Collection getSignatureOccurrences(IContentType contentType, EditingDomain editingDomain) {
		List result = new ArrayList();
		List bound = (List) contentTypeToDescriptors.get(contentType.getId());
		for (int i = 0; bound != null && i < bound.size(); i++) {
			SignatureDescriptor descriptor = (SignatureDescriptor) bound.get(i);
			result.add(new SignatureOccurrence(descriptor.getId(), descriptor.getVersion(),
				descriptor.getFeatureDescriptions()));
		}
		return result;
	}
}
