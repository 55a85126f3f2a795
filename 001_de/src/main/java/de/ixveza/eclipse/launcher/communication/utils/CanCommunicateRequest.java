/*
 * Probes the communication server with a GET to the root of the application's protocol, server and
 * port, and reports whether the status was below 300. The status handler records the result in the
 * connected flag before the base handling runs. The empty and non-empty response paths both return
 * that flag, draining any body first.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.fluent.Request;

public class CanCommunicateRequest extends RequestTemplate<Boolean> {

  private boolean connected;

  public CanCommunicateRequest(HttpRequestContext requestContext) {
    super(requestContext, requestContext.getApplication().getCommunicationProtocol() + "://" + requestContext.getApplication().getCommunicationServerAndPort() + "/");
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Get(uri);
  }

  @Override
  protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
    // Any status under 300 counts as connected. The flag is set before the base call, so it holds
    // even if that call throws.
    if (statusCode < 300) {
      this.setConnected(true);
    } else {
      this.setConnected(false);
    }
    super.handleResponseStatus(statusCode, reasonPhrase, entity);
  }

  @Override
  protected Boolean handleEmptyResponse() {
    return this.isConnected();
  }

  @Override
  protected Boolean handleEntity(BufferedReader reader) throws IOException {
    IOUtils.get().exhaust(reader);
    return this.isConnected();
  }

  public boolean isConnected() {
    return connected;
  }

  public CanCommunicateRequest setConnected(boolean connected) {
    this.connected = connected;
    return this;
  }

}
