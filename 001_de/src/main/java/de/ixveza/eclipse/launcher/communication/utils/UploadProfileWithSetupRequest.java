/*
 * Updates a profile on the server by POSTing a multipart request to a path holding the profile's
 * current id. The request carries an optional setup file and one UTF-8 text part per profile
 * property. Unlike the featured variant, it adds no "flags" field.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class UploadProfileWithSetupRequest extends ProfileSetupFileMultipartRequest {

	public UploadProfileWithSetupRequest(HttpRequestContext requestContext, String profileId) {
		super(requestContext, "secure/eclipse/profile/{0}/updateMultiPart");
	}

	@Override
	protected String createRequestUri() {
		// The id comes from the parent's profile, not from the constructor argument, so the
		// profile must be set before the URI is resolved.
		return resolveUri(getProfile().getId());
	}

	@Override
	protected void addRequestParts(MultipartEntityBuilder entityBuilder) {
		// The setup file is attached only when it exists as a regular file; the property parts are
		// added in either case.
		if (setupFile != null && setupFile.isFile()) {
			getApplication().log(Level.INFO, "uploading profile setup file " + setupFile.getAbsolutePath());
			entityBuilder.addBinaryBody("setupFile", setupFile, getContentTypeForSetupFile(), setupFile.getName());
		}
		Map<String, String> properties = profile.toProperties();
		for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
			// Each property becomes its own text field, so the server receives them as separate
			// form fields next to the file.
			entityBuilder.addTextBody(propertyEntry.getKey(), propertyEntry.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
		}
	}

	@Override
	protected Request createInitialRequest(URI uri) {
		return Request.Post(uri);
	}

	@Override
	protected boolean isUploadAllowed() {
		return !isReadOnlyRequest();
	}
}
