/*
 * Talks HTTP to a locally running launcher process. The port comes from a memory-mapped .lock file
 * in the launcher's data directory, and each request goes through a Connector. The Connector
 * normalises the path, appends the protocol version and turns the response into a string, a form
 * map or a line reader. The public methods map each launcher or client action onto a HEAD, GET or
 * POST against a fixed path with query or form parameters. An HTTPS connector is obtained lazily
 * by asking the plain server for a 303 redirect, and is cached under the instance lock. An
 * optional static access validator runs before any connection is opened.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.events.LauncherEvent;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.MapBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Holds one plain connector for its whole lifetime and at most one HTTPS connector, created on
 * first demand.
 */
public class LauncherHttpClient {
  /**
   * Resolved once in the static block below; if the lookup throws, it falls back to the platform
   * default charset and logs at SEVERE.
   */
  public static final Charset UTF8;

  static {
    Charset utf8;

    try {
      utf8 = Charset.forName("UTF-8");
    } catch (Exception ex) {
      utf8 = Charset.defaultCharset();
      LogManager.get().log(Level.SEVERE, "Unable to get UTF-8 charset - falling back to defaut charset {0}", utf8, ex);
    }

    // Assigned in exactly one place, so the final field is definitely assigned whichever branch
    // ran.
    UTF8 = utf8;
  }

  /**
   * Query parameter that carries the popup flag to the show path, as 'true' or 'false'.
   */
  public static final String LAUNCHER_SHOW_POPUP  = "popup";

  /**
   * Paths are relative to the base URL; Connector.connection strips or adds the leading slash as
   * the base URL requires.
   */
  public static final String LAUNCHER_SHOW_URL = "/show";
  public static final String LAUNCHER_HTTPS_REDIRECT_URL = "/https";
  public static final String LAUNCHER_SECURED_PATH = "/secure";
  public static final String LAUNCHER_CREDENTIALS_URL = LAUNCHER_SECURED_PATH + "/credentials";
  public static final String LAUNCHER_LAUNCH_URL = "/launch";
  public static final String LAUNCHER_INSTALL_URL = "/install";
  public static final String LAUNCHER_STARTED = "/started";
  public static final String LAUNCHER_INSTALL_PROFILE = "profileid";
  public static final String LAUNCHER_LAUNCH_PROFILE_URL = "/launchProfile";
  /**
   * Screen coordinates, sent as decimal strings by the show and edit methods.
   */
  public static final String LAUNCHER_SHOW_POS_Y = "y";
  public static final String LAUNCHER_SHOW_POS_X = "x";
  public static final String LAUNCHER_GET_VALUE_URL = "/value";
  public static final String LAUNCHER_EVENTS_URL = "/events";
  public static final String LAUNCHER_REFRESH_LOGIN_URL = "/refreshlogin";
  public static final String LAUNCHER_GET_VALUE_NAME = "name";

  /**
   * Client-side paths; profile ids travel in the 'profile' parameter, while the answers to
   * register and share carry an id under 'id'.
   */
  public static final String CLIENT_SHOW_URL = "/client/show";
  public static final String CLIENT_EDIT_PROFILE_URL = "/client/editProfile";
  public static final String CLIENT_SHOW_PROFILE = "profile";
  public static final String CLIENT_REGISTER_PROFILE_ID = "id";
  public static final String CLIENT_REGISTER_WORKSPACE_NAME = "workspace-name";
  public static final String CLIENT_REGISTER_ECLIPSE_NAME = "eclipse-name";
  public static final String CLIENT_REGISTER_ECLIPSE_LAUNCHER = "eclipse-launcher";
  public static final String CLIENT_REGISTER_PROFILE_NAME = "profile-name";
  public static final String CLIENT_REGISTER_WORKSPACE_PATH = "workspace";
  public static final String CLIENT_REGISTER_ECLIPSE_PATH = "eclipse";
  public static final String CLIENT_SHARE_DESTINATION = "destination";
  public static final String CLIENT_REGISTER_URL = "/client/register";
  public static final String CLIENT_SHARE_URL = "/client/share";
  public static final String CLIENT_DOWNLOAD_CHANGES_URL = "/client/downloadChanges";
  public static final String CLIENT_UPDLOAD_CHANGES_URL = "/client/uploadChanges";

  /**
   * Default for the Accept header and, on POST, for the Content-Type header when a caller passes
   * no content type.
   */
  public static final String FORM_URLENCODED_CONTENT = "application/x-www-form-urlencoded";
  public static final String POST_METHOD = "POST";
  public static final String GET_METHOD = "GET";
  public static final String HEAD_METHOD = "HEAD";

  /**
   * Appended as protocolVersion=1.3.1 to the query of every request built by Connector.connection.
   */
  public static final String PROTOCOL_VERSION = "1.3.1";
  public static final String PROTOCOL_VERSION_PARAMETER_NAME = "protocolVersion";

  /**
   * Volatile, so a validator set on one thread is seen by connections opened on others;
   * checkConnectAccess reads it once per check.
   */
  private static volatile ConnectAccessValidator accessValidator;

  /**
   * Fixed at construction; every launcher and client call in this class goes over it.
   */
  private Connector plainHttpConnector;
  /**
   * Created lazily by requestHttps; null until provideHttpsConnector or setHttpsConnector fills
   * it.
   */
  private SSLConnector httpsConnector;
  private int timeout;

  protected LauncherHttpClient(final String baseUrl) {
    this.plainHttpConnector = new PlainHttpConnector(baseUrl);
  }

  /**
   * Targets localhost on the given port; port -1, which findPort returns when no launcher is
   * found, makes checkPort throw before any connector exists.
   */
  public LauncherHttpClient(final int port) {
    this("http://localhost:" + checkPort(port) + "/");
  }

  /**
   * Resolves the port from the data directory's lock file, so a missing or stale lock makes
   * construction fail with UnsupportedOperationException.
   */
  public LauncherHttpClient(final File dataDirectory) {
    this(findPort(dataDirectory));
  }

  private static int checkPort(final int port) {
    if (port == -1) {
      throw new UnsupportedOperationException("No Launcher found");
    }
    return port;
  }

  /**
   * Sets the check that runs before every connection opened by the connectors; null removes it.
   */
  public static void setAccessValidator(final ConnectAccessValidator validator) {
    accessValidator = validator;
  }

  /**
   * Copies the volatile field into a local, so a concurrent setAccessValidator(null) cannot cause
   * a NullPointerException between the check and the call; an IOException from the validator
   * aborts the request before any URL is opened.
   */
  static void checkConnectAccess() throws IOException {
    final ConnectAccessValidator validator = accessValidator;

    if (validator != null) {
      validator.validateAccess();
    }
  }

  /**
   * Hook run by Connector.connection; throwing IOException refuses the request.
   */
  public interface ConnectAccessValidator {
    void validateAccess() throws IOException;
  }

  /**
   * Returns the launcher's port, or -1 when the lock file is absent, cannot be mapped, is not
   * marked ready, or names a port nothing is bound to.
   */
  public static int findPort(final File dataDirectory) {
    final File lockFile = new File(dataDirectory, ".lock");

    if (!lockFile.exists()) {
      return -1;
    }

    FileChannel lockChannel = null;

    try {
      lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
      // Maps the first eight bytes: a big-endian int port followed by a ready marker; a read-write
      // mapping extends a file shorter than eight bytes.
      final MappedByteBuffer buffer = lockChannel.map(FileChannel.MapMode.READ_WRITE, 0, 8);
      final int port = buffer.getInt();
      final int ready = buffer.getInt();

      // Any marker other than HttpUtils.HTTP_READY means no port is reported.
      if (ready != HttpUtils.HTTP_READY) {
        return -1;
      }

      // Liveness probe: binding the port on loopback succeeds only if nothing holds it, so the
      // lock is stale and -1 is returned. A BindException means a process is bound there, so the
      // port is returned; a lock naming 4711 with a running launcher therefore yields 4711.
      try {
        new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
        return -1;
      } catch (final BindException ex) {
        return port;
      }
    } catch (final IOException ex) {
      return -1;
    } finally {
      // The channel is closed on every return path; a failure to close is ignored because the
      // result is already decided.
      if (lockChannel != null) {
        try {
          lockChannel.close();
        } catch (final IOException ex) {
        }
      }
    }
  }

  public String getBaseUrl() {
    return this.plainHttpConnector.getBaseUrl();
  }

  /**
   * Triggers the HTTPS redirect request on first use, so it can throw IOException; returns the
   * Location URL the launcher gave.
   */
  public String getHttpsBaseUrl() throws IOException {
    final Connector httpsConnector = provideHttpsConnector();

    return (httpsConnector == null) ? null : httpsConnector.getBaseUrl();
  }

  /**
   * Synchronized, so concurrent callers issue one redirect request at a time and share the
   * resulting connector; a failed request leaves the field null, and the next call retries.
   */
  protected synchronized SSLConnector provideHttpsConnector() throws IOException {
    if (this.httpsConnector == null) {
      requestHttps();
    }

    return this.httpsConnector;
  }

  /**
   * Returns the cached connector without contacting the launcher; null until HTTPS has been
   * requested.
   */
  protected SSLConnector getHttpsConnector() {
    return this.httpsConnector;
  }

  protected synchronized void setHttpsConnector(final SSLConnector newConnector) {
    this.httpsConnector = newConnector;
  }

  /**
   * Asks the plain server for the HTTPS address: only a 303 See Other is accepted, and its
   * Location header becomes the base URL of an AnySSLConnector.
   */
  private void requestHttps() throws IOException {
    final HttpURLConnection connection = this.plainHttpConnector.connection(LAUNCHER_HTTPS_REDIRECT_URL, GET_METHOD,
        "text/plain");
    final String location;

    try {
      final int code = checkResponse(connection);

      if (code != HttpURLConnection.HTTP_SEE_OTHER) {
        throw new HttpException(code, "Unexpected response");
      }

      location = connection.getHeaderField("Location");
    } finally {
      // Disconnects before the location is inspected; the header value is already held in a local.
      connection.disconnect();
    }

    // A Location that Commons.isEmpty rejects is reported as NotFoundException instead of building
    // a connector.
    if (Commons.isEmpty(location)) {
      throw new NotFoundException("Redirect to HTTPS failed - no HTTPS server URL provided");
    }

    // Built only for its side effect: a malformed Location throws MalformedURLException, an
    // IOException, before any connector is created.
    @SuppressWarnings("unused")
    final URL url = new URL(location);

    try {
      final SSLConnector newConnector = new AnySSLConnector(location);

      setHttpsConnector(newConnector);
    } catch (final Exception ex) {
      throw new IOException("Failed to create SSL connector", ex);
    }
  }

  /**
   * Sends the position and popup flag as a HEAD query; no body is read, and any status other than
   * 200, 202 or 204 throws.
   */
  public void showLauncher(final int x, final int y, final boolean popup) throws IOException {
    this.plainHttpConnector.head(LAUNCHER_SHOW_URL, new MapBuilder().with(LAUNCHER_SHOW_POS_X, String.valueOf(x))
        .with(LAUNCHER_SHOW_POS_Y, String.valueOf(y)).with(LAUNCHER_SHOW_POPUP, String.valueOf(popup)).map());
  }

  public void clientEditProfile(final int x, final int y, final String profileId) throws IOException {
    this.plainHttpConnector.head(CLIENT_EDIT_PROFILE_URL, new MapBuilder().with(LAUNCHER_SHOW_POS_X, String.valueOf(x))
        .with(LAUNCHER_SHOW_POS_Y, String.valueOf(y)).with(CLIENT_SHOW_PROFILE, profileId).map());
  }

  /**
   * Posts the share request as a form and reads a form-encoded answer. No body (status 202 or 204)
   * throws NotFoundException, while an answer without 'id' returns null. A null destination throws
   * NullPointerException from name().
   */
  public String clientShareProfile(final int x, final int y, final String profileId, final SharingMethod destination)
      throws IOException {
    final Map<String, String> response = this.plainHttpConnector.postForm(CLIENT_SHARE_URL,
        new MapBuilder().with(LAUNCHER_SHOW_POS_X, String.valueOf(x)).with(LAUNCHER_SHOW_POS_Y, String.valueOf(y))
            .with(CLIENT_SHARE_DESTINATION, destination.name()).with(CLIENT_SHOW_PROFILE, profileId).map());

    if (response == null) {
      throw new NotFoundException("Sharing of profile failed");
    }

    if (response.containsKey(CLIENT_REGISTER_PROFILE_ID)) {
      final String sharedId = response.get(CLIENT_REGISTER_PROFILE_ID);

      return sharedId;
    } else {
      return null;
    }
  }

  /**
   * Fetches one named value as the raw response body; extra parameters are added to the same query
   * after the name, and no body throws NotFoundException.
   */
  public String getLauncherValue(final String valueName, final Map<String, String> parameter) throws IOException {
    if (valueName == null) {
      throw new IllegalArgumentException();
    }

    final MapBuilder<String, String> mapBuilder = new MapBuilder<String, String>().with(LAUNCHER_GET_VALUE_NAME,
        valueName);

    if (parameter != null) {
      mapBuilder.with(parameter);
    }

    final String response = this.plainHttpConnector.get(LAUNCHER_GET_VALUE_URL, mapBuilder.map());

    if (response == null) {
      throw new NotFoundException("Value '" + valueName + "' not found");
    }

    return response;
  }

  /**
   * Both paths are required; the four descriptive values go through withOptional. The answer must
   * be a form containing 'id', otherwise NotFoundException is thrown, whether no body came back or
   * the form lacked the key.
   */
  public String registerProfile(final String suggestedName, final String eclipsePath, final String eclipseLauncherPath,
      final String eclipseName, final String workspacePath, final String workspaceName) throws IOException {
    if (eclipsePath == null) {
      throw new IllegalArgumentException();
    }

    if (workspacePath == null) {
      throw new IllegalArgumentException();
    }

    final Map<String, String> response = this.plainHttpConnector.postForm(CLIENT_REGISTER_URL,
        MapBuilder.strings().with(CLIENT_REGISTER_ECLIPSE_PATH, eclipsePath)
            .with(CLIENT_REGISTER_WORKSPACE_PATH, workspacePath)
            .withOptional(CLIENT_REGISTER_PROFILE_NAME, suggestedName)
            .withOptional(CLIENT_REGISTER_ECLIPSE_LAUNCHER, eclipseLauncherPath)
            .withOptional(CLIENT_REGISTER_ECLIPSE_NAME, eclipseName)
            .withOptional(CLIENT_REGISTER_WORKSPACE_NAME, workspaceName).toStrings());

    if (response == null) {
      throw new NotFoundException("Profile registration failed");
    }

    final String id = response.get(CLIENT_REGISTER_PROFILE_ID);

    if (id == null) {
      throw new NotFoundException("Profile registration failed");
    }

    return id;
  }

  /**
   * Only the profile id is sent, as a HEAD query; null is rejected before any request.
   */
  public void clientUploadChanges(final String profileId) throws IOException {
    if (profileId == null) {
      throw new IllegalArgumentException();
    }

    this.plainHttpConnector.head(CLIENT_UPDLOAD_CHANGES_URL, new MapBuilder().with(CLIENT_SHOW_PROFILE, profileId).map());
  }

  public void clientDownloadChanges(final String profileId) throws IOException {
    if (profileId == null) {
      throw new IllegalArgumentException();
    }

    this.plainHttpConnector.head(CLIENT_DOWNLOAD_CHANGES_URL,
        new MapBuilder().with(CLIENT_SHOW_PROFILE, profileId).map());
  }

  /**
   * Parameterless HEAD; any 200, 202 or 204 answer counts as success.
   */
  public void refreshLogin() throws IOException {
    this.plainHttpConnector.head(LAUNCHER_REFRESH_LOGIN_URL);
  }

  /**
   * Opens a GET whose read timeout of 0 makes reads block without limit while waiting for the next
   * event. The caller owns the returned reader and must close it. Returns null when the launcher
   * answers 202 or 204.
   */
  public BufferedReader streamEvents() throws IOException {
    final HttpURLConnection connection = this.plainHttpConnector.connection(LAUNCHER_EVENTS_URL, null, "text/plain");

    connection.setReadTimeout(0);
    connection.connect();

    return handleResponse(connection);
  }

  /**
   * Streams the launcher's events, one {@link LauncherEvent#toFormString()} per line, to the
   * participant <code>scope</code>.
   */
  public BufferedReader streamEvents(final LauncherEvent.Participant scope) throws IOException {
    // The scope travels as a query parameter; String.valueOf turns a null scope into the text
    // 'null'.
    final HttpURLConnection connection = this.plainHttpConnector.connection(this.plainHttpConnector
        .toQueryPath(LAUNCHER_EVENTS_URL, MapBuilder.strings().with("scope", String.valueOf(scope)).toStrings()), null,
        "text/plain");

    connection.setReadTimeout(0);
    connection.connect();

    return handleResponse(connection);
  }

  /**
   * Posts the events of the participant <code>scope</code> to the launcher's event bus, one
   * {@link LauncherEvent#toFormString()} per line as the raw body.
   */
  public void sendEvents(final LauncherEvent.Participant scope, final Iterable<LauncherEvent> events)
      throws IOException {
    // Builds a newline-terminated body; an empty iterable posts an empty body, and the response
    // text is discarded.
    final StringBuilder postData = new StringBuilder();

    for (final LauncherEvent event : events) {
      postData.append(event.toFormString()).append('\n');
    }

    // text/plain is sent as Accept and, because this is a POST, also as Content-Type.
    this.plainHttpConnector.post(this.plainHttpConnector.toQueryPath(LAUNCHER_EVENTS_URL,
        MapBuilder.strings().with("scope", String.valueOf(scope)).toStrings()), postData.toString(), "text/plain");
  }

  public void showClient(final int x, final int y, final String profileId) throws IOException {
    this.plainHttpConnector.head(CLIENT_SHOW_URL, new MapBuilder().with(LAUNCHER_SHOW_POS_X, String.valueOf(x))
        .with(LAUNCHER_SHOW_POS_Y, String.valueOf(y)).with(CLIENT_SHOW_PROFILE, profileId).map());
  }

  /**
   * Same request as the three-argument form, without the profile parameter.
   */
  public void showClient(final int x, final int y) throws IOException {
    this.plainHttpConnector.head(CLIENT_SHOW_URL, new MapBuilder().with(LAUNCHER_SHOW_POS_X, String.valueOf(x))
        .with(LAUNCHER_SHOW_POS_Y, String.valueOf(y)).map());
  }

  /**
   * Base for the permitted connectors; holds the base URL and, for HTTPS, the socket factory
   * applied to each connection it opens.
   */
  public static abstract class Connector {
    private final String baseUrl;
    private final SSLSocketFactory sslSocketFactory;
    /**
     * True only when a certificate was supplied and a socket factory was built from it.
     */
    private final boolean trusted;

    Connector(final String baseUrl) {
      if (!baseUrl.startsWith("http://")) {
        throw new IllegalArgumentException("Invalid scheme for http url " + baseUrl);
      }

      SSLSocketFactory sslSocketFactory = null;

      try {
        sslSocketFactory = createSSLSocketFactory(null);
      } catch (final Exception ex) {
        // ok, no sslsocketfactory
      }

      if (sslSocketFactory != null) {
        throw new IllegalArgumentException("Invalid scheme for https url " + baseUrl);
      }

      // Only PlainHttpConnector, AnySSLConnector and TrustedSSLConnector, or their subclasses,
      // pass; any other subclass fails here with UnsupportedOperationException.
      checkSubClass(this);

      this.baseUrl = baseUrl;
      this.trusted = false;
      this.sslSocketFactory = null;
    }

    Connector(final String baseUrl, final byte[] certificate) throws GeneralSecurityException, IOException {
      final boolean trusted = certificate != null;
      final SSLSocketFactory sslSocketFactory = createSSLSocketFactory(certificate);

      if (sslSocketFactory != null) {
        if (!baseUrl.startsWith("https://")) {
          throw new IllegalArgumentException("Invalid scheme for https url " + baseUrl);
        }
      } else {
        if (!baseUrl.startsWith("http://")) {
          throw new IllegalArgumentException("Invalid scheme for http url " + baseUrl);
        }
      }

      if (trusted && sslSocketFactory == null) {
        throw new IllegalArgumentException("Cannot trust plain http connection");
      }

      checkSubClass(this);

      this.baseUrl = baseUrl;
      this.sslSocketFactory = sslSocketFactory;
      this.trusted = trusted;
    }

    private static void checkSubClass(final Object instance) {
      if (instance instanceof LauncherHttpClient.PlainHttpConnector) {
        return;
      }
      if (instance instanceof LauncherHttpClient.AnySSLConnector) {
        return;
      }
      if (instance instanceof LauncherHttpClient.TrustedSSLConnector) {
        return;
      }

      throw new UnsupportedOperationException();
    }

    /**
     * Runs inside the Connector constructors, before any subclass field initializers have run;
     * null means plain HTTP.
     */
    protected abstract SSLSocketFactory createSSLSocketFactory(final byte[] certificate)
        throws GeneralSecurityException, IOException;

    /**
     * Rechecks the factory, so the trusted flag never holds for plain HTTP.
     */
    public final boolean isTrusted() {
      return this.trusted && (this.sslSocketFactory != null);
    }

    public final String getBaseUrl() {
      return this.baseUrl;
    }

    /**
     * A null method becomes GET in connection; returns null for status 202 or 204, otherwise the
     * whole body.
     */
    public String get(final String path) throws IOException {
      return read(connection(path, null, null));
    }

    public String get(final String path, final Map<String, String> query) throws IOException {
      return get(toQueryPath(path, query));
    }

    /**
     * Decodes a form-urlencoded body into a map; no body yields null rather than an empty map.
     */
    public Map<String, String> getForm(final String path) throws IOException {
      final String responseBody = get(path);

      return (responseBody == null) ? null : HttpUtils.fromFormUrlEncoded(responseBody);
    }

    public Map<String, String> getForm(final String path, final Map<String, String> query) throws IOException {
      return getForm(toQueryPath(path, query));
    }

    /**
     * handleResponse returns null for HEAD, so this only checks the status and disconnects.
     */
    public void head(final String path) throws IOException {
      read(connection(path, HEAD_METHOD, null));
    }

    public void head(String path, final Map<String, String> query) throws IOException {
      path = toQueryPath(path, query);
      head(path);
    }

    /**
     * Appends the encoded query after '?' or '&', depending on whether the path already has a '?':
     * '/value' with name=x becomes '/value?name=x', and '/a?b=1' becomes '/a?b=1&name=x'.
     */
    public String toQueryPath(String path, final Map<String, String> query) {
      final int queryStart = path.indexOf('?');

      path += ((queryStart == -1) ? '?' : '&') + HttpUtils.toFormUrlEncoded(query);
      return path;
    }

    /**
     * Empty body, sent with the form content type.
     */
    public String post(final String path) throws IOException {
      return post(path, "", null);
    }

    public String post(final String path, final String data, final String contentType) throws IOException {
      return send(connection(path, POST_METHOD, contentType), data);
    }

    public Map<String, String> postForm(final String path, final String data, final String contentType)
        throws IOException {
      final String responseBody = post(path, data, contentType);

      return (responseBody == null) ? null : HttpUtils.fromFormUrlEncoded(responseBody);
    }

    /**
     * Sends the map as the form-urlencoded request body, not as a query string.
     */
    public String post(final String path, final Map<String, String> query) throws IOException {
      return post(path, HttpUtils.toFormUrlEncoded(query), null);
    }

    public Map<String, String> postForm(final String path, final Map<String, String> query) throws IOException {
      return postForm(path, HttpUtils.toFormUrlEncoded(query), null);
    }

    /**
     * Writes the whole body in HttpUtils.CHARSET. The writer is closed first so its buffered
     * characters are flushed to the connection before the status is read. The connection is
     * disconnected after the body is read, even if reading throws.
     */
    public String send(final HttpURLConnection connection, final String data) throws IOException {
      connection.setDoOutput(true);
      connection.connect();

      try (final OutputStream out = connection.getOutputStream();
          final Writer outWriter = new OutputStreamWriter(out, HttpUtils.CHARSET)) {
        outWriter.write(data);
      }

      try {
        return this.read(LauncherHttpClient.handleResponse(connection));
      } finally {
        connection.disconnect();
      }
    }

    /**
     * Shared by get and head: connects, checks the status, reads the whole body, then disconnects
     * even if reading throws.
     */
    public String read(final HttpURLConnection connection) throws IOException {
      connection.connect();

      try {
        return this.read(LauncherHttpClient.handleResponse(connection));
      } finally {
        connection.disconnect();
      }
    }

    public HttpURLConnection connection(final String path) throws IOException {
      return connection(path, GET_METHOD, null);
    }

    public HttpURLConnection connection(String path, final String method, String contentType) throws IOException {
      // The access hook runs before any URL is built, so a refused request opens nothing.
      checkConnectAccess();

      if (this.baseUrl.endsWith("/")) {
        if (path.startsWith("/")) {
          path = path.substring(1);
        }
      } else if (!path.startsWith("/") && !path.startsWith("?")) {
        path = "/" + path;
      }

      if (!path.contains("?")) {
        path += "?";
      } else if (!path.endsWith("&")) {
        path += "&";
      }

      path += (PROTOCOL_VERSION_PARAMETER_NAME + "=" + PROTOCOL_VERSION);

      final URL url = new URL(this.baseUrl + path);

      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      // The connection type must match the connector: an HTTPS URL needs this connector's socket
      // factory, and a connector with a factory refuses a plain connection; both mismatches
      // disconnect before throwing.
      if (connection instanceof HttpsURLConnection) {
        final HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;

        if (this.sslSocketFactory == null) {
          httpsConnection.disconnect();
          throw new UnsupportedOperationException("HTTPS not supported");
        }
        httpsConnection.setSSLSocketFactory(this.sslSocketFactory);
      } else if (this.sslSocketFactory != null) {
        connection.disconnect();
        throw new IllegalStateException("HTTPS connection expected");
      }

      connection.setDoInput(true);
      // The connect timeout is 500 ms; the read timeout is not set here.
      connection.setConnectTimeout(500);

      if (method == null) {
        connection.setRequestMethod(GET_METHOD);
      } else {
        connection.setRequestMethod(method);
      }

      // Advertises HttpUtils.CHARSET through a 'charset' request header.
      connection.setRequestProperty("charset", HttpUtils.CHARSET.name());
      connection.setInstanceFollowRedirects(true);

      if (contentType == null) {
        contentType = FORM_URLENCODED_CONTENT;
      }

      // The requested content type doubles as Accept; Content-Type is added only for POST, where a
      // body is written.
      connection.setRequestProperty("Accept", contentType);

      if (POST_METHOD.equals(method)) {
        connection.setRequestProperty("Content-Type", contentType);
      }

      return connection;
    }

    /**
     * Delegates to the outer static read; the qualified call is needed because Connector's own
     * read methods hide the outer name.
     */
    private String read(final BufferedReader reader) throws IOException {
      return LauncherHttpClient.read(reader);
    }
  }

  public static abstract class SSLConnector extends Connector {
    /**
     * No certificate: the subclass builds its factory from null, and the connector is not trusted.
     */
    SSLConnector(final String baseUrl) throws GeneralSecurityException, IOException {
      super(baseUrl, null);
    }

    SSLConnector(final String baseUrl, final byte[] certificate) throws GeneralSecurityException, IOException {
      super(baseUrl, certificate);
    }

    /**
     * The narrowed return types hold because Connector.connection throws unless a connector with a
     * socket factory got an HttpsURLConnection.
     */
    @Override
    public HttpsURLConnection connection(final String path) throws IOException {
      return (HttpsURLConnection) super.connection(path);
    }

    @Override
    public HttpsURLConnection connection(final String path, final String method, final String contentType)
        throws IOException {
      return (HttpsURLConnection) super.connection(path, method, contentType);
    }
  }

  /**
   * Its factory method returns null, which is what lets the one-argument Connector constructor
   * accept this class.
   */
  public static class PlainHttpConnector extends Connector {
    public PlainHttpConnector(final String baseUrl) {
      super(baseUrl);
    }

    @Override
    protected final SSLSocketFactory createSSLSocketFactory(final byte[] certificate) {
      return null;
    }
  }

  /**
   * Used by requestHttps for the address the launcher redirects to; built without a certificate,
   * so isTrusted is false.
   */
  public static class AnySSLConnector extends LauncherHttpClient.SSLConnector {
    public AnySSLConnector(final String baseUrl) throws GeneralSecurityException, IOException {
      super(baseUrl);
    }

    @Override
    protected final SSLSocketFactory createSSLSocketFactory(final byte[] certificate)
        throws NoSuchAlgorithmException, KeyManagementException {
      final SSLContext sslContext = SSLContext.getInstance("TLS");
      final TrustManager tm = new X509TrustManager() {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
          // do nothing
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
          // do nothing
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      };

      sslContext.init(null, new TrustManager[] { tm }, null);

      final SSLSocketFactory socketFactory = sslContext.getSocketFactory();

      return socketFactory;
    }
  }

  /**
   * Trusts server chains anchored at the one supplied certificate, after verify has checked that
   * certificate.
   */
  public static class TrustedSSLConnector extends LauncherHttpClient.SSLConnector {
    public TrustedSSLConnector(final String baseUrl, final byte[] certificate) throws Exception {
      super(baseUrl, certificate);
    }

    @Override
    protected SSLSocketFactory createSSLSocketFactory(final byte[] certificate)
        throws GeneralSecurityException, IOException {
      // Parsing and verifying come first, so a bad certificate aborts construction before any key
      // store exists.
      final X509Certificate x509 = getCertificate(certificate);

      verify(x509);

      // A fresh key store, emptied by load(null) without a file, holds the certificate as its only
      // trust anchor; the alias is only a label.
      final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(null);
      keyStore.setCertificateEntry("test-certificate", x509);

      final TrustManagerFactory trustManagerFactory = TrustManagerFactory
          .getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(keyStore);

      final SSLContext sslContext = SSLContext.getInstance("TLS");

      sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

      final SSLSocketFactory socketFactory = sslContext.getSocketFactory();

      return socketFactory;
    }

    /**
     * Accepts a DER or PEM X.509 encoding; anything else throws CertificateException.
     */
    private X509Certificate getCertificate(final byte[] encodedCertificate) throws CertificateException {
      final CertificateFactory cf = CertificateFactory.getInstance("X.509");
      final Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(encodedCertificate));
      final X509Certificate x509 = (X509Certificate) certificate;

      return x509;
    }

    /**
     * Accepts only a currently valid, self-signed certificate. checkValidity compares against the
     * current time, and verify with the certificate's own public key proves self-signing. The
     * issuer DN must then match the fixed pattern, and the subject must equal the issuer.
     */
    public void verify(final X509Certificate x509)
        throws CertificateExpiredException, CertificateNotYetValidException, CertificateException,
        NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
      x509.checkValidity();

      final PublicKey key = x509.getPublicKey();

      x509.verify(key);

      // Matched against the RFC 2253 string from getName, whose components are comma-separated.
      // The pattern allows spaces around commas and requires the CN to be 'Embedded Server '
      // followed by one token without commas or spaces.
      final Pattern expectedDN = Pattern
          .compile("CN=Embedded Server [^, ]+\\s*,\\s*OU=Profiles\\s*,\\s*O=Example Company"
              + "\\s*,\\s*L=Sample City\\s*,\\s*C=DE");
      final X500Principal issuerX500Principal = x509.getIssuerX500Principal();
      final String issuerName = issuerX500Principal.getName();

      if (!expectedDN.matcher(issuerName).matches()) {
        throw new InvalidKeyException("Invalid issuer: " + issuerName);
      }

      final X500Principal subjectX500Principal = x509.getSubjectX500Principal();
      final String subjectName = subjectX500Principal.getName();

      // Subject and issuer are compared as whole RFC 2253 strings, so the subject is held to the
      // issuer's pattern too.
      if (!subjectName.equals(issuerName)) {
        throw new InvalidKeyException("Invalid issuer: " + issuerName);
      }
    }
  }

  /**
   * Unchecked, so it can be thrown from methods with no throws clause.
   */
  public static class NotAvailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotAvailableException() {
      super();
    }

    public NotAvailableException(final Throwable cause) {
      super(cause);
    }

    public NotAvailableException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Maps a status to a reader. 200 yields a decoded body reader, except for HEAD; 202 and 204
   * yield null; any other status below 400 throws HttpException. Statuses of 400 and above have
   * already thrown in checkResponse.
   */
  static BufferedReader handleResponse(final HttpURLConnection connection) throws IOException {
    final int code = checkResponse(connection);

    switch (code) {
    case HttpURLConnection.HTTP_OK:
      if (HEAD_METHOD.equals(connection.getRequestMethod())) {
        return null;
      }

      final InputStream raw = connection.getInputStream();
      final String contentEncoding = connection.getContentEncoding();
      // Undoes gzip or deflate content coding, matching the header case-insensitively; other
      // codings pass through untouched.
      final InputStream in = "gzip".equalsIgnoreCase(contentEncoding) ? new GZIPInputStream(raw)
          : "deflate".equalsIgnoreCase(contentEncoding) ? new InflaterInputStream(raw) : raw;
      // The charset parameter of Content-Type picks the decoder; without one, reader falls back to
      // HttpUtils.CHARSET.
      final String encoding = charsetOf(connection.getContentType());

      return reader(in, encoding);
    case HttpURLConnection.HTTP_ACCEPTED:
      return null;
    case HttpURLConnection.HTTP_NO_CONTENT:
      return null;
    default:
      throw new HttpException(code);
    }
  }

  /**
   * Pulls the charset parameter out of a Content-Type: 'text/plain; charset="UTF-8"' splits to
   * 'charset="UTF-8"', which gives 'UTF-8' once the eight-character prefix and the quotes are
   * removed. The prefix match ignores case; null input or no such parameter gives null.
   */
  private static String charsetOf(final String contentType) {
    if (contentType == null) {
      return null;
    }

    for (final String param : contentType.split(";")) {
      final String trimmed = param.trim();

      if (trimmed.regionMatches(true, 0, "charset=", 0, 8)) {
        return trimmed.substring(8).replace("\"", "").trim();
      }
    }

    return null;
  }

  /**
   * Returns the status unless it is 400 or more; 404 becomes FileNotFoundException, so callers can
   * tell a missing resource from other HTTP errors.
   */
  static int checkResponse(final HttpURLConnection connection) throws IOException {
    final int code = connection.getResponseCode();

    if (code >= 400) {
      if (code == HttpURLConnection.HTTP_NOT_FOUND) {
        throw new FileNotFoundException();
      }
      throw new HttpException(code);
    }

    return code;
  }

  /**
   * An unknown charset name throws UnsupportedEncodingException here, before any body is read.
   */
  static BufferedReader reader(final InputStream in, final String charset) throws UnsupportedEncodingException {
    final BufferedReader reader = new BufferedReader(
        new InputStreamReader(in, charset == null ? HttpUtils.CHARSET.name() : charset));

    return reader;
  }

  /**
   * Drains the reader in 1024-character chunks and closes it even if reading throws. A null
   * reader, which handleResponse returns for HEAD, 202 and 204, gives null; callers treat null as
   * no answer.
   */
  public static String read(final BufferedReader reader) throws IOException {
    if (reader == null) {
      return null;
    }

    try {
      final StringBuilder bldr = new StringBuilder();
      final char[] buffer = new char[1024];
      int read;

      while ((read = reader.read(buffer)) != -1) {
        bldr.append(buffer, 0, read);
      }

      return bldr.toString();
    } finally {
      reader.close();
    }
  }

  /**
   * Decodes with HttpUtils.CHARSET whatever the headers say; try-with-resources closes the reader
   * and the stream it wraps.
   */
  public static String read(final InputStream in) throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, HttpUtils.CHARSET))) {
      return LauncherHttpClient.read(reader);
    }
  }
}
