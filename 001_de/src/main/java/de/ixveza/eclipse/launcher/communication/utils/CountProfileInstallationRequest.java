/*
 * Reports one profile installation outcome to the server with a POST. The profile id, a client
 * identifier and the success flag are placed into the URL template. The client identifier is the
 * analytics client id from the application model, read when the URI is built. execute lets no
 * exception escape: each is logged at INFO and turned into false, so callers never see tracking
 * errors.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;

/**
 * Counts if a profile has been installed on a client and if this installation failed or not
 */
public class CountProfileInstallationRequest extends RequestTemplate<Boolean> {
  /**
   * Both values must be set through the chained setters before execute, because they are read only
   * while the URI is built.
   */
  private String id;
  private boolean success;

  public CountProfileInstallationRequest(HttpRequestContext requestContext) {
    super(requestContext, "secure/eclipse/profile/{0}/install?identifier={1}&success={2}");
  }

  @Override
  protected Request createRequest(URI uri) {
    // No entity is attached, so the form-encoded content type describes an empty body and the data
    // travels in the query string.
    Request request = Request.Post(uri);
    request.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
    return request;
  }

  @Override
  protected String createRequestUri() {
    String userUuid = getApplication().getModel().getGoogleAnalyticsCid();
    // Arguments are passed in the order of the template's {0}, {1} and {2}: id, client identifier,
    // success flag.
    return resolveUri(getId(), userUuid, getSuccess());
  }

  @Override
  public Boolean execute() throws IOException {
    try {
      return super.execute();
    } catch (Exception e) {
      getApplication().log(Level.INFO, "Failed to track profile installation. Id: {0}. Success: {1}", getId(), getSuccess(), e);
      return false;
    }
  }

  @Override
  protected Boolean handleEmptyResponse() {
    return true;
  }

  @Override
  protected Boolean handleEntity(BufferedReader reader) throws IOException {
    // The body is not read; closing the reader discards it, and any response that gets this far
    // counts as recorded.
    reader.close();
    return true;
  }

  public String getId() {
    return id;
  }

  public CountProfileInstallationRequest setId(String id) {
    this.id = id;
    return this;
  }

  public boolean getSuccess() {
    return success;
  }

  public CountProfileInstallationRequest setSuccess(boolean success) {
    this.success = success;
    return this;
  }
}
