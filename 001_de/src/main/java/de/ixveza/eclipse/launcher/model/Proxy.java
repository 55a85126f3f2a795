package de.ixveza.eclipse.launcher.model;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Proxy.Type;

public class Proxy implements Serializable {

  private static final long serialVersionUID = 1L;

  private ProxyCredentials proxyCredentials;
  private String port;
  private String host;
  private Type type;

  /**
   * @return the proxyCredentials
   */
  public ProxyCredentials getProxyCredentials() {
    if (proxyCredentials == null) {
      return new ProxyCredentials();
    }
    return proxyCredentials;
  }

  /**
   * @param proxyCredentials
   *          the proxyCredentials to set
   */
  public void setProxyCredentials(ProxyCredentials proxyCredentials) {
    this.proxyCredentials = proxyCredentials;
  }

  /**
   * @return the port
   */
  public String getPort() {
    return port;
  }

  /**
   * @return the port
   */
  public int getPortAsInt() {
    // Throws NumberFormatException when the port is null or not numeric; "3128" gives 3128.
    return Integer.valueOf(getPort());
  }

  /**
   * @param port
   *          the port to set
   */
  public void setPort(int port) {
    setPort(String.valueOf(port));
  }

  /**
   * @param port
   *          the port to set
   */
  public void setPort(String port) {
    this.port = port;
  }

  /**
   * @return the host
   */
  public String getHost() {
    return host;
  }

  /**
   * @param host
   *          the host to set
   */
  public void setHost(String host) {
    this.host = host;
  }

  /**
   * @return the type
   */
  public Type getType() {
    return type;
  }

  /**
   * @param type
   *          the type to set
   */
  public void setType(Type type) {
    this.type = type;
  }

  /**
   * Requires port, host and stored credentials; the type is not checked.
   */
  public boolean isSet() {
    if (port != null && host != null && proxyCredentials != null) {
      return true;
    }
    return false;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

}
