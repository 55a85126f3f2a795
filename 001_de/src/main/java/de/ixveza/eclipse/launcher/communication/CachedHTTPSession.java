/*
 * Takes a snapshot of a NanoHTTPD session, including its body, once in the constructor, and then
 * serves it from fields. The session can still be inspected after the original request stream has
 * been read. Later parseBody calls replay the cached form map, and the raw input stream is
 * refused.
 */
package de.ixveza.eclipse.launcher.communication;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CachedHTTPSession implements NanoHTTPD.IHTTPSession {
  
  private final NanoHTTPD.CookieHandler cookieHandler;
  private final Map<String, String> headers;
  private final NanoHTTPD.Method method;
  private final Map<String, String> parms;
  private final Map<String, List<String>> parameters;
  private final String remoteIpAddress;
  private final String remoteHostName;
  private final String queryParameterString;
  private final String uri;
  private final Map<String, String> bodyFormData;
  
  CachedHTTPSession(NanoHTTPD.IHTTPSession originalSession) throws IOException, NanoHTTPD.ResponseException {
    cookieHandler = originalSession.getCookies();
    // The LinkedHashMap copies keep the original iteration order. The getters return these same
    // copies, so a caller's change to a returned map is seen by later getters.
    headers = new LinkedHashMap<>(originalSession.getHeaders());
    method = originalSession.getMethod();
    queryParameterString = originalSession.getQueryParameterString();
    uri = originalSession.getUri();
    bodyFormData = new LinkedHashMap<>();
    // This runs before getParms and getParameters are copied, so those copies hold whatever
    // parsing the body added to the original session's parameters.
    originalSession.parseBody(bodyFormData);
    parms = new LinkedHashMap<>(originalSession.getParms());
    parameters = new LinkedHashMap<>(originalSession.getParameters());
    remoteIpAddress = originalSession.getRemoteIpAddress();
    remoteHostName = originalSession.getRemoteHostName();
  }

  /**
   * There is nothing to process, because the request was fully read when this snapshot was built.
   */
  @Override
  public void execute() throws IOException {
    //not required;
  }

  @Override
  public NanoHTTPD.CookieHandler getCookies() {
    return cookieHandler;
  }

  @Override
  public Map<String, String> getHeaders() {
    return headers;
  }

  @Override
  public InputStream getInputStream() {
    // The body was consumed during construction, so callers must use parseBody or the parameter
    // maps instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public NanoHTTPD.Method getMethod() {
    return method;
  }

  @Override
  public Map<String, String> getParms() {
    return parms;
  }

  @Override
  public Map<String, List<String>> getParameters() {
    return parameters;
  }

  @Override
  public String getRemoteIpAddress() {
    return remoteIpAddress;
  }

  @Override
  public String getRemoteHostName() {
    return remoteHostName;
  }

  @Override
  public String getQueryParameterString() {
    return queryParameterString;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public void parseBody(Map<String, String> files) throws IOException, NanoHTTPD.ResponseException {
    // The body was already read and can be added
    files.putAll(bodyFormData);
  }
}
