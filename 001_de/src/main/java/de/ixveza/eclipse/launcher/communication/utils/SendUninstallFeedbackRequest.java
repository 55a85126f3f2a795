/*
 * Sends uninstall feedback as four form-url-encoded fields in a fixed order: chosenOption, email,
 * additionalInformation (taken from the text setter) and details. The setters return nothing, so
 * they cannot be chained.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class SendUninstallFeedbackRequest extends AbstractSendReportRequest {

	private String chosenOption;
	private String email;
	private String text;
	private String details;

	public SendUninstallFeedbackRequest(HttpRequestContext requestContext) {
		super(requestContext, "log/uninstall");
	}

	@Override
	protected String createReportContent() {
		// LinkedHashMap keeps insertion order, so the fields are encoded in the order they are
		// put; unset fields are put with null values.
		Map<String, String> reportParameters = new LinkedHashMap<>();
		reportParameters.put("chosenOption", chosenOption);
		reportParameters.put("email", email);
		reportParameters.put("additionalInformation", text);
		reportParameters.put("details", details);

		if ((reportParameters == null) || reportParameters.isEmpty()) {
			return null;
		}
		return HttpUtils.toFormUrlEncoded(reportParameters);
	}

	public void setChosenOption(String chosenOption) {
		this.chosenOption = chosenOption;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDetails(String details) {
		this.details = details;
	}

}
