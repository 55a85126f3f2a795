/*
 * Uploads a client health check as a JSON object to the launcher statistics endpoint and ignores
 * the response body. The setters fill fields that createJsonData reads when createRequest runs, so
 * they take effect only if called before the request is built. The identifier and
 * problemDescription keys are always put in the map, while email and startupTrace are added only
 * when they are non-null.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Uploads client health check data as JSON to the server.
 */
public class UploadClientHealthcheckRequest extends RequestTemplate<Void> {

	private String uuid;

	private String problemDescription;

	private String email;

	private String startupTrace;

	/**
	 * Maps each field to the key name written into the JSON body.
	 */
	private enum Param {
		IDENTIFIER("identifier"), EMAIL("email"), PROBLEM_DESCRIPTION("problemDescription"), TRACE("startupTrace");

		private String serverSideParamKey;

		private Param(final String serverSideParamKey) {
			this.serverSideParamKey = serverSideParamKey;
		}

		public String getServerSideParamKey() {
			return serverSideParamKey;
		}

	}

	public UploadClientHealthcheckRequest(final HttpRequestContext requestContext) {
		super(requestContext, "statistics/launcher/client");
	}

	/**
	 * <b>Important:</b> Make sure to call the <code>set</code> parameter
	 * methods of this class before calling this method, not afterwards!
	 */
	@Override
	protected Request createRequest(final URI uri) {
		Request request = Request.Post(uri);
		String data = createJsonData();
		StringEntity entity = new StringEntity(data, StandardCharsets.UTF_8);
		entity.setContentType(ContentType.APPLICATION_JSON.toString());
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.body(entity);
		return request;
	}

	@Override
	protected Void handleEntity(final BufferedReader reader) throws IOException {
		return null;
	}

	public UploadClientHealthcheckRequest setEmail(final String email) {
		this.email = email;
		return this;
	}

	public UploadClientHealthcheckRequest setStartupTrace(final String startupTrace) {
		this.startupTrace = startupTrace;
		return this;
	}

	public UploadClientHealthcheckRequest setUuid(final String uuid) {
		this.uuid = uuid;
		return this;
	}

	public UploadClientHealthcheckRequest setProblemDescription(final String problemDescription) {
		this.problemDescription = problemDescription;
		return this;
	}

	/**
	 * Creates a JSON string to be used as the body of an HTTP request.
	 *
	 * @return JSON string
	 */
	protected String createJsonData() {
		Gson gson = getGson();
		// HashMap gives no fixed key order, so the order of keys in the JSON can vary. The Gson
		// instance comes from getGson, so its settings, such as how null values are written, apply
		// here.
		Map<String, Object> formData = new HashMap<>();
		formData.put(Param.IDENTIFIER.getServerSideParamKey(), uuid);
		formData.put(Param.PROBLEM_DESCRIPTION.getServerSideParamKey(), problemDescription);

		if (email != null) {
			formData.put(Param.EMAIL.getServerSideParamKey(), email);
		}
		if (startupTrace != null) {
			formData.put(Param.TRACE.getServerSideParamKey(), startupTrace);
		}
		return gson.toJson(formData);
	}

}
