/*
 * Requests a temporary token from "auth/token/temp" with a form-encoded POST that carries the
 * token stored in this object. execute refuses to send anything unless the session is logged in
 * and has a session token. The response is parsed as form data, and its "token" value replaces the
 * stored token and is returned. The same field therefore holds the token sent before the call and
 * the temporary token after it.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class GetTemporaryTokenRequest extends RequestTemplate<String> {

  /**
   * Set through setToken before execute for the request body, and overwritten with the server's
   * answer by handleEntity.
   */
  private String token;

  public GetTemporaryTokenRequest(HttpRequestContext requestContext) {
    super(requestContext, "auth/token/temp");
  }

  @Override
  protected Request createRequest(URI uri) {
    Request request = Request.Post(uri);
    // The form content type is set both on the request header and on the entity itself.
    request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString());
    StringEntity entity = new StringEntity("token=" + getToken(), StandardCharsets.UTF_8);
    entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
    request.body(entity);
    return request;
  }

  @Override
  public String execute() throws IOException {
    // Both checks run before super.execute, so a missing login or session token fails with an
    // IOException and no network call.
    if (!getApplication().isSessionLoggedIn()) {
      throw new IOException("Cannot get Temporary Token without being logged in");
    }
    if (getApplication().getSessionToken() == null) {
      throw new IOException("A Session Token is needed to get a Temporary Token");
    }
    return super.execute();
  }

  @Override
  protected String handleEntity(final BufferedReader reader) throws IOException {
    // Reads the whole body as one form-encoded string. If the response has no "token" key, the
    // stored token becomes null.
    setToken(HttpUtils.fromFormUrlEncoded(IOUtils.get().readStringFromStream(reader)).get("token"));
    return getToken();
  }

  public String getToken() {
    return token;
  }

  public GetTemporaryTokenRequest setToken(String token) {
    this.token = token;
    return this;
  }

}
