/*
 * Fetches the active features with a GET and turns the reply into Feature objects. The body is a
 * JSON array of strings, and each string is a form-url-encoded set of properties that is decoded
 * separately and passed to Feature.fromProperties together with the application. Features keep the
 * order of the array, and an empty array yields an empty list.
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

public class FetchAllActiveFeaturesRequest extends RequestTemplate<List<Feature>> {

	public FetchAllActiveFeaturesRequest(HttpRequestContext requestContext) {
		super(requestContext, "secure/feature/fetchActive");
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
			// Each entry is decoded on its own into a name-to-value map.
			Map<String, String> featureProperties = HttpUtils.fromFormUrlEncoded(featureEntry);
			Feature feature = Feature.fromProperties(getApplication(), featureProperties);
			features.add(feature);
		}
		return features;
	}
}
