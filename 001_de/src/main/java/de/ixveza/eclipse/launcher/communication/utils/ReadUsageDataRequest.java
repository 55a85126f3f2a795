/*
 * Reads a user's launcher usage statistics with a GET on a statistics path ending in the email,
 * and only while a session is logged in. The whole response is parsed as one form-urlencoded map.
 * readUsageData copies each known field into a new LauncherUsageData.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.fluent.Request;

public class ReadUsageDataRequest extends RequestTemplate<LauncherUsageData> {

	public ReadUsageDataRequest(HttpRequestContext requestContext, String email) {
		super(requestContext, "statistics/launcher/usage/bymail/" + email);
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	public LauncherUsageData execute() throws IOException {
		if (!getApplication().isSessionLoggedIn()) throw new IOException("Can not get statistics without being logged in.");
		return super.execute();
	}

	@Override
	protected LauncherUsageData handleEntity(BufferedReader reader) throws IOException {
		String out = IOUtils.get().readStringFromStream(reader);
		Map<String, String> properties = HttpUtils.fromFormUrlEncoded(out);
		return readUsageData(properties);
	}
	
	/**
	 * Every field is optional: a missing key leaves that property of LauncherUsageData at its
	 * default. A present but non-numeric value throws NumberFormatException, which is not caught
	 * here. The three date fields are epoch milliseconds, and the two counts are parsed as int.
	 */
	private LauncherUsageData readUsageData(Map<String, String> properties) {
		LauncherUsageData remoteData = new LauncherUsageData();

		String descriptionChange = properties.get("firstDescriptionChange");
		if (descriptionChange != null) {
			remoteData.setFirstChangeofProfileDescription(new Date(Long.parseLong(descriptionChange)));
		}

		String nameChange = properties.get("firstNameChange");
		if (nameChange != null) {
			remoteData.setFirstChangeOfProfileName(new Date(Long.parseLong(nameChange)));
		}

		String startDate = properties.get("firstStartDate");
		if (startDate != null) {
			remoteData.setFirstLauncherStart(new Date(Long.parseLong(startDate)));
		}

		// For example, "usageCount=7" sets a launcher usage count of 7.
		String usageCount = properties.get("usageCount");
		if (usageCount != null) {
			remoteData.setLauncherUsageCount(Integer.parseInt(usageCount));
		}

		String uploadCount = properties.get("uploadCount");
		if (uploadCount != null) {
			remoteData.setProfileUploadCount(Integer.parseInt(uploadCount));
		}

		return remoteData;
	}

}
