package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.internal.EmfCorePlugin;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.dynamichelpers.ExtensionTracker;
import org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler;
import org.eclipse.core.runtime.dynamichelpers.IExtensionTracker;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.gmf.runtime.common.core.util.Log;
import org.eclipse.osgi.util.NLS;

/**
 * Registry for XMLResource.ResourceHandlers that are invoked during EMF resource loading and
 * saving.
 * 
 */
public class ResourceHandlerRegistry implements IExtensionChangeHandler {

    private static final String EXT_PT = "resourceHandler"; //$NON-NLS-1$

    private static final String E_RESOURCE_HANDLER = "resourceHandler"; //$NON-NLS-1$

    private static final String A_CLASS = "class"; //$NON-NLS-1$

    private static final String A_CONTENT_TYPE_IDS = "contentTypeIds"; //$NON-NLS-1$

    /**
     * Singleton instance of the registry
     */
    private static ResourceHandlerRegistry instance;

    /**
     * The extension tracker
     */
    private ExtensionTracker extensionTracker;

    /**
     * List of ResourceHandlerDescriptor
     */
    private List descriptors = new ArrayList();

    /**
     * Gets the registry singleton instance
     * 
     * @return the registry singleton instance
     */
    public static ResourceHandlerRegistry getInstance() {
        // Tracking must start before register, because configureResourceHandler calls
        // registerObject on extensionTracker, which is null until then.
        if (instance == null) {
            instance = new ResourceHandlerRegistry();
            instance.startExtensionTracking();
            instance.register(Platform.getExtensionRegistry().getExtensionPoint(
                EmfCorePlugin.getDefault().getBundle().getSymbolicName(), EXT_PT)
                .getConfigurationElements());
        }
        return instance;
    }

    private void startExtensionTracking() {
        IExtensionRegistry xRegistry = Platform.getExtensionRegistry();
        IExtensionPoint extP = xRegistry.getExtensionPoint(EmfCorePlugin.getDefault().getBundle()
            .getSymbolicName(), EXT_PT);
        extensionTracker = new ExtensionTracker();
        extensionTracker.registerHandler(this, ExtensionTracker.createExtensionPointFilter(extP));
    }

    /**
     * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#addExtension(org.eclipse.core.runtime.dynamichelpers.IExtensionTracker,
     *      org.eclipse.core.runtime.IExtension)
     */
    public void addExtension(IExtensionTracker tracker, IExtension extension) {
        register(extension.getConfigurationElements());
    }

    /**
     * @see org.eclipse.core.runtime.dynamichelpers.IExtensionChangeHandler#removeExtension(org.eclipse.core.runtime.IExtension,
     *      java.lang.Object[])
     */
    public void removeExtension(IExtension extension, Object[] objects) {
        // The tracker hands back the descriptors registered for this extension. Each one is
        // dropped from the lookup list and unregistered.
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof ResourceHandlerDescriptor) {
                descriptors.remove(objects[i]);
            }
            extensionTracker.unregisterObject(extension, objects[i]);
        }
    }

    /**
     * registers the resource handlers
     * 
     * @param configs
     *            the config elements to be used for registration
     */
    private void register(IConfigurationElement[] configs) {
        for (int i = 0; i < configs.length; i++) {
            IConfigurationElement config = configs[i];
            if (E_RESOURCE_HANDLER.equals(config.getName())) {
                configureResourceHandler(config);
            }
        }
    }

    private void configureResourceHandler(IConfigurationElement config) {
        ResourceHandlerDescriptor descriptor = new ResourceHandlerDescriptor(config);
        descriptors.add(descriptor);
        // Registering the descriptor against its declaring extension is what makes it appear in
        // the objects passed to removeExtension when that extension goes away.
        extensionTracker.registerObject(config.getDeclaringExtension(), descriptor,
            IExtensionTracker.REF_WEAK);
    }

    /**
     * Lookups all the resource handlers that should be used for these content types.
     * 
     * @param contentTypes
     *            the content types, including their base types
     * @return list of loaded XMLResource.ResourceHandler objects
     */
    public List getResourceHandlers(IContentType[] contentTypes) {
        List result = new ArrayList();
        Set contentTypeIds = new HashSet();
        // Adds each type and all of its base types. For example, a type whose base type has its
        // own base contributes three ids. Null entries in the array are skipped.
        for (int j = 0; j < contentTypes.length; j++) {
            IContentType ct = contentTypes[j];
            while (ct != null) {
                contentTypeIds.add(ct.getId());
                ct = ct.getBaseType();
            }
        }

        for (Iterator i = descriptors.iterator(); i.hasNext();) {
            ResourceHandlerDescriptor descriptor = (ResourceHandlerDescriptor) i.next();
            // Works on a copy, because retainAll would otherwise shrink the descriptor's cached id
            // set.
            Set ds = new HashSet(descriptor.getContentTypeIds());
            ds.retainAll(contentTypeIds);
            if (!ds.isEmpty()) {
                XMLResource.ResourceHandler serializer = descriptor.getResourceHandler();
                // A descriptor whose class could not be created yields null and is left out. The
                // result keeps the registration order.
                if (serializer != null) {
                    result.add(serializer);
                }
            }
        }
        return result;
    }

    /**
     * An internal descriptor for the ResourceHandlers. Lazily instantiates the handler
     */
    private static class ResourceHandlerDescriptor {

        private IConfigurationElement config;

        private XMLResource.ResourceHandler resourceHandler;

        private boolean classInstantiationFailed = false;

        private Set contentTypeIds;

        /**
         * Create a ResourceHandlerDescriptor
         */
        ResourceHandlerDescriptor(IConfigurationElement config) {
            this.config = config;
        }

        /**
         * Gets a Set of String containing the contentTypeIds from the configuration element
         * 
         * @return a Set of String containing the contentTypeIds from the configuration element
         */
        Set getContentTypeIds() {
            if (contentTypeIds == null) {
                contentTypeIds = new HashSet();
                // The attribute holds comma-separated ids and each one is trimmed, so "a, b" gives
                // {"a", "b"}. If the attribute is absent the set stays empty and the descriptor
                // never matches.
                String ids = config.getAttribute(A_CONTENT_TYPE_IDS);
                if (ids != null) {
                    String[] idsStrings = ids.split(",");
                    for (int i = 0; i < idsStrings.length; i++) {
                        contentTypeIds.add(idsStrings[i].trim());
                    }
                }
            }
            return contentTypeIds;
        }

        /**
         * Gets the resourcehandler defined in the config element
         * 
         * @return the resourcehandler defined in the config element
         */
        XMLResource.ResourceHandler getResourceHandler() {
            // The created handler is cached and shared across all lookups. The class must
            // implement XMLResource.ResourceHandler or this cast throws.
            if (resourceHandler == null) {
                resourceHandler = (XMLResource.ResourceHandler) loadClass();
            }
            return resourceHandler;
        }

        /**
         * Attempts to instantiate the class specified by the "class" attribute of this descriptor's
         * configuration.
         * 
         * @return the instantiated class or null, if unable to instantiate
         */
        private Object loadClass() {
            // After one failure, every later call returns null at once without creating the
            // extension again or logging again.
            if (!classInstantiationFailed) {
                try {
                    return config.createExecutableExtension(A_CLASS);
                } catch (CoreException ce) {
                    // Only attempt once to create the executable extension
                    classInstantiationFailed = true;
                    IStatus status = ce.getStatus();
                    Log
                        .log(
                            EmfCorePlugin.getDefault(),
                            status.getSeverity(),
                            200,
                            NLS
                                .bind(
                                    EmfCoreMessages.ResourceHandlerManager_load_resourceHandler_ERROR_,
                                    config.getAttribute(A_CLASS)), status.getException());
                }
            }
            return null;
        }

    }
}
