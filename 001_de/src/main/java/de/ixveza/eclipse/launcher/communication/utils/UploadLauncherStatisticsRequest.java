/*
 * Posts launcher usage events to a statistics endpoint in one of two shapes chosen by isJson. The
 * form shape sends the raw payload of exactly one event. The JSON shape sends an array with one
 * object per event, optionally tagged with email and identifier. createRequest picks the shape and
 * the matching content type, and handleEntity treats an empty reply as success.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.core.utils.JsonUtil;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.platform.analytics.UsageEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class UploadLauncherStatisticsRequest extends RequestTemplate<Boolean> {
	private String email;
	private String uuid;
	private List<? extends UsageEvent> events;
	/**
	 * Defaults to false, so the form shape with a single event is used unless JSON is requested.
	 */
	private boolean isJson;

	public UploadLauncherStatisticsRequest(HttpRequestContext requestContext) {
		super(requestContext, "statistics/launcher/usage");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Post(uri);

		String data = createData();

		StringEntity entity = new StringEntity(data, StandardCharsets.UTF_8);
		if (isJson) {
			request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
			entity.setContentType(ContentType.APPLICATION_JSON.toString());
		} else {
			request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
			entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		}

		request.body(entity);
		request.setHeader("Accept", ContentType.APPLICATION_JSON.toString());
		return request;
	}

	@Override
	protected Boolean handleEntity(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		reader.close();
		if (line == null) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public List<? extends UsageEvent> getEvents() {
		return events;
	}

	public UploadLauncherStatisticsRequest setEvents(List<? extends UsageEvent> events) {
		this.events = events;
		return this;
	}

	public UploadLauncherStatisticsRequest setSingleEvent(UsageEvent event) {
		setEvents(Collections.singletonList(event));
		// Resets the shape to form data, so order matters: calling setIsJson(true) afterwards
		// sends a one-element JSON array instead.
		setIsJson(false);
		return this;
	}

	public UsageEvent getSingleEvent() {
		// Yields null for a null or empty list, and throws when more than one event is set, so a
		// multi-event list can't silently lose events in form mode.
		if (events == null || events.isEmpty()) {
			return null;
		}
		if (events.size() > 1) {
			throw new IllegalStateException("Not a single event");
		}
		return events.get(0);
	}

	public boolean isJson() {
		return isJson;
	}

	public UploadLauncherStatisticsRequest setIsJson(boolean isJson) {
		this.isJson = isJson;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public UploadLauncherStatisticsRequest setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public UploadLauncherStatisticsRequest setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	private String createData() {
		if (isJson) {
			return createJson();
		} else {
			return createFormData();
		}
	}

	protected String createFormData() {
		UsageEvent event = getSingleEvent();
		if (event == null) {
			// Form mode needs exactly one event; with none set, building the body fails here.
			throw new IllegalStateException();
		}
		return event.payload();
	}

	protected String createJson() {
		StringBuilder jsonBuilder = new StringBuilder();
		int count = 0;
		jsonBuilder.append("[");
		// The count only decides where commas go, e.g. two events give [{…},{…}]; an empty list
		// gives "[]".
		for (UsageEvent launcherEvent : events) {
			if (count != 0) {
				jsonBuilder.append(",");
			}
			count++;
			jsonBuilder.append("{");
			// Email and uuid are added only when non-empty, each followed by a comma, because
			// "event" always follows them; the uuid goes under the key "identifier".
			if (!StringUtils.isNullOrEmpty(email)) {
				jsonBuilder.append("\"email\":\"").append(escapeJson(email)).append("\",");
			}
			if (!StringUtils.isNullOrEmpty(uuid)) {
				jsonBuilder.append("\"identifier\":\"").append(escapeJson(uuid)).append("\",");
			}
			// The event id and product version are appended without escaping, while the payload is
			// escaped.
			jsonBuilder.append("\"event\":\"").append(launcherEvent.eventId()).append("\",").append("\"version\":\"")
					.append(launcherEvent.productVersion()).append("\",").append("\"value\":\"")
					.append(escapeJson(launcherEvent.payload())).append("\"}");
		}
		jsonBuilder.append("]");
		return jsonBuilder.toString();
	}

	/** The value as the body of a JSON string, escaped by Gson. */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Gson serializes a String as a quoted, escaped literal; stripping the first and last
		// characters leaves the body, e.g. a"b becomes "a\"b" and then a\"b.
		String quoted = JsonUtil.get().toJson(value);
		return quoted.substring(1, quoted.length() - 1);
	}
}
