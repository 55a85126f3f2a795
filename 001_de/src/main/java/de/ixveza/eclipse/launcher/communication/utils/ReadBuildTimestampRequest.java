/*
 * Reads a build timestamp that the server keeps next to a file, at the file's URL with ".build"
 * appended. The request is a GET with a form-urlencoded Content-Type header. The first response
 * line is turned into a Date.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.updater.Updater;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class ReadBuildTimestampRequest extends RequestTemplate<Date> {

	public ReadBuildTimestampRequest(HttpRequestContext requestContext, String fileUrl) {
		// For example, a fileUrl of "x.zip" requests "x.zip.build".
		super(requestContext, fileUrl + ".build");
	}

	@Override
	protected Request createRequest(URI uri) {
		Request request = Request.Get(uri);
		StringEntity entity = new StringEntity("build=" + Updater.getBuildTimeStamp(), StandardCharsets.UTF_8);

		entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
		return request;
	}

	@Override
	protected Date handleEntity(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		reader.close();
		if (line == null) return null;
		if (line.contains(" ")) line = line.substring(0, line.indexOf(" ")); // only the first token holds the timestamp
		return new Date(Long.valueOf(line).longValue());
	}
}
