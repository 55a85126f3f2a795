/*
 * Asks the server whether the logged-in account has extended functionality, with a GET to
 * "auth/account/extended". execute refuses to run without a logged-in session. The response is
 * parsed as form-urlencoded pairs, and the result is stored on the application before it is
 * returned.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.client.fluent.Request;

public class CheckExtendedFunctionalityRequest extends RequestTemplate<Boolean> {

  private String email;

  public CheckExtendedFunctionalityRequest(HttpRequestContext requestContext) {
    super(requestContext, "auth/account/extended");
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Get(uri);
  }

  @Override
  public Boolean execute() throws IOException {
    // Checked before any network call, so a logged-out session never reaches the server.
    if (!getApplication().isSessionLoggedIn()) {
      throw new IOException("Cannot check extended functionality without being logged in");
    }
    return super.execute();
  }

  @Override
  protected Boolean handleEntity(BufferedReader reader) throws IOException {
    Map<String, String> properties = HttpUtils.fromFormUrlEncoded(IOUtils.get().readStringFromStream(reader));
    // Only the exact value "true" under the key as written here enables it; a missing key or any
    // other value gives false.
    boolean extended = "true".equals(properties.get("extendedFunctinality"));
    getApplication().setExtendedFunctionalityForUser(extended);
    return extended;
  }

  public String getEmail() {
    return email;
  }

  public CheckExtendedFunctionalityRequest setEmail(String email) {
    this.email = email;
    return this;
  }

}
