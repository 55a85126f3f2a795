/*
 * Reuses file locks the caller already holds when reading or saving. Locks travel in the options
 * map under FILE_LOCKS as a URI-to-FileLock map maintained by setFileLock; when a lock exists for
 * a URI, streams use the locked channel instead of the wrapped converter. FILE_LOCKS_CLOSE_POLICY
 * decides whether closing such a stream also closes the channel.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

public class LockingURIConverter extends URIConverterWrapper {
	public static final String OPTION_FILE_LOCKS = "FILE_LOCKS";
	public static final String OPTION_FILE_LOCKS_CLOSE_POLICY = "FILE_LOCKS_CLOSE_POLICY";

	public LockingURIConverter(URIConverter delegate) {
		super(delegate);
	}

	@Override
	public InputStream createInputStream(URI uri, Map<?, ?> options) throws IOException {
		FileLock fileLock = getFileLock(this, options, uri);
		if (fileLock != null) {
			FileChannel fileChannel = fileLock.channel();
			// Rewinding is needed because the shared channel may already have been read or
			// written.
			fileChannel.position(0);
			InputStream inputStream = Channels.newInputStream(fileChannel);
			boolean close = getFileLocksClosePolicy(options);
			// Closing a stream made by Channels closes its channel and so releases the lock; with
			// the policy false the stream is wrapped so the channel and lock stay open for later
			// use.
			return close ? inputStream : IOUtils.get().uncloseable(inputStream);
		}

		return super.createInputStream(uri, options);
	}

	@Override
	public OutputStream createOutputStream(URI uri, Map<?, ?> options) throws IOException {
		FileLock fileLock = getFileLock(this, options, uri);
		if (fileLock != null) {
			FileChannel fileChannel = fileLock.channel();
			fileChannel.position(0);
			// Truncating drops old bytes that would otherwise remain after shorter new content.
			fileChannel.truncate(0);
			OutputStream outputStream = Channels.newOutputStream(fileChannel);
			boolean close = getFileLocksClosePolicy(options);
			return close ? outputStream : IOUtils.get().uncloseable(outputStream);
		}

		return super.createOutputStream(uri, options);
	}

	public static boolean getFileLocksClosePolicy(Map<?, ?> options) {
		Object closeLocksPolicyValue = options == null ? null : options.get(OPTION_FILE_LOCKS_CLOSE_POLICY);
		if (closeLocksPolicyValue != null) {
			// Any value whose text is not "true", case ignored, turns closing off; a missing
			// option or map means close.
			return Boolean.parseBoolean(closeLocksPolicyValue.toString());
		}

		return true;
	}

	public static void setFileLocksClosePolicy(Map<? super String, Object> options, boolean close) {
		options.put(OPTION_FILE_LOCKS_CLOSE_POLICY, close);
	}

	public static FileLock getFileLock(URIConverter uriConverter, Map<?, ?> options, URI uri) {
		Map<?, FileLock> fileLocks = getFileLocks(options, uri);
		if (fileLocks != null) {
			FileLock fileLock = fileLocks.get(uri);
			if (fileLock == null && uriConverter != null) {
				URI normalized = uriConverter.normalize(uri);
				// The normalized URI is looked up only when normalize returns a different object,
				// so a lock registered under either form is found.
				if (normalized != uri) {
					fileLock = fileLocks.get(normalized);
				}
			}

			return fileLock;
		}

		return null;
	}

	public static Map<URI, FileLock> getFileLocks(Map<?, ?> options, URI uri) {
		Object fileLocksValue = options == null ? null : options.get(OPTION_FILE_LOCKS);
		if (fileLocksValue != null && fileLocksValue instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<URI, FileLock> fileLocks = (Map<URI, FileLock>) fileLocksValue;
			return fileLocks;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public static void setFileLock(Map<? super String, Object> options, URI uri, FileLock lock) {
		Object fileLocksValue = options.get(OPTION_FILE_LOCKS);
		// A non-map value under FILE_LOCKS is rejected rather than overwritten.
		if (fileLocksValue != null && !(fileLocksValue instanceof Map<?, ?>)) {
			throw new IllegalArgumentException();
		}

		Map<URI, FileLock> fileLocks;
		if (fileLocksValue == null) {
			fileLocks = new LinkedHashMap<URI, FileLock>();
			options.put(OPTION_FILE_LOCKS, fileLocks);
		} else {
			fileLocks = (Map<URI, FileLock>) fileLocksValue;
		}

		// A null lock removes the entry, and once the map is empty the option key itself is
		// dropped, so getFileLock then returns null without a map lookup.
		if (lock == null) {
			fileLocks.remove(uri);
		} else {
			fileLocks.put(uri, lock);
		}

		if (fileLocks.isEmpty()) {
			options.remove(OPTION_FILE_LOCKS);
		}
	}
}
