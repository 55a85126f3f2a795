/*
 * Reads, for a user's email, which notifications have fired, using a GET on a statistics path that
 * ends with that email. The response has one form-urlencoded record per line. Each record becomes
 * a NotificationFiredInfo. The request refuses to run without a logged-in session.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;

public class ReadFiredNotificationsRequest extends RequestTemplate<List<NotificationFiredInfo>> {

	public ReadFiredNotificationsRequest(HttpRequestContext requestContext, String email) {
		// The email is appended to the path as given.
		super(requestContext, "statistics/launcher/notifications/bymail/" + email);
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	public List<NotificationFiredInfo> execute() throws IOException {
		if (!getApplication().isSessionLoggedIn()) throw new IOException("Cannot read fired notifications without being logged in");
		return super.execute();
	}

	@Override
	protected List<NotificationFiredInfo> handleEntity(BufferedReader reader) throws IOException {
		List<NotificationFiredInfo> firedNotifications = new ArrayList<NotificationFiredInfo>();

		String line = reader.readLine();
		while (line != null) {
			Map<String, String> properties = null;
			try {
				properties = HttpUtils.fromFormUrlEncoded(line);

				String notificationId = properties.get("notificationId");
				// "occuredAt" is read as epoch milliseconds.
				Date occuredAt = new Date(Long.parseLong(properties.get("occuredAt")));

				firedNotifications.add(new NotificationFiredInfo(notificationId, occuredAt));
			} catch (Exception e) {
				getApplication().log(Level.WARNING, "Error while reading a fired notification, continue", e);
			}
			line = reader.readLine();
		}

		reader.close();
		return firedNotifications;
	}
}
