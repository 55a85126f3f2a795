/*
 * Decides at runtime whether native Windows authentication can be used and, if so, supplies one
 * interceptor that swaps in a native client builder and wraps the default credentials provider. A
 * shared static flag records the outcome of each attempt, so that once any lookup or call fails,
 * every later path skips the native route and returns its input unchanged. The interceptor is
 * created lazily on the first getInterceptors call and reused afterwards.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.communication.proxy.ProxyConfigurer;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Reflectively configures the HTTP client to handle platform-dependent authentication if available.
 * Uses {@code org.apache.http.impl.client.WinHttpClients} looked up at runtime.
 * Only available on Windows.
 */
public class ReflectiveWinClientConfigurer extends HttpClientConfigurer {

	/**
	 * Null means not yet tried, false means unavailable and never retried, and true means a native
	 * builder or provider was created; it is static, so all instances share it.
	 */
	private static Boolean winClientAvailable;

	static {
		// Non-Windows hosts are marked unavailable at class load, so create returns null without
		// any reflective lookup.
		if (!OSUtils.get().IS_OS_WINDOWS)
			winClientAvailable = false;
	}

	private static final class ReflectiveWinClientInterceptor implements ConfigurerInterceptor {

		private final Method winFactoryMethod;
		private final Constructor<? extends CredentialsProvider> winCredentialsProviderConstructor;

		private ReflectiveWinClientInterceptor(Method winFactoryMethod,
				Constructor<? extends CredentialsProvider> winCredentialsProviderConstructor) {
			this.winFactoryMethod = winFactoryMethod;
			this.winCredentialsProviderConstructor = winCredentialsProviderConstructor;
		}

		/**
		 * Creates a new ReflectiveWinClientInterceptor or null as indicator that no WinHttpClients are available
		 * @return the new ReflectiveWinClientInterceptor or null
		 */
		public static ReflectiveWinClientInterceptor create() {
			if (Boolean.FALSE.equals(winClientAvailable))
				return null;

			try {
				Class<?> winFactoryClass = Class.forName("org.apache.http.impl.client.WinHttpClients");
				Class<? extends CredentialsProvider> winCredentialsProviderClass = Class
						.forName("org.apache.http.impl.auth.win.WindowsCredentialsProvider")
						.asSubclass(CredentialsProvider.class);
				Constructor<? extends CredentialsProvider> winCredentialsProviderConstructor = winCredentialsProviderClass
						.getConstructor(CredentialsProvider.class);

				// Check dependencies
				Class.forName("com.sun.jna.Version");
				Class.forName("com.sun.jna.platform.win32.Secur32Util");

				// The no-argument static factory is resolved now and invoked later in
				// interceptClientBuilder.
				Method customFactoryMethod = winFactoryClass.getMethod("custom");
				return new ReflectiveWinClientInterceptor(customFactoryMethod, winCredentialsProviderConstructor);
			} catch (Exception | UnsatisfiedLinkError e) {
				// Any failure, including UnsatisfiedLinkError from native loading, disables native
				// authentication; this is the only path besides the early return where null comes
				// back.
				winClientAvailable = false;
				LogManager.get().log(Level.INFO, "Native Windows authentication not available", e);
			}
			return null;
		}

		@Override
		public HttpClientBuilder interceptClientBuilder(HttpClientBuilder builder) {
			if (Boolean.FALSE.equals(winClientAvailable))
				return builder;
			try {
				// The null receiver is used because the factory is static; the builder passed in
				// is replaced, not changed, so settings made on it before this call are not
				// carried over.
				HttpClientBuilder winBuilder = (HttpClientBuilder) winFactoryMethod.invoke(null);
				winClientAvailable = true;
				return winBuilder;
			} catch (Exception | UnsatisfiedLinkError e) {
				winClientAvailable = false;
				LogManager.get().log(Level.INFO, "Native Windows authentication not available", e);
				return builder;
			}
		}

		@Override
		public CredentialsProvider interceptDefaultCredentialsProvider(CredentialsProvider credentialsProvider) {
			if (Boolean.FALSE.equals(winClientAvailable))
				return credentialsProvider;
			try {
				// The given provider is passed to the native provider's constructor rather than
				// discarded.
				CredentialsProvider winCredentialsProvider = winCredentialsProviderConstructor
						.newInstance(credentialsProvider);
				winClientAvailable = true;
				return winCredentialsProvider;
			} catch (Exception | UnsatisfiedLinkError e) {
				winClientAvailable = false;
				LogManager.get().log(Level.INFO, "Native Windows authentication not available", e);
				return credentialsProvider;
			}
		}
	}

	private ConfigurerInterceptor winInterceptor;

	/**
	 * Creates a new ReflectiveWinClientConfigurer.
	 * @param proxyConfigurer the proxy configurer to add to the client
	 */
	public ReflectiveWinClientConfigurer(ProxyConfigurer proxyConfigurer) {
		super(proxyConfigurer);
	}

	/**
	 * {@inheritDoc}
	 * Contains a {@link ReflectiveWinClientInterceptor} if WinHttpClients are available.
	 */
	@Override
	protected List<ConfigurerInterceptor> getInterceptors() {
		// After a failed create the flag is false, so creation is not retried and an empty list is
		// returned.
		if (winInterceptor == null && !Boolean.FALSE.equals(winClientAvailable))
			winInterceptor = ReflectiveWinClientInterceptor.create();
		return winInterceptor == null ? Collections.<ConfigurerInterceptor>emptyList() : Collections.singletonList(winInterceptor);
	}

}
