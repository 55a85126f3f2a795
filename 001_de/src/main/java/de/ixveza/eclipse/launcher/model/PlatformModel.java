package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.ApplicationInterface;

import java.util.List;

/**
 * The platform part of the launcher's model (proxy and trust store settings); Model extends it.
 */
public class PlatformModel extends Node {

  private static final long serialVersionUID = 1L;
  private transient ApplicationInterface application;
  private ProxyContext proxyContext;
  @Deprecated
  private List<ProxyCredentials> proxyCredentials;
  private KeyStoreSettings keyStoreSettings;

  /**
   * Created lazily under the instance lock, so concurrent callers share the same context.
   */
  public synchronized ProxyContext getProxyContext() {
    if (proxyContext == null) {
      proxyContext = new ProxyContext();
    }
    return proxyContext;
  }

  @Deprecated
  public synchronized List<ProxyCredentials> getProxyCredentials() {
    if (proxyCredentials != null) {
      getProxyContext().setCredentials(proxyCredentials);
      proxyCredentials = null;
    }
    return getProxyContext().getCredentials();
  }

  /**
   * @return the application
   */
  public ApplicationInterface getApplication() {
    return application;
  }

  /**
   *
   * @param application
   *          the application to set
   */
  public void setApplication(ApplicationInterface application) {
    this.application = application;
  }

  /**
   * The root of the model tree.
   */
  @Override
  protected Node getParent() {
    return null;
  }

  /**
   * @return the keyStoreSettings
   */
  public KeyStoreSettings getKeyStoreSettings() {
    if (keyStoreSettings == null) {
      keyStoreSettings = new KeyStoreSettings();
    }
    return keyStoreSettings;
  }

}
