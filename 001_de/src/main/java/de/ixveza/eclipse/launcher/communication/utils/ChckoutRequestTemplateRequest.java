/*
 * Base for requests that POST a JSON body holding a token to paths under the server base URL plus
 * "/chckout/". Subclasses supply the path. The body is built from getJsonData when the request is
 * created, so setToken must be called before the request runs. The entity handler returns null
 * without reading the response.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public abstract class ChckoutRequestTemplateRequest extends RequestTemplate<String> {

  private String token;

  public ChckoutRequestTemplateRequest(HttpRequestContext requestContext, String url) {
    super(requestContext, url);
  }

  @Override
  protected String getRestBaseUrl() {
    // Relative paths of these requests resolve beneath "/chckout/" on the server base URL instead
    // of the REST base.
    return getRequestContext().getServerBaseUrl() + "/chckout/";
  }

  @Override
  protected Request createRequest(URI uri) {
    Request request = Request.Post(uri);
    request.setHeader("Accept", ContentType.APPLICATION_JSON.toString());
    request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
    // The JSON text is encoded as UTF-8, and the entity's content type repeats the JSON header set
    // above.
    StringEntity entity = new StringEntity(getJsonData(), StandardCharsets.UTF_8);
    entity.setContentType(ContentType.APPLICATION_JSON.toString());
    request.body(entity);
    return request;
  }

  /**
   * Subclasses can override this to send more fields. A null token becomes a JSON null through
   * Gson's addProperty, giving {"token":null}.
   */
  protected String getJsonData() {
    JsonObject json = new JsonObject();
    json.addProperty("token", getToken());
    return json.toString();
  }

  public ChckoutRequestTemplateRequest setToken(String token) {
    this.token = token;
    return this;
  }

  @Override
  protected String handleEntity(BufferedReader reader) throws IOException {
    return null;
  }

  protected String getToken() {
    return token;
  }

}
