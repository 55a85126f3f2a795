package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.communication.proxy.ProxyConfigurer;

import java.util.List;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Component of the centralized {@link HttpClient} configuration mechanism.
 */
@SuppressWarnings("javadoc")
public abstract class HttpClientConfigurer {

  public interface ConfigurerInterceptor {
    @SuppressWarnings("hiding")
    HttpClientBuilder interceptClientBuilder(HttpClientBuilder builder);

    CredentialsProvider interceptDefaultCredentialsProvider(CredentialsProvider credentialsProvider);
  }

  private final ProxyConfigurer proxyConfigurer;

  protected HttpClientConfigurer(ProxyConfigurer proxyConfigurer) {
    this.proxyConfigurer = proxyConfigurer;
  }

  /**
   * Make sure the configuration interceptors are in the same order as they have been when creating the configurers.
   * They will be applied in the natural order and can thus override the behavior defined by other {@link ConfigurerInterceptor ConfigurerInterceptors}.
   */
  protected abstract List<ConfigurerInterceptor> getInterceptors();

  /**
   * Creates a HttpClientBuilder and configures it according to the configuration.
   */
  public HttpClientBuilder createHttpClientBuilder() {
    // Each interceptor gets the builder returned by the one before it and may replace it. Later
    // interceptors therefore override earlier ones. With no interceptors, a plain custom builder
    // is returned.
    HttpClientBuilder builder = HttpClients.custom();
    List<ConfigurerInterceptor> interceptors = getInterceptors();
    for (ConfigurerInterceptor component : interceptors) {
      builder = component.interceptClientBuilder(builder);
    }
    return builder;
  }

  /**
   * Creates a default {@link CredentialsProvider} for this configurer.
   */
  public CredentialsProvider createDefaultCredentialsProvider() {
    // Starts from the proxy credentials provider. Each interceptor may wrap or replace the result
    // of the previous one. With no interceptors, the proxy provider is returned unchanged.
    CredentialsProvider credentialsProvider = getProxyConfigurer().getProxyCredentialsProvider();
    List<ConfigurerInterceptor> interceptors = getInterceptors();
    for (ConfigurerInterceptor component : interceptors) {
      credentialsProvider = component.interceptDefaultCredentialsProvider(credentialsProvider);
    }
    return credentialsProvider;
  }

  public ProxyConfigurer getProxyConfigurer() {
    return proxyConfigurer;
  }

}
