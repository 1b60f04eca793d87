package com.ibm.xtools.emf.core.internal.version;

import com.ibm.xtools.emf.core.IURIHandler;
import com.ibm.xtools.emf.core.internal.EmfCorePlugin;
import com.ibm.xtools.emf.core.internal.Log;
import com.ibm.xtools.emf.core.internal.StatusCodes;
import com.ibm.xtools.emf.core.internal.Trace;
import com.ibm.xtools.emf.core.internal.l10n.EmfCoreMessages;
import com.ibm.xtools.emf.core.internal.signature.SignatureOccurrence;
import com.ibm.xtools.emf.core.resource.IRMPResource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EPackage.Registry;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLResource.ResourceHandler;
import org.eclipse.emf.mapping.ecore2xml.Ecore2XMLFactory;
import org.eclipse.emf.mapping.ecore2xml.XMLInfo;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;
import org.eclipse.gmf.runtime.emf.core.resources.AbortResourceLoadException;
import org.osgi.framework.Bundle;

/**
 * Backward compatibility registration container and manager.
 */
public class VersionManager {
    /**
	 * Extension point ID.
	 */
    private static final String BACKWARD_COMPAT_EP = EmfCorePlugin.getDefault().getBundle()
        .getSymbolicName() + ".backwardCompatibility"; //$NON-NLS-1$

    /**
	 * Extension configuration element name.
	 */
    private static final String E_ECORE2XML = "Ecore2XML"; //$NON-NLS-1$

    /**
	 * Ecore2XML extension configuration attribute name.
	 */
    private static final String A_FILE = "file"; //$NON-NLS-1$

    /**
	 * Ecore2XML extension configuration attribute name.
	 */
    private static final String A_PLUGIN = "plugin"; //$NON-NLS-1$
    
    /**
     * Ecore2XML extension configuration attribute name.
     */
    private static final String A_DESTINATION_SCHEMA_ALIAS = "destinationSchemaAlias"; //$NON-NLS-1$

    /**
	 * ResourceHandler extension configuration element name.
	 */
    private static final String E_RESOURCE_HANDLER = "ResourceHandler"; //$NON-NLS-1$

    /**
	 * ResourceHandler and URIHandler extension configuration attribute name.
	 */
    private static final String A_CLASS = "class"; //$NON-NLS-1$

    /**
	 * URIHandler extension configuration element name.
	 */
    private static final String E_URI_HANDLER = "URIHandler"; //$NON-NLS-1$

    /**
	 * Configuration element name for all extensions requiring a signature. The
	 * signature to which the extension will be applied.
	 */
    private static final String E_SIGNATURE = "signature"; //$NON-NLS-1$

    /**
	 * signature extension configuration attribute name.
	 */
    private static final String A_ID = "id"; //$NON-NLS-1$
    
    /**
     * signature extension configuration attribute name.
     */
    private static final String A_VERSION = "version"; //$NON-NLS-1$

    /**
	 * Configuration element name for all extensions requiring a schema. The
	 * schema(s) to which the extension will be applied.
	 */
    private static final String E_SCHEMA = "schema"; //$NON-NLS-1$

    private static final String A_NSURI = "nsURI"; //$NON-NLS-1$

    private static final String E_SCHEME = "scheme"; //$NON-NLS-1$

    private static final String A_NAME = "name"; //$NON-NLS-1$
    
    /**
     * Element that maps an xsi:schemaLocation, given exactly by fromLocation or by a regular
     * expression, to toLocation.
     */
    private static final String E_XSI_SCHEMA_LOCATION_MAPPING = "XSISchemaLocationMapping"; //$NON-NLS-1$
    
    private static final String A_FROM_LOCATION = "fromLocation"; //$NON-NLS-1$
    
    private static final String A_FROM_LOCATION_REGEX = "fromLocationRegularExpression"; //$NON-NLS-1$
    
    private static final String A_TO_LOCATION = "toLocation"; //$NON-NLS-1$
    
    /**
     * Child of an Ecore2XML element that maps an XML tag name, optionally qualified by a
     * classifier and a source XMI type, to a destination XMI type.
     */
    private static final String E_XMI_TYPE_MAPPING = "XMIMapping"; //$NON-NLS-1$
    
    private static final String A_XML_TAG_NAME = "xmlTagName"; //$NON-NLS-1$
    
    private static final String A_XMI_TYPE = "xmiType"; //$NON-NLS-1$
    
    private static final String A_CLASSIFIER = "classifier"; //$NON-NLS-1$
    
    private static final String A_SRC_XMI_TYPE = "sourceXMIType"; //$NON-NLS-1$

    /**
	 * Private ctor
	 */
    private VersionManager() {
    }

    /**
	 * Singleton instance.
	 */
    private final static VersionManager INSTANCE = new VersionManager();

    /**
	 * Return the Singleton instance.
	 * @return The instance of VersionManager.
	 */
    public static VersionManager getInstance() {
        return INSTANCE;
    }

    /**
	 * Resource handler used instead of the intended resource handler if its
	 * instantiation resluted in a core exception during extraction from the
	 * configuration element. Causes loads to fail with a RuntimeException
	 * wrapping that exception; saves are left untouched.
	 * 
	 */
    private static class BadResourceHandler implements ResourceHandler {

        Exception e;

        /**
		 * @param e The exception that occurred during instantiation of the
		 *            resource handler intended for use.
		 */
        public BadResourceHandler(Exception e) {
            this.e = e;
        }

        /**
		 * Throws an exception.
		 */
        public void postLoad(XMLResource resource, InputStream inputStream,
                Map options) {
            // Wraps the original instantiation failure so the cause is visible at load time.
            throw new RuntimeException(e);
        }

        /**
		 * Does nothing.
		 */
        public void postSave(XMLResource resource, OutputStream outputStream,
                Map options) {
        }

        /**
		 * Does nothing.
		 */
        public void preLoad(XMLResource resource, InputStream inputStream,
                Map options) {
        }

        /**
		 * Does nothing.
		 */
        public void preSave(XMLResource resource, OutputStream outputStream,
                Map options) {
        }

    }

    /**
	 * URI Handler used instead of the intended URIHandler if its instantiation
	 * resluted in a core exception during extraction from the configuration
	 * element. Conversions fail with a RuntimeException wrapping that
	 * exception; reversions return the URI unchanged.
	 * 
	 */
    private static class BadURIHandler implements IURIHandler {

        Exception e;

        /**
		 * @param e The exception that occurred during instantiation of the
		 *            URI handler intended for use.
		 */
        public BadURIHandler(Exception e) {
            this.e = e;
        }

        /**
		 * Throws an exception.
		 * @param original The URI to convert.
		 * @param importer The resource which is making the reference. Can be
		 *            null if the importer is either unavailable or unrelated to
		 *            the URI being converted.
		 * @return The new URI.
		 */
        public URI convert(URI original, IRMPResource importer) {
            throw new RuntimeException(e);
        }

        /**
		 * Does not change the new format URI.
		 * @param newFormatURI The URI to revert.
		 * @param importer The resource which is making the reference. Can be
		 *            null if the importer is either unavailable or unrelated to
		 *            the URI being reverted.
		 * @return The new URI.
		 */
        public URI revert(URI newFormatURI, IRMPResource importer) {
            return newFormatURI;
        }

    }

    /**
	 * Structure to contain registration data per namespace URI.
	 * 
	 */
    public class NamespaceURIConversionDescriptor {

        private String nsURI;

        private IConfigurationElement handlerConfiguration;

        private IConfigurationElement ecore2xmlConfiguration;

        private ResourceSet rs;

        private EPackage ePkg;

        private XMLResource.XMLMap xmlMap;

        private ResourceHandler resourceHandler;
        
        private XMITypeMappingDescriptor xmiTypeMappingDescriptor;

        public NamespaceURIConversionDescriptor(String nsURI) {
            this.nsURI = nsURI;
        }

        /**
		 * @return Returns the EPackage associated with the namespace URI for
		 *         which this provides backward compatibility.
		 */
        public EPackage getEPackage() {
            return ePkg;
        }

        /**
		 * @param ePkg The EPackage to associate with the namespace URI for
		 *            which this provides backward compatibility.
		 */
        void setEPackage(EPackage ePkg) {
            this.ePkg = ePkg;
        }

        /**
		 * Lazy loaded accessor that returns a ResourceHandler contributed via
		 * the extension point.
		 * @return The ResourceHandler configured via the extension point to
		 *         handle the entirety of the namespace URI for which this
		 *         descriptor has been created. Null if no implementation of
		 *         ResourceHandler has been contributed for this Descriptor.
		 */
        public synchronized ResourceHandler getResourceHandler() {
            if (resourceHandler == null && handlerConfiguration != null) {
                try {
                    resourceHandler = (ResourceHandler) handlerConfiguration
                        .createExecutableExtension(A_CLASS);
                } catch (CoreException e) {
                    Log
                        .error(
                            StatusCodes.BAD_RESOURCE_HANDLER_REGISTRATION,
                            MessageFormat
                                .format(
                                    EmfCoreMessages.VersionManager_ResourceHandlerInstantiationError,
                                    new Object[] {handlerConfiguration
                                        .getNamespaceIdentifier()
                                    }), e);
                    resourceHandler = new BadResourceHandler(e);
                } finally {
                    // Cleared in finally so that instantiation is tried once, whether it succeeds
                    // or fails. A failure leaves BadResourceHandler in place for every later call.
                    handlerConfiguration = null;
                }
            }
            return resourceHandler;
        }

        /**
		 * @param handler The configuration element for the ResourceHanlder
		 *            that will be used to handle the entirety of the namespace
		 *            URI for which this descriptor has been created.
		 */
        synchronized void setResourceHandler(IConfigurationElement handler) {
            handlerConfiguration = handler;
        }

        /**
		 * @param configuration The configuration element containing data to be
		 *            encoded in the XMLMap.
		 * @param resourceSet The ResourceSet to be used to load the Ecore2XML
		 *            file.
		 */
        synchronized void setEcore2XMLConfiguration(
                IConfigurationElement configuration, ResourceSet resourceSet) {
            this.ecore2xmlConfiguration = configuration;
            this.rs = resourceSet;
        }

        /**
		 * @return The XMI type mappings registered for this namespace URI.
		 */
        public XMITypeMappingDescriptor getXMITypeMappings() {
            return xmiTypeMappingDescriptor;
        }

        /**
		 * @param xmiTypeMappingDescriptor The XMI type mappings for this
		 *            namespace URI.
		 */
        void setXMITypeMappings(XMITypeMappingDescriptor xmiTypeMappingDescriptor) {
            this.xmiTypeMappingDescriptor = xmiTypeMappingDescriptor;
        }

        /**
		 * Lazy load accessor.
		 * @return Return an XMLMap loaded from the Ecore2XML file registered
		 *         for the namespace URI in which this descriptor has been
		 *         created. If the registration names no file, returns a
		 *         mapping containing only the EPackage under this namespace
		 *         URI. Null if the Ecore2XML file or its plugin cannot be
		 *         found, or the file does not contain a valid XMLMap.
		 */
        public synchronized XMLResource.XMLMap getXMLMap() {
            // Runs only while the Ecore2XML configuration is still held. Each early return below
            // keeps it, so a later call tries the load again. Success clears it.
            if (xmlMap == null && ecore2xmlConfiguration != null) {
                XMLMap map = null;
                /*
				 * Load a resource containing an XMLMap providing the mappings
				 * for the package.
				 */
                Bundle bundle = null;
                final String filePath = ecore2xmlConfiguration.getAttribute(A_FILE);
                if (filePath != null) {
                    URL documentURL = null;
                    String plugin = ecore2xmlConfiguration
                        .getAttribute(A_PLUGIN);
                    if (plugin != null) {
                        bundle = Platform.getBundle(plugin);
                        if (bundle == null) {
                            if (Trace.IS_TRACING) {
                                Trace
                                    .bcReg(new StringBuffer(
                                        "[Ecore2XML]Plugin ").append(plugin) //$NON-NLS-1$
                                        .append(
                                            " does not exist, which contains the ecore2xml mapping file.") //$NON-NLS-1$
                                        .toString());
                            }
                            Log
                                .error(
                                    StatusCodes.BAD_ECORE2XML_REGISTRATION,
                                    MessageFormat
                                        .format(
                                            EmfCoreMessages.VersionManager_Ecore2XMLRegistrationDocumentPluginNotFound,
                                            new Object[] {plugin}));
                            return null;
                        }
                    } else {
                        bundle = Platform.getBundle(ecore2xmlConfiguration
                            .getNamespaceIdentifier());
                    }
                    // Without a plugin attribute, the file is looked up in the plugin that
                    // contributed the extension.
                    documentURL = bundle.getEntry(filePath);
                    if (documentURL == null) {
                        if (Trace.IS_TRACING) {
                            Trace.bcReg(new StringBuffer(
                                "[Ecore2XML]file ") //$NON-NLS-1$
                                .append(filePath).append(
                                    "could not be found in plugin ") //$NON-NLS-1$
                                .append(bundle.getSymbolicName()).append(".") //$NON-NLS-1$
                                .toString());
                        }
                        Log
                            .error(
                                StatusCodes.BAD_ECORE2XML_REGISTRATION,
                                MessageFormat
                                    .format(
                                        EmfCoreMessages.VersionManager_Ecore2XMLRegistrationDocumentNotFound,
                                        new Object[] {filePath,
                                            bundle.getSymbolicName()}));
                        return null;
                    }
                    // Example: bundle "a.b" and file "maps/m.ecore2xml" give
                    // platform:/plugin/a.b/maps/m.ecore2xml. References inside the document are
                    // resolved relative to this URI rather than to the bundle entry URL.
                    final URI documentURI = URI
                        .createURI(new StringBuffer("platform:/plugin/") //$NON-NLS-1$
                            .append(bundle.getSymbolicName()).append("/") //$NON-NLS-1$
                            .append(filePath).toString());
                    if (Trace.IS_TRACING) {
                        Trace
                            .bcReg(new StringBuffer(
                                "[Ecore2XML]Opening file from location ") //$NON-NLS-1$
                                .append(documentURL).append(" as URI ") //$NON-NLS-1$
                                .append(documentURI).toString());
                    }
                    final String destinationAlias = ecore2xmlConfiguration
                        .getAttribute(A_DESTINATION_SCHEMA_ALIAS);
                    // The alias must be in the resource set's package registry before the load, so
                    // the Ecore2XML document can refer to the destination package under that name.
                    // The put stays in this resource set's own registry and does not reach the
                    // global one.
                    if (destinationAlias != null) {
                        rs.getPackageRegistry().put(destinationAlias, ePkg);
                        rs.getPackageRegistry().getEPackage(destinationAlias);
                    }
                    try {
                        // A document that fails to load, an empty contents list or a root that is
                        // not an XMLMap all throw a RuntimeException. That is reported as an
                        // invalid document and yields null.
                        Resource r = rs.getResource(documentURI, true);
                        if (Trace.IS_TRACING) {
                            Trace.bcReg("[Ecore2XML]Loaded file."); //$NON-NLS-1$
                        }
                        map = (XMLMap) r.getContents().get(0);
                    } catch (RuntimeException e) {
                        if (Trace.IS_TRACING) {
                            Trace
                                .bcReg("[Ecore2XML]file does not contain a valid XMLMap root."); //$NON-NLS-1$
                        }
                        Log
                            .error(
                                StatusCodes.BAD_ECORE2XML_REGISTRATION,
                                MessageFormat
                                    .format(
                                        EmfCoreMessages.VersionManager_Ecore2XMLRegistrationDocumentInvalid,
                                        new Object[] {
                                            documentURI.toString(),
                                            ecore2xmlConfiguration
                                                .getNamespaceIdentifier()}), e);
                        return null;
                    }
                    // ensure all proxies are resolved while this resource is handy...
                    EcoreUtil.resolveAll(map);
                }

                // mapping containing only the EPackage when no Ecore2XML
                // file has been registered.
                if (map == null) {
                    map = Ecore2XMLFactory.eINSTANCE.createXMLMap();
                    final XMLInfo info = Ecore2XMLFactory.eINSTANCE
                        .createXMLInfo();
                    info.setName(ePkg.getNsPrefix());
                    info.setTargetNamespace(nsURI);
                    map.add(ePkg, info);
                }

                /*
				 * Have an XMLMap. After populating from the configuration
				 * element we will be done with all references...
				 */
                xmlMap = map;
                ecore2xmlConfiguration = null;
            }
            return xmlMap;
        }

        /**
		 * @param map The XMLMap providing mappings for the EPackage associated
		 *            with the namespace URI this descriptor represents.
		 */
        void setXMLMap(XMLResource.XMLMap map) {
            xmlMap = map;
        }

        /**
		 * @return Returns the nsURI for which this descriptor was created.
		 */
        public String getNsURI() {
            return nsURI;
        }

    }

    /**
	 * Structure to contain registration data per signature.
	 * 
	 */
    public class SignatureConversionDescriptor {

        private String signatureId;

        private PluginVersionIdentifier version;

        private List resourceHandlers;

        private List resourceHandlerConfigurations;

        private List uriHandlers;

        private List uriHandlerConfigurations;

        SignatureConversionDescriptor(String signatureId, PluginVersionIdentifier version) {
            this.signatureId = signatureId;
            this.version = version;
            resourceHandlers = null;
            uriHandlers = null;
            resourceHandlerConfigurations = new ArrayList();
            uriHandlerConfigurations = new ArrayList();
        }

        /**
		 * Lazy loaded accessor that returns ResourceHandlers contributed via
		 * the extension point.
		 * @return List of all ResourceHandlers configured via the extension
		 *         point to handle the entirety of the signature for which this
		 *         descriptor has been created. Empty if no implementations of
		 *         ResourceHandler have been contributed for this Descriptor.
		 *         The order in which the ResourceHandlers are returned is the
		 *         same as the order in which the configuration elements for
		 *         them were added to this descriptor.
		 */
        public synchronized List getResourceHandlers() {
            if (resourceHandlers == null) {
                // Builds a separate list and keeps the configurations. Handlers are created once,
                // in registration order; addResourceHandler asserts it is not called after this.
                resourceHandlers = new ArrayList(resourceHandlerConfigurations
                    .size());
                for (Iterator i = resourceHandlerConfigurations.iterator(); i
                    .hasNext();) {
                    IConfigurationElement handlerConfiguration = (IConfigurationElement) i
                        .next();
                    ResourceHandler handler = null;
                    try {
                        handler = (ResourceHandler) handlerConfiguration
                            .createExecutableExtension(A_CLASS);
                    } catch (CoreException e) {
                        Log
                            .error(
                                StatusCodes.BAD_RESOURCE_HANDLER_REGISTRATION,
                                MessageFormat
                                    .format(
                                        EmfCoreMessages.VersionManager_ResourceHandlerInstantiationError,
                                        new Object[] {handlerConfiguration
                                            .getNamespaceIdentifier()}), e);
                        handler = new BadResourceHandler(e);
                    }
                    resourceHandlers.add(handler);
                }
            }
            return resourceHandlers;
        }

        /**
		 * @param handler the configuration element for a ResourceHandler to 
		 * 		be used to handle the entirety of the signature for which this 
		 * 		descriptor has been created.
		 */
        synchronized void addResourceHandler(IConfigurationElement handler) {
            assert resourceHandlerConfigurations != null;
            assert resourceHandlers == null;
            resourceHandlerConfigurations.add(handler);
        }

        /**
		 * Lazy load accessor.
		 * @return List of all URIHandlers contributed to this Descriptor, or
		 *         empty if none exist. The order in which the URIHandlers are
		 *         returned is the same as the order in which the configuration
		 *         elements for them were added to this descriptor.
		 */
        public synchronized List getURIHandlers() {
            if (uriHandlers == null) {
                // The configuration list itself becomes the handler list and is edited in place.
                // After this, uriHandlerConfigurations is null, so both addURIHandler overloads
                // must run before the first call here; their asserts check that.
                uriHandlers = uriHandlerConfigurations;
                uriHandlerConfigurations = null;
                /*
				 * Replace each configuration element handler with a 
				 * corresponding instance. We have to handle lists of the 
				 * structure where first is the scheme name, second is a 
				 * configuration element separately.
				 */
                for (ListIterator i = uriHandlers.listIterator(); i.hasNext();) {
                    Object entry = i.next();
                    if (entry instanceof IConfigurationElement) {
                        final IConfigurationElement handlerConfiguration = (IConfigurationElement) entry;
                        IURIHandler handler = null;
                        try {
                            handler = (IURIHandler) handlerConfiguration
                                .createExecutableExtension(A_CLASS);
                        } catch (CoreException e) {
                            Log
                                .error(
                                    StatusCodes.BAD_URI_HANDLER_REGISTRATION,
                                    MessageFormat
                                        .format(
                                            EmfCoreMessages.VersionManager_URIHandlerInstantiationError,
                                            new Object[] {handlerConfiguration
                                                .getNamespaceIdentifier()}), e);
                            handler = new BadURIHandler(e);
                        }
                        // remove followed by add on the ListIterator puts the handler in the slot
                        // the element occupied. Iteration then continues with the next entry, and
                        // the order is kept.
                        i.remove();
                        i.add(handler);
                    } else {
                        final List handlerEntry = (List) entry;
                        final IConfigurationElement handlerConfiguration = (IConfigurationElement) handlerEntry
                            .get(1);
                        IURIHandler handler = null;
                        try {
                            handler = (IURIHandler) handlerConfiguration
                                .createExecutableExtension(A_CLASS);
                        } catch (CoreException e) {
                            Log
                                .error(
                                    StatusCodes.BAD_URI_HANDLER_REGISTRATION,
                                    MessageFormat
                                        .format(
                                            EmfCoreMessages.VersionManager_URIHandlerInstantiationError,
                                            new Object[] {handlerConfiguration
                                                .getNamespaceIdentifier()}), e);
                            handler = new BadURIHandler(e);
                        }
                        // Removing and re-inserting at index 1 keeps the entry shaped as [scheme
                        // name, IURIHandler].
                        handlerEntry.remove(1);
                        handlerEntry.add(1, handler);
                    }
                }
            }
            return uriHandlers;
        }

        /**
		 * @param uriHandler The configuration element of a URIHandler object to be
		 *            applied against the signature for which this descriptor
		 *            was created.
		 */
        synchronized void addURIHandler(IConfigurationElement uriHandler) {
            assert uriHandlerConfigurations != null;
            assert uriHandlers == null;
            uriHandlerConfigurations.add(uriHandler);
        }

        /**
		 * @param name The name of the scheme.
		 * @param handlerConfiguration The configuration element of a URIHandler object to be
		 *            applied against the scheme and signature for which this
		 *            descriptor was created.
		 */
        synchronized void addURIHandler(String name,
                IConfigurationElement handlerConfiguration) {
            assert uriHandlerConfigurations != null;
            assert uriHandlers == null;
            // Stored as [scheme name, configuration element]. getURIHandlers relies on index 1
            // holding the element.
            final ArrayList uriHandlerEntry = new ArrayList(2);
            uriHandlerEntry.add(name);
            uriHandlerEntry.add(handlerConfiguration);
            uriHandlerConfigurations.add(uriHandlerEntry);
        }

        /**
		 * @return Returns the version.
		 */
        public PluginVersionIdentifier getVersion() {
            return version;
        }

        /**
		 * @return Returns the signatureId.
		 */
        public String getSignatureId() {
            return signatureId;
        }

    }
    
    /**
     * Map to store mappings between old-new XML tag names.
     */
    public class XMITypeMappingDescriptor {
        /**
         * Map of key list -> destinationXMIType
         */
        private Map map;
        
        XMITypeMappingDescriptor() {
            map = new HashMap();
        }
        
        /**
         * Keys are Lists, so HashMap lookups compare by content. Example keys: [sourceType,
         * EClass, tag], [EClass, tag] or [tag]. A second mapping with an equal key replaces the
         * first.
         */
        void addMapping(String sourceXMIType, EClass classifier, String xmlTag, String destinationXMIType) {
            List key = null;
            
            /* may include sourceXMIType */
            if (sourceXMIType != null && classifier != null) {
                key = new ArrayList(3);
                key.add(sourceXMIType);
                key.add(classifier);
                key.add(xmlTag);
            }
            
            /* may include classifier */
            else if (classifier != null) {
                key = new ArrayList(2);
                key.add(classifier);
                key.add(xmlTag);
            }
            
            /* catches sourceXMIType without classifier, in which case it is ignored */
            else {
                if (Trace.IS_TRACING) {
                    Trace.bcReg(new StringBuffer("[Ecore2XML] Warning: XMI type mapping for tag ") //$NON-NLS-1$
                    	.append(xmlTag)
                    	.append(" to ") //$NON-NLS-1$
                    	.append(destinationXMIType)
                    	.append(" does not contain the qualifying EClass.").toString()); //$NON-NLS-1$
                }
                key = new ArrayList(1);
                key.add(xmlTag);
            }
            
            map.put(key, destinationXMIType);
        }
        
        /**
         * Get the xmiType corresponding to the mapping for the given
         * xml tag, sourceXMIType and classifier.
         */
        public String getDestinationXMIType(String sourceXMIType, EClass classifier, String xmlTag) {
            // With no source type, classifier keys are checked first and then the tag-only key.
            // With a source type, only three-element keys are checked, with no fallback to the
            // shorter forms.
            if (sourceXMIType == null) {
                String xmiType = matchAgainstClassifier(classifier, xmlTag);
                if (xmiType != null) return xmiType;
                
                // no sourceXMIType, no classifier - check against the tag name alone.
                List key = Collections.singletonList(xmlTag);
                return (String) map.get(key);
            } else {
                return matchAgainstClassifier(sourceXMIType, classifier, xmlTag);
            }
        }
        
        /**
         * Get the xmiType corresponding to the mapping for the given xml
         * tag, where classifier must match the specification. Note that this
         * means a match will only occur if the xmlTag and classifier are 
         * available.
         */
        private String matchAgainstClassifier(EClass classifier, String xmlTag) {
            // only look for keys of size==2 like {eclass, xmltag}
            for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                List key = (List) entry.getKey();
                if (key.size() == 2 && key.get(1).equals(xmlTag)) {
                    EClass matchingClassifier = (EClass) key.get(0);
                    // isSuperTypeOf matches subclasses as well. For example, a mapping registered
                    // for Classifier with tag "x" also applies to any subclass of Classifier read
                    // under "x". If several keys match, HashMap iteration order decides which one
                    // is returned.
                    if (classifier != null && matchingClassifier.isSuperTypeOf(classifier)) {
                        return (String) entry.getValue();
                    }
                }
            }
            
            // no match found.
            return null;
        }
        
        /**
         * Get the xmiType corresponding to the mapping for the given xml
         * tag, where sourceXMIType and classifier must match the specification.
         * Note that this means a match will only occur if the xmlTag, 
         * sourceXMIType, and classifier are available. If this is not the
         * case, other methods should be used.
         */
        private String matchAgainstClassifier(String sourceXMIType, EClass classifier, String xmlTag) {
            // only look for keys of size==3 like {xmitype, eclass, xmltag}
            for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                List key = (List) entry.getKey();
                // Both the tag and the source XMI type must be equal, and the registered EClass
                // must be the given classifier or one of its supertypes.
                if (key.size() == 3 && key.get(2).equals(xmlTag) && key.get(0).equals(sourceXMIType)) {
                    EClass matchingClassifier = (EClass) key.get(1);
                    if (classifier != null && matchingClassifier.isSuperTypeOf(classifier)) {
                        return (String) entry.getValue();
                    }
                }
            }
            
            // no match found.
            return null;
        }
    }

    /**
     * Registration data read from the backward compatibility extensions. The maps are filled in
     * the constructor and read afterwards; handler instances are created lazily.
     */
    private class DescriptorRegistry {
        private ResourceSet rs;

        private Map nsURIToDescriptor;

        private Map signatureToDescriptor;

        private Map schemeToURIHandlers;
        
        private Map xsiSchemaLocationMap;
        
        private Map xsiSchemaLocationRegexMap;

        public DescriptorRegistry(IExtension[] extensions) {
            rs = new ResourceSetImpl();
            // A local registry that delegates to the global one. Aliases put in getXMLMap affect
            // only documents loaded through this resource set.
            rs.setPackageRegistry(new EPackageRegistryImpl(Registry.INSTANCE));
            nsURIToDescriptor = new HashMap();
            signatureToDescriptor = new HashMap();
            schemeToURIHandlers = new HashMap();
            xsiSchemaLocationMap = new HashMap();
            xsiSchemaLocationRegexMap = new HashMap();
            for (int i = 0; i < extensions.length; i++) {
                IConfigurationElement[] ces = extensions[i]
                    .getConfigurationElements();
                for (int j = 0; j < ces.length; j++) {
                    String name = ces[j].getName();
                    if (name.equals(E_ECORE2XML)) {
                        registerEcore2XML(ces[j]);
                    } else if (name.equals(E_RESOURCE_HANDLER)) {
                        registerResourceHandler(ces[j]);
                    } else if (name.equals(E_URI_HANDLER)) {
                        registerURIHandler(ces[j]);
                    } else if (name.equals(E_XSI_SCHEMA_LOCATION_MAPPING)) {
                        final String fromLocation = ces[j].getAttribute(A_FROM_LOCATION);
                        final String fromLocationRegex = ces[j].getAttribute(A_FROM_LOCATION_REGEX);
                        final String toLocation = ces[j].getAttribute(A_TO_LOCATION);
                        // A non-empty regular expression takes precedence over fromLocation. It is
                        // compiled only to validate it, and an invalid one is logged and dropped.
                        // Otherwise the exact fromLocation is used as the key. A repeated key
                        // keeps the value registered last.
                        if (fromLocationRegex != null && fromLocationRegex.length() > 0) {
                            try {
                                Pattern.compile(fromLocationRegex);
                                xsiSchemaLocationRegexMap.put(fromLocationRegex, toLocation);
                            } catch (PatternSyntaxException e) {
                                if (Trace.IS_TRACING) {
                                    Trace.bcReg(new StringBuffer("[XSISchemaLocationMapping]") //$NON-NLS-1$
                                        .append("Regular expression provided by ") //$NON-NLS-1$
                                        .append(ces[j].getNamespaceIdentifier())
                                        .append(" plugin is invalid.").toString()); //$NON-NLS-1$
                                }
                                Log.error(StatusCodes.BAD_URI_HANDLER_REGISTRATION, MessageFormat.format(
                                    "Invalid regular expression provided by plugin {0} for its XSI schema location mapping.", //$NON-NLS-1$
                                    new Object[] {
                                        ces[j].getNamespaceIdentifier()
                                    }));
                            }
                        } else {
                            xsiSchemaLocationMap.put(fromLocation, toLocation);
                        }
                    }
                }
            }
        }

        private NamespaceURIConversionDescriptor demandNamespaceURIDescriptor(
                String ns) {
            NamespaceURIConversionDescriptor d = (NamespaceURIConversionDescriptor) nsURIToDescriptor
                .get(ns);
            if (d == null) {
                d = new NamespaceURIConversionDescriptor(ns);
                nsURIToDescriptor.put(ns, d);
            }
            return d;
        }

        private SignatureConversionDescriptor demandSignatureDescriptor(
                String id, PluginVersionIdentifier version) {
            // The key is [id, version] and is compared by content. getSignatureDescriptor builds
            // the same shape, so its version must be equal to this PluginVersionIdentifier for a
            // lookup to succeed.
            List key = new ArrayList(2);
            key.add(id);
            key.add(version);
            SignatureConversionDescriptor d = (SignatureConversionDescriptor) signatureToDescriptor
                .get(key);
            if (d == null) {
                d = new SignatureConversionDescriptor(id,version);
                signatureToDescriptor.put(key, d);
            }
            return d;
        }

        /**
		 * Registers a URI handler against a single signature (optionally
		 * with a single scheme) or against a single scheme.
		 * @param ce
		 */
        private synchronized void registerURIHandler(IConfigurationElement ce) {
            if (Trace.IS_TRACING) {
                Trace.bcReg(new StringBuffer("[URIHandler]Registering from plugin ") //$NON-NLS-1$
                    .append(ce.getNamespaceIdentifier()).toString());
            }

            final IConfigurationElement[] schemes = ce.getChildren(E_SCHEME);
            final IConfigurationElement[] signatures = ce
                .getChildren(E_SIGNATURE);

            /* validate registration */
            if (signatures.length == 1) {
                String signatureId = signatures[0].getAttribute(A_ID);
                String versionString = signatures[0].getAttribute(A_VERSION);
                PluginVersionIdentifier version = new PluginVersionIdentifier(versionString);
                SignatureConversionDescriptor descriptor = demandSignatureDescriptor(signatureId,version);
                if (schemes.length == 1) {
                    String name = schemes[0].getAttribute(A_NAME);
                    descriptor.addURIHandler(name, ce);
                } else {
                	descriptor.addURIHandler(ce);
                	if (Trace.IS_TRACING) {
	                    Trace.bcReg(new StringBuffer(
	                        "[URIHandler]registered against signature ") //$NON-NLS-1$
	                        .append(signatureId).append(":").append(versionString) //$NON-NLS-1$
	                        .toString());
                	}
                }
            } else {
                if (schemes.length == 1) {
                    String name = schemes[0].getAttribute(A_NAME);
                    // A later registration for the same scheme replaces the earlier one.
                    schemeToURIHandlers.put(name, ce);
                    if (Trace.IS_TRACING) {
                        Trace.bcReg(new StringBuffer(
                            "[URIHandler]registered against scheme ") //$NON-NLS-1$
                            .append(name).toString());
                    }
                } else {
                    if (Trace.IS_TRACING) {
                        Trace
                            .bcReg("[URIHandler]failed registration: registered against more than one scheme or signature."); //$NON-NLS-1$
                    }
                    Log
                        .error(
                            StatusCodes.BAD_URI_HANDLER_REGISTRATION,
                            MessageFormat
                                .format(
                                    EmfCoreMessages.VersionManager_URIHandlerRegistrationTooMany,
                                    new Object[] {ce
                                        .getNamespaceIdentifier()}));
                }
            }
        }

        /**
		 * Registers a resource handler against a single schema or a single
		 * signature.
		 * @param ce
		 */
        private void registerResourceHandler(IConfigurationElement ce) {
            if (Trace.IS_TRACING) {
                Trace.bcReg(new StringBuffer(
                    "[ResourceHandler]Registering from plugin ") //$NON-NLS-1$
                    .append(ce.getNamespaceIdentifier()).toString());
            }

            final IConfigurationElement[] schemas = ce.getChildren(E_SCHEMA);
            final IConfigurationElement[] signatures = ce
                .getChildren(E_SIGNATURE);

            /* validate registration */
            if (schemas.length > 0 && signatures.length > 0) {
                if (Trace.IS_TRACING) {
                    Trace.bcReg("[ResourceHandler]failed registration: registered against both a schema and a signature."); //$NON-NLS-1$
                }
                Log
                    .error(
                        StatusCodes.BAD_RESOURCE_HANDLER_REGISTRATION,
                        MessageFormat
                            .format(
                                EmfCoreMessages.VersionManager_ResourceHandlerRegistrationTypeError,
                                new Object[] {ce.getNamespaceIdentifier()}));
                return;
            }

            /* register resource handler */
            if (schemas.length == 1) {
                String nsURI = schemas[0].getAttribute(A_NSURI);
                NamespaceURIConversionDescriptor d = demandNamespaceURIDescriptor(nsURI);
                // One handler per namespace. A later registration replaces the configuration set
                // by an earlier one.
                d.setResourceHandler(ce);
                if (Trace.IS_TRACING) {
                    Trace.bcReg(new StringBuffer(
                        "[ResourceHandler]registered against schema ") //$NON-NLS-1$
                        .append(schemas[0].getAttribute(A_NSURI)).toString());
                }
            } else if (signatures.length == 1) {
                String signatureId = signatures[0].getAttribute(A_ID);
                String versionString = signatures[0].getAttribute(A_VERSION);
                PluginVersionIdentifier version = new PluginVersionIdentifier(versionString);
                SignatureConversionDescriptor d = demandSignatureDescriptor(
                		signatureId, version);
                d.addResourceHandler(ce);
                if (Trace.IS_TRACING) {
                    Trace.bcReg(new StringBuffer(
                        "[ResourceHandler]registered against signature ") //$NON-NLS-1$
                        .append(signatureId).append(":").append(versionString) //$NON-NLS-1$
                        .toString());
                }
            } else {
                Log
                    .error(
                        StatusCodes.BAD_RESOURCE_HANDLER_REGISTRATION,
                        MessageFormat
                            .format(
                                EmfCoreMessages.VersionManager_ResourceHandlerRegistrationTooMany,
                                new Object[] {ce.getNamespaceIdentifier()}));
                if (Trace.IS_TRACING) {
                    Trace.bcReg("[ResourceHandler]failed registration: registered against more than one schema or signature"); //$NON-NLS-1$
                }
                return;
            }

        }

        private void registerEcore2XML(IConfigurationElement ce) {
            if (Trace.IS_TRACING) {
                Trace.bcReg(new StringBuffer(
                    "[Ecore2XML]Registering from plugin ") //$NON-NLS-1$
                    .append(ce.getNamespaceIdentifier()).toString());
            }
            /* validate registration */
            IConfigurationElement[] schemas = ce.getChildren(E_SCHEMA);
            // Exactly two schema children are required. The first is the source namespace being
            // converted, and the second is the destination whose EPackage must already be
            // registered.
            if (schemas.length != 2) {
                if (Trace.IS_TRACING) {
                    Trace
                        .bcReg("[Ecore2XML]registration failed: not registered against exactly two schemas."); //$NON-NLS-1$
                }
                Log
                    .error(
                        StatusCodes.BAD_ECORE2XML_REGISTRATION,
                        MessageFormat
                            .format(
                                EmfCoreMessages.VersionManager_Ecore2XMLRegistrationIncorrectNumberOfSchemas,
                                new Object[] {ce.getNamespaceIdentifier()}));
                return;
            }

            String fromSchema = schemas[0].getAttribute(A_NSURI);
            String toSchema = schemas[1].getAttribute(A_NSURI);
            // The resource set's registry delegates to the global EPackage registry, so packages
            // registered globally are found here.
            EPackage ePkg = rs.getPackageRegistry().getEPackage(toSchema);
            rs.getPackageRegistry().get(toSchema);
            
            if (ePkg == null) {
                if (Trace.IS_TRACING) {
                    Trace
                        .bcReg("[Ecore2XML]registraiton failed: extension destination schema EPackage could not be found in the EPackage registry."); //$NON-NLS-1$
                }
                Log
                    .error(
                        StatusCodes.BAD_ECORE2XML_REGISTRATION,
                        MessageFormat
                            .format(
                                EmfCoreMessages.VersionManager_Ecore2XMLRegistrationDestinationEPackageNotFound,
                                new Object[] {ce.getNamespaceIdentifier()}));
                return;
            }
            // The descriptor is keyed by the source namespace, which is the namespace found in
            // older documents.
            NamespaceURIConversionDescriptor d = demandNamespaceURIDescriptor(fromSchema);
            d.setEPackage(ePkg);
            d.setEcore2XMLConfiguration(ce, rs);
            
            // populate xmi type mappings
            XMITypeMappingDescriptor mappingsDescriptor = new XMITypeMappingDescriptor();
            IConfigurationElement[] xmiTypeMappings = ce.getChildren(E_XMI_TYPE_MAPPING);
            for (int i=0; i < xmiTypeMappings.length; i++) {
                String tagName = xmiTypeMappings[i].getAttribute(A_XML_TAG_NAME);
                String xmiType = xmiTypeMappings[i].getAttribute(A_XMI_TYPE);
                String classifierName = xmiTypeMappings[i].getAttribute(A_CLASSIFIER);
                String sourceXMIType = xmiTypeMappings[i].getAttribute(A_SRC_XMI_TYPE);
                
                // A classifier name that is missing from the destination package, or that names a
                // non-EClass, becomes null. The mapping is then stored under a shorter key.
                EClassifier classifier = classifierName != null ? ePkg.getEClassifier(classifierName) : null;
                classifier = classifier instanceof EClass ? classifier : null;
                
                mappingsDescriptor.addMapping(sourceXMIType, (EClass)classifier, tagName, xmiType);
            }
            d.setXMITypeMappings(mappingsDescriptor);
            if (Trace.IS_TRACING) {
                Trace.bcReg(new StringBuffer(
                    "[Ecore2XML]document registered from schema ") //$NON-NLS-1$
                    .append(fromSchema).append(" to ").append(toSchema) //$NON-NLS-1$
                    .toString());
            }
        }
    }

    private DescriptorRegistry registry;

    /**
     * Built once from the extensions present at first use. Extensions added to the registry after
     * that are not seen.
     */
    private synchronized DescriptorRegistry getDescriptorRegistry() {
        if (registry == null) {
            if (Trace.IS_TRACING) {
                Trace
                    .bcReg("Initializing backward compatibility registration cache."); //$NON-NLS-1$
            }
            IExtensionPoint extPoint = Platform.getExtensionRegistry()
                .getExtensionPoint(BACKWARD_COMPAT_EP);
            registry = new DescriptorRegistry(extPoint.getExtensions());
        }
        return registry;
    }

    /**
	 * Demand access to ResourceHandler implementations for a particular
	 * namespace. The returned descriptor contains the ResourceHandler to use
	 * for the entire namespace.
	 * @param nsURI The namespace URI for which to return a descriptor. Will be
	 *            nonnull for all namespace URIs.
	 * @return The descriptor detailing backward compatibility handlers, if they
	 *         exist, for the specified namespace. <code>null</code> if no
	 *         descriptor has been created for the namespace.
	 */
    public NamespaceURIConversionDescriptor getNamespaceURIDescriptor(
            String nsURI) {
        return (NamespaceURIConversionDescriptor) getDescriptorRegistry().nsURIToDescriptor
            .get(nsURI);
    }

    /**
	 * Demand access to ResourceHandler implementations for a particular version
	 * of a signature.
	 * @param adornment Signature occurrence containing identifier and version
	 *            of the signature to return. Will be nonnull for all
	 *            signatures.
	 * @return The descriptor detailing backward compatibility handlers, if they
	 *         exist, for the specified signature. <code>null</code> if no
	 *         descriptor has been created for the signature.
	 */
    public SignatureConversionDescriptor getSignatureDescriptor(
            SignatureOccurrence adornment) {
        // Must match the [id, version] key shape built by demandSignatureDescriptor.
        List key = new ArrayList(2);
        key.add(adornment.getId());
        key.add(adornment.getVersion());
        return (SignatureConversionDescriptor) getDescriptorRegistry().signatureToDescriptor
            .get(key);
    }

    /**
	 * Demand access to URIHandler implementations for a particular URI scheme.
	 * @param scheme The name of the scheme for whom to retrieve an
	 *            implementation of the URIHandler interface. Will be nonnull
	 *            for all schemes.
	 * @return An implementation of the IURIHandler interface for the specified
	 *         scheme. <code>null</code> if no handler has been registered for
	 *         the scheme. If more than one is registered for a scheme,
	 *         returns the last one registered against the scheme.
	 */
    public IURIHandler getURIHandler(String scheme) {

        // Locks the registry object. This is the same monitor that
        // DescriptorRegistry.registerURIHandler holds, so swapping a configuration element for its
        // instance cannot interleave with registration.
        synchronized (getDescriptorRegistry()) {
            Object handler = getDescriptorRegistry().schemeToURIHandlers
                .get(scheme);
            if (handler instanceof IConfigurationElement) {
                IConfigurationElement ce = (IConfigurationElement) handler;
                try {
                    handler = ce.createExecutableExtension(A_CLASS);
                } catch (CoreException e) {
                    Log
                        .error(
                            StatusCodes.BAD_URI_HANDLER_REGISTRATION,
                            MessageFormat
                                .format(
                                    EmfCoreMessages.VersionManager_URIHandlerInstantiationError,
                                    new Object[] {ce.getNamespaceIdentifier()}),
                            e);
                    handler = new IURIHandler() {
                        public URI convert(URI original, IRMPResource importer) {
                            throw new AbortResourceLoadException(e);
                        }

                        public URI revert(URI newFormatURI,
                                IRMPResource importer) {
                            throw new AbortResourceLoadException(e);
                        }
                    };
                }
                getDescriptorRegistry().schemeToURIHandlers.put(scheme, handler);
            }
            return (IURIHandler) handler;
        }
    }
    
    /**
     * @param schemaLocation Demand access to the xsi:schemaLocation mapping value.
     * @return The mapped value for this schemaLocation, or null if none exist.
     */
    public String getXSISchemaLocationMapping(String schemaLocation) {
        // The maps are read without locking; they are filled only while the registry is
        // constructed.
        Map schemaLocationMap = getDescriptorRegistry().xsiSchemaLocationMap;
        Map schemaLocationRegexMap = getDescriptorRegistry().xsiSchemaLocationRegexMap;
        
        // Exact mappings are tried before regular expressions.
        String retVal = (String)schemaLocationMap.get(schemaLocation);
        if (retVal != null) {
            return retVal;
        }
        
        for (Iterator i = schemaLocationRegexMap.entrySet().iterator();
            i.hasNext(); 
            ) {
            Map.Entry entry = (Map.Entry)i.next();
            String regex = (String)entry.getKey();
            if (!regex.startsWith("^")) { //$NON-NLS-1$
                regex = new StringBuffer("^").append(regex).toString(); //$NON-NLS-1$
            }
            if (!regex.endsWith("$")) { //$NON-NLS-1$
                regex = new StringBuffer(regex).append("$").toString(); //$NON-NLS-1$
            }
            if (schemaLocation.matches(regex)) {
                return (String)entry.getValue();
            }
        }
        
        return null;
    }
}
