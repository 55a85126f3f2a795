/*
 * Posts a profile's properties and an optional setup file as one multipart request to an update
 * path keyed by the profile's id. It also sends a "flags" field that carries newVersionFlag. The
 * setup file is added only when it exists as a regular file, while the property text parts are
 * always added. Each text part is UTF-8 plain text.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class UploadFeaturedProfileWithSetupRequest extends ProfileSetupFileMultipartRequest {
	/**
	 * Sent as the "flags" form field; nothing here gives it a default, so it holds whatever the
	 * caller last set.
	 */
	private String newVersionFlag;

	public UploadFeaturedProfileWithSetupRequest(HttpRequestContext requestContext) {
		super(requestContext, "secure/eclipse/profile/{0}/updateMultiPart");
	}

	@Override
	protected String createRequestUri() {
		// Requires the parent's profile to be set and to have an id by the time the URI is
		// resolved.
		return resolveUri(getProfile().getId());
	}

	@Override
	protected void addRequestParts(MultipartEntityBuilder entityBuilder) {
		if (setupFile != null && setupFile.isFile()) {
			getApplication().log(Level.INFO, "uploading profile setup file " + setupFile.getAbsolutePath());
			// The binary part is named "setupFile" here, unlike the "file" part used by the
			// setup-only PUT.
			entityBuilder.addBinaryBody("setupFile", setupFile, getContentTypeForSetupFile(), setupFile.getName());
		}
		Map<String, String> properties = profile.toProperties();
		// Added to the map from toProperties, so a property already named "flags" would be
		// overwritten by this value.
		properties.put("flags", getNewVersionFlag());
		for (Map.Entry<String, String> propertyEntry : properties.entrySet()) {
			entityBuilder.addTextBody(propertyEntry.getKey(), propertyEntry.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
		}
	}

	@Override
	protected Request createInitialRequest(URI uri) {
		return Request.Post(uri);
	}

	public String getNewVersionFlag() {
		return newVersionFlag;
	}

	public void setNewVersionFlag(String newVersionFlag) {
		this.newVersionFlag = newVersionFlag;
	}

	@Override
	protected boolean isUploadAllowed() {
		return !isReadOnlyRequest();
	}
}
