/*
 * Checks the factory registered for pathmap URIs, which picks a delegate by file extension first,
 * then by the URI after normalizing through MEditingDomain's URI map, and falls back to RMP. Proxy
 * questions are delegated the same way. For RMP proxies, and for RMPResourceFactory itself, the
 * answers are read from the proxy URI, shaped as uri#id?encodedQualifiedName?. resolve then loads
 * the target into the given editing domain's resource set.
 */
package com.ibm.xtools.emf.core.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.xtools.emf.core.internal.resource.PathmapProtocolFactory;
import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.emf.core.resource.RMPResourceFactory;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.emf.core.internal.util.MSLUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** The pathmap protocol and proxy information. */
@RunWith(EquinoxRunner.class)
public class PathmapAndProxyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static EObject proxy(String uri) {
		// A Book with no name, used only to carry a proxy URI.
		EObject proxy = Models.create("Book", null);
		((InternalEObject) proxy).eSetProxyURI(URI.createURI(uri));
		return proxy;
	}

	@Test
	public void pathmapURIsGetTheirFactoryByExtensionThenByNormalizedURIThenRMP() throws Exception {
		Resource.Factory factory = Resource.Factory.Registry.INSTANCE.getFactory(URI.createURI("pathmap://LIB/a.cmodel"));
		assertTrue(factory instanceof PathmapProtocolFactory);

		Resource byExtension = factory.createResource(URI.createURI("pathmap://LIB/a.cmodel"));
		// The cmodel extension leads to the client's XMIResourceFactoryImpl subclass, so its
		// resources are XMIResourceImpl.
		assertEquals("XMIResourceImpl", byExtension.getClass().getSimpleName());
		// The mapping goes into the shared MEditingDomain URI map and stays there for later tests
		// in the same framework.
		MEditingDomain.INSTANCE.getResourceSet().getURIConverter().getURIMap().put(
			URI.createURI("pathmap://MAPPED/model"), URI.createFileURI(new File(folder.getRoot(), "model.cmodel").getAbsolutePath()));
		assertEquals("XMIResourceImpl", factory.createResource(URI.createURI("pathmap://MAPPED/model")).getClass().getSimpleName());
		// Neither the extension nor the normalized URI matches, so RMP is the fallback.
		assertTrue(factory.createResource(URI.createURI("pathmap://OTHER/model")) instanceof RMPResource);

		PathmapProtocolFactory pathmap = (PathmapProtocolFactory) factory;
		EObject clientProxy = proxy("pathmap://LIB/a.cmodel#_b1");
		// The cmodel proxy's questions get the client factory's fixed answers.
		assertEquals("client id", pathmap.getProxyID(clientProxy));
		assertEquals("client name", pathmap.getProxyName(clientProxy));
		assertEquals("client qualified name", pathmap.getProxyQualifiedName(clientProxy));
		assertEquals("client class", pathmap.getProxyClassID(clientProxy));
		assertSame(clientProxy, pathmap.resolve(null, clientProxy));
		// For a tmodel proxy, the ID is the fragment up to the first '?'.
		assertEquals("_b1", pathmap.getProxyID(proxy("pathmap://OTHER/a.tmodel#_b1?lib%3A%3Ab1?")));
	}

	@Test
	public void proxyInformationIsReadFromTheProxyURIAndResolveLoadsTheTarget() throws Exception {
		File file = new File(folder.getRoot(), "lib.tmodel");
		RMPResource resource = Models.newResource(new ResourceSetImpl(), file);
		EObject book = Models.book(Models.library(resource, "my lib", "_b1"), 0);
		Models.save(resource, null);

		// Builds uri#_b1?my%20lib%3A%3Ab1?, with the qualified name encoded by MSLUtil.
		EObject proxy = proxy(resource.getURI() + "#_b1?" + MSLUtil.encodeQName("my lib::b1") + "?");
		RMPResourceFactory factory = new RMPResourceFactory();
		assertEquals("_b1", factory.getProxyID(proxy));
		assertEquals("my lib::b1", factory.getProxyQualifiedName(proxy));
		// The name is the qualified name's part after the last "::", here "b1".
		assertEquals("b1", factory.getProxyName(proxy));
		assertEquals(EcoreUtil.getURI(book.eClass()).toString(), factory.getProxyClassID(proxy));

		TransactionalEditingDomain domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
		// The file saved above is loaded into the domain's resource set, as the next lines check.
		EObject target = factory.resolve(domain, proxy);
		assertEquals("b1", Models.get(target, "name"));
		assertSame(domain.getResourceSet(), target.eResource().getResourceSet());
	}
}
