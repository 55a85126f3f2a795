/*
 * Builds a feedback or bug report as form-url-encoded fields for the error-log endpoint. The
 * description, details and reportType fields are always included, while email and the copy flag
 * are added only when an email is set. The setters return this, so they can be chained before the
 * request runs.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.MapBuilder;

import java.util.Map;

public class SendReportRequest extends AbstractSendReportRequest {

	public static enum ReportType {
		FEEDBACK, BUG
	}

	private String description;
	private String details;
	private String email;
	/**
	 * Set to false in the constructor; it is sent only when an email is present.
	 */
	private boolean sendCopy;
	private ReportType reportType;

	public SendReportRequest(HttpRequestContext requestContext) {
		super(requestContext, "log/error");
		setSendCopy(false);
	}

	/**
	 * A null report type is sent as an empty string. For example, with email null and sendCopy
	 * true, only description, details and reportType are sent and no copy field appears.
	 */
	@Override
	protected String createReportContent() {
		// @formatter:off
		Map<Object, Object> map = MapBuilder
			.create()
			.with("description", getDescription())
			.with("details", getDetails())
			.with("reportType", getReportType() != null ? getReportType().name() : "")
			.condWith(getEmail() != null, "email", getEmail())
			.condWith(getEmail()!=null, "copy", String.valueOf(shouldSendCopy()))
			.map();
		String errorReport = HttpUtils.toFormUrlEncoded(map);
		return errorReport;
	}

	public String getDescription() {
		return description;
	}

	public SendReportRequest setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public SendReportRequest setDetails(String details) {
		this.details = details;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public SendReportRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	public boolean shouldSendCopy() {
		return sendCopy;
	}

	public SendReportRequest setSendCopy(boolean sendCopy) {
		this.sendCopy = sendCopy;
		return this;
	}
	
	public SendReportRequest setReportType(ReportType reportType) {
		this.reportType = reportType;
		return this;
	}
	
	public ReportType getReportType() {
		return reportType;
	}

}
