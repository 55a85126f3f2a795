/*
 * Fetches every feature from the fetch endpoint with a plain GET. The response is a JSON array of
 * strings, and each string is a form-url-encoded property set decoded into one Feature through
 * Feature.fromProperties. Features come back in array order, and an empty array gives an empty
 * list.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.core.utils.JsonUtil;
import de.ixveza.eclipse.launcher.model.Feature;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.fluent.Request;

public class FetchAllFeaturesRequest extends RequestTemplate<List<Feature>> {

	public FetchAllFeaturesRequest(HttpRequestContext requestContext) {
		super(requestContext, "secure/feature/fetch");
	}

	@Override
	protected Request createRequest(URI uri) {
		return Request.Get(uri);
	}

	@Override
	protected List<Feature> handleEntity(BufferedReader reader) {
		String content = IOUtils.get().readStringFromStream(reader);
		@SuppressWarnings("unchecked")
		List<String> featureEntries = JsonUtil.get().fromJson(content, List.class);
		List<Feature> features = new LinkedList<Feature>();
		for (Iterator<String> it = featureEntries.iterator(); it.hasNext();) {
			String featureEntry = it.next();
			Map<String, String> featureProperties = HttpUtils.fromFormUrlEncoded(featureEntry);
			Feature feature = Feature.fromProperties(getApplication(), featureProperties);
			features.add(feature);
		}
		return features;
	}
}
