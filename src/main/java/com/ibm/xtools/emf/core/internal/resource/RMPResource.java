package com.ibm.xtools.emf.core.internal.resource;

import com.ibm.xtools.emf.collections.HashedCollectionFactory;
import com.ibm.xtools.emf.core.internal.EmfCorePlugin;
import com.ibm.xtools.emf.core.internal.Trace;
import com.ibm.xtools.emf.core.internal.signature.SignatureManager;
import com.ibm.xtools.emf.core.internal.signature.SignatureOccurrence;
import com.ibm.xtools.emf.core.internal.version.VersionManager;
import com.ibm.xtools.emf.core.resource.IRMPResource;
import com.ibm.xtools.emf.core.signature.UnknownSignatureDiagnostic;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.PackageNotFoundException;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLLoad;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.XMLSave;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.gmf.runtime.emf.core.internal.resources.MSLHelper;
import org.eclipse.gmf.runtime.emf.core.internal.resources.MSLResource;
import org.eclipse.gmf.runtime.emf.core.resources.AbortResourceLoadException;
import org.eclipse.gmf.runtime.emf.core.resources.GMFHelper;

/**
 * The Resource implementation used to support signature and schema
 * migration.
 * <p>
 * The RMPResource supports versioning in two ways: Privately with signatures
 * (see RMPLoad) and generically with EMF versioning (see VersionManager).
 * </p>
 */
public class RMPResource extends MSLResource implements IRMPResource {

	/*
	 * Placeholder signature occurrence for resources without a signature.
	 */
	public static final SignatureOccurrence NO_SIGNATURES =
		new SignatureOccurrence(
			"NO_ID", new PluginVersionIdentifier( 0, 0, 0 ) ); //$NON-NLS-1$

	/**
	 * Save option key. With TRUE, migration mode keeps unrecognized AnyType roots instead of
	 * dropping all unknown content.
	 */
	public static final String OPTION_PRESERVE_UNKNOWN_CONTENT_ROOTS =
		new String( "PRESERVE_UNK_CONTENT_ROOTS" ); //$NON-NLS-1$

	/**
	 * Read-ahead limit for the load restart mark, 1,048,576 bytes.
	 */
	private static final int THRESHOLD = 1048576;

	/**
	 * Thrown during load to restart the load in another mode.
	 */
	private static class ChangeModeException extends XMIException {

		private static final long serialVersionUID = -3044703623329491277L;

		private Mode nextMode;

		public ChangeModeException( Mode nextMode ) {
			super( "The current resource must be re-loaded in another mode with different load options." ); //$NON-NLS-1$
			this.nextMode = nextMode;
		}

		public Mode getNextMode() {
			return nextMode;
		}
	}

	/**
	 * The load and save behaviour of the resource.
	 */
	interface Mode {

		void overrideLoadOptions( Map loadOptions );

		Mode saveTransition( Map saveOptions );

		void doSave( OutputStream outputStream, Map options )
				throws IOException;

		VersionManager.XMITypeMappingDescriptor getXMITypeMappings( EPackage pkg );

		String getXSISchemaLocationReplacement( String original );

		String getXSISchemaLocationHREF( EObject obj, String href );

		void analyzeEPackageForNamespaceURI( String nsURI, EPackage ePkg );

		void foundDescriptorForNamespace( String nsURI,
				VersionManager.NamespaceURIConversionDescriptor descriptor );

		void encounteredOldSignature(
				VersionManager.SignatureConversionDescriptor descriptor );

		URI convertURI( URI original );

		String revertURI( String href );

		boolean isBackwardCompatibilityState();
	}

	/*
	 * Used when the client provides its own extended metadata or resource
	 * handler; performs no migration.
	 */
	private static Mode DEFAULT_MODE = new Mode() {

		public void encounteredOldSignature(
				VersionManager.SignatureConversionDescriptor descriptor ) {
		}

		public void foundDescriptorForNamespace( String nsURI,
				VersionManager.NamespaceURIConversionDescriptor descriptor ) {
		}

		public VersionManager.XMITypeMappingDescriptor getXMITypeMappings( EPackage pkg ) {
			return null;
		}

		public String getXSISchemaLocationHREF( EObject obj, String href ) {
			return null;
		}

		public String getXSISchemaLocationReplacement( String original ) {
			return null;
		}

		public boolean isBackwardCompatibilityState() {
			return false;
		}

		public URI convertURI( URI original ) {
			return original;
		}

		public String revertURI( String href ) {
			return href;
		}

		public void overrideLoadOptions( Map loadOptions ) {
		}

		// Writes nothing. RMPResource.doSave bypasses the modes while DEFAULT_MODE is current, so
		// it is never reached from there.
		public void doSave( OutputStream outputStream, Map options )
				throws IOException {
		}

		public Mode saveTransition( Map saveOptions ) {
			return this;
		}

		public void analyzeEPackageForNamespaceURI( String nsURI, EPackage ePkg ) {
		}
	};

	private class InitialMode implements Mode {

		protected RMPURIHandler uriHandler;

		protected Map xsiSchemaLocationReverseMappings;

		protected boolean backwardCompatibility;

		protected ExtendedMetaData extendedMetaData;

		private InitialMode() {
			uriHandler = new RMPURIHandler();
			xsiSchemaLocationReverseMappings = new HashMap();
			backwardCompatibility = false;
		}

		/**
		 * Resource handlers must be in the load options before parsing starts, so they force a
		 * restart in migration mode. URI handlers can be added while the parse is running. Even a
		 * null descriptor marks the content as backward compatible.
		 */
		public void encounteredOldSignature(
				VersionManager.SignatureConversionDescriptor descriptor) {
			if( descriptor != null ) {
				if( descriptor.getResourceHandlers().size() > 0 ) {
					// Switch to the migration mode because we
					// need to set up resource handlers
					throw new AbortResourceLoadException(
						new ChangeModeException( new MissingSchemaMigrationMode() ) );
				} else {
					uriHandler.addSignatureHandlers( descriptor.getURIHandlers() );
				}
			}
			backwardCompatibility = true;
		}

		public URI convertURI( URI original ) {
			URI converted = uriHandler.convert( original, RMPResource.this );
			// The handler returns the same instance when nothing was converted, so identity shows
			// whether a conversion took place.
			if( converted != original ) {
				backwardCompatibility = true;
				return converted;
			}
			return original;
		}

		public String revertURI( String href ) {
			if( isBackwardCompatibilityState() ) {
				String decodedHref = decodeFragment( href );
				// Make sure the fragment is decoded
				URI hrefURI = URI.createURI( decodedHref );
				URI newURI = uriHandler.revert( hrefURI, RMPResource.this );
				// Same-instance result means no reversion applied, so the href is returned exactly
				// as given, without re-encoding.
				if( newURI == hrefURI ) {
					return href; // original
				}
				href = encodeFragment( newURI );
			}
			return href;
		}

		/**
		 * EMF Uri.toString() will put the encoded fragment into the string, but
		 * we want to put the decoded fragment into the string so that re-load
		 * doesn't need to decode again
		 */
		private String encodeFragment( URI hrefURI ) {
			String fragment = hrefURI.fragment();
			if( fragment != null && fragment.length() != 0 ) {
				// The fragment is swapped for its decoded form so the string written out carries
				// the decoded fragment.
				hrefURI =
					hrefURI.trimFragment().appendFragment( URI.decode( fragment ) );
				return hrefURI.toString();
			} else {
				return hrefURI.toString();
			}
		}

		/**
		 * Make sure the fragment is decoded
		 */
		private String decodeFragment( String href ) {

			// Decodes only the part between '#' and the next '?', or the end of the string. For
			// example, "a.xmi#x%20y?q" becomes "a.xmi#x y?q". With no '#', indexOf gives -1, so
			// fragmentStart is 0 and the href is returned unchanged.
			int fragmentStart = href.indexOf( '#' ) + 1;
			if( fragmentStart > 0 ) {
				int length = href.length();
				int fragmentEnd = href.indexOf( '?', fragmentStart );
				// A '?' that occurs only before the '#', or none at all, gives -1 here, so the
				// fragment runs to the end.
				if( fragmentEnd < fragmentStart ) {
					fragmentEnd = length;
				}
				String fragment = href.substring( fragmentStart, fragmentEnd );
				StringBuffer buf = new StringBuffer();
				buf.append( href.substring( 0, fragmentStart ) );
				buf.append( URI.decode( fragment ) );
				buf.append( href.substring( fragmentEnd, length ) );
				href = buf.toString();
			}

			return href;
		}

		public String getXSISchemaLocationReplacement( String original ) {
			String replacement =
				VersionManager.getInstance().getXSISchemaLocationMapping( original );
			if( replacement != null ) {
				// backward lookup is possible only when the corresponding
				// schemaLocation string
				// will be found during the load. This is an one-to-many
				// relationship
				xsiSchemaLocationReverseMappings.put( replacement, original );
				backwardCompatibility = true;
			}
			return replacement;
		}

		public String getXSISchemaLocationHREF( EObject obj, String href ) {
			if( isBackwardCompatibilityState() && obj instanceof EPackage ) {
				String retVal =
					(String)xsiSchemaLocationReverseMappings.get( href );
				if( retVal == null ) {
					//looks to see if the href is in a different form 
					//(prefixed with #/ instead of #)
					retVal =
						(String)xsiSchemaLocationReverseMappings.get( href.replaceFirst(
							"#/", "" ) ); //$NON-NLS-1$//$NON-NLS-2$
				}
				if( retVal != null ) {
					return retVal;
				}
			}
			return null;
		}

		public boolean isBackwardCompatibilityState() {
			return backwardCompatibility;
		}

		public VersionManager.XMITypeMappingDescriptor getXMITypeMappings( EPackage pkg ) {
			return null;
		}

		public void foundDescriptorForNamespace( String nsURI,
				VersionManager.NamespaceURIConversionDescriptor descriptor ) {
		}

		public void overrideLoadOptions( Map loadOptions ) {
			// The metadata is built once per mode over a registry that delegates to the resource
			// set's registry. Packages demanded during load are therefore recorded there and
			// reported by demandedPackages.
			if( extendedMetaData == null ) {
				extendedMetaData =
					new BasicExtendedMetaData(
						new EPackageRegistryImpl( getResourceSet()
							.getPackageRegistry() ) );
			}
			loadOptions.put( XMLResource.OPTION_EXTENDED_META_DATA,
				extendedMetaData );
		}

		public Mode saveTransition( Map saveOptions ) {
			// Only an explicit TRUE preserves the loaded version; null and FALSE both save in the
			// current version and clear the migration state.
			if( !Boolean.TRUE.equals( saveOptions.get( OPTION_PRESERVE_CONTENT_VERSION ) ) ) {
				addNewSignatures();
				// The content is saved in the current version, so the
				// migration state is cleared
				reset();
			} // do nothing in the case of regular save
			return this;
		}

		public void doSave( OutputStream outputStream, Map options )
				throws IOException {
			RMPResource.super.doSave( outputStream, options );
		}

		/**
		 * Clears all migration state so the next load or save starts as if the content were
		 * current.
		 */
		protected void reset() {
			uriHandler = new RMPURIHandler();
			xsiSchemaLocationReverseMappings.clear();
			backwardCompatibility = false;
			extendedMetaData = null;
		}

		/**
		 * Switches to the migration mode if conversion information exists for
		 * the namespace, or to the missing schema mode if the package is
		 * unknown.
		 */
		public void analyzeEPackageForNamespaceURI( String nsURI, EPackage ePkg ) {
			// The descriptor is checked first, so a namespace that has conversion information goes
			// to migration mode even when its package is unknown (ePkg null).
			VersionManager.NamespaceURIConversionDescriptor descriptor =
				VersionManager.getInstance().getNamespaceURIDescriptor( nsURI );
			if( descriptor != null ) {
				throw new AbortResourceLoadException(
					new ChangeModeException( new MissingSchemaMigrationMode() ) );
			} else if( ePkg == null ) {
				throw new AbortResourceLoadException(
					new ChangeModeException( new MissingSchemaMode() ) );
			}
		}

	}

	private class MissingSchemaMode extends InitialMode {

		public MissingSchemaMode() {
		}

		public MissingSchemaMode( ExtendedMetaData originalExtendedMetaData ) {
			super();
			extendedMetaData = originalExtendedMetaData;
		}

		public void analyzeEPackageForNamespaceURI( String nsURI, EPackage ePkg ) {
			VersionManager.NamespaceURIConversionDescriptor descriptor =
				VersionManager.getInstance().getNamespaceURIDescriptor( nsURI );
			// Abort and switch to the other state if information is present
			// to migrate the missing package
			if( descriptor != null ) {
				throw new AbortResourceLoadException(
					new ChangeModeException( new MissingSchemaMigrationMode() ) );
			}
			// extendedMetaData is non-null here because doLoad calls overrideLoadOptions before
			// every parse attempt.
			if( extendedMetaData.demandedPackages().contains( ePkg ) ) {
				// Report the demanded package as a warning
				getWarnings().add(
					new PackageNotFoundException( nsURI, "", 0, 0 ) ); //$NON-NLS-1$
			}
		}

		public void overrideLoadOptions( Map loadOptions ) {
			if( extendedMetaData == null ) {
				extendedMetaData =
					// Delegate to the package registry of the resource set
					new BasicExtendedMetaData(
						new EPackageRegistryImpl( getResourceSet()
							.getPackageRegistry() ) );
			}
			// Unknown features are recorded so content without schema information is kept, not
			// dropped, during the load.
			super.overrideLoadOptions( loadOptions );
			loadOptions.put( XMLResource.OPTION_RECORD_UNKNOWN_FEATURE,
				Boolean.TRUE );
		}

		public Mode saveTransition( Map saveOptions ) {
			Mode newMode = this;
			if( !Boolean.TRUE.equals( saveOptions.get( OPTION_PRESERVE_CONTENT_VERSION ) ) ) {
				addNewSignatures();
			}
			// OPTION_PRESERVE_CONTENT_VERSION is three-valued. TRUE keeps everything. An explicit
			// FALSE drops the extension map and the AnyType roots and returns to InitialMode. Null
			// only adds signatures and returns to InitialMode when the content was backward
			// compatible.
			if( Boolean.FALSE.equals( saveOptions.get( OPTION_PRESERVE_CONTENT_VERSION ) ) ) {
				// The extension map is dropped together with the AnyType roots so no recorded
				// unknown content is written by this save.
				eObjectToExtensionMap = null;
				Runnable removeRootAnyTypes = new Runnable() {

					public void run() {
						List anyTypesToRemove = new ArrayList();
						for( Iterator iterator = contents.iterator(); iterator
							.hasNext(); ) {
							Object rootObject = iterator.next();
							if( rootObject instanceof AnyType ) {
								anyTypesToRemove.add( rootObject );
							}
						}
						contents.removeAll( anyTypesToRemove );
					}
				};

				try {
					performSilently( removeRootAnyTypes );
				} catch (ExecutionException e) {
					EmfCorePlugin
						.getDefault()
						.getLog()
						.log(
							new Status(
								IStatus.ERROR,
								EmfCorePlugin.getDefault().getBundle().getSymbolicName(),
								IStatus.ERROR, e.getMessage(), e));
				}
				// Any-Types may have been encountered if unknown features/roots
				// for which we have no EClass information were recorded.
				newMode = new InitialMode();
			}
			if(
				isBackwardCompatibilityState() &&
				saveOptions.get( OPTION_PRESERVE_CONTENT_VERSION ) == null ) {
				// Reset, the current resource has been updated and does not need
				// it
				newMode = new InitialMode();
			}
			return newMode;
		}

	}

	private final class MissingSchemaMigrationMode extends InitialMode {

		private RMPResourceHandler resourceHandler;

		private Map ePkgToXMITypeMappings;

		private MissingSchemaMigrationMode() {
			resourceHandler = createRMPResourceHandler();
			ePkgToXMITypeMappings = new HashMap();
		}

		public void analyzeEPackageForNamespaceURI( String nsURI, EPackage ePkg ) {
			if( extendedMetaData.demandedPackages().contains( ePkg ) ) {
				// Report the demanded package as a warning
				getWarnings().add(
					new PackageNotFoundException( nsURI, "", 0, 0 ) ); //$NON-NLS-1$
			}
		}

		public void encounteredOldSignature(
				VersionManager.SignatureConversionDescriptor descriptor ) {
			if( descriptor != null ) {
				resourceHandler.addSignatureHandlers( descriptor
					.getResourceHandlers() );
				uriHandler.addSignatureHandlers( descriptor.getURIHandlers() );
			}
		}

		public void foundDescriptorForNamespace( String nsURI,
				VersionManager.NamespaceURIConversionDescriptor descriptor ) {
			XMLResource.ResourceHandler schemaResourceHandler = descriptor
				.getResourceHandler();
			if( schemaResourceHandler != null ) {
				resourceHandler.addSchemaHandler( schemaResourceHandler );
			}
			EPackage ePkg = descriptor.getEPackage();
			XMLResource.XMLMap xmlMap = descriptor.getXMLMap();
			( (RMPExtendedMetaData)extendedMetaData ).addXmlMap( nsURI, ePkg,
				xmlMap );
			ePkgToXMITypeMappings.put( ePkg, descriptor.getXMITypeMappings() );
		}

		public URI convertURI( URI original ) {
			return uriHandler.convert( original, RMPResource.this );
		}

		public boolean isBackwardCompatibilityState() {
			return true;
		}

		public VersionManager.XMITypeMappingDescriptor getXMITypeMappings( EPackage pkg ) {
			return (VersionManager.XMITypeMappingDescriptor)ePkgToXMITypeMappings
				.get( pkg );
		}

		public void overrideLoadOptions( Map loadOptions ) {
			if( extendedMetaData == null ) {
				extendedMetaData = new RMPExtendedMetaData( RMPResource.this );
			}

			loadOptions.put( XMLResource.OPTION_LAX_FEATURE_PROCESSING,
				Boolean.FALSE );
			loadOptions.put( XMLResource.OPTION_RECORD_UNKNOWN_FEATURE,
				Boolean.TRUE );
			loadOptions.put( XMLResource.OPTION_EXTENDED_META_DATA,
				extendedMetaData );
			// The migration resource handler is passed both on load and on save, so signature and
			// schema handlers can act in both directions.
			loadOptions.put( XMLResource.OPTION_RESOURCE_HANDLER, resourceHandler );
			// Any value for this system property, even an empty one, turns deferred IDREF
			// resolution off.
			if( System.getProperty( "com.ibm.xtools.emf.core.noDeferredIDREFResolution" ) == null ) { //$NON-NLS-1$
				loadOptions.put( XMLResource.OPTION_DEFER_IDREF_RESOLUTION,
					Boolean.TRUE );
			}
		}

		private void overrideSaveOptions( Map saveOptions ) {
			saveOptions.put( XMLResource.OPTION_EXTENDED_META_DATA,
				extendedMetaData );
			saveOptions.put( XMLResource.OPTION_RESOURCE_HANDLER, resourceHandler );
		}

		/**
		 * Unless the content version is preserved, removes the unknown root
		 * contents and picks the mode to continue with after the save.
		 */
		public Mode saveTransition( Map saveOptions ) {
			Mode newMode = this;
			if( !Boolean.TRUE.equals( saveOptions.get( OPTION_PRESERVE_CONTENT_VERSION ) ) ) {

				// With TRUE, AnyType roots whose namespace has no conversion descriptor are kept
				// and the rest are removed. Extension entries are removed only for objects that
				// are not AnyType.
				if( Boolean.TRUE.equals( saveOptions
					.get( OPTION_PRESERVE_UNKNOWN_CONTENT_ROOTS ) ) ) {
					Runnable removeRootAnyTypes = new Runnable() {

						public void run() {
							List anyTypesToRemove = new ArrayList();
							for( Iterator iterator = contents.iterator(); iterator
								.hasNext(); ) {
								Object rootObject = iterator.next();
								if( rootObject instanceof AnyType
									&& !isUnrecognized( (AnyType)rootObject ) ) {
									anyTypesToRemove.add( rootObject );
								}
							}
							contents.removeAll( anyTypesToRemove );

							TreeIterator properContents =
								EcoreUtil.getAllProperContents( RMPResource.this,
									false );
							while( properContents.hasNext() ) {
								EObject eObj = (EObject)properContents.next();
								if( !( eObj instanceof AnyType ) ) {
									eObjectToExtensionMap.remove( eObj );
								}
							}
						}

						// A root counts as unrecognized when no conversion descriptor exists for
						// its package namespace.
						private boolean isUnrecognized( AnyType rootObject ) {
							if( VersionManager
								.getInstance()
								.getNamespaceURIDescriptor(
									rootObject
										.eClass()
										.getEPackage()
										.getNsURI() ) == null ) {
								return true;
							}
							return false;
						}
					};

					try {
						performSilently( removeRootAnyTypes );
					} catch (ExecutionException e) {
						EmfCorePlugin
							.getDefault()
							.getLog()
							.log(
								new Status(
									IStatus.ERROR,
									EmfCorePlugin.getDefault().getBundle()
									.getSymbolicName(), IStatus.ERROR,
									e.getMessage(), e));
					}
					( (RMPExtendedMetaData)extendedMetaData )
						.clearEcore2XMLRegistry();
					// Packages still demanded after the save mean unknown schemas remain. The
					// metadata is handed on so that MissingSchemaMode keeps reporting them.
					if( !extendedMetaData.demandedPackages().isEmpty() ) {
						newMode = new MissingSchemaMode( extendedMetaData );
					} else
						newMode = new InitialMode();
				} else {
					newMode = new InitialMode();
					eObjectToExtensionMap = null;
					Runnable removeRootAnyTypes = new Runnable() {

						public void run() {
							List anyTypesToRemove = new ArrayList();
							for( Iterator iterator = contents.iterator(); iterator
								.hasNext(); ) {
								Object rootObject = iterator.next();
								if( rootObject instanceof AnyType ) {
									anyTypesToRemove.add( rootObject );
								}
							}
							contents.removeAll( anyTypesToRemove );
						}
					};

					try {
						performSilently( removeRootAnyTypes );
					} catch (ExecutionException e) {
						EmfCorePlugin
							.getDefault()
							.getLog()
							.log(
								new Status(
									IStatus.ERROR,
									EmfCorePlugin.getDefault().getBundle()
									.getSymbolicName(), IStatus.ERROR,
									e.getMessage(), e));
					}
				}
				// The loaded signatures are replaced by those the runtime contributes for this
				// content type.
				signatures.clear();
				addNewSignatures();
			}
			return newMode;
		}

		/*
		 * Saves with the migration options and rolls back any changes made to
		 * the model and the extension map during the save.
		 */
		public void doSave( final OutputStream outputStream,
				final Map options )
				throws IOException {
			overrideSaveOptions( options );

			// run cannot throw a checked exception, so the IOException is carried out through this
			// array and rethrown after the operation.
			final IOException[] ioExceptionToBeThrown = new IOException[1];
			ioExceptionToBeThrown[0] = null;
			Runnable saveWithRollback = new Runnable() {

				public void run() {
					// The recorder watches the resource and the unknown-content objects in the
					// extension map. Changes made by resource handlers during the save are
					// reversed afterwards, so the in-memory model is left as it was before the
					// save.
					Collection rootObjects = new ArrayList();
					rootObjects.add( RMPResource.this );
					rootObjects
						.addAll( eObjectToExtensionMap
							.values() );
					Map backupeObjectToExtensionMap = backupEObjectToExtensionMap();
					ChangeRecorder recorder = new ChangeRecorder( rootObjects );
					try {
						RMPResource.super.doSave( outputStream, options );
					} catch (IOException exc) {
						ioExceptionToBeThrown[0] = exc;
					} finally {
						// The rollback runs in finally, so the model and extension map are
						// restored even when the save fails.
						ChangeDescription changes = recorder.endRecording();
						changes.apply();
						recorder.dispose();

						restoreEObjectToExtensionMap( backupeObjectToExtensionMap );
					}
				}
			};
			try {
				performSilently( saveWithRollback );
			} catch (ExecutionException transactionException) {
				throw new Resource.IOWrappedException( transactionException );
			}

			if( ioExceptionToBeThrown[0] != null ) {
				throw ioExceptionToBeThrown[0];
			}
		}

	} // MissingSchemaMigrationMode

	private Mode currentMode;

	private Set signatures;

	private Map resourceHandlerStore = null;

	List deferredErrors;

	/**
	 * Creates an instance of the resource.
	 * <p>
	 * param: uri the URI of the new resource.
	 */
	public RMPResource( URI uri ) {
		super( uri );

		currentMode = new InitialMode();
		signatures = new LinkedHashSet();

		resourceHandlerStore = new HashMap();

		// All three lookup maps come from HashedCollectionFactory.
		idToEObjectMap = HashedCollectionFactory.createMap();
		eObjectToIDMap = HashedCollectionFactory.createMap();
		eObjectToExtensionMap = HashedCollectionFactory.createMap();
	}

	/**
	 * Creates the loader for this resource.
	 * 
	 * @return The load.
	 */
	protected XMLLoad createXMLLoad() {
		return new RMPLoad( createXMLHelper() );
	}

	protected XMLSave createXMLSave() {
		return new RMPSave( createSaveXMLHelper() );
	}

	/**
	 * Creates a helper that writes HREFs in the form of the loaded artifact
	 * version.
	 */
	protected XMLHelper createSaveXMLHelper() {
		final XMLHelper delegate = createXMLHelper();
		return new GMFHelper( this ) {

			public String getHREF( EObject obj ) {
				String href = null;

				// Use non-encoded uri for older artifacts
				if( isOlderArtifactVersion()
					&& getSignatureOccurrence().contains( NO_SIGNATURES ) ) {
					href = ( (MSLHelper)delegate ).getHREFNotEncoded( obj );
				} else {
					href = delegate.getHREF( obj );
				}

				// A reverse schema-location mapping takes precedence; URI reversion applies only
				// when there is none.
				String retVal =
					currentMode.getXSISchemaLocationHREF( obj, href );
				if( retVal != null ) {
					return retVal;
				} else {
					return currentMode.revertURI( href );
				}
			}

		};
	}

	/**
	 * Loads this resource's contents from the <code>inputStream</code> using
	 * the specified <code>options</code>.
	 * 
	 * @param inputStream
	 *            an input stream to read the contents from.
	 * @param options
	 *            the load options.
	 * @throws IOException
	 *             if something goes wrong during the load operation.
	 */
	public void doLoad( InputStream inputStream, Map options )
			throws IOException {

		if( Trace.IS_TRACING )
			Trace.resState( new StringBuffer( "Resource loading " ).append( //$NON-NLS-1$
				getURI() ).toString() );

		// The copy keeps mode overrides out of the caller's map. The same copy is reused across
		// restarts, so options put by an earlier mode stay in it unless a later mode overwrites
		// them.
		options = new HashMap( options );
		//If the client set the extended metadata or the resource handler option, do not use the RMP handling.
		//We have special handling for extendedMetaData
		Object extendedMetaDataOption =
			options.get( XMLResource.OPTION_EXTENDED_META_DATA );
		// The test is by identity, so only the Boolean.TRUE constant, or no value at all, keeps
		// the mode-based handling. Any caller-supplied metadata or resource handler switches to
		// DEFAULT_MODE.
		if( ( extendedMetaDataOption == null || extendedMetaDataOption == Boolean.TRUE )
			&& options.get( XMLResource.OPTION_RESOURCE_HANDLER ) == null ) {

			// The stream is wrapped so that it can be re-read when the load
			// restarts in another mode.
			final InputStream originalStream = inputStream;
			InputStream markingStream = inputStream;

			if( !inputStream.markSupported() )
				markingStream = new BufferedInputStream( inputStream );

			// The parser gets a wrapper that ignores close, mark and reset and reports no mark
			// support. Closing must wait until no further restart can happen. The parser must also
			// never move or consume the mark set on markingStream.
			inputStream = new FilterInputStream( markingStream ) {

				public void close() {
					// Do nothing. It's the responsibility of the
					// real stream owner to close this stream.
				}

				public boolean markSupported() {
					return false;
				}

				public synchronized void mark( int readlimit ) {
				}

				public synchronized void reset() {
				}
			};

			// just abort on error here since we think the parse will
			// succeed
			options.put( "ABORT_ON_ERROR", Boolean.TRUE ); //$NON-NLS-1$

			try {
				boolean resourceFullyLoaded = false;
				while( !resourceFullyLoaded ) {
					// Restarting the load depends on resetting to this mark. Only the first
					// THRESHOLD bytes (1,048,576, i.e. 1 MiB) are covered, so a mode change must
					// be signalled before the parser reads past that point. With a
					// BufferedInputStream, reset throws an IOException once more than that has
					// been read since the mark.
					markingStream.mark( THRESHOLD );

					// Each attempt starts with empty diagnostics and handler stores, so nothing
					// reported by an aborted attempt is carried into the final result.
					resourceHandlerStore.clear();
					if( warnings != null ) {
						warnings.clear();
					}
					if( errors != null ) {
						errors.clear();
					}

					// Overrides are applied on each attempt because the mode may have changed
					// since the previous one.
					deferredErrors = null;
					currentMode.overrideLoadOptions( options );

					try {
						super.doLoad( inputStream, options );

						// We've attempted to completely migrate this resource.
						if( deferredErrors != null ) {
							// There were errors reported, merge the deferred
							// list.
							errors.addAll( deferredErrors );
							deferredErrors = null;
						}
						resourceFullyLoaded = true;
					} catch( Resource.IOWrappedException e ) {

						Throwable wrappedException = e.getWrappedException();

						// Modes signal a restart by throwing AbortResourceLoadException with a
						// ChangeModeException as its cause. The load then surfaces it wrapped in
						// an IOWrappedException, so both layers are unwrapped before testing.
						if( wrappedException instanceof AbortResourceLoadException )
							wrappedException = wrappedException.getCause();

						if( wrappedException instanceof ChangeModeException ) {

							// super.doUnload is called rather than this.doUnload because the
							// override would reset currentMode to a new InitialMode and throw away
							// the next mode chosen here. Signatures are cleared because the
							// re-parse records them again.
							super.doUnload();

							signatures.clear();

							currentMode =
								( (ChangeModeException)wrappedException )
									.getNextMode();

							markingStream.reset();
						} else {
							throw e;
						}
					}
				}
			} finally {
				// It's the responsibility of the old stream owner to close the
				// stream.
				originalStream.close();
			}
		} else {
			currentMode = DEFAULT_MODE;

			if( Trace.IS_TRACING )
				Trace
					.resState( "Resource loading with client-provided extended metadata and/or resource handler." ); //$NON-NLS-1$
			super.doLoad( inputStream, options );
		}
		if( Trace.IS_TRACING ) {
			Trace.resState( new StringBuffer( "Resource finished loading " ) //$NON-NLS-1$
				.append( getURI() ).toString() );
		}

	}

	/**
	 * Saves this resource's contents to the <code>outputStream</code> using the
	 * specified <code>options</code>.
	 * 
	 * @param outputStream
	 *            an output stream to write the contents to.
	 * @param options
	 *            the save options.
	 * @throws IOException
	 *             if something goes wrong during the save operation.
	 */
	public void doSave( OutputStream outputStream, Map options )
			throws IOException {

		if( errors != null ) {
			errors.clear();
		}
		if( warnings != null ) {
			warnings.clear();
		}

		options = new HashMap( options );

		Object extendedMetaDataOption =
			options.get( XMLResource.OPTION_EXTENDED_META_DATA );
		if( ( extendedMetaDataOption == null || extendedMetaDataOption == Boolean.TRUE )
			&& options.get( XMLResource.OPTION_RESOURCE_HANDLER ) == null
			&& currentMode != DEFAULT_MODE ) {
			currentMode = currentMode.saveTransition( options );
			currentMode.doSave( outputStream, options );
			if( Trace.IS_TRACING )
				Trace.resState( new StringBuffer( "Resource saved " ).append( //$NON-NLS-1$
					getURI() ).toString() );
		} else {
			super.doSave( outputStream, options );
		}
	}

	/**
	 * Unloads the resource and resets it to the initial mode.
	 */
	protected void doUnload() {
		super.doUnload();

		currentMode = new InitialMode();
		// The extension map is dropped together with the contents so unknown content from an
		// earlier load is not kept.
		eObjectToExtensionMap = null;
		signatures.clear();

		if( Trace.IS_TRACING ) {
			Trace.resState( new StringBuffer( "Resource unloaded " ).append( //$NON-NLS-1$
				getURI() ).toString() );
		}
	}

	/**
	 * Restores EObjectToExtensionMap to the backup
	 * 
	 * @param backupExtensionMap
	 *            the backup to be restored
	 */
	private void restoreEObjectToExtensionMap( Map backupExtensionMap ) {
		eObjectToExtensionMap = backupExtensionMap;
	}

	/**
	 * Takes backup of eObjectToExtensionMap. Use it for rollback in case of
	 * exceptions during save.
	 * 
	 * @return the backup of EObjectToExtensionMap
	 */
	private Map backupEObjectToExtensionMap() {
		// This is a shallow copy: the same keys and values in a new map, so later map edits during
		// the save do not affect the backup.
		return new HashMap( eObjectToExtensionMap );
	}

	/**
	 * Re-attaches the given content adapters to the root objects.
	 */
	private void enableAllContentAdapters( Collection contentAdapters ) {

		for( Iterator iterator = getContents().iterator(); iterator.hasNext(); ) {
			EObject eObj = (EObject)iterator.next();
			// Adding an EContentAdapter to a root re-attaches it to that root's whole content
			// tree.
			eObj.eAdapters().addAll( contentAdapters );
		}
	}

	/**
	 * Detaches the content adapters of this resource from all its contents
	 * and returns them.
	 */
	private Collection disableAllContentAdapters() {

		List cAdapters = new ArrayList();

		for( Iterator iterator = eAdapters().iterator(); iterator.hasNext(); ) {
			Object adapter = iterator.next();
			if( adapter instanceof EContentAdapter ) {
				cAdapters.add( adapter );
			}
		}

		// Content adapters are removed from every descendant, not only the roots, since an
		// EContentAdapter attaches itself throughout the tree.
		TreeIterator properContents = EcoreUtil.getAllProperContents( this, false );
		while( properContents.hasNext() ) {
			EObject eObj = (EObject)properContents.next();
			eObj.eAdapters().removeAll( cAdapters );

		}
		return cAdapters;
	}

	void addSignatureOccurrence( SignatureOccurrence signature ) {
		if( Trace.IS_TRACING ) {
			Trace.resState( new StringBuffer( "New signature occurrence " ) //$NON-NLS-1$
				.append( signature ).append(
					" found on the artifact and added to the resource." ).toString() ); //$NON-NLS-1$
		}
		signatures.add( signature );

		SignatureManager.SignatureState sigState =
			SignatureManager.getInstance().getSignatureState( signature );

		// Unknown or newer signatures produce a warning only. Missing signatures (NO_SIGNATURES)
		// and older ones are handed to the mode for conversion. Signatures matching the runtime
		// need nothing.
		if( ( sigState == SignatureManager.NOT_FOUND
			|| sigState == SignatureManager.NEWER_VERSION )
			&& signature != NO_SIGNATURES ) {
			if( Trace.IS_TRACING ) {
				Trace
					.resState( "Signature not found in the runtime or newer signature than the runtime." ); //$NON-NLS-1$
			}
			getWarnings().add(
				new UnknownSignatureDiagnostic( signature, getURI() ) );
		} else if( signature == NO_SIGNATURES
			|| sigState == SignatureManager.OLDER_VERSION ) {
			if( Trace.IS_TRACING ) {
				Trace
					.resState( "Finding relevant resource and URI handler for this signature." ); //$NON-NLS-1$
			}
			VersionManager.SignatureConversionDescriptor descriptor =
				VersionManager.getInstance().getSignatureDescriptor(
					signature );
			currentMode.encounteredOldSignature( descriptor );
		}
	}

	/**
	 * Returns the live set; callers see later additions and clears.
	 */
	Collection getSignatureOccurrence() {
		return signatures;
	}

	public boolean hasSignatureOccurrence( SignatureOccurrence occurrence ) {
		boolean retVal = false;
		if( getSignatureOccurrence() != null
			&& getSignatureOccurrence().contains( occurrence ) ) {
			retVal = true;
		}
		return retVal;
	}

	void addSchemaURI( String nsURI ) {
		if( Trace.IS_TRACING ) {
			Trace.resState( new StringBuffer( "Found schema URI " ).append( //$NON-NLS-1$
				nsURI ).append(
				" in the resource artifact. Looking for any resource handlers or XMLMaps." ).toString() ); //$NON-NLS-1$
		}
		VersionManager.NamespaceURIConversionDescriptor descriptor =
			VersionManager.getInstance().getNamespaceURIDescriptor( nsURI );
		if( descriptor != null ) {
			if( Trace.IS_TRACING ) {
				Trace
					.resState( "Found conversion information for this schema URI." ); //$NON-NLS-1$
			}
			currentMode.foundDescriptorForNamespace(
				nsURI, descriptor );
		}
	}

	/**
	 * Whether the loaded artifact is of an older version.
	 */
	public boolean isOlderArtifactVersion() {
		return currentMode.isBackwardCompatibilityState();
	}

	public Map getResourceHandlerStore(
			Class resourceHandlerClass ) {

		Map store =
			(Map)resourceHandlerStore.get( resourceHandlerClass );

		// A store is created on first request for each handler class. All stores are cleared at
		// the start of every load attempt.
		if( store == null ) {
			store = new HashMap();

			resourceHandlerStore.put( resourceHandlerClass, store );
		}

		return store;
	}

	/**
	 * Return xmi mappings for the package
	 * 
	 * @param pkg
	 *            to get the xmi mapping
	 * @return descriptor maps
	 */
	public VersionManager.XMITypeMappingDescriptor getXMITypeMapping( EPackage pkg ) {
		return currentMode.getXMITypeMappings( pkg );
	}

	/**
	 * Adds all signatures in the RMP runtime to the resource
	 */
	private void addNewSignatures() {
		if( Trace.IS_TRACING ) {
			Trace
				.resState( "Adding new signatures contributed by the runtime to the resource." ); //$NON-NLS-1$
		}

		IContentType[] ctypes =
			Platform.getContentTypeManager().findContentTypesFor( getURI().path() );
		EditingDomain ed = TransactionUtil.getEditingDomain( this );
		for( int i = 0; i < ctypes.length; i++ ) {
			Collection newSignatures =
				SignatureManager.getInstance().getSignatureOccurrences(
					ctypes[i], ed );
			signatures.addAll( newSignatures );
		}
	}

	/**
	 * The runnable runs as an unprotected, silent operation in the resource's editing domain, or
	 * directly when there is no domain. Content adapters are detached for the duration and
	 * re-attached even if it throws.
	 */
	private void performSilently( final Runnable silent )
			throws ExecutionException {
		Collection cAdapters = disableAllContentAdapters();
		try {
			TransactionalEditingDomain domain =
				TransactionUtil
					.getEditingDomain( this );

			if( domain != null ) {
				Map opts = new HashMap();
				opts.put( Transaction.OPTION_UNPROTECTED, Boolean.TRUE );
				opts.put( Transaction.OPTION_NO_NOTIFICATIONS, Boolean.TRUE );
				AbstractEMFOperation op =
					new AbstractEMFOperation( domain, null, opts ) {

						protected IStatus doExecute(
								IProgressMonitor monitor, IAdaptable info )
								throws ExecutionException {
							silent.run();
							return Status.OK_STATUS;
						}
					};

				op.execute( new NullProgressMonitor(), null );
			} else {
				silent.run();
			}
		} finally {
			enableAllContentAdapters( cAdapters );
		}
	}

	/**
	 * @return the current mode of the resource.
	 */
	Mode getCurrentMode() {
		return currentMode;
	}

	public void analyzeEPackageForNamespaceURI( String nsURI, EPackage ePkg ) {
		currentMode.analyzeEPackageForNamespaceURI( nsURI, ePkg );
	}

	public RMPResourceHandler createRMPResourceHandler() {
		return new RMPResourceHandler();
	}

	public void handleMissingPackage( String uriString ) {

	}

	/**
	 * Only migration mode counts. MissingSchemaMode, entered after a save in migration mode,
	 * returns false.
	 */
	public boolean hasMigratedSchemas() {
		return getCurrentMode() instanceof MissingSchemaMigrationMode;
	}
}
