/*
 * Caches p2 indexes and metadata repositories per normalized repository URI, loading each on first
 * request and reusing it until invalidateRepository removes it. getMetadataRepository normalizes
 * the URI and asks MetadataRepositoryFactory to load it. The factory takes its file-name order
 * from getIndex and tries each name through the subclass's load method, passing a StreamHandler
 * that parses the opened stream. Composite file names get a handler that builds a composite
 * repository holding this manager. resolve and resolveArchivePath build the same key form for
 * plain and archive URIs, and they also build the URIs of the individual files.
 */
package de.ixveza.eclipse.launcher.utils.p2;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;

public abstract class AbstractP2RepositoryManager implements P2RepositoryManager {
	private Map<URI, P2Index> indexes = new HashMap<URI, P2Index>();
	private Map<URI, P2Repository<String, P2InstallableUnit>> metadataRepositories = new HashMap<URI, P2Repository<String, P2InstallableUnit>>();

	/**
	 * Protected default constructor for subclasses.
	 */
	protected AbstractP2RepositoryManager() {
	}

	/**
	 * @see de.ixveza.eclipse.launcher.utils.p2.P2RepositoryManager#getIndex(java.net.URI
	 *      )
	 */
	@Override
	public P2Index getIndex(URI uri) {
		try {
			// If normalizing fails, the error is logged and the raw URI is used as both cache key
			// and load location, so a caller still gets an index.
			uri = resolve(uri, "");
		} catch (MalformedURLException e) {
			logIndexError(uri, e);
		}
		P2Index index = indexes.get(uri);
		// A failed load still yields an index with default orders, and that index is cached, so it
		// is not retried until invalidateRepository is called.
		if (index == null) {
			index = loadIndex(uri);
			indexes.put(uri, index);
		}
		return index;
	}

	private P2Index loadIndex(URI uri) {
		final P2IndexImpl index = new P2IndexImpl();
		try {
			URI indexUri = getPath(uri).endsWith("/p2.index") ? uri : resolve(
					uri, "p2.index");
			// The handler fills the index created above, so on any failure the index keeps the
			// default orders it was constructed with.
			load(indexUri, new StreamHandler<P2Index>() {
				@Override
				public P2Index load(InputStream in) throws IOException {
					index.load(in);
					return index;
				}
			});
		} catch (FileNotFoundException ex) {
			// not found, just use defaults without logging an error
			LogManager
					.get()
					.log(
							Level.FINEST,
							"Failed to load p2.index for repository {0} - Falling back to default order",
							uri, ex);
		} catch (Exception ex) {
			// Other failures are logged as SEVERE, but the default-order index is still returned
			// and cached.
			logIndexError(uri, ex);
		}
		return index;
	}

	protected static String getPath(URI uri) {
		if (HttpUtils.isArchive(uri)) {
			return HttpUtils.getPathInArchive(uri);
		}
		return uri.getPath();
	}

	private static void logIndexError(URI uri, Exception ex) {
		LogManager.get().log(Level.SEVERE, "Failed to load p2.index for repository {0}: {1}", uri, ex.getMessage(), ex);
	}

	/**
	 * @see de.ixveza.eclipse.launcher.utils.p2.P2RepositoryManager#getMetadataRepository
	 *      (java.net.URI)
	 */
	@Override
	public P2Repository<String, P2InstallableUnit> getMetadataRepository(URI uri) throws IOException {
		// Unlike getIndex, a MalformedURLException from normalizing propagates here as an
		// IOException.
		uri = resolve(uri, "");
		P2Repository<String, P2InstallableUnit> p2Repository;
		p2Repository = metadataRepositories.get(uri);
		if (p2Repository == null) {
			// If loadRepository throws, nothing is cached and the next call tries again.
			p2Repository = new MetadataRepositoryFactory().loadRepository(uri);
			metadataRepositories.put(uri, p2Repository);
		}
		return p2Repository;
	}

	/**
	 * Invalidates any cached repository data for the given URI.
	 * 
	 * @param uri
	 *            Repository URI.
	 */
	public void invalidateRepository(URI uri) {
		URI keyUri = uri;
		try {
			// The key is normalized exactly as the getters do it; if resolve throws, the raw URI
			// stays in keyUri for the log message.
			keyUri = resolve(uri, "");
			metadataRepositories.remove(keyUri);
			indexes.remove(keyUri);
		} catch (Exception ex) {
			LogManager.get().log(Level.WARNING, "Failed to invalidate repository {0}: {1}", keyUri, ex.getMessage(), ex);
		}
	}

	/**
	 * A null stream is returned as null instead of being handed to XmlHelper with the file name.
	 */
	static InputStream unpack(String fileName, InputStream in)
			throws IOException {
		if (in != null) {
			return XmlHelper.getInputStream(fileName, in);
		}
		return null;
	}

	/**
	 * loadIndex treats FileNotFoundException as a missing p2.index, and loadRepository treats it
	 * as a missing file and moves on to the next name.
	 */
	protected abstract <T> T load(URI uri, StreamHandler<T> handler)
			throws IOException;

	private abstract class RepositoryFactory<K, T> {
		public P2Repository<K, T> loadRepository(URI uri) throws IOException {
			P2Index index = getIndex(uri);

			List<String> metadataOrder = index.getMetadataOrder();
			// An empty order, for example from a p2.index property that starts with "!", fails at
			// once with the repository URI as the message.
			if (metadataOrder.isEmpty()) {
				throw new NoSuchElementException(uri.toString());
			}

			List<FileNotFoundException> exceptions = null;
			// Names are tried in index order and the first non-null result wins; a null result
			// skips to the next name, and any IOException other than FileNotFoundException ends
			// the search.
			for (String fileName : metadataOrder) {
				URI downloadUri = resolve(uri, fileName);
				StreamHandler<P2Repository<K, T>> handler = createRepositoryHandler(
						fileName, uri);
				try {
					P2Repository<K, T> result = load(downloadUri, handler);
					if (result == null) {
						continue;
					}
					return result;
				} catch (FileNotFoundException e) {
					if (exceptions == null) {
						exceptions = new ArrayList<FileNotFoundException>(
								metadataOrder.size());
					}
					exceptions.add(e);
				}
			}

			// When no name produced a repository, one FileNotFoundException for the base URI is
			// thrown, with each per-file miss attached as suppressed.
			FileNotFoundException notFound = new FileNotFoundException(uri
					.toString());
			if (exceptions != null) {
				for (FileNotFoundException e : exceptions) {
					notFound.addSuppressed(e);
				}
			}
			throw notFound;
		}

		private StreamHandler<P2Repository<K, T>> createRepositoryHandler(
				String fileName, URI uri) {
			// The choice is an exact match against P2IndexImpl's composite names, so any other
			// name listed in p2.index gets a simple handler.
			if (P2IndexImpl.isComposite(fileName)) {
				return createCompositeRepositoryHandler(fileName, uri);
			} else {
				return createSimpleRepositoryHandler(fileName);
			}
		}

		protected abstract StreamHandler<P2Repository<K, T>> createSimpleRepositoryHandler(
				String fileName);

		protected abstract StreamHandler<P2Repository<K, T>> createCompositeRepositoryHandler(
				String fileName, URI baseUri);
	}

	private class MetadataRepositoryFactory
			extends
			RepositoryFactory<String, P2InstallableUnit> {
		@Override
		protected StreamHandler<P2Repository<String, P2InstallableUnit>> createSimpleRepositoryHandler(
				final String fileName) {
			return new StreamHandler<P2Repository<String, P2InstallableUnit>>() {
				@Override
				public P2Repository<String, P2InstallableUnit> load(
						InputStream in) throws IOException {
					P2MetadataRepository repository = new P2MetadataRepository();
					repository.load(unpack(fileName, in));
					return repository;
				}
			};
		}

		@Override
		protected StreamHandler<P2Repository<String, P2InstallableUnit>> createCompositeRepositoryHandler(
				final String fileName, final URI baseUri) {
			return new StreamHandler<P2Repository<String, P2InstallableUnit>>() {
				@Override
				public P2Repository<String, P2InstallableUnit> load(
						InputStream in) throws IOException {
					// The composite repository gets this manager and the repository base URI, not
					// the URI of the composite file itself.
					P2CompositeMetadataRepository repository = new P2CompositeMetadataRepository(
							AbstractP2RepositoryManager.this);
					repository.load(baseUri, unpack(fileName, in));
					return repository;
				}
			};
		}
	}

	public interface StreamHandler<T> {
		T load(InputStream in) throws IOException;
	}

	static URI resolve(URI uri, String file) throws MalformedURLException {
		URI base = uri;
		if (HttpUtils.isArchive(uri)) {
			return resolveArchivePath(uri, file);
		} else {
			try {
				String basePath = getPath(base);
				if (basePath == null) {
					basePath = "";
				}
				if (!basePath.endsWith("/")) {
					base = new URI(base.getScheme(), base.getUserInfo(),
							base.getHost(), base.getPort(), basePath + "/",
							base.getQuery(), base.getFragment());
				}
			} catch (URISyntaxException e) {
				// The syntax error is rethrown as MalformedURLException with the original as
				// cause, so callers handle only IOException types.
				MalformedURLException newEx = new MalformedURLException(
						e.getMessage());
				newEx.initCause(e);
				throw newEx;
			}
		}
		// A null or empty file returns the slash-terminated base, which is the cache key form.
		return file != null && !"".equals(file) ? base.resolve(file)
				: base;
	}

	/**
	 * Example: inner path /repo plus content.jar becomes /repo/ and then /repo/content.jar, which
	 * is written back into the archive URI; a null inner path is treated as the root "/".
	 */
	private static URI resolveArchivePath(URI uri, String file) {
		String baseLocation = getPath(uri);
		if (baseLocation == null) {
			baseLocation = "/";
		} else if (!baseLocation.endsWith("/")) {
			baseLocation += "/";
		}

		URI base = URI.create(baseLocation);
		URI filePath = URI.create(file);
		String result = base.resolve(filePath).getPath();

		return HttpUtils.setPathInArchive(uri, result);
	}
}
