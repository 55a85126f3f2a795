/*
 * Uploads a profile's setup file as a multipart PUT to a setup path for the given profile id. When
 * no setup file is set, or it is not a regular file, the request carries no part.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.net.URI;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class UploadFeaturedProfileSetupRequest extends ProfileSetupFileMultipartRequest {

	public UploadFeaturedProfileSetupRequest(HttpRequestContext requestContext, String profileId) {
		// The id is concatenated into the path directly rather than through a placeholder, so no
		// createRequestUri override is needed.
		super(requestContext, "secure/eclipse/profile/" + profileId + "/setup");
	}

	@Override
	protected void addRequestParts(MultipartEntityBuilder entityBuilder) {
		if (setupFile != null && setupFile.isFile()) {
			getApplication().log(Level.INFO, "uploading profile setup " + setupFile.getAbsolutePath());
			// The file goes under the part name "file", with the content type chosen by the parent
			// and the file's own name.
			entityBuilder.addBinaryBody("file", setupFile, getContentTypeForSetupFile(), setupFile.getName());
		}
	}

	@Override
	protected Request createInitialRequest(URI uri) {
		return Request.Put(uri);
	}

	@Override
	protected boolean isUploadAllowed() {
		return !isReadOnlyRequest();
	}
}
