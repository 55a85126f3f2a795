package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.communication.utils.ProfilesRequestFactory;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.p2.AbstractP2RepositoryManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class P2RepositoryManagerImpl extends AbstractP2RepositoryManager {
	
	private final ProfilesRequestFactory httpRequestGenerator;

	/**
	 * Constructor.
	 * @param httpRequestGenerator the http request generator, providing access to the P2 repository
	 */
	public P2RepositoryManagerImpl(ProfilesRequestFactory httpRequestGenerator) {
		this.httpRequestGenerator = httpRequestGenerator;
	}

	@Override
	protected <T> T load(URI downloadUri, StreamHandler<T> handler) throws IOException {
		// Scheme-less and file URIs are opened directly. File(URI) rejects a URI that is not
		// absolute, so a scheme-less one is opened by its path.
		if(downloadUri.getScheme() == null || "file".equalsIgnoreCase(downloadUri.getScheme())) {
			// local file
			try(InputStream in = new FileInputStream(downloadUri.getScheme() == null ? new File(downloadUri.getPath()) : new File(downloadUri))) {
				return handler.load(in);
			}
		}else {
			if(HttpUtils.isArchive(downloadUri)) {
				// file in *.zip, *.jar, ...
				URI archiveUri = HttpUtils.getArchiveLocationURI(downloadUri);
				// Only archives on the local file system are accepted; the entry is then read
				// through URL.openStream, bypassing the request factory.
				if(archiveUri.getScheme() != null && !"file".equalsIgnoreCase(archiveUri.getScheme())) {
					throw new IllegalArgumentException("Non-file archive URIs are unsupported");
				}
				// assume downloaded jar; find files inside
				try(InputStream in = downloadUri.toURL().openStream()) {
					return handler.load(in);
				}
			}
			// download URL
			return httpRequestGenerator.createP2RepositoryRequest(downloadUri.toString(), handler).execute();
		}
	}
}
