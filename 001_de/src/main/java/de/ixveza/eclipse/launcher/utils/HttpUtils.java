package de.ixveza.eclipse.launcher.utils;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class HttpUtils {
	
	public static final Charset CHARSET = StandardCharsets.UTF_8;
	public static final int HTTP_READY = 416351;
	
	/**
	 * Encodes the given data as application/x-www-form-urlencoded.
	 * 
	 * @param data
	 *            list of key-value separate items to encode. Eeach pair of
	 *            items is one item, first item is the key, second the value.
	 * @return data in application/x-www-form-urlencoded
	 */
	public static String toFormUrlEncoded(Object... data) {
		// Items are read in pairs; an odd trailing item has no value and is dropped, so ("a", 1,
		// "b") yields only one pair.
		StringBuilder encoded = new StringBuilder();
		for (int i = 0; i + 1 < data.length; i += 2) {
			if (i > 0)
				encoded.append('&');
			String keyString = Commons.toString(data[i]);
			// Keys and values are encoded separately so '&' or '=' inside them cannot split pairs;
			// urlEncode turns "a&b" into "a%26b".
			keyString = urlEncode(keyString);
			String valueString = Commons.toString(data[i + 1]);
			valueString = urlEncode(valueString);
			encoded.append(keyString).append('=').append(valueString);
		}
		return encoded.toString();
	}
	
	/**
	 * Encodes the given map entries as application/x-www-form-urlencoded.
	 * 
	 * @param data
	 *            value/key pairs to encode as HTTP parameters.
	 *            {@link Commons#toString(Object)} is used to retrieve string
	 *            representations.
	 * @return data in application/x-www-form-urlencoded
	 */
	public static String toFormUrlEncoded(Map<?, ?> data) {
		StringBuilder encoded = new StringBuilder();
		boolean first = true;
		// Pairs come out in the map's iteration order, and an empty map gives an empty string.
		for (Map.Entry<?, ?> entry : data.entrySet()) {
			if (!first) {
				encoded.append('&');
			}
			first = false;
			String keyString = Commons.toString(entry.getKey());
			keyString = urlEncode(keyString);
			String valueString = Commons.toString(entry.getValue());
			valueString = urlEncode(valueString);
			encoded.append(keyString).append('=').append(valueString);
		}
		return encoded.toString();
	}
	
	/**
	 * Decodes data in application/x-www-form-urlencoded form.
	 * 
	 * @param data
	 *            input data in application/x-www-form-urlencoded
	 * @return extracted entries
	 */
	public static Map<String, String> fromFormUrlEncoded(String data) {
		// LinkedHashMap keeps parameters in input order. A repeated key keeps its first position
		// but takes the last value.
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		fromFormUrlEncoded(data, values);
		return values;
	}
	
	/**
	 * Reads data in application/x-www-form-urlencoded form and inserts the
	 * parsed data into the target map.
	 * 
	 * @param data
	 *            input data in application/x-www-form-urlencoded
	 * @param values
	 *            target map to insert decoded data into
	 */
	public static void fromFormUrlEncoded(String data,
			Map<? super String, ? super String> values) {
		Scanner parameterScanner = new Scanner(data);
		parameterScanner.useDelimiter("&");
		readProperties(parameterScanner, values);
	}
	
	/**
	 * Parses data from a HTTP response.
	 * 
	 * @param in
	 *            input stream to retrieve data from. This parameter is closed
	 *            by this method.
	 * @return extracted map entries
	 */
	public static Map<String, String> fromHTTPResponse(InputStream in) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Unlike the form decoders, pairs here are separated by CRLF, one name=value per line.
		// Values are still URL-decoded.
		Scanner scanner = new Scanner(in, CHARSET.name());
		scanner.useDelimiter("\r\n");
		readProperties(scanner, values);
		return values;
	}
	
	/**
	 * Decodes data from an input stream, that is using
	 * application/x-www-form-urlencoded.
	 * 
	 * @param in
	 *            input stream to read from. This stream is closed by the method
	 *            before it returns.
	 * @return extracted entries
	 */
	public static Map<String, String> fromFormUrlEncoded(InputStream in) {
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		fromFormUrlEncoded(in, values);
		return values;
	}
	
	/**
	 * <p>
	 * Decodes data from an input stream, that is using
	 * application/x-www-form-urlencoded.
	 * </p>
	 * <p>
	 * Parameters are added to the target map. Values for keys already contained
	 * are overwritten in favor of values from the stream.
	 * </p>
	 * 
	 * @param in
	 *            input stream to read from. This stream is closed by the method
	 *            before it returns.
	 * @param values
	 *            target to insert parameters to
	 */
	public static void fromFormUrlEncoded(InputStream in,
			Map<? super String, ? super String> values) {
		Scanner parameterScanner = new Scanner(in, CHARSET.name());
		parameterScanner.useDelimiter("&");
		readProperties(parameterScanner, values);
	}
	
	/**
	 * Same as {@link #fromFormUrlEncoded(InputStream, Map)} for a reader, which is closed as well.
	 */
	public static void fromFormUrlEncoded(Reader reader,
			Map<? super String, ? super String> values) {
		Scanner parameterScanner = new Scanner(reader);
		parameterScanner.useDelimiter("&");
		readProperties(parameterScanner, values);
	}
	
	/**
	 * Each token is split at the first '=' only, so "a=b=c" gives name "a" and value "b=c". A
	 * token without '=' gets an empty value. Later tokens overwrite earlier ones with the same
	 * name. Closing the scanner also closes an underlying stream.
	 */
	private static void readProperties(Scanner scanner,
			Map<? super String, ? super String> properties) {
		try {
		while (scanner.hasNext()) {
			String line = scanner.next();
			int separatorIndex = line.indexOf('=');
			String name;
			String value;
			if (separatorIndex < 0) {
				name = line;
				value = "";
			} else {
				name = line.substring(0, separatorIndex);
				value = line.substring(separatorIndex + 1);
			}
			// Decoding comes after splitting, so an escaped "%3D" stays part of the name or value.
			// A malformed escape makes URLDecoder throw IllegalArgumentException.
			name = urlDecode(name);
			value = urlDecode(value);
			properties.put(name, value);
		}
		} finally {
			scanner.close();
		}
	}
	
	/**
	 * Acts as a safe wrapper for {@link URLEncoder#encode(String, String)}.
	 * 
	 * @param text
	 *            text to encode
	 * @return encoded text
	 */
	public static String urlEncode(String text) {
		if (text == null)
			return null;
		// Every JVM must support UTF-8, so the checked exception is only wrapped. Spaces are
		// encoded as '+'.
		try {
			return URLEncoder.encode(text, CHARSET.name());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Acts as a safe wrapper for {@link URLDecoder#decode(String, String)}.
	 * 
	 * @param data
	 *            data to decode. This can be null.
	 * @return decoded <b>value</b>. <code>null</code> is returned, iff the
	 *         given data is <code>null</code>.
	 */
	public static String urlDecode(String data) {
		try {
			return data != null ? URLDecoder.decode(data, CHARSET.name())
					: null;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);// cannot happen
		}
	}
	
	/**
	 * Joins base URL and path with exactly one '/', e.g. ("http://a/b/", "/c") gives "http://a/b/c".
	 */
	public static String append(String baseUrl, String path) {
		boolean baseSlash = baseUrl.endsWith("/");
		boolean pathSlash = path.startsWith("/");
		if (baseSlash && pathSlash) {
			return baseUrl + path.substring(1);
		}
		return baseSlash || pathSlash ? baseUrl + path : baseUrl + "/" + path;
	}
	
	/**
	 * The last segment of the URL path, e.g. "b.zip" for "http://a/b.zip?x=1".
	 */
	public static String getFileName(URL url) {
		String path = url.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}
	
	/**
	 * An archive URI points into a zip or jar file: "jar:&lt;archive URI&gt;!/&lt;path inside&gt;",
	 * e.g. "jar:file:/repo.zip!/content.xml".
	 */
	public static boolean isArchive(URI uri) {
		return "jar".equalsIgnoreCase(uri.getScheme()) && uri.getRawSchemeSpecificPart().contains("!/");
	}
	
	/**
	 * The URI of the archive file itself, e.g. "file:/repo.zip" for "jar:file:/repo.zip!/content.xml".
	 */
	public static URI getArchiveLocationURI(URI archiveUri) {
		String part = archiveUri.getRawSchemeSpecificPart();
		return URI.create(part.substring(0, part.indexOf("!/")));
	}
	
	/**
	 * The path inside the archive, starting with '/', e.g. "/content.xml".
	 */
	public static String getPathInArchive(URI archiveUri) {
		String part = archiveUri.getRawSchemeSpecificPart();
		return part.substring(part.indexOf("!/") + 1);
	}
	
	/**
	 * The same archive with another path inside it; a path without a leading '/' gets one.
	 */
	public static URI setPathInArchive(URI archiveUri, String path) {
		return URI.create(archiveUri.getScheme() + ":" + getArchiveLocationURI(archiveUri)
				+ "!" + (path.startsWith("/") ? path : "/" + path));
	}
	
	/**
	 * Builds "host:port&prompt". A null prompt leaves nothing after '&', e.g. ("localhost", 8080,
	 * null) gives "localhost:8080&".
	 */
	public static String getIdentity(String host, int port, String prompt) {
		return host + ":" + port + "&" + (prompt == null ? "" : prompt);
	}
	
}
