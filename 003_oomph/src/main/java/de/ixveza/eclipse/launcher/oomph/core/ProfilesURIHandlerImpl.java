/*
 * Serves an EMF "profiles:" URI scheme. It maps profile and data URIs onto setup files under a
 * roaming data directory, and builds the products, projects and index catalogs from prototypes
 * bundled in a plug-in. Static initializers register URI_MAP entries before any instance exists.
 * createInputStream hands back a lazy SyntheticResourceInput: EMF either calls loadResource on it
 * to fill a Resource directly, or reads it, which serializes that Resource to bytes. When profile
 * data is loaded, processContents copies it and swaps selected Oomph task classes for classes from
 * another namespace.
 */
package de.ixveza.eclipse.launcher.oomph.core;

import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.oomph.util.LogHelper;
import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.oomph.setup.Index;
import org.eclipse.oomph.setup.ProductCatalog;
import org.eclipse.oomph.setup.ProjectCatalog;
import org.eclipse.oomph.setup.SetupPackage;
import org.eclipse.oomph.setup.internal.core.SetupContext;
import org.eclipse.oomph.setup.internal.core.util.ECFURIHandlerImpl;
import org.eclipse.oomph.setup.internal.core.util.SetupCoreUtil;

public class ProfilesURIHandlerImpl extends URIHandlerImpl {
	/**
	 * When false, resolveFileExtension picks ".setup" and falls back to ".esf" only when the
	 * encrypted file exists and the plain one does not.
	 */
	public static final boolean ENCRYPT_BY_DEFAULT = false;

	static final String SETUP_FILE_EXTENSION = "setup";
	static final String ENCRYPTED_FILE_EXTENSION = "esf";

	public static final URI PROFILES_ROOT_URI = URI.createURI("profiles:/");
	public static final URI PROFILES_INDEX_URI = URI.createURI("profiles:/index"); //$NON-NLS-1$
	/**
	 * Evaluates to "profiles:/index.setup", which the second static block redirects to the
	 * extensionless index URI.
	 */
	private static final URI LEGACY_PROFILES_INDEX_URI = PROFILES_INDEX_URI.appendFileExtension(SETUP_FILE_EXTENSION);
	public static final URI PROFILES_PROJECTS_URI = URI.createURI("profiles:/projects"); //$NON-NLS-1$
	private static final URI LEGACY_PROFILES_PROJECTS_URI = PROFILES_PROJECTS_URI.appendFileExtension(SETUP_FILE_EXTENSION);
	public static final URI PROFILES_PRODUCTS_URI = URI.createURI("profiles:/products"); //$NON-NLS-1$
	private static final URI LEGACY_PROFILES_PRODUCTS_URI = PROFILES_PRODUCTS_URI.appendFileExtension(SETUP_FILE_EXTENSION);
	/**
	 * The trailing slash gives two segments, "profile" and an empty one; createProfileURI and
	 * resolveDataUri rely on that shape.
	 */
	public static final URI PROFILES_PROFILE_URI = URI.createURI("profiles:/profile/"); //$NON-NLS-1$
	public static final URI PROFILES_DATA_URI = URI.createURI("profiles:/data/"); //$NON-NLS-1$

	/**
	 * A file URI for the directory given by the launcher.roamingDataDirectory system property, or
	 * else the default from OSUtils. It always ends in an empty segment, as required by the prefix
	 * mapping set up for PROFILES_DATA_URI.
	 */
	public static final URI PROFILES_DATA_LOCATION_URI;
	static {
		String roamingDataPath = System.getProperty("launcher.roamingDataDirectory");
		if (roamingDataPath == null) {
			roamingDataPath = OSUtils.get().getDefaultRoamingDataDirectory().getAbsolutePath();
		}
		URI dataLocationUri = URI.createFileURI(roamingDataPath);
		// EMF's URI map treats an entry as a prefix mapping only when both URIs end with a slash.
		// Adding the empty segment lets profiles:/data/profiles/x map to <dir>/profiles/x.
		if (!"".equals(dataLocationUri.lastSegment())) {
			dataLocationUri = dataLocationUri.appendSegment("");
		}
		PROFILES_DATA_LOCATION_URI = dataLocationUri;
	}

	static {
		// This block must come after the one above, because static initializers run in textual
		// order and PROFILES_DATA_LOCATION_URI has to be assigned first.
		map(PROFILES_DATA_URI, PROFILES_DATA_LOCATION_URI);
		map(LEGACY_PROFILES_INDEX_URI, PROFILES_INDEX_URI);
		map(LEGACY_PROFILES_PRODUCTS_URI, PROFILES_PRODUCTS_URI);
		map(LEGACY_PROFILES_PROJECTS_URI, PROFILES_PROJECTS_URI);

	}

	/**
	 * Writes to the global URIConverter.URI_MAP but never overwrites an entry that was registered
	 * before this class loaded.
	 */
	private static void map(URI from, URI to) {
		// Only add a mapping if none already present
		URI mapped = URIConverter.URI_MAP.get(from);
		if (mapped == null) {
			URIConverter.URI_MAP.put(from, to);
		}
	}

	/**
	 * trimSegments(1) drops the empty segment of "profiles:/profile/", so "work" yields
	 * "profiles:/profile/work".
	 */
	public static URI createProfileURI(String profileId) {
		return PROFILES_PROFILE_URI.trimSegments(1).appendSegment(profileId);
	}

	/**
	 * Tries three ways in order: a direct profile URI ("profiles:/profile/work.setup" gives
	 * "work"), a catalog fragment matched by PROFILE_FRAGMENT_REFERENCE_PATTERN, and finally one
	 * normalization step followed by a recursive call. A null converter is replaced by a default
	 * one.
	 */
	public static String getProfileId(URI profileUri, URIConverter uriConverter) {
		String uriString = profileUri.toString();
		if (uriString.startsWith(PROFILES_PROFILE_URI.toString())) {
			// We assume no file-extension for profile data
			return profileUri.trimFileExtension().lastSegment();
		}

		Matcher fragmentReferenceMatcher = PROFILE_FRAGMENT_REFERENCE_PATTERN.matcher(uriString);
		if (fragmentReferenceMatcher.matches()) {
			return fragmentReferenceMatcher.group(1);
		}

		// See if the final destination is within the profiles directory
		if (uriConverter == null) {
			uriConverter = createDefaultUriConverter();
		}
		URI normalizedUri = uriConverter.normalize(profileUri);
		// Recursion stops once normalization no longer changes the URI; such a URI has no profile
		// id.
		if (normalizedUri == profileUri || profileUri.equals(normalizedUri)) {
			return null;
		}
		return getProfileId(normalizedUri, uriConverter);
	}

	/**
	 * Derived from the URIs, so these hold "profile", "data", "index", "projects" and "products".
	 */
	private static final String PROFILE_RESOURCE_SEGMENT = PROFILES_PROFILE_URI.segment(0);
	private static final String DATA_RESOURCE_SEGMENT = PROFILES_DATA_URI.segment(0);

	private static final String INDEX_RESOURCE = PROFILES_INDEX_URI.lastSegment();
	private static final String PROJECTS_RESOURCE = PROFILES_PROJECTS_URI.lastSegment();
	private static final String PRODUCTS_RESOURCE = PROFILES_PRODUCTS_URI.lastSegment();

	public static final String PROFILES_SCHEME = PROFILES_ROOT_URI.scheme();

	// URI of the form "profiles:/products#@products[@id='"
	private static final Pattern PROFILE_FRAGMENT_REFERENCE_PATTERN = Pattern
			.compile("^profiles:.*#.*\\@(?:products|projects)\\[@id=[\"']([^\"'\\]/#\\?]+)[\"']\\].*$");

	// Mapping of classes which have alternate namespaces
	private static final Map<String, String> classMapping = new HashMap<String, String>();
	static {
		classMapping.put("http://www.eclipse.org/oomph/setup/p2/1.0#P2Task",
				"http://ns.ixveza.de/profiles/Tasks/1.0#ProfilesP2Task");

		classMapping.put("http://www.eclipse.org/oomph/setup/1.0#EclipseIniTask",
				"http://ns.ixveza.de/profiles/Tasks/1.0#ProfilesEclipseIniTask");


	}
	/**
	 * Holds only a line delimiter. It is used to load prototypes and as the save options of a
	 * synthetic resource that has neither caller options nor its own delimiter.
	 */
	private static final Map<Object, Object> DELEGATE_DEFAULT_OPTIONS = new HashMap<Object, Object>();
	static {
		DELEGATE_DEFAULT_OPTIONS.put(XMLResource.OPTION_LINE_DELIMITER, ProfilesURIResourceFactory.defaultLineDelimiter());
	}

	/**
	 * Each prototype is loaded lazily and once per instance; callers always get an EcoreUtil copy,
	 * so the cached object itself is never handed out.
	 */
	private ProductCatalog productCatalogPrototype;
	private ProjectCatalog projectCatalogPrototype;
	private Index indexPrototype;

	/**
	 * Used to normalize URIs, check whether files exist and open output streams for profile data.
	 */
	private final URIConverter uriConverter;

	static URIConverter createDefaultUriConverter() {
		ResourceSet resourceSet = ResourceUtil.createResourceSet();
		return resourceSet.getURIConverter();
	}

	public ProfilesURIHandlerImpl(URIConverter uriConverter) {
		this.uriConverter = uriConverter;
	}

	public ProfilesURIHandlerImpl() {
		this.uriConverter = createDefaultUriConverter();
	}

	/**
	 * Example: profiles:/profile/work and profiles:/data/x are data URIs, while profiles:/index
	 * and any URI with a different scheme are not.
	 */
	public static boolean isDataUri(URI uri) {
		if (!isProfilesUri(uri)) {
			return false;
		}
		if (uri.segmentCount() == 0) {
			return false;
		}
		String firstSegment = uri.segment(0);
		if (DATA_RESOURCE_SEGMENT.equals(firstSegment)) {
			return true;
		}
		if (PROFILE_RESOURCE_SEGMENT.equals(firstSegment)) {
			return true;
		}

		return false;
	}

	/**
	 * A non-profiles scheme throws. A profiles URI that is not a data URI even after normalization
	 * is returned unchanged, and exists relies on that to tell it apart.
	 */
	public static URI resolveDataUri(URI uri, URIConverter uriConverter) {
		if (!isProfilesUri(uri)) {
			throw new IllegalArgumentException("Unsupported URI scheme: " + uri.toString());
		}
		if (uriConverter == null) {
			uriConverter = createDefaultUriConverter();
		}
		if (!isDataUri(uri)) {
			URI normalizedUri = uriConverter.normalize(uri);

			if (!isDataUri(normalizedUri)) {
				// No data - maybe another handler can handle it
				return uri;
			} else {
				uri = normalizedUri;
			}
		}

		URI dataUri = uri;
		// Only profile URIs are rewritten; data URIs are just normalized through the URI map.
		if (PROFILE_RESOURCE_SEGMENT.equals(uri.segment(0))) {
			// profiles:/profile/work has two segments. profiles:/profile/ also has two, because
			// its last one is empty, and resolveFileExtension leaves it unchanged.
			if (uri.segmentCount() != 2) {
				throw new IllegalArgumentException("Invalid profile URI - expected: profiles:/profile/<id> actual: " + uri);
			}
			// Trace: profiles:/profile/work deresolves to the relative "work", which resolves
			// against profiles:/data/profiles/. Normalization then maps it to <data
			// dir>/profiles/work, and the extension step turns that into <data
			// dir>/profiles/work.setup.
			dataUri = uri.deresolve(PROFILES_PROFILE_URI, true, true, false);
			dataUri = dataUri.resolve(PROFILES_DATA_URI.trimSegments(1).appendSegment("profiles").appendSegment(""));
			dataUri = uriConverter.normalize(dataUri);

			dataUri = resolveFileExtension(dataUri, uriConverter);
		} else {
			dataUri = uriConverter.normalize(dataUri);
		}
		return dataUri;
	}

	public static URI resolveFileExtension(URI uri, URIConverter uriConverter) {
		return resolveFileExtension(uri, uriConverter, ENCRYPT_BY_DEFAULT);
	}

	/**
	 * URIs already ending in ".setup" or ".esf", or in an empty directory segment, are returned as
	 * they are. Otherwise the default extension wins unless only the other variant exists; both
	 * checks go through the converter.
	 */
	private static URI resolveFileExtension(URI uri, URIConverter uriConverter, boolean defaultEncrypted) {
		if (uri.lastSegment().endsWith("." + SETUP_FILE_EXTENSION) //$NON-NLS-1$
				|| uri.lastSegment().endsWith("." + ENCRYPTED_FILE_EXTENSION) //$NON-NLS-1$
				|| "".equals(uri.lastSegment())) {
			return uri;
		}
		URI encryptedUri = uri.appendFileExtension(ENCRYPTED_FILE_EXTENSION);

		URI plainUri = uri.appendFileExtension(SETUP_FILE_EXTENSION);
		URI resultUri = defaultEncrypted ? encryptedUri : plainUri;
		URI otherUri = defaultEncrypted ? plainUri : encryptedUri;
		if (uriConverter.exists(otherUri, null) && !uriConverter.exists(resultUri, null)) {
			resultUri = otherUri;
		}
		return resultUri;
	}

	public static boolean isProfilesUri(URI uri) {
		return PROFILES_SCHEME.equals(uri.scheme());
	}

	@Override
	public boolean canHandle(URI uri) {
		return isProfilesUri(uri);
	}

	/**
	 * A resolved URI equal to the input is reported as missing rather than passed to the
	 * converter, which could route the same profiles: URI back to this handler.
	 */
	@Override
	public boolean exists(URI uri, Map<?, ?> options) {
		if (isDataUri(uri)) {
			URI dataUri = resolveDataUri(uri, uriConverter);
			if (dataUri != null && dataUri != uri && !uri.equals(dataUri)) {
				return uriConverter.exists(dataUri, options);
			}
		}
		return false;
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		// Only profile URIs are writable. They are resolved and normalized to a file location, and
		// a result still in the profiles scheme has no real storage behind it.
		String firstSegment = uri.segmentCount() > 0 ? uri.segment(0) : null;
		if (PROFILE_RESOURCE_SEGMENT.equals(firstSegment)) {
			URI resolvedUri = resolveDataUri(uri, uriConverter);
			resolvedUri = uriConverter.normalize(resolvedUri);
			if (isProfilesUri(resolvedUri)) {
				// We've now found another Profiles Uri
				throw new IOException("Unmappable profiles Uri: " + uri);
			}
			return uriConverter.createOutputStream(resolvedUri, options);
		} else {
			throw new UnsupportedOperationException("profiles: resources are read-only"); //$NON-NLS-1$
		}

	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		if (!isProfilesUri(uri)) {
			throw new IOException("Unsupported URI scheme: " + uri.toString());
		}
		String firstSegment = uri.segmentCount() > 0 ? uri.segment(0) : null;
		// A fragment is not a segment, so profiles:/products#... still counts as one segment here.
		if (uri.segmentCount() == 1) {
			if (PRODUCTS_RESOURCE.equals(firstSegment)) {
				return new SyntheticResourceInput(uri, options) {
					@Override
					protected void createInput(Resource resource) throws IOException {
						ProductCatalog productCatalog = createProfilesProductCatalog();
						resource.getContents().add(productCatalog);
					}
				};
			} else if (PROJECTS_RESOURCE.equals(firstSegment)) {
				return new SyntheticResourceInput(uri, options) {
					@Override
					protected void createInput(Resource resource) throws IOException {
						ProjectCatalog projectCatalog = createProfilesProjectCatalog();
						resource.getContents().add(projectCatalog);
					}
				};
			} else if (INDEX_RESOURCE.equals(firstSegment)) {
				return new SyntheticResourceInput(uri, options) {
					@Override
					protected void createInput(Resource resource) throws IOException {
						Index index = createProfilesIndex();
						resource.getContents().add(index);
					}
				};
			}
		}

		// Profile data is read lazily, through loadDataResourceContents, only when the stream is
		// loaded or first read.
		if (PROFILE_RESOURCE_SEGMENT.equals(firstSegment)) {
			return new SyntheticResourceInput(uri, options) {
				@Override
				protected void createInput(Resource resource) throws IOException {
					loadDataResourceContents(resource, uri, options);
				}
			};
		} else if (DATA_RESOURCE_SEGMENT.equals(firstSegment)) {
			throw new IOException("Unmapped Profile data URI: " + uri.toString()); //$NON-NLS-1$
		}

		throw new IOException("Invalid Profiles URI: " + uri.toString());
	}

	/**
	 * copyAll creates the copies and copyReferences then rewires references between them. Without
	 * the second call, cross references would be missing from the copies. The source objects stay
	 * in their resource.
	 */
	public static List<EObject> processContents(EList<EObject> contents, EPackage.Registry registry) {
		// Replace all instances of eclipse ePackage by profiles ePackage
		EcoreUtil.Copier copier = new EcoreUtil.Copier() {

			@Override
			protected EClass getTarget(EClass eClass) {
				String classUri = getNsUri(eClass);

				String mappedClassUri = classMapping.get(classUri);
				// The original class is kept when there is no mapping, when the mapping points to
				// itself, or when the registry lacks the package or a class by that name.
				if (mappedClassUri != null && !mappedClassUri.equals(classUri)) {
					URI uri = URI.createURI(mappedClassUri);
					URI packageNsUri = uri.trimFragment();
					String className = uri.fragment();

					EPackage ePackage = registry.getEPackage(packageNsUri.toString());
					if (ePackage != null) {
						EClassifier mappedClassifier = ePackage.getEClassifier(className);
						if (mappedClassifier instanceof EClass) {
							EClass mappedClass = (EClass) mappedClassifier;
							return mappedClass;
						}
					}
				}

				return super.getTarget(eClass);
			}

		};

		Collection<EObject> processed = copier.copyAll(contents);

		copier.copyReferences();

		return new ArrayList<EObject>(processed);
	}

	private static String getNsUri(EClass eClass) {

		return eClass.getEPackage().getNsURI() + "#" + eClass.getName();
	}

	/**
	 * Uses the target resource's set and its converter when they exist. Otherwise it builds a
	 * fresh set configured by ProfilesURIResourceFactory, and data is loaded through that set.
	 */
	private void loadDataResourceContents(Resource resource, URI uri, Map<?, ?> options) throws IOException {
		URIConverter effectiveUriConverter = uriConverter;
		ResourceSet resourceSet = resource.getResourceSet();
		if (resourceSet == null) {
			resourceSet = SetupCoreUtil.createResourceSet();
			ProfilesURIResourceFactory.configureResourceSet(resourceSet);
		} else {
			if (resourceSet.getURIConverter() != null) {
				effectiveUriConverter = resourceSet.getURIConverter();
			}
		}
		URI dataUri = resolveDataUri(uri, effectiveUriConverter);
		// Normalized again with this handler's converter; a result still in the profiles scheme
		// could never be read from storage.
		dataUri = uriConverter.normalize(dataUri);
		if (isProfilesUri(dataUri)) {
			// We've now found another Profiles Uri
			throw new IOException("Unmappable profiles Uri: " + uri);
		}

		Resource dataResource = null;
		try {
			dataResource = resourceSet.createResource(dataUri, null);
			// Null options fall back to the resource set's load options.
			dataResource.load(options == null ? resourceSet.getLoadOptions() : options);

			List<EObject> contents = processContents(dataResource.getContents(), resourceSet.getPackageRegistry());
			resource.getContents().addAll(contents);

			// Copy save options into our resource
			Map<Object, Object> defaultSaveOptions = ((XMLResource) dataResource).getDefaultSaveOptions();
			((XMLResource) resource).getDefaultSaveOptions().putAll(defaultSaveOptions);
		} finally {
			// Unload turns the source objects into proxies based on the resource URI. Setting the
			// profile URI first makes those proxies point at the profile rather than the file, and
			// removing the resource keeps the set free of the temporary file entry.
			if (dataResource != null) {
				dataResource.setURI(uri);
				dataResource.unload();
				resourceSet.getResources().remove(dataResource);
			}
		}

	}

	protected ProductCatalog createProfilesProductCatalog() throws IOException {
		if (productCatalogPrototype == null) {
			productCatalogPrototype = (ProductCatalog) loadPrototype(PRODUCTS_RESOURCE);
		}

		return EcoreUtil.copy(productCatalogPrototype);
	}

	protected ProjectCatalog createProfilesProjectCatalog() throws IOException {
		if (projectCatalogPrototype == null) {
			projectCatalogPrototype = (ProjectCatalog) loadPrototype(PROJECTS_RESOURCE);
		}

		return EcoreUtil.copy(projectCatalogPrototype);
	}

	protected Index createProfilesIndex() throws IOException {
		if (indexPrototype == null) {
			indexPrototype = createProfilesIndexPrototype();
		}
		return EcoreUtil.copy(indexPrototype);
	}

	/**
	 * Bundled index plus the discoverable packages of the public Oomph index. If that load fails,
	 * only a warning is logged. The prototype is still cached, so this instance never retries.
	 */
	private Index createProfilesIndexPrototype() throws IOException {
		Index indexPrototype = (Index) loadPrototype(INDEX_RESOURCE);

		List<EPackage> publicDiscoverablePackages = null;
		try {
			Index publicIndex = loadPublicIndex();
			@SuppressWarnings("unchecked")
			EList<EPackage> discoverablePackages = (EList<EPackage>) publicIndex.eGet(SetupPackage.Literals.INDEX__DISCOVERABLE_PACKAGES,
					false);
			publicDiscoverablePackages = discoverablePackages;
			indexPrototype.getDiscoverablePackages().addAll(publicDiscoverablePackages);
		} catch (Exception ex) {
			LogHelper log = LogHelper.create(this);
			log.log(log.newWarning("Registering discoverable packages failed - unable to load public Oomph index: {0}", ex.getMessage(), ex));

		}
		return indexPrototype;
	}

	/**
	 * Reads the index through a cache that is used without an ETag check. If the resource holds no
	 * Index, getObjectByType yields null, and the caller's eGet then fails and is logged as a
	 * warning.
	 */
	protected Index loadPublicIndex() {
		ResourceSet resourceSet = SetupCoreUtil.createResourceSet();
		resourceSet.getLoadOptions().put("OPTION_CACHE_HANDLING", ECFURIHandlerImpl.CacheHandling.CACHE_WITHOUT_ETAG_CHECKING);
		EcoreUtil.resolveAll(resourceSet);

		Resource indexResource = resourceSet.getResource(SetupContext.INDEX_SETUP_URI, true);
		return (Index) EcoreUtil.getObjectByType(indexResource.getContents(), SetupPackage.Literals.INDEX);
	}

	private EObject loadPrototype(String name) throws IOException {

		// Example: "products" becomes
		// platform:/plugin/de.ixveza.eclipse.launcher.oomph.core/catalogs/products.setup, unless
		// only the .esf variant exists. The first root object is returned, so an empty resource
		// throws IndexOutOfBoundsException.
		URI prototypeURI = URI.createPlatformPluginURI("/de.ixveza.eclipse.launcher.oomph.core/catalogs/" + name, true);
		prototypeURI = resolveFileExtension(prototypeURI, uriConverter, ENCRYPT_BY_DEFAULT);
		Resource resource = Resource.Factory.Registry.INSTANCE.getFactory(prototypeURI).createResource(prototypeURI);

		resource.load(DELEGATE_DEFAULT_OPTIONS);
		return resource.getContents().get(0);
	}


	/**
	 * An EMF converter that recognizes URIConverter.Loadable calls loadResource, and no bytes are
	 * ever produced. Otherwise the first read or skip builds the resource, saves it in memory and
	 * serves those bytes.
	 */
	private static abstract class SyntheticResourceInput extends java.io.InputStream implements URIConverter.Loadable {
		private InputStream delegate;
		private final URI uri;
		private final Map<?, ?> options;

		public SyntheticResourceInput(URI uri, Map<?, ?> options) {
			this.uri = uri;
			this.options = options;
		}

		@Override
		public int read() throws IOException {
			if (delegate == null) {
				delegate = createDelegate();
			}
			return delegate.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (delegate == null) {
				delegate = createDelegate();
			}
			return delegate.read(b, off, len);
		}

		@Override
		public long skip(long n) throws IOException {
			if (delegate == null) {
				delegate = createDelegate();
			}
			return delegate.skip(n);
		}

		/**
		 * Reports 0 before the first read, because the content is not built until then.
		 */
		@Override
		public int available() throws IOException {
			return delegate == null ? 0 : delegate.available();
		}

		@Override
		public void close() throws IOException {
			if (delegate != null) {
				delegate.close();
			}
		}

		@Override
		public void mark(int readlimit) {
			if (delegate != null) {
				delegate.mark(readlimit);
			}
		}

		@Override
		public void reset() throws IOException {
			if (delegate != null) {
				delegate.reset();
			}
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public void loadResource(Resource resource) throws IOException {
			createInput(resource);
		}

		protected abstract void createInput(Resource resource) throws IOException;

		/**
		 * The resource is created by the factory registered for the profiles URI and filled by the
		 * subclass, then saved with options adjusted for the line delimiter.
		 */
		private InputStream createDelegate() throws IOException {
			Resource resource = Resource.Factory.Registry.INSTANCE.getFactory(uri).createResource(uri);
			createInput(resource);

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			Map<?, ?> mergedOptions = adjustSaveOptions(options, ((XMLResource) resource).getDefaultSaveOptions());

			resource.save(out, mergedOptions);
			return new java.io.ByteArrayInputStream(out.toByteArray());
		}

		/**
		 * Non-empty caller options that set a specified delimiter are returned unchanged. If their
		 * delimiter is present but unspecified, a copy gets the resource's default, or the
		 * computed default when that too is unspecified. If the key is absent, the computed
		 * default is added only when the resource default is unspecified. With no caller options,
		 * DELEGATE_DEFAULT_OPTIONS is used unless the resource already specifies a delimiter.
		 */
		private Map<?, ?> adjustSaveOptions(Map<?, ?> options, Map<Object, Object> defaultSaveOptions) {
			if (options != null && !options.isEmpty()) {
				if (!ProfilesURIResourceFactory.isUnspecifiedLineDelimiter(options.get(XMLResource.OPTION_LINE_DELIMITER))) {
					// No adjustment needed
					return options;
				}
				// Adjust option
				Object defaultOptionsLineDelimiter = defaultSaveOptions.get(XMLResource.OPTION_LINE_DELIMITER);
				if (options.get(XMLResource.OPTION_LINE_DELIMITER) != null) {
					// Adjust non-null to default or computed value
					if (ProfilesURIResourceFactory.isUnspecifiedLineDelimiter(defaultOptionsLineDelimiter)) {
						defaultOptionsLineDelimiter = ProfilesURIResourceFactory.defaultLineDelimiter();
					}
					Map<Object, Object> adjusted = new LinkedHashMap<Object, Object>(options);
					adjusted.put(XMLResource.OPTION_LINE_DELIMITER, defaultOptionsLineDelimiter);
					return adjusted;
				} else if (ProfilesURIResourceFactory.isUnspecifiedLineDelimiter(defaultOptionsLineDelimiter)) {
					// Add prop with configure default or computed value
					Map<Object, Object> adjusted = new LinkedHashMap<Object, Object>(options);
					adjusted.put(XMLResource.OPTION_LINE_DELIMITER, ProfilesURIResourceFactory.defaultLineDelimiter());
					return adjusted;
				} else {
					// Keep user options
					return options;
				}

			} else {
				// No user options
				if (!ProfilesURIResourceFactory.isUnspecifiedLineDelimiter(defaultSaveOptions.get(XMLResource.OPTION_LINE_DELIMITER))) {
					// No change to user options
					return options;
				} else {
					// Add default options including configure default or
					// computed value
					return DELEGATE_DEFAULT_OPTIONS;
				}
			}

		}

		/**
		 * Returns the options passed at construction unchanged, which may be null.
		 */
		public Map<?, ?> getOptions() {
			return options;
		}


	}

}
