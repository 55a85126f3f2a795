/*
 * Removes every feature stored for the user on the server with a DELETE to
 * "secure/feature/delete". Any response that reaches the handlers yields true, either with no body
 * or after the body is drained and closed.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * Deletes all features of a User from the Server
 */
public class DeleteAllFeaturesRequest extends RequestTemplate<Boolean> {

  public DeleteAllFeaturesRequest(HttpRequestContext requestContext) {
    super(requestContext, "secure/feature/delete");
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Delete(uri);
  }

  @Override
  protected Boolean handleEntity(BufferedReader reader) throws IOException {
    // The whole body is read before the reader is closed.
    IOUtils.get().exhaust(reader);
    reader.close();
    return true;
  }

  @Override
  protected Boolean handleEmptyResponse() throws IOException {
    return true;
  }
}
