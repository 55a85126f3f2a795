/*
 * Posts a feature to the getorcreate endpoint and returns the server's feature. createRequest
 * turns the feature set through setFeature into properties, form-url-encodes them as a UTF-8 body,
 * and declares that charset in the Content-Type header. handleEntity decodes the form-url-encoded
 * reply and builds a new Feature with the application, so the returned object is separate from the
 * one sent.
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

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class GetOrCreateFeatureRequest extends RequestTemplate<Feature> {
	/**
	 * Must be set through setFeature before the request runs; createRequest calls toProperties on
	 * it.
	 */
	private Feature feature;

	public GetOrCreateFeatureRequest(HttpRequestContext requestContext) {
		super(requestContext, "secure/feature/getorcreate");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);

		Map<String, String> properties = getFeature().toProperties();

		String encodedFeature = HttpUtils.toFormUrlEncoded(properties);
		StringEntity entity = new StringEntity(encodedFeature, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.body(entity);
		// The header names UTF-8 so the server decodes the body with the charset it was encoded
		// in.
		request.setHeader("Content-Type",
				ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8).toString());
		return request;
	}

	@Override
	protected Feature handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> featureProperties = HttpUtils.fromFormUrlEncoded(content);
		Feature feature = Feature.fromProperties(getApplication(), featureProperties);
		return feature;
	}

	/**
	 * Returns the base type, so chained calls after this one see only RequestTemplate methods.
	 */
	public RequestTemplate<Feature> setFeature(Feature feature) {
		this.feature = feature;
		return this;
	}

	private Feature getFeature() {
		return feature;
	}

}
