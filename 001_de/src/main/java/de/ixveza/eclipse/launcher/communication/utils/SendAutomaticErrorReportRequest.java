/*
 * Sends an automatic error report whose body is the caller's parameter map, form-url-encoded by
 * HttpUtils.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.Map;

public class SendAutomaticErrorReportRequest extends AbstractSendReportRequest {

	private Map<String, String> parameters;

	public SendAutomaticErrorReportRequest(HttpRequestContext requestContext) {
		super(requestContext, "log/error/automatic");
	}

	@Override
	protected String createReportContent() {
		Map<String, String> reportParameters = getParameters();

		// A null or empty map produces null content, which is handed back to
		// AbstractSendReportRequest in place of an encoded body.
		if ((reportParameters == null) || reportParameters.isEmpty()) {
			return null;
		}
		return HttpUtils.toFormUrlEncoded(reportParameters);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public SendAutomaticErrorReportRequest setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
		return this;
	}

}
