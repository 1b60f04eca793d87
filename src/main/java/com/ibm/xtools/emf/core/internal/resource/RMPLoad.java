package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.core.internal.signature.SignatureOccurrence;
import com.ibm.xtools.emf.core.internal.version.VersionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.xmi.PackageNotFoundException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.SAXWrapper;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.gmf.runtime.emf.core.internal.resources.MSLHandler;
import org.eclipse.gmf.runtime.emf.core.internal.resources.MSLLoad;
import org.eclipse.gmf.runtime.emf.core.resources.AbortResourceLoadException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Overrides the default XMI load handler for loading meta-models to handle
 * conversion from one XML Schema compatible version to another.
 * 
 * 
 */
public class RMPLoad extends MSLLoad {

	/**
	 * Namespaces ignored on load.
	 */
	private static final List ignoredNamespaces = new ArrayList();

	static {
		ignoredNamespaces.add("http://www.omg.org/XMI"); //$NON-NLS-1$
		ignoredNamespaces.add("http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$
	}

	/**
	 * Constructs an empty load handler. The helper will be set if this handler
	 * is used in the context of any resource.
	 * 
	 * @param helper the helper.
	 */
	public RMPLoad(XMLHelper helper) {
		super(helper);
	}

	/**
	 * Extends the default XMI handler with the following capabilities:
	 * <ul>
	 * <li>Ability to recognize and apply version mapping in the current mode.</li>
	 * <li>Ability to handle notifications regarding unloadable EPackages.</li>
	 * <li>Ability to handle schema location replacements.</li>
	 * </ul>
	 * 
	 * @see DefaultHandler
	 */
	public class RMPXMIHandler
		extends MSLHandler {

		private RMPResource res;

		private List namespaceURIs;

		/**
		 * Creates a MSL XMI handler for a load event.
		 * 
		 * @param xmiResource the resource being loaded.
		 * @param helper a helper.
		 * @param options load options.
		 */
		public RMPXMIHandler(XMLResource xmiResource, XMLHelper helper,
			Map options) {

			// Super is constructed first, so the helper's resource is read only after the base
			// handler is set up. The cast requires every resource loaded through this handler to
			// be an RMPResource.
			super(xmiResource, helper, options);
			res = (RMPResource) helper.getResource();
		}

		public void processingInstruction(String target, String data) {
			SignatureOccurrence signature = SignatureOccurrence
				.createSignature(target, data.trim());
			if (signature != null) {
				res.addSignatureOccurrence(signature);
			}
			super.processingInstruction(target, data);
		}

		public void startElement(String uri, String localName, String name) {

			// Add no signature to the signature occurrences - we've
			// run out of places to look
			if (isRoot && res.getSignatureOccurrence().isEmpty()) {
				res.addSignatureOccurrence(RMPResource.NO_SIGNATURES);
			}
			super.startElement(uri, localName, name);
		}

		protected EObject createObjectByType(String prefix, String name,
			boolean top) {

			// Namespaces declared so far are analyzed against the current mode once, just before
			// the top object is created.
			if (top) {
				processNamespaceURIs();
			}
			return super.createObjectByType(prefix, name, top);
		}

		protected void handleObjectAttribs(EObject obj) {

			if (attribs == null) {
				return;
			}
			InternalEObject internalEObject = (InternalEObject) obj;
			int size = attribs.getLength();
			for (int i = 0; i < size; ++i) {
				String name = attribs.getQName(i);
				if (name.equals("xmi:id")) { //$NON-NLS-1$
					xmlResource.setID(internalEObject, attribs.getValue(i));
				}
				else if (name.equals(hrefAttribute)
					&& !(recordUnknownFeature && types.peek() == UNKNOWN_FEATURE_TYPE
						&& attribs.getValue("xmi:id") != null)) { //$NON-NLS-1$
					handleProxy(internalEObject, attribs.getValue(i));
				}
				else if (!name.startsWith("xmlns") && !notFeatures.contains(name)) { //$NON-NLS-1$
					setAttribValue(obj, name, attribs.getValue(i));
				}		
			}
		}

		private void processNamespaceURIs() {

			if (namespaceURIs == null) {
				return;
			}
			Iterator i = namespaceURIs.iterator();
			while (i.hasNext()) {
				String nsURI = (String) i.next();
				// The XMI and XSI namespaces are never looked up as packages.
				if (!ignoredNamespaces.contains(nsURI)) {
					EPackage ePkg = null;
					try {
						ePkg = super.getPackageForURI(nsURI);
					}
					catch (AbortResourceLoadException e) {
						// Only a missing package is tolerated here; any
						// other load failure is rethrown
						Class causeClass = e.getCause().getClass();
						// Only an exact PackageNotFoundException cause is tolerated, not a
						// subclass of it. In that case ePkg stays null and is still handed to the
						// mode for analysis.
						if (causeClass != PackageNotFoundException.class) {
							throw e;
						}
					}
					 ((RMPResource) resource).getCurrentMode()
							.analyzeEPackageForNamespaceURI(nsURI, ePkg);
				}
			}
			// The list is cleared, so a later top object only sees namespaces declared after this
			// point.
			namespaceURIs = null;
		}

		protected void handleXMLNSAttribute(String attrib, String value) {

			super.handleXMLNSAttribute(attrib, value);
			if (namespaceURIs == null) {
				namespaceURIs = new ArrayList();
			}
			namespaceURIs.add(value);
		}

		protected void handleXSISchemaLocation(String schemaLocations) {

			// Super fills urisToLocations first. Each location that the current mode maps to a
			// replacement is then overwritten in place through the entry.
			super.handleXSISchemaLocation(schemaLocations);
			if (urisToLocations == null) {
				return;
			}
			Iterator i = urisToLocations.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				URI uri = (URI) entry.getValue();
				String value = uri.toString();
				String xsiSchemaLocationReplacement = res.getCurrentMode()
					.getXSISchemaLocationReplacement(value);
				if (xsiSchemaLocationReplacement != null) {
					uri = URI.createURI(xsiSchemaLocationReplacement);
					entry.setValue(uri);
				}
			}
		}

		protected void handleProxy(InternalEObject proxy, String uriLiteral) {

			// Allows creation of URIs that don't conform to XMI fragment syntax
			// if there are no signatures available. It is possible for resources without
			// signatures to be saved without signatures.

			if (res.getSignatureOccurrence().contains(RMPResource.NO_SIGNATURES)) {
				super.handleProxyWithoutDecoding(proxy, uriLiteral);
			} else {
				super.handleProxy(proxy, uriLiteral);
			}
			// The proxy URI is always passed through the current mode's conversion, whichever
			// branch built it.
			URI uri = proxy.eProxyURI();
			proxy.eSetProxyURI(res.getCurrentMode().convertURI(uri));
			
			// Only for resources without signatures: a fragment that contains '?' but doesn't end
			// with one gets a trailing '?'. For example, "a?b" becomes "a?b?", while "a?b?" and
			// "ab" are left unchanged.
			if (res.getSignatureOccurrence().contains(RMPResource.NO_SIGNATURES)) {
				// Make sure a '?' appears at the end of the fragment to prevent the fragment
				// from being parsed as an XMI fragment.
				URI newURI = proxy.eProxyURI();
				String fragment = newURI.fragment();
				if (fragment != null && fragment.indexOf('?') != -1 && fragment.charAt(fragment.length() - 1) != '?') {
					newURI = newURI.trimFragment().appendFragment(fragment + '?');
					proxy.eSetProxyURI(newURI);
				}
			}
		}

		protected void createObject(EObject peekObject,
			EStructuralFeature feature) {

			EClass classifier = peekObject.eClass();
			EPackage ePkg = classifier.getEPackage();
			// For an AnyType object with at least one object below it on the stack, the type
			// mapping is looked up using the class of that lower object.
			if (classifier == XMLTypePackage.eINSTANCE.getAnyType()
				&& objects.size() > 1) {
				EObject obj = objects.get(objects.indexOf(peekObject) - 1);
				classifier = obj.eClass();
				ePkg = classifier.getEPackage();
			}
			if (classifier != XMLTypePackage.eINSTANCE.getAnyType()) {
				String sourceXMIType = getXSIType();
				String xmlTagName = feature.getName();
				VersionManager.XMITypeMappingDescriptor mappings = res.getCurrentMode().getXMITypeMappings(ePkg);
				// With no mapping, or no destination type for this xsi:type, class and tag name,
				// creation falls through to the default behaviour.
				if (null != mappings) {
					String destinationXMIType = mappings.getDestinationXMIType(sourceXMIType,
						classifier, xmlTagName);
					if (null != destinationXMIType) {
						createObjectFromTypeName(peekObject, destinationXMIType, feature);
						return;
					}
				}
			}
			super.createObject(peekObject, feature);
		}

	}

	protected DefaultHandler makeDefaultHandler() {

		// The handler is wrapped in SAXWrapper so that SAX callbacks reach it.
		return new SAXWrapper(new RMPXMIHandler(resource, helper, options));
	}

}
