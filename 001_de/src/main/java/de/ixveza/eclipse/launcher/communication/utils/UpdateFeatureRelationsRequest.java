/*
 * Posts a feature's properties, together with its required and conflicting feature keys, to the
 * secure feature-update endpoint and parses the form-encoded reply into a Feature. Each key set is
 * written as a bracketed, comma-separated list and added to the map from Feature.toProperties. The
 * whole map is then form-url-encoded in UTF-8 and sent as the request body.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Feature;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Updates the required and conflicting feature relations of a feature.
 * 
 * To use this request, {@link #setFeature(Feature)} should be called to set the
 * feature for which the relations should be updated, together with
 * {@link #setRequiredFeatureKeys(java.util.Set)} and
 * {@link #setConflictingFeatureKeys(java.util.Set)}.
 */
public class UpdateFeatureRelationsRequest extends RequestTemplate<Feature> {
	private Feature feature;
	private Set<String> requiredFeatureKeys;
	private Set<String> conflictingFeatureKeys;

	public UpdateFeatureRelationsRequest(HttpRequestContext requestContext) {
		super(requestContext, "secure/feature/update");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);
		// setFeature must be called first, because the feature is dereferenced here; the two
		// relation entries are added to the map that toProperties returns.
		Map<String, String> properties = getFeature().toProperties();
		properties.put("requiredFeatures", addFeatureKeys(getRequiredFeatureKeys()));
		properties.put("conflictingFeatures", addFeatureKeys(getConflictingFeatureKeys()));
		String encodedFeature = HttpUtils.toFormUrlEncoded(properties);
		StringEntity entity = new StringEntity(encodedFeature, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		request.setHeader("Content-Type",
				ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8).toString());
		return request;
	}

	/**
	 * Joins keys with commas inside brackets and adds no quoting, so {a, b} becomes "[a,b]" and an
	 * empty set becomes "[]"; the key order follows the set's iterator.
	 */
	private String addFeatureKeys(Set<String> keys) {
		StringBuilder builder = null;
		for (String featureKey : keys) {
			// The builder is created on the first key only, so a null builder after the loop means
			// the set was empty.
			if (builder == null) {
				builder = new StringBuilder();
				builder.append("[");
			} else {
				builder.append(",");
			}
			builder.append(featureKey);
		}
		return builder == null ? "[]" : builder.append("]").toString();
	}

	@Override
	protected Feature handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> featureProperties = HttpUtils.fromFormUrlEncoded(content);
		// The reply is decoded the same way requests are encoded, and the Feature built from it is
		// returned in place of the one passed to setFeature.
		Feature feature = Feature.fromProperties(getApplication(), featureProperties);
		return feature;
	}

	public UpdateFeatureRelationsRequest setFeature(Feature feature) {
		this.feature = feature;
		return this;
	}

	private Feature getFeature() {
		return feature;
	}

	public Set<String> getRequiredFeatureKeys() {
		return requiredFeatureKeys;
	}

	/**
	 * Set the required feature keys. An empty set is sent as {@code []}.
	 */
	public RequestTemplate<Feature> setRequiredFeatureKeys(Set<String> requiredFeatureKeys) {
		this.requiredFeatureKeys = requiredFeatureKeys;
		return this;
	}

	public Set<String> getConflictingFeatureKeys() {
		return conflictingFeatureKeys;
	}

	/**
	 * Set the conflicting feature keys. An empty set is sent as {@code []}.
	 */
	public UpdateFeatureRelationsRequest setConflictingFeatureKeys(Set<String> conflictingFeatureKeys) {
		this.conflictingFeatureKeys = conflictingFeatureKeys;
		return this;
	}
}
