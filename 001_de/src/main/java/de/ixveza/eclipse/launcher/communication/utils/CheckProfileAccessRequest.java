/*
 * Checks that a profile exists on the server and that the current user may reach it, by sending a
 * HEAD request to the profile's get path. A 401 or 403 raised by the base execution becomes false,
 * and any other HTTP error is rethrown. A successful response yields true whether or not a body
 * arrives, and any body is drained first.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Request;

/**
 * Verifies if a profile exists online and is accessable by the user. Throws an
 * exception if the call fails
 */
public class CheckProfileAccessRequest extends RequestTemplate<Boolean> {

  private String id;

  public CheckProfileAccessRequest(HttpRequestContext requestContext, String id) {
    // The id is concatenated into the path without encoding, so it must be a valid path segment; a
    // null id gives "profile/null/get".
    super(requestContext, "secure/eclipse/profile/" + id + "/get");
    this.setId(id);
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Head(uri);
  }

  @Override
  public Boolean execute() throws IOException {
    try {
      return super.execute();
    } catch (HttpResponseException ex) {
      // Only the authorization statuses map to false; any other status, such as 404 for a missing
      // profile, propagates.
      if (ex.getStatusCode() == 401 || ex.getStatusCode() == 403) {
        return false;
      }
      throw ex;
    }
  }

  @Override
  protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
    super.handleResponseStatus(statusCode, reasonPhrase, entity);
  }

  @Override
  protected Boolean handleEmptyResponse() {
    return true;
  }

  @Override
  protected Boolean handleEntity(BufferedReader reader) throws IOException {
    IOUtils.get().exhaust(reader);
    return true;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

}
