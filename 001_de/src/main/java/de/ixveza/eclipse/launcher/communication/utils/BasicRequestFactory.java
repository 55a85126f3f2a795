/*
 * Holds the HTTP request context that every request it creates is built on. It also offers helpers
 * to resolve redirect chains and to create download and input-draining requests. prepare delegates
 * to the context, and the platform subclass extends it. The download overloads all end in the
 * seven-argument one. The shorter ones supply the template's default read timeout, zero retries
 * and an octet-stream accept type.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

public class BasicRequestFactory {

  /**
   * Set once in the constructor and handed to each created request.
   */
  protected final HttpRequestContext requestContext;

  public BasicRequestFactory(HttpRequestContext context) {
    super();
    this.requestContext = context;
  }

  public BasicRequestFactory(ApplicationInterface application) {
    this(application.getRequestContext());
  }

  public HttpRequestContext getRequestContext() {
    return requestContext;
  }

  public void prepare() {
    getRequestContext().prepare();
  }

  /**
   * Sends a HEAD request and returns the last redirect target, or the request URI when no redirect
   * happened; a chain from A to B to C yields C. Any failure is logged as WARNING and yields null
   * instead of an exception, so callers must check for null.
   */
  public URL followRedirects(String url) throws IOException {
    URL finalUrl = null;
    // try-with-resources closes the client even when execute throws.
    try (CloseableHttpClient redirectClient = getRequestContext().createHttpClient()) {
      getRequestContext().prepareProxy();

      HttpClientContext context = HttpClientContext.create();
      HttpHead head = new HttpHead(url);
      redirectClient.execute(head, context);

      List<URI> redirectLocations = context.getRedirectLocations();
      // HttpClient records each followed redirect in the context; null or empty means the HEAD got
      // its final answer directly.
      if (redirectLocations == null || redirectLocations.isEmpty()) {
        finalUrl = head.getURI().toURL();
      } else {
        finalUrl = redirectLocations.get(redirectLocations.size() - 1).toURL();
      }
    } catch (Exception e) {
      getRequestContext().getApplication().log(Level.WARNING, "Failed trying to follow a redirect", e);
    }
    return finalUrl;
  }

  public DownloadToFileRequest createDownloadToFileRequest(String url, File localFile, boolean loginRequired, ProgressCallback callback) {
    return createDownloadToFileRequest(url, localFile, loginRequired, RequestTemplate.DEFAULT_READ_TIMEOUT, 0, callback, ContentType.APPLICATION_OCTET_STREAM.getMimeType());
  }

  public DownloadToFileRequest createDownloadToFileRequest(String url, File localFile, boolean loginRequired, int readTimeout, int retries, ProgressCallback callback) {
    return createDownloadToFileRequest(url, localFile, loginRequired, readTimeout, retries, callback, ContentType.APPLICATION_OCTET_STREAM.getMimeType());
  }

  public DownloadToFileRequest createDownloadToFileRequest(String url, File localFile, boolean loginRequired, ProgressCallback callback, String accept) {
    return createDownloadToFileRequest(url, localFile, loginRequired, RequestTemplate.DEFAULT_READ_TIMEOUT, 0, callback, accept);
  }

  /**
   * Every other overload ends here with explicit values; a retries value of 0 is what the shorter
   * overloads pass.
   */
  public DownloadToFileRequest createDownloadToFileRequest(String url, File localFile, boolean loginRequired, int readTimeout, int retries, ProgressCallback callback, String accept) {
    // The read timeout is set outside the chain, because its setter returns the base type.
    DownloadToFileRequest downloadToFileRequest = new DownloadToFileRequest(getRequestContext(), url)
            .setLocalFile(localFile)
            .setLoginRequired(loginRequired)
            .setRetries(retries)
            .setCallback(callback)
            .setAccept(accept);
    downloadToFileRequest.setReadTimeout(readTimeout);
    return downloadToFileRequest;
  }

  public ExhaustInputRequest createExhaustInputRequest(String url) {
    return new ExhaustInputRequest(getRequestContext(), url);
  }

}
