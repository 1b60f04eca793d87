/*
 * Creates a resource through RMPResourceFactory and checks that it is an RMPResource with UTF-8
 * encoding, that its default load and save options contain every entry of MResourceFactory's
 * defaults, and that both ID maps are EObjectIdMaps. It then checks the save option for type
 * information: no type is written when an object's class equals the feature's type, one is written
 * for a subclass, and none is written for AnyType.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.collections.EObjectIdMap;
import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.resource.RMPResourceFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLSave.XMLTypeInfo;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.gmf.runtime.emf.core.resources.MResourceFactory;
import org.junit.Test;
import org.junit.runner.RunWith;

/** RMPResourceFactory creates RMP resources. */
@RunWith(EquinoxRunner.class)
public class CreateResourceTest {

	@Test
	public void createsAnRMPResourceWithItsOptionsAndMaps() {
		// A memory: URI suffices because nothing is loaded or saved.
		XMLResource resource = (XMLResource) new RMPResourceFactory().createResource(URI.createURI("memory:/a.xmi"));
		assertTrue(resource instanceof RMPResource);
		assertEquals("UTF-8", resource.getEncoding());
		// containsAll on the entry sets lets the resource add options but requires each
		// MResourceFactory option to keep its key and value.
		assertTrue(resource.getDefaultLoadOptions().entrySet().containsAll(MResourceFactory.getDefaultLoadOptions().entrySet()));
		assertTrue(resource.getDefaultSaveOptions().entrySet().containsAll(MResourceFactory.getDefaultSaveOptions().entrySet()));
		assertTrue(resource.getEObjectToIDMap() instanceof EObjectIdMap);
		assertTrue(resource.getIDToEObjectMap() instanceof EObjectIdMap);

		XMLTypeInfo typeInfo = (XMLTypeInfo) resource.getDefaultSaveOptions().get(XMLResource.OPTION_SAVE_TYPE_INFORMATION);
		EcorePackage ecore = EcorePackage.eINSTANCE;
		assertFalse(typeInfo.shouldSaveType(ecore.getEClass(), ecore.getEClass(), null));
		// EClass is a subclass of EClassifier, so the type must be saved.
		assertTrue(typeInfo.shouldSaveType(ecore.getEClass(), ecore.getEClassifier(), null));
		assertFalse(typeInfo.shouldSaveType(XMLTypePackage.Literals.ANY_TYPE, (org.eclipse.emf.ecore.EClassifier) ecore.getEObject(), null));
	}
}
