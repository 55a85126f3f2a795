package de.ixveza.eclipse.launcher.communication.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.AccountReadOnlyException;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

/**
 * Base for all requests. execute() resolves the URL and reads zip/jar archives and local files
 * directly. Any other URI is sent as an HTTP request through the shared executor, and the result
 * is parsed by handleEntity(BufferedReader).
 */
public abstract class RequestTemplate<T> {

	/**
	 * The program's version.
	 */
	public static final String VERSION = "Ixveza Launcher/1.3.69";

	/**
	 * The real Useragent of this program.
	 */
	public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/538.19 (" + VERSION
			+ ", like Gecko) " + "JavaFX/8.0 Safari/538.19";

	/**
	 * Default socket timeout in milliseconds.
	 */
	public static final int DEFAULT_READ_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS);
	/**
	 * Default connect timeout in milliseconds.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(4, TimeUnit.SECONDS);
	/**
	 * Default socket connection request timeout in milliseconds.
	 */
	public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(12,
			TimeUnit.SECONDS);

	/**
	 * Pattern to recognize URL schemes.
	 */
	private static final Pattern SCHEME_PATTERN = Pattern.compile("^[A-Za-z0-9\\+\\.\\-]+:");
	/**
	 * Reflective access on the request field of {@link Request}.
	 */
	private static final Field RAW_REQUEST;
	static {
		// If the field cannot be read, RAW_REQUEST stays null. Every request is then sent without
		// the default User-Agent, Accept and charset handling.
		Field requestField;
		try {
			requestField = Request.class.getDeclaredField("request");
			requestField.setAccessible(true);
		} catch (Exception e) {
			requestField = null;
			LogManager.get().log(Level.SEVERE, "Unable to access Request.request field", e);
		}
		RAW_REQUEST = requestField;
	}

	/**
	 * The {@link Executor} to use.
	 */
	private final Executor executor;

	/**
	 * The {@link HttpRequestContext} to use.
	 */
	private final HttpRequestContext requestContext;

	/**
	 * The URL of this request.
	 */
	private final String url;

	/**
	 * Retry state: -1 initially, 0 after a first 401 requests a token refresh, 3
	 * after a 304.
	 */
	private int retry;

	/**
	 * The current value for the socket timeout, in milliseconds.
	 */
	private int readTimeout;

	/**
	 * Instantiates a new request template.
	 *
	 * @param requestContext  the request context.
	 * @param restUrlTemplate the rest URL template.
	 */
	public RequestTemplate(HttpRequestContext requestContext, String restUrlTemplate) {
		super();

		// -1 means no explicit socket timeout. doConfigureRequest then uses DEFAULT_READ_TIMEOUT,
		// which is 60000 ms.
		this.readTimeout = -1;
		this.requestContext = requestContext;
		this.executor = requestContext.getExecutor();
		this.url = toAbsoluteUrl(requestContext.getApplication(), restUrlTemplate);
		// -1 means no 401 has been seen yet; see handleResponseStatus.
		this.retry = -1;
	}

	/**
	 * Applies {@link #getRestBaseUrl()} on the given urlPattern, if it is not
	 * absolute.
	 *
	 * @param application the application.
	 * @param urlPattern  the URL pattern.
	 * @return the absolute URL.
	 */
	private String toAbsoluteUrl(ApplicationInterface application, String urlPattern) {
		// A null pattern counts as absolute and is returned as is, which leaves url null.
		if (isAbsolute(urlPattern)) {
			return urlPattern;
		}

		String restBaseUrl = getRestBaseUrl();
		return urlPattern.startsWith("/") ? restBaseUrl + urlPattern.substring(1) : restBaseUrl + urlPattern;
	}

	/**
	 * Checks if is absolute.
	 *
	 * @param urlPattern the URL pattern.
	 * @return the URI is absolute.
	 */
	private static boolean isAbsolute(String urlPattern) {
		if (urlPattern == null) {
			return true;
		} else if (urlPattern.startsWith("/")) {
			return false;
		} else if (urlPattern.startsWith("http:") || urlPattern.startsWith("https:") || urlPattern.startsWith("file:")) {
			return true;
		}

		// Any leading scheme such as "zip:" or "jar:" counts as absolute, so archive URIs are not
		// prefixed with the base URL.
		return SCHEME_PATTERN.matcher(urlPattern).find();
	}

	/**
	 * Gets the REST base URL.
	 *
	 * @return the REST base URL.
	 */
	protected String getRestBaseUrl() {
		return getRequestContext().getRestBaseUrl();
	}

	/**
	 * Gets the server base URL.
	 *
	 * @return the server base URL.
	 */
	protected String getServerBaseUrl() {
		return getRequestContext().getServerBaseUrl();
	}

	/**
	 * Gets the underlying {@link HttpRequest}.
	 *
	 * @param request the request.
	 * @return the http request, or <code>null</code> if unable to extract it.
	 */
	private static HttpRequest getHttpRequest(Request request) {
		if (RAW_REQUEST == null) {
			return null;
		}
		try {
			return (HttpRequest) RAW_REQUEST.get(request);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			LogManager.get().log(Level.SEVERE, "Unable to access Request.request field", e);
			return null;
		}
	}

	/**
	 * Gets the user-agent to use.
	 *
	 * @return the user-agent.
	 */
	public String getUserAgent() {
		return USER_AGENT;
	}

	/**
	 * Gets the {@link HttpRequestContext} to use.
	 *
	 * @return the request context.
	 */
	public HttpRequestContext getRequestContext() {
		return this.requestContext;
	}

	/**
	 * Gets the {@link ApplicationInterface}.
	 *
	 * @return the application.
	 */
	public ApplicationInterface getApplication() {
		return this.requestContext.getApplication();
	}

	/**
	 * Gets the {@link Executor} to use.
	 *
	 * @return the executor.
	 */
	protected Executor getExecutor() {
		return this.executor;
	}

	/**
	 * Gets the current value for the socket timeout, in milliseconds.
	 *
	 * @return the current socket timeout in milliseconds, or -1 if no timeout has
	 *         been set.
	 * @see #getExecutor()
	 * @see #DEFAULT_READ_TIMEOUT
	 * @see #getReadTimeout()
	 */
	public int getReadTimeout() {
		return this.readTimeout;
	}

	/**
	 * Sets the {@link #getReadTimeout() socket timeout}, in milliseconds.
	 *
	 * @param readTimeout the socket timeout in milliseconds.
	 * @return this request - for call chaining.
	 * @see #getReadTimeout()
	 */
	public RequestTemplate<T> setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * Executes this request. Zip and jar URIs are handled as archives; relative
	 * URIs and file URIs are handled as local files.
	 *
	 * @return the Object.
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @see #doCreateRequestUri()
	 */
	public T execute() throws IOException {
		URI uri = doCreateRequestUri();
		String scheme = uri.getScheme();
		// Archive schemes are checked first. Relative URIs and file: URIs are read from disk with
		// no HTTP request and no token refresh.
		if (scheme != null && ("zip".equalsIgnoreCase(scheme) || "jar".equalsIgnoreCase(scheme))) {
			return handleArchive(uri);
		} else if (!uri.isAbsolute() || "file".equalsIgnoreCase(scheme)) {
			return handleFile(uri);
		}
		Request request = createRequest(uri);
		request = doConfigureRequest(request, uri);
		// The request is fully built before this check, but nothing is sent when uploads are not
		// allowed.
		if (isUploadAllowed()) {
			return getExecutor().execute(request).handleResponse(new TemplateResponseHandler());
		}
		throw new AccountReadOnlyException();
	}

	/**
	 * Inspects if the user is allowed to upload.
	 *
	 * @return false, if this is a read only account's request.
	 */
	protected boolean isUploadAllowed() {
		return true;
	}

	/**
	 * Determines whether the current account is read only.
	 *
	 * @return true if the account has both a disabled date and a delete date.
	 */
	protected boolean isReadOnlyRequest() {
		return (getApplication().getModel().getSession().getAccount().getDisabledDate() != null) && (getApplication()
				.getModel().getSession().getAccount().getDeleteDate() != null);
	}

	/**
	 * Creates an URI by using {@link #createRequestUri()}.
	 *
	 * @return the URI.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private URI doCreateRequestUri() throws IOException {
		try {
			String uriValue = createRequestUri();
			return new URI(uriValue);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Creates the actual request URI, as a <code>String</code>.
	 *
	 * @return the URI as <code>String</code>.
	 */
	protected String createRequestUri() {
		return (resolveUri());
	}

	/**
	 * Appends the query parameters of the given map to the resolved request URI.
	 * If there are no parameters, the resolved request URI is returned as is.
	 *
	 * @param query      the query map.
	 * @param parameters the main request parameters.
	 * @return the URI.
	 */
	protected final String resolveQueryUri(Map<?, ?> query, Object... parameters) {
		String uriString = resolveUri(parameters);
		if (query != null && !query.isEmpty()) {
			String queryString = HttpUtils.toFormUrlEncoded(query);
			// Example: "items?a=1" plus a one-entry map gives "items?a=1&" followed by the encoded
			// map. Without a "?", the separator is "?".
			uriString += uriString.contains("?") ? "&" : "?";
			uriString += queryString;
		}

		return uriString;
	}

	/**
	 * Creates an URI by formatting the
	 * {@link StringUtils#format(String, Object...) token URL}.
	 *
	 * @param parameters the URL tokens.
	 * @return the URI.
	 */
	protected final String resolveUri(Object... parameters) {
		String url = this.url;
		if (parameters != null && parameters.length > 0) {
			String[] stringParameters = new String[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				Object param = parameters[i];
				// Parameters are only converted with toString(). A null stays null, and nothing is
				// URL-encoded here.
				String stringParam = param == null ? null : param.toString();
				stringParameters[i] = stringParam;
			}

			url = StringUtils.format(this.url, (Object[]) stringParameters);
		}

		return url;
	}

	/**
	 * Creates this request by using the given URI.
	 *
	 * @param uri the URI of the request to create, never <code>null</code>.
	 * @return the request, never <code>null</code>.
	 */
	protected abstract Request createRequest(URI uri);

	/**
	 * Configures this request.
	 *
	 * @param request the request template.
	 * @param uri     the uri.
	 * @return the request.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private Request doConfigureRequest(Request request, URI uri) throws IOException {
		// Configure the headers.
		HttpRequest httpRequest = getHttpRequest(request);
		if (httpRequest != null) {
			// Defaults only fill headers that createRequest did not set, so headers set by a
			// subclass win.
			applyDefaultHeaders(httpRequest);
		}

		// Configure the timeouts.
		request.connectTimeout(DEFAULT_CONNECT_TIMEOUT);
		// The connect timeout is fixed at 4000 ms. The socket timeout is the configured value, or
		// 60000 ms when it is -1.
		int readTimeout = getReadTimeout();
		if (readTimeout == -1) {
			readTimeout = DEFAULT_READ_TIMEOUT;
		}
		request.socketTimeout(readTimeout);

		// Add the token authentication header, if we are logged in (no matter if the
		// request type requires this).
		String token = getApplication().getSessionToken();
		// The header is added whenever a session token exists, unless the subclass overrides
		// addTokenAuthHeader.
		if (token != null) {
			addTokenAuthHeader(request, token);
		}

		// Configure non-standard stuff by using an overridable method.
		request = configureRequest(request, uri);

		// Configure the proxy.
		request = configureProxy(request, uri);
		return request;
	}

	/**
	 * Overridable method to add additional configuration to the request instance.
	 *
	 * @param request the request.
	 * @param uri     the uri.
	 * @return the request.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected Request configureRequest(Request request, URI uri) throws IOException {
		return request;
	}

	/**
	 * Adds the token (authorization) header. Subclasses may disable this by
	 * overriding this method.
	 *
	 * @param request the request.
	 * @param token   the token.
	 */
	protected void addTokenAuthHeader(Request request, String token) {
		// The token is used as both user name and password. Example: token "abc" is sent as "Basic
		// " plus the Base64 of "abc:abc".
		request.addHeader("Authorization",
				"Basic " + Commons.base64Encode(new String(token + ":" + token).getBytes()));
	}

	/**
	 * Applies defaults for "User-Agent" and "Accept" to every request that does
	 * not specify its own, and applies the default charset.
	 *
	 * @param httpRequest the request to process.
	 * @see #getUserAgent()
	 * @see #applyDefaultCharset(HttpRequest)
	 * @see #applyDefaultHeader(HttpRequest, String, String)
	 */
	protected void applyDefaultHeaders(HttpRequest httpRequest) {
		applyDefaultHeader(httpRequest, "User-Agent", getUserAgent());
		applyDefaultHeader(httpRequest, "Accept", ContentType.APPLICATION_FORM_URLENCODED.toString());
		applyDefaultCharset(httpRequest);
	}

	/**
	 * Applies a default header, if the given instance does not already have a
	 * header with the given name.
	 *
	 * @param httpRequest  the request to process.
	 * @param header       the header name.
	 * @param defaultValue the header's default value.
	 */
	protected static void applyDefaultHeader(HttpRequest httpRequest, String header, String defaultValue) {
		// An existing header is never replaced.
		if (!httpRequest.containsHeader(header)) {
			httpRequest.addHeader(header, defaultValue);
		}
	}

	/**
	 * Applies the default charset UTF-8 to the Content-Type, if not already
	 * defined. Per default, Apache sets ISO-8859-1. If the given request instance
	 * does not define a Content-Type and is instance of
	 * {@link HttpEntityEnclosingRequest}, then request's entity is used.
	 *
	 * @param httpRequest the http request.
	 */
	private static void applyDefaultCharset(HttpRequest httpRequest) {
		Header contentTypeHeader = httpRequest.getFirstHeader("Content-Type");
		// Without an explicit header, the entity's content type is inspected. The charset found is
		// then set as a request header.
		if (contentTypeHeader == null && httpRequest instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpRequest;
			if (entityRequest.getEntity() != null) {
				contentTypeHeader = entityRequest.getEntity().getContentType();
			}
		}

		if (contentTypeHeader != null) {
			ContentType contentType = ContentType.parse(contentTypeHeader.getValue());
			Charset charset = contentType.getCharset();
			if (charset == null) {
				// Example: "application/x-www-form-urlencoded" becomes
				// "application/x-www-form-urlencoded; charset=UTF-8". A charset that is already
				// present is kept.
				contentType = contentType.withCharset(StandardCharsets.UTF_8);
				httpRequest.setHeader("Content-Type", contentType.toString());
			}
		}
	}

	/**
	 * Configures the {@code Request}'s proxy settings.
	 *
	 * @param request the original request.
	 * @param uri     the uri.
	 * @return the configured request.
	 */
	private Request configureProxy(Request request, URI uri) {
		requestContext.applyProxy(request, uri);

		return request;
	}

	/**
	 * Handles a local file using the {@link #handleEntity(InputStream, Charset)
	 * default entity handling method}.
	 *
	 * @param uri the URI to handle, with either a 'file:' scheme or without any
	 *            scheme.
	 * @return whatever {@link #handleEntity(BufferedReader) parsing method}
	 *         returns for the file's content.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private T handleFile(URI uri) throws IOException {
		File file = toCheckedFile(uri);
		try (FileInputStream in = new FileInputStream(file)) {
			// A null charset means the file is read as UTF-8.
			return (handleEntity(in, null));
		}
	}

	/**
	 * Converts the given URI to a {@link File}, performing basic checks.
	 *
	 * @param uri the file URI.
	 * @return the file.
	 * @throws IOException if the file does not exist or is of invalid type.
	 */
	protected File toCheckedFile(URI uri) throws IOException {
		File file = toFile(uri);
		// File must exist.
		if (!file.exists()) {
			// The base handleResponseStatus throws FileNotFoundException for 404. An override that
			// returns instead lets the file through.
			handleResponseStatus(404, "File not found", null);
		}

		// File must be a file.
		if (!file.isFile()) {
			handleResponseStatus(404, "Not a file", null);
		}

		return file;
	}

	/**
	 * Handles the content of an archived file of the following format:
	 * <code>zip:&lt;file:[scheme-specific-part]&gt;!&lt;[scheme-specific-part]&gt;</code>
	 *
	 * @param uri the URI of the archive file.
	 * @return the object.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private T handleArchive(URI uri) throws IOException {
		String schemeSpecificPart = uri.getRawSchemeSpecificPart();
		// The URI is split at the first "!". Example: "zip:file:/tmp/a.zip!/dir/x.txt" gives the
		// archive "file:/tmp/a.zip" and the entry "/dir/x.txt".
		int separator = schemeSpecificPart.indexOf("!");
		if (separator == -1) {
			throw new IOException(new IllegalArgumentException("Invalid archive URI: " + uri));
		}

		URI archiveUri;
		try {
			archiveUri = new URI(schemeSpecificPart.substring(0, separator));
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}

		// Only file schemes are supported for archive handling.
		if (archiveUri.getScheme() != null && !"file".equals(archiveUri.getScheme())) {
			throw new IOException(new IllegalArgumentException(
					"Only file archive URIs are supported, but got: " + archiveUri));
		}

		// Get archive file.
		File archiveFile = toCheckedFile(archiveUri);
		// Get path of archived file.
		String contentPath = schemeSpecificPart.substring(separator + 1);
		if (contentPath.isEmpty()) {
			// An empty entry path after "!" becomes "/". Any other entry path is URL-decoded
			// before the lookup.
			contentPath = "/";
		} else {
			contentPath = HttpUtils.urlDecode(contentPath);
		}

		try (ZipFile zipFile = new ZipFile(archiveFile)) {
			ZipEntry entry = zipFile.getEntry(contentPath);
			if (entry == null) {
				throw new FileNotFoundException(contentPath);
			}
			try (InputStream in = zipFile.getInputStream(entry)) {
				return handleEntity(in, null);
			}
		}
	}

	/**
	 * Converts the given URI to a {@link File}. Query parameters and fragments of
	 * URIs with scheme are dropped.
	 *
	 * @param uri the file URI.
	 * @return the file.
	 * @throws IOException if the URI has an empty path or cannot be cleaned.
	 */
	private File toFile(URI uri) throws IOException {
		File file;
		if (!uri.isAbsolute()) {
			// Relative URIs keep only their path, so a query or fragment is ignored.
			file = new File(uri.getPath());
		} else {
			if (StringUtils.isNullOrEmpty(uri.getPath())) {
				handleResponseStatus(404, "Empty path", null);
				// This is thrown even if the status handler returns, so this branch never yields a
				// file.
				throw new FileNotFoundException();
			} else if (uri.getQuery() != null || uri.getFragment() != null) {
				// The file URI MIGHT have query parameters and fragments. Since these cannot be
				// represented as a File, they are ignored and removed from a cloned URI.
				try {
					// java.io.File(URI) rejects URIs that have a query or fragment, so a copy
					// without them is built.
					URI cleanedUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, null);
					file = new File(cleanedUri);
				} catch (URISyntaxException e) {
					throw new IOException(e);
				}
			} else {
				file = new File(uri);
			}
		}

		return file;
	}

	/**
	 * Handles the HTTP response.
	 *
	 * @param response the HTTP response.
	 * @param charset  the charset of the entity.
	 * @return the object.
	 * @throws IOException        Signals that an I/O exception has occurred.
	 * @throws URISyntaxException
	 */
	protected T handleResponse(HttpResponse response, Charset charset) throws IOException, URISyntaxException {
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		try {
			/*
			 * Check the status. Errors are thrown as exceptions; a first 401 switches to
			 * retry mode instead.
			 */
			handleResponseStatus(statusLine.getStatusCode(), statusLine.getReasonPhrase(), entity);
			// retry is 0 only right after the first 401 of this instance. It becomes 1 here, so a
			// 401 on the repeated call throws instead of refreshing again.
			if (this.retry == 0) {
				/*
				 * We got an authorization error, so refresh the token and recreate the
				 * request.
				 */
				this.retry++;

				// Close this request to free the connection and then continue.
				closeResponse(response, entity);
				getApplication().log(Level.FINER, "Attempting to refresh Token.");
				try {
					refreshToken();
				} catch (IOException | RuntimeException ex) {
					LogManager.get().log(Level.WARNING, "Failed to refresh token", ex);
					throw ex;
				}
				getApplication().log(Level.FINER, "Token refresh succeeded");
				// The nested execute() builds a new request that carries the refreshed session
				// token. Its result is returned, and the finally block closes this response again.
				return execute();
			} else if (entity == null) {
				// 204 responses do not have entities.
				return (handleEmptyResponse());
			} else {
				return (handleEntity(entity, charset));
			}
		} finally {
			// Runs on every path, including after a retry and after exceptions.
			closeResponse(response, entity);
		}
	}

	/**
	 * Closes the response, freeing resources associated with it as soon as
	 * possible.
	 *
	 * @param response the response to close.
	 * @param entity   the entity of the response. May have already been closed
	 *                 implicitly, but should be fully consumed to ensure the HTTP
	 *                 connection is reused.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static void closeResponse(HttpResponse response, HttpEntity entity) throws IOException {
		if (entity != null) {
			// Consuming the rest of the entity lets the executor reuse the connection. Errors
			// while consuming are ignored.
			EntityUtils.consumeQuietly(entity);
		}

		if (response instanceof CloseableHttpResponse) {
			CloseableHttpResponse closeable = (CloseableHttpResponse) response;
			closeable.close();
		}
	}

	/**
	 * Checks the status and throws an appropriate exception if the status code
	 * indicates an error.
	 *
	 * @param statusCode   the HTTP status code.
	 * @param reasonPhrase the HTTP status line's reason phrase.
	 * @param entity       the HTTP entity, may be <code>null</code>.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
		// Statuses below 300 pass without any action.
		if (statusCode >= 300) {
			// Only the first 401 of an instance returns here. Later ones, and any 401 after a 304,
			// throw HttpResponseException.
			if (statusCode == 401 && this.retry < 0) {
				// Login required.
				getApplication().log(Level.FINER, "Authentication failed. Requesting retry with token refresh.");
				this.retry++;
				return;
			} else if (statusCode == 404) {
				// Not Found.
				throw new FileNotFoundException(getExtendedErrorReason(statusCode, reasonPhrase, entity));
			} else if (statusCode == 304) {
				// Not Modified.
				this.retry = 3;
				// With retry at 3, the refresh path is skipped. The response then goes to
				// handleEmptyResponse or to handleEntity, depending on whether it has an entity.
				return;
			} else {
				throw new HttpResponseException(statusCode, getExtendedErrorReason(statusCode, reasonPhrase, entity));
			}
		}
	}

	/**
	 * Gets the detailed HTTP error reason, as can be extracted from the entity.
	 *
	 * @param statusCode   the HTTP status code.
	 * @param reasonPhrase the reason phrase of the HTTP status line.
	 * @param entity       the entity, may be <code>null</code>.
	 * @return the extended error reason, or just the reason phrase, if no entity
	 *         was given, or the entity could not be used.
	 */
	protected static String getExtendedErrorReason(int statusCode, String reasonPhrase, HttpEntity entity) {
		if (entity == null) {
			// No entity, so just use the reason phrase.
			return reasonPhrase;
		}

		try {
			// This reads the whole entity, so the entity cannot be parsed again afterwards.
			String detailMessage = EntityUtils.toString(entity);
			if (StringUtils.isNullOrEmpty(detailMessage)) {
				// Empty entity, so just use the reason phrase.
				return reasonPhrase;
			}

			return reasonPhrase + ": " + detailMessage;
		} catch (Exception ex) {
			LogManager.get().log(Level.FINE, "Unable to get detailed error message body for HTTP error {0}: {1}",
					statusCode, reasonPhrase, ex);
			return reasonPhrase;
		}
	}

	/**
	 * Refreshes the current session token, returning the new token.
	 *
	 * @return the new token.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private String refreshToken() throws IOException {
		String currentToken = getApplication().getSessionToken();
		// Runs a separate request on the same context, using the current session token.
		return new BasicPlatformRequestFactory(this.requestContext).refreshToken(currentToken, false);
	}

	/**
	 * Handles a response without entity, such as 204 (No Content).
	 *
	 * @return the object.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected T handleEmptyResponse() throws IOException {
		return (null);
	}

	/**
	 * Handles an entity as a stream. Per default, the entity has to be in UTF-8.
	 *
	 * @param entity  the entity, never <code>null</code>.
	 * @param charset the charset of the entity.
	 * @return the object.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected T handleEntity(HttpEntity entity, Charset charset) throws IOException {
		try (InputStream content = entity.getContent()) {
			return (handleEntity(content, charset));
		}
	}

	/**
	 * Handles the content of the response. Per default, the entity has to be in
	 * UTF-8.
	 *
	 * @param content the content of the entity.
	 * @param charset the charset of the entity.
	 * @return the object.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected T handleEntity(InputStream content, Charset charset) throws IOException {
		try (BufferedReader bufferedReader = createReader(content, charset)) {
			return (handleEntity(bufferedReader));
		}
	}

	/**
	 * Creates the entity reader. Defaults to UTF-8.
	 *
	 * @param content the content to read.
	 * @param charset the assumed charset of the given content.
	 * @return the reader.
	 */
	private static BufferedReader createReader(InputStream content, Charset charset) {
		// A null charset falls back to UTF-8, both for files and for responses that declare no
		// charset.
		InputStreamReader reader = new InputStreamReader(content, charset == null ? StandardCharsets.UTF_8 : charset);
		return (new BufferedReader(reader));
	}

	/**
	 * Handles the response entity.
	 *
	 * @param reader the input reader to the response content.
	 * @return the object.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	protected abstract T handleEntity(BufferedReader reader) throws IOException;

	/**
	 * Handles the HTTP response and closes resources afterwards.
	 */
	private final class TemplateResponseHandler implements ResponseHandler<T> {

		@Override
		public T handleResponse(HttpResponse response) throws IOException {

			Charset charset = null;
			// ContentType.get returns null when the entity or its Content-Type is missing. The
			// charset then stays null, and UTF-8 is used.
			ContentType contentType = ContentType.get(response.getEntity());
			if (contentType != null) {
				charset = contentType.getCharset();
			}

			try {
				return RequestTemplate.this.handleResponse(response, charset);
			} catch (URISyntaxException e) {
				// A URISyntaxException is rethrown as an IOException to fit the ResponseHandler
				// signature.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Returns a Gson.
	 *
	 * @return the Gson.
	 */
	protected Gson getGson() {
		// A new Gson instance is built on every call.
		return new GsonBuilder().create();
	}

}
