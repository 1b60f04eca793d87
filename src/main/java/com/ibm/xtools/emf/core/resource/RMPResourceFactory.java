/*
 * Creates XMI resources of the internal RMP type and answers proxy queries for them.
 * createResource copies MResourceFactory's default load and save options into each new resource
 * and forces UTF-8 encoding. It then installs the shared type-information policy held in a static
 * field, so every resource built here uses one policy instance. The proxy lookup methods and
 * resolve forward straight to MSLUtil and add no logic of their own.
 */
package com.ibm.xtools.emf.core.resource;

import com.ibm.xtools.emf.core.internal.resource.RMPResource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLSave.XMLTypeInfo;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage.Literals;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.internal.util.MSLUtil;
import org.eclipse.gmf.runtime.emf.core.resources.GMFResourceFactory;
import org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory;
import org.eclipse.gmf.runtime.emf.core.resources.MResourceFactory;

/**
 * Resource factory that creates RMP XMI resources, using the default load
 * and save options of MResourceFactory and UTF-8 encoding.
 *                      <p>
 * Proxy information and proxy resolution are delegated to MSLUtil.
 * 
 */
public class RMPResourceFactory extends GMFResourceFactory implements IExtendedResourceFactory {

	/**
	 * Stateless policy for writing xsi:type-style information on save: a type is written only when
	 * the object's class differs from the feature's declared type. For example, a value whose
	 * class equals the feature type gets no type attribute, while an instance of a subclass gets
	 * one.
	 */
	private static XMLTypeInfo ENCODE_TYPE_IF_NECESSARY = 
		new XMLTypeInfo() {
			public boolean shouldSaveType(
					EClass objectType, EClassifier featureType, EStructuralFeature feature) {
				// In this overload, objects of the XML ANY_TYPE class also get no type attribute,
				// even when the feature's type differs from theirs.
				if (objectType == featureType ||
					objectType == Literals.ANY_TYPE) {
					return false;
				}
				else {
					return true;
				}
			}
			public boolean shouldSaveType(EClass objectType, EClass featureType, EStructuralFeature feature) {
				if (objectType == featureType) {
					return false;
				}
				else {
					return true;
				}
			}
		};
	
	public RMPResourceFactory() {
		super();
	}

	public Resource createResource(URI uri) {
		XMIResource rmpResource = new RMPResource(uri);
		
		rmpResource.getDefaultLoadOptions().putAll(
			MResourceFactory.getDefaultLoadOptions());

		rmpResource.getDefaultSaveOptions().putAll(
			MResourceFactory.getDefaultSaveOptions());
		
		if(!rmpResource.getEncoding().equals("UTF-8")) //$NON-NLS-1$
			rmpResource.setEncoding("UTF-8"); //$NON-NLS-1$
		
		// This put comes after the putAll of MResourceFactory's save defaults, so the policy
		// replaces any value those copied defaults hold for the same key.
		rmpResource.getDefaultSaveOptions().put(
			XMLResource.OPTION_SAVE_TYPE_INFORMATION, ENCODE_TYPE_IF_NECESSARY);
		
		return rmpResource;
	}

	/**
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory
	 */
	public String getProxyClassID(EObject proxy) {
		return MSLUtil.getProxyClassID(proxy);
	}

	/**
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory
	 */
	public String getProxyID(EObject proxy) {
		return MSLUtil.getProxyID(proxy);
	}

	/**
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory
	 */
	public String getProxyName(EObject proxy) {
		return MSLUtil.getProxyName(proxy);
	}

	/**
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory
	 */
	public String getProxyQualifiedName(EObject proxy) {
		return MSLUtil.getProxyQName(proxy);
	}

	/**
	 * @see org.eclipse.gmf.runtime.emf.core.resources.IExtendedResourceFactory
	 */
	public EObject resolve(TransactionalEditingDomain editingDomain, EObject proxy) {
		return MSLUtil.resolve(editingDomain, proxy, false);
	}
}
