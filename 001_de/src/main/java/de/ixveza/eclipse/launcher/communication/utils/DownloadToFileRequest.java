/*
 * A concrete download-to-file request that just passes its URL to the shared base class.
 */
package de.ixveza.eclipse.launcher.communication.utils;

public class DownloadToFileRequest extends AbstractDownloadToFileRequest<DownloadToFileRequest> {

	public DownloadToFileRequest(HttpRequestContext requestContext, String url) {
		super(requestContext, url);
	}

}
