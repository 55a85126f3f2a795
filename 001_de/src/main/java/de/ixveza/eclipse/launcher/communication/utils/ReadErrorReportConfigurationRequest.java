/*
 * Fetches the error-report configuration from "log/config" with a GET and returns the "state"
 * field of the form-urlencoded response.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.client.fluent.Request;

public class ReadErrorReportConfigurationRequest extends RequestTemplate<String> {

	public ReadErrorReportConfigurationRequest(HttpRequestContext requestContext) {
		super(requestContext, "log/config");
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	protected String handleEntity(BufferedReader reader) throws IOException {
		String content = IOUtils.get().readStringFromStream(reader);
		Map<String, String> values = HttpUtils.fromFormUrlEncoded(content);
		String state = values.get("state");
		if (state != null) {
			return state;
		}
		return "-1";
	}
	
}
