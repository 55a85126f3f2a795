/*
 * Sends GET, HEAD and POST requests to paths under a fixed base URL through HttpURLConnection. It
 * returns the response body as text, or as a map decoded from form-url-encoding. Each constructor
 * ties the URL scheme to whether the subclass supplies an SSL socket factory, and only three named
 * subclasses may be created. A request first goes through connection(), which builds the URL,
 * checks the scheme against the factory and sets timeouts and headers. It then goes through read()
 * or send(), which connect, write any body, and pass the reply to LauncherHttpClient.
 */
package de.ixveza.eclipse.launcher.communication;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connector based on {@link HttpURLConnection}.
 */
public abstract class Connector {
  
  private final SSLSocketFactory sslSocketFactory;
  private final boolean trusted;
  private final String baseUrl;
  /**
   * Both timeouts are in milliseconds and are copied into each connection when it is created, so
   * setters affect only later requests. A read timeout of 0 means no limit for HttpURLConnection.
   */
  private int readTimeout = 0;
  private int connectTimeout = 500;

  Connector(String baseUrl) {
    if(!baseUrl.startsWith("http://")) {
      throw new IllegalArgumentException("Invalid scheme for http url " + baseUrl);
    }
    SSLSocketFactory sslSocketFactory = null;
    try {
      sslSocketFactory = createSSLSocketFactory(null);
    } catch (Exception ex) {
      LogManager.get().log(Level.FINEST, "Error creating SSL socket factory without certificate. Expected a null value", ex);
    }
    if (sslSocketFactory != null){
      throw new IllegalArgumentException("Invalid scheme for https url " + baseUrl);
    }
    checkSubClass(this);
    this.baseUrl = baseUrl;
    this.trusted = false;
    this.sslSocketFactory = null;
  }
  
  Connector(String baseUrl, byte[] certificate) throws GeneralSecurityException, IOException {
    boolean trusted = certificate != null;
    SSLSocketFactory sslSocketFactory = createSSLSocketFactory(certificate);
    if (sslSocketFactory != null) {
      if (!baseUrl.startsWith("https://")){
        throw new IllegalArgumentException("Invalid scheme for https url " + baseUrl);
      }
    } else {
      if (!baseUrl.startsWith("http://")){
        throw new IllegalArgumentException("Invalid scheme for http url " + baseUrl);
      }
    }
    // A certificate only makes sense over TLS, so a trusted connector without a factory is
    // refused.
    if(trusted && sslSocketFactory==null){
      throw new IllegalArgumentException("Cannot trust plain http connection");
    }
    checkSubClass(this);
    this.baseUrl = baseUrl;
    this.sslSocketFactory = sslSocketFactory;
    this.trusted = trusted;
  }

  /**
   * Only PlainHttpConnector, AnySSLConnector and TrustedSSLConnector pass this check. Any other
   * subclass fails construction with UnsupportedOperationException.
   */
  private static void checkSubClass(Object instance) {
    if(instance instanceof PlainHttpConnector) return;
    if(instance instanceof AnySSLConnector) return;
    if(instance instanceof TrustedSSLConnector) return;
    throw new UnsupportedOperationException();
  }
  
  protected abstract SSLSocketFactory createSSLSocketFactory(byte[] certificate) throws GeneralSecurityException, IOException;
  
 
  /**
   * @return <code>true</code> if this connector is a secure connector.
   */
  public final boolean isTrusted() {
    // Both parts are needed. The second constructor guarantees that trusted implies a factory, and
    // the plain constructor always sets trusted to false.
    return trusted && sslSocketFactory != null;
  }
  
  public final String getBaseUrl() {
    return baseUrl;
  }

  /* ****************
   * setters/getters
   */
  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public void setConnectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  
  /*
   * data methods that send/fetch data
   */
  
  public String get(String path) throws IOException {
    return read(connection(path));
  }
  
  public String get(String path, Map<String, String> query) throws IOException {
    return get(toQueryPath(path, query));
  }
  
  public Map<String, String> getForm(String path) throws IOException {
    String responseBody = get(path);
    // This returns null when the body read back is null, instead of decoding it.
    return responseBody==null?null:HttpUtils.fromFormUrlEncoded(responseBody);
  }

  public Map<String, String> getForm(String path, Map<String, String> query) throws IOException {
    return getForm(toQueryPath(path, query));
  }
  
  public void head(String path) throws IOException {
    // The response body is read and thrown away; only the status handling in LauncherHttpClient
    // matters here.
    read(connection(path, "HEAD", null));
  }
  
  public void head(String path, Map<String, String> query) throws IOException {
    path = toQueryPath(path, query);
    head(path);
  }
  
  
  /**
   * The query is appended with '?' or '&', depending on whether the path already has a query. For
   * example, "a" with {x=1} gives "a?x=1", and "a?b=2" gives "a?b=2&x=1".
   */
  public String toQueryPath(String path, Map<String, String> query) {
    int queryStart = path.indexOf('?');
    path += (queryStart==-1)?"?":"&";
    path += HttpUtils.toFormUrlEncoded(query);
    return path;
  }
  
  public String post(String path) throws IOException {
    // This posts an empty body, and the null content type falls back to form-url-encoded in
    // connection().
    return post(path, "", null);
  }
  
  public String post(String path, String data, String contentType) throws IOException {
    return send(connection(path, "POST", contentType), data);
  }
  
  public Map<String, String> postForm(String path, String data, String contentType) throws IOException {
    String responseBody = post(path, data, contentType);
    return responseBody==null?null:HttpUtils.fromFormUrlEncoded(responseBody);
  }

  public String post(String path, Map<String, String> query) throws IOException {
    return post(path, HttpUtils.toFormUrlEncoded(query), null);
  }
  
  public Map<String, String> postForm(String path, Map<String, String> query) throws IOException {
    return postForm(path, HttpUtils.toFormUrlEncoded(query), null);
  }


  public String send(HttpURLConnection connection, String data) throws IOException {
    // Output must be enabled before connecting. The writer is closed before the response is read,
    // which ends the request body.
    connection.setDoOutput(true);
    connection.connect();
    try (OutputStream out = connection.getOutputStream();
        Writer outWriter = new OutputStreamWriter(out, HttpUtils.CHARSET)) {
      outWriter.write(data);
    }
    // Handle the response
    try(BufferedReader reader = LauncherHttpClient.handleResponse(connection)) {
      return read(reader);
    }
  }
  
  public String read(HttpURLConnection connection) throws IOException {
    connection.connect();
    // Handle the response
    try(BufferedReader reader = LauncherHttpClient.handleResponse(connection)) {
      return read(reader);
    }
  }
  
  /*
   * access methods for connection objects (just minimal setup but no connect)
   */
  
  public HttpURLConnection connection(String path) throws IOException {
    return connection(path, "GET", null);
  }
  
  public HttpURLConnection connection(String path, String method, String contentType) throws IOException {
    // This check runs before any URL or connection is created.
    LauncherHttpClient.checkConnectAccess();

    //create own url
    URL url = createUrl(path);
    
    //create connection
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    // The connection is checked against the factory before any settings are applied, so a scheme
    // mismatch throws without the connection having been used.
    checkSSLConnection(connection);
    connection.setDoInput(true);
    connection.setReadTimeout(readTimeout);
    connection.setConnectTimeout(connectTimeout);
    // A null method becomes GET.
    connection.setRequestMethod(method==null?"GET":method);
    connection.setRequestProperty("charset", HttpUtils.CHARSET.name());
    connection.setInstanceFollowRedirects(true);
    // A null content type defaults to form-url-encoded. It is always sent as Accept, but as
    // Content-Type only for POST.
    if(contentType==null) contentType = OomphCommunicationInterface.MIMETYPE_FORM_URLENCODED;
    connection.setRequestProperty("Accept", contentType);
    if ("POST".equals(method))  connection.setRequestProperty("Content-Type", contentType);
    return connection;
  }
  
  private void checkSSLConnection(HttpURLConnection connection) {
    if (connection instanceof HttpsURLConnection) {
      HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
      // An https connection with no factory, or a plain one when a factory exists, is disconnected
      // and rejected.
      if (sslSocketFactory == null) {
        httpsConnection.disconnect();
        throw new UnsupportedOperationException("HTTPS not supported");
      }
      httpsConnection.setSSLSocketFactory(sslSocketFactory);
    } else if (sslSocketFactory != null) {
      connection.disconnect();
      throw new IllegalStateException("HTTPS connection expected");
    }
  }

  private URL createUrl(String path) throws MalformedURLException {
    // Ensure partial
    if(baseUrl.endsWith("/")){
      if(path.startsWith("/")) path = path.substring(1);
    } else {
      if(!path.startsWith("/") && !path.startsWith("?")) path = "/" + path;
    }
    // Ensure query
    if(!path.contains("?")) path += "?";
    else if(!path.endsWith("&")) path += "&";
    // Add standard params
    path += "protocolVersion=1.3.1";
    URL url = new URL(baseUrl + path);
    return url;
  }
  
  private String read(BufferedReader reader) throws IOException {
    return LauncherHttpClient.read(reader);
  }
  
}
