/*
 * Sets up EMF resource sets so that URIs with the profiles scheme and files with the .esf
 * extension are loaded and saved as XML resources through this factory. configureResourceSet
 * registers the factory and a ProfilesURIHandlerImpl on a set, and createResource or
 * configureResource then attach a ConditionalCipher and a resource handler to each resource's
 * default load and save options. The cipher wraps streams in ProfilesCipher only when the resolved
 * resource name ends in .esf, keeping that per-thread decision between each encrypt or decrypt
 * call and its matching finish call. The handler keeps a file's existing line delimiter across
 * load and save, and falls back to a configurable default for new files.
 */
package de.ixveza.eclipse.launcher.oomph.core;

import de.ixveza.eclipse.launcher.oomph.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.BasicResourceHandler;
import org.eclipse.oomph.util.IORuntimeException;
import org.eclipse.oomph.util.ReflectUtil;

/**
 * A resource factory for resource URIs with the
 * {@link ProfilesURIHandlerImpl#PROFILES_SCHEME profiles} scheme. Resources created by
 * this factory are XML resources and are encrypted when the resolved resource name
 * has the <code>.esf</code> extension.
 *
 */
public class ProfilesURIResourceFactory implements Resource.Factory
{
	/**
	 * Name of the system property that overrides the default line delimiter; defaultLineDelimiter
	 * reads it on every call, so a change takes effect on the next save.
	 */
	public static final String DEFAULT_LINE_DELIMITER_PROPERTY = ProfilesURIResourceFactory.class.getName() + ".DEFAULT_LINE_DELIMITER";

	private static final String DEFAULT_LINE_DELIMITER = "\r\n"; // Windows

	/**
	 * Added to every resource configured by doConfigureResource; when a notification from that
	 * resource carries a ResourceSet as its new value, such as when the resource joins a set, that
	 * set is passed to ResourceUtil.applyProfilesExtensions.
	 */
	private static final Adapter uriHandlerRegistrator = new AdapterImpl()
	{
		@Override
		public void notifyChanged(Notification msg)
		{
			if (msg.getNewValue() instanceof ResourceSet)
			{
				ResourceSet resourceSet = (ResourceSet) msg.getNewValue();
				ResourceUtil.applyProfilesExtensions(resourceSet);
			}
		}
	};

	/**
	 * Installed on resource sets by configureResourceSet; when the resources list reports a null
	 * new value, it removes every null entry from that list while holding the set's monitor.
	 */
	private static final Adapter resourceSetNullWatcher = new AdapterImpl()
	{
		@Override
		public void notifyChanged(Notification msg)
		{
			if (msg.getNewValue() == null && msg.getFeatureID(ResourceSet.class) == ResourceSet.RESOURCE_SET__RESOURCES)
			{
				ResourceSet resourceSet = (ResourceSet) msg.getNotifier();
				synchronized (resourceSet)
				{
					EList<Resource> resources = resourceSet.getResources();
					// remove(null) returns true while a null entry was found, so the loop stops
					// once none remain.
					while (resources.remove(null))
					{
						// Remove all null entries.
					}
				}
			}
		}
	};

	// Ensures ProfilesURIHandlerImpl is initialized.
	static
	{
		new ProfilesURIHandlerImpl(null);
	}

	private URIConverter defaultUriConverter;

	/**
	 * Create an instance.
	 */
	public ProfilesURIResourceFactory()
	{
	}

	/**
	 * Safe to call repeatedly: each step checks for an existing registration before adding one.
	 * The factory registration runs before the .esf registration so the latter can reuse the
	 * factory already mapped to the profiles scheme.
	 */
	public static void configureResourceSet(ResourceSet resourceSet)
	{
		if (!resourceSet.eAdapters().contains(resourceSetNullWatcher))
		{
			resourceSet.eAdapters().add(resourceSetNullWatcher);
		}

		URIConverter uriConverter = resourceSet.getURIConverter();
		registerProfilesProtocolFactory(resourceSet);
		registerEncryptedExtensionFactory(resourceSet);
		mapProfilesDataUri(uriConverter);
		addProfilesURIHandler(uriConverter);
	}

	/**
	 * The mapping is added only when normalizing the data URI leaves it unchanged, so any existing
	 * mapping or handler that already redirects it is not overridden.
	 */
	private static void mapProfilesDataUri(URIConverter uriConverter)
	{
		URI normalized = uriConverter.normalize(ProfilesURIHandlerImpl.PROFILES_DATA_URI);
		if (normalized.equals(ProfilesURIHandlerImpl.PROFILES_DATA_URI))
		{
			Map<URI, URI> uriMap = uriConverter.getURIMap();
			uriMap.put(ProfilesURIHandlerImpl.PROFILES_DATA_URI, ProfilesURIHandlerImpl.PROFILES_DATA_LOCATION_URI);
		}
	}

	/**
	 * Looks in the set's own registry first, then the global registry, and creates a factory only
	 * if neither has one. A new factory is stored globally as well, so later sets share the same
	 * instance.
	 */
	private static void registerProfilesProtocolFactory(ResourceSet resourceSet)
	{
		Map<String, Object> protocolToFactoryMap = resourceSet.getResourceFactoryRegistry().getProtocolToFactoryMap();
		Object profilesProtocolFactory = protocolToFactoryMap.get(ProfilesURIHandlerImpl.PROFILES_SCHEME);
		if (profilesProtocolFactory == null)
		{
			profilesProtocolFactory = Resource.Factory.Registry.INSTANCE.getProtocolToFactoryMap().get(ProfilesURIHandlerImpl.PROFILES_SCHEME);
			if (profilesProtocolFactory == null)
			{
				profilesProtocolFactory = new ProfilesURIResourceFactory();
				Resource.Factory.Registry.INSTANCE.getProtocolToFactoryMap().put(ProfilesURIHandlerImpl.PROFILES_SCHEME, profilesProtocolFactory);
			}

			protocolToFactoryMap.put(ProfilesURIHandlerImpl.PROFILES_SCHEME, profilesProtocolFactory);
		}
	}

	private static void registerEncryptedExtensionFactory(ResourceSet resourceSet)
	{
		Map<String, Object> extensionToFactoryMap = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
		Object encryptedExtensionFactory = extensionToFactoryMap.get("esf");
		if (encryptedExtensionFactory == null)
		{
			encryptedExtensionFactory = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().get("esf");
			if (encryptedExtensionFactory == null)
			{
				// Falls back to the factory just registered for the profiles scheme, so both the
				// scheme and the extension map to one shared instance when configureResourceSet
				// runs the two steps in order.
				encryptedExtensionFactory = resourceSet.getResourceFactoryRegistry().getProtocolToFactoryMap().get(ProfilesURIHandlerImpl.PROFILES_SCHEME);
				if (encryptedExtensionFactory == null)
				{
					encryptedExtensionFactory = new ProfilesURIResourceFactory();
				}

				Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("esf", encryptedExtensionFactory);
			}

			extensionToFactoryMap.put("esf", encryptedExtensionFactory);
		}
	}

	/**
	 * Returns early if a ProfilesURIHandlerImpl is already present. Otherwise it inserts the
	 * handler at index 0, so it is consulted before the converter's other handlers.
	 */
	private static void addProfilesURIHandler(URIConverter uriConverter)
	{
		EList<URIHandler> uriHandlers = uriConverter.getURIHandlers();
		for (URIHandler uriHandler : uriHandlers)
		{
			if (uriHandler instanceof ProfilesURIHandlerImpl)
			{
				return;
			}
		}

		uriHandlers.add(0, new ProfilesURIHandlerImpl(uriConverter));
	}

	/**
	 * Returns the system property's value if set; otherwise it returns CRLF.
	 */
	public static String defaultLineDelimiter()
	{
		String defaultLineDelimiter = System.getProperty(DEFAULT_LINE_DELIMITER_PROPERTY, DEFAULT_LINE_DELIMITER);
		return defaultLineDelimiter;
	}

	/**
	 * Set the URI converter to be used when a resource has no {@link ResourceUtil#getUriConverter URI converter} of its own.
	 * 
	 * @param defaultUriConverter
	 *            the default URI converter.
	 */
	public void setDefaultUriConverter(URIConverter defaultUriConverter)
	{
		this.defaultUriConverter = defaultUriConverter;
	}

	@Override
	public Resource createResource(URI uri)
	{
		// Borrows the factory the global registry has for the setup extension to build the
		// underlying resource, then replaces its URI with the real one. The cast in the next step
		// assumes that factory produces an XMLResource.
		URI delegateURI = URI.createURI("profile.setup");
		Resource resource = Resource.Factory.Registry.INSTANCE.getFactory(delegateURI).createResource(delegateURI);
		resource.setURI(uri);
		return doConfigureResource((XMLResource) resource);
	}

	/**
	 * Applies the same configuration to a resource that was created elsewhere. The factory is
	 * looked up through the set's registry, so the instance used carries that set's default URI
	 * converter, if one was given.
	 */
	public static void configureResource(XMLResource resource)
	{
		ResourceSet resourceSet = ResourceUtil.getResourceSet(resource);
		// The set is configured first, so its registry maps the index URI to a
		// ProfilesURIResourceFactory before the lookup.
		configureResourceSet(resourceSet);
		ProfilesURIResourceFactory factory = (ProfilesURIResourceFactory) resourceSet.getResourceFactoryRegistry()
				.getFactory(ProfilesURIHandlerImpl.PROFILES_INDEX_URI);
		factory.doConfigureResource(resource);
	}

	/**
	 * Both the load and the save options get the same cipher and handler instances. The empty line
	 * delimiter counts as unspecified, so the first postLoad or postSave replaces it with a real
	 * delimiter.
	 */
	private Resource doConfigureResource(XMLResource resource)
	{
		setCipherOptions(resource);
		resource.getDefaultSaveOptions().put(XMLResource.OPTION_LINE_DELIMITER, "");

		BasicResourceHandler resourceHandler = new BasicResourceHandler()
		{
			@Override
			public void preSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options)
			{
				Map<Object, Object> changeableOptions = changeableOptions(options);
				if (changeableOptions != null && isUnspecifiedLineDelimiter(options.get(XMLResource.OPTION_LINE_DELIMITER)))
				{
					setLineDelimiterOption(resource, getURIConverter(resource), changeableOptions);
					if (isUnspecifiedLineDelimiter(changeableOptions.get(XMLResource.OPTION_LINE_DELIMITER)))
					{
						Object lineDelimiter = getSaveLineDelimiter(resource, changeableOptions);
						changeableOptions.put(XMLResource.OPTION_LINE_DELIMITER, lineDelimiter);
					}
				}
			}

			// The extensible converter's merged options map is unwrapped by reflection to reach
			// the map behind it. Writability is then tested by putting and removing a fresh key; a
			// mismatch or any runtime exception yields null, and preSave then does nothing.
			private Map<Object, Object> changeableOptions(Map<?, ?> options)
			{
				Map<Object, Object> changeableOptions = (Map<Object, Object>) options;

				// Unwrap the merged options map of the extensible URI converter, and return null if the map can't be modified.
				//
				try
				{
					if ("org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl$OptionsMap".equals(options.getClass().getName()))
					{
						changeableOptions = (Map<Object, Object>) ReflectUtil.invokeMethod("mergedMap", options);
					}

					Object testKey = new Object();
					changeableOptions.put(testKey, testKey);
					Object result = changeableOptions.remove(testKey);
					if (result != testKey)
					{
						changeableOptions = null;
					}
				}
				catch (RuntimeException ex)
				{
					changeableOptions = null;
				}

				return changeableOptions;
			}

			@Override
			public void postSave(XMLResource resource, OutputStream outputStream, Map<?, ?> options)
			{
				setSaveLineDelimiter(resource, options);
			}

			@Override
			public void postLoad(XMLResource resource, InputStream inputStream, Map<?, ?> options)
			{
				setSaveLineDelimiter(resource, options);
			}

			// Fills the resource's default save delimiter only while it is still unspecified.
			// After a load this records the delimiter found in the file, so later saves without
			// options keep it.
			private void setSaveLineDelimiter(XMLResource resource, Map<?, ?> options)
			{
				Map<Object, Object> defaultSaveOptions = resource.getDefaultSaveOptions();
				Object saveLineDelimiter = defaultSaveOptions.get(XMLResource.OPTION_LINE_DELIMITER);
				if (isUnspecifiedLineDelimiter(saveLineDelimiter))
				{
					Object lineDelimiter = getSaveLineDelimiter(resource, options);
					defaultSaveOptions.put(XMLResource.OPTION_LINE_DELIMITER, lineDelimiter);
				}
			}
		};

		resource.getDefaultSaveOptions().put(XMLResource.OPTION_RESOURCE_HANDLER, resourceHandler);
		resource.getDefaultLoadOptions().put(XMLResource.OPTION_RESOURCE_HANDLER, resourceHandler);

		resource.eAdapters().add(uriHandlerRegistrator);
		return resource;
	}

	/**
	 * Decides by name only, for example a resource named profile.esf is encrypted and
	 * profile.setup is not; the stream contents are never inspected.
	 */
	private static boolean needsEncryption(Resource resource, URIConverter uriConverter)
	{
		String resourceName = resolveResourceName(resource, uriConverter);
		boolean encrypt = resourceName.endsWith(".esf");
		return encrypt;
	}

	public static boolean isUnspecifiedLineDelimiter(Object lineDelimiter)
	{
		if (lineDelimiter == null || "".equals(lineDelimiter))
		{
			return true;
		}

		return false;
	}

	private URIConverter getURIConverter(Resource resource)
	{
		return getURIConverter(resource, defaultUriConverter);
	}

	/**
	 * Tries three sources in order: the resource's own converter, then the given default, then a
	 * newly created default converter. The result is never null unless that creation returns null.
	 */
	private static URIConverter getURIConverter(Resource resource, URIConverter defaultUriConverter)
	{
		URIConverter uriConverter = ResourceUtil.getUriConverter(resource);
		if (uriConverter != null)
		{
			return uriConverter;
		}

		if (defaultUriConverter != null)
		{
			return defaultUriConverter;
		}

		return ProfilesURIHandlerImpl.createDefaultUriConverter();
	}

	/**
	 * Resolves the resource name that actually determines the file type.
	 * For data URIs whose last segment has neither the <code>.setup</code> nor the <code>.esf</code> extension,
	 * this returns the last segment of the URI the data URI resolves to,
	 * otherwise it returns the resource URI's last segment.
	 * 
	 * @param resource
	 *            the resource.
	 * @param uriConverter
	 *            the URI converter.
	 * @return the resource name.
	 */
	private static String resolveResourceName(Resource resource, URIConverter uriConverter)
	{
		URI uri = resource.getURI();
		String resourceName = uri.lastSegment();
		// Data URIs whose last segment has no recognizable extension are resolved, so the
		// extension of the target file decides how the resource is treated.
		if (ProfilesURIHandlerImpl.isDataUri(uri))
		{
			if (!resourceName.endsWith(".setup") && !resourceName.endsWith(".esf"))
			{
				URI resolvedUri = ProfilesURIHandlerImpl.resolveDataUri(uri, uriConverter);
				resourceName = resolvedUri.lastSegment();
			}
		}

		return resourceName;
	}

	/**
	 * An existing file gets an empty delimiter, which getSaveLineDelimiter later treats as
	 * unspecified and replaces with the delimiter detected from the file. A new file, or a
	 * resource without a URI, gets defaultLineDelimiter().
	 */
	private static void setLineDelimiterOption(XMLResource xmlResource, URIConverter uriConverter, Map<Object, Object> options)
	{
		String lineDelimiter = ProfilesURIResourceFactory.defaultLineDelimiter();
		URI uri = xmlResource.getURI();
		if (uri != null && uriConverter.exists(uri, null))
		{
			lineDelimiter = "";
		}

		options.put(XMLResource.OPTION_LINE_DELIMITER, lineDelimiter);
	}

	private static void setCipherOptions(XMLResource xmlResource)
	{
		// Any exception raised while building the cipher is rethrown unchecked as
		// IORuntimeException, so resource creation fails instead of leaving a resource without a
		// cipher.
		try
		{
			URIConverter.Cipher cipher = new ProfilesCipher();
			cipher = new ConditionalCipher(xmlResource, cipher);
			xmlResource.getDefaultLoadOptions().put(Resource.OPTION_CIPHER, cipher);
			xmlResource.getDefaultSaveOptions().put(Resource.OPTION_CIPHER, cipher);
		}
		catch (Exception ex)
		{
			throw new IORuntimeException(ex);
		}
	}

	/**
	 * A delimiter already present in the options is returned unchanged. Otherwise, if the file
	 * exists, the content description is requested with the load defaults merged with the options,
	 * so that it reads the stored file through the same cipher. An IOException, or a result
	 * without the property, falls back to defaultLineDelimiter().
	 */
	public Object getSaveLineDelimiter(XMLResource resource, Map<?, ?> options)
	{
		Object lineDelimiter = options == null ? null : options.get(XMLResource.OPTION_LINE_DELIMITER);
		if (isUnspecifiedLineDelimiter(lineDelimiter))
		{
			lineDelimiter = null;
			URIConverter uriConverter = getURIConverter(resource);
			URI uri = resource.getURI();
			if (uriConverter.exists(uri, options))
			{
				try
				{
					Map<Object, Object> describeOptions = new HashMap<Object, Object>(resource.getDefaultLoadOptions());
					if (options != null)
					{
						describeOptions.putAll(options);
					}

					describeOptions.put(ContentHandler.OPTION_REQUESTED_PROPERTIES, Collections.singleton("org.eclipse.emf.ecore:lineDelimiter"));
					Map<String, ?> contentDescription = uriConverter.contentDescription(uri, describeOptions);
					lineDelimiter = contentDescription.get("org.eclipse.emf.ecore:lineDelimiter");
				}
				catch (IOException ex)
				{
					// Ignore.
				}
			}

			if (lineDelimiter == null)
			{
				lineDelimiter = defaultLineDelimiter();
			}
		}

		return lineDelimiter;
	}

	/**
	 * Makes the encrypt-or-pass-through decision once per stream and remembers it for the matching
	 * finish call, so the delegate finishes only streams it actually wrapped.
	 */
	public static final class ConditionalCipher implements URIConverter.Cipher
	{
		private final URIConverter.Cipher delegate;

		private final Resource resource;

		/**
		 * Holds the decision for each thread between an encrypt or decrypt call and its finish
		 * call. Null means no stream is open, so the decision is computed again next time.
		 */
		private final ThreadLocal<Boolean> needsEncryption = new ThreadLocal<Boolean>();

		public ConditionalCipher(Resource resource, URIConverter.Cipher delegate)
		{
			this.resource = resource;
			this.delegate = delegate;
		}

		public URIConverter.Cipher getDelegate()
		{
			return delegate;
		}

		@Override
		public OutputStream encrypt(OutputStream outputStream) throws Exception
		{
			boolean encrypt = needsEncryption();
			needsEncryption.set(encrypt);
			if (encrypt)
			{
				return delegate.encrypt(outputStream);
			}

			return outputStream;
		}

		/**
		 * While a stream is open on this thread, returns the stored decision. Otherwise it
		 * resolves the name using the resource's own converter, or a newly created default
		 * converter, rather than the factory's default converter.
		 */
		public boolean needsEncryption()
		{
			Boolean encrypt = needsEncryption.get();
			if (encrypt == null)
			{
				return ProfilesURIResourceFactory.needsEncryption(resource, ProfilesURIResourceFactory.getURIConverter(resource, null));
			}

			return encrypt;
		}

		@Override
		public void finish(OutputStream outputStream) throws Exception
		{
			// Clears the stored decision before delegating, so the next stream on this thread
			// decides again even if the delegate's finish throws.
			Boolean encrypt = needsEncryption.get();
			needsEncryption.set(null);
			if (Boolean.TRUE.equals(encrypt))
			{
				delegate.finish(outputStream);
			}
		}

		@Override
		public InputStream decrypt(InputStream inputStream) throws Exception
		{
			boolean encrypt = needsEncryption();
			try
			{
				needsEncryption.set(encrypt);
				if (!encrypt)
				{
					return inputStream;
				}

				return delegate.decrypt(inputStream);
			}
			catch (Exception ex)
			{
				// A failed decrypt clears the stored decision, because no finish call is expected
				// to follow and a stale value would otherwise steer the thread's next stream.
				needsEncryption.set(null);
				throw ex;
			}
		}

		@Override
		public void finish(InputStream inputStream) throws Exception
		{
			Boolean encrypt = needsEncryption.get();
			needsEncryption.set(null);
			if (Boolean.TRUE.equals(encrypt))
			{
				delegate.finish(inputStream);
			}
		}
	}
}
