package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.proxy.AbstractProxyChangedListener;
import de.ixveza.eclipse.launcher.communication.proxy.JavaSystemProxyConfigurer;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyConfigurationException;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyConfigurer;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.events.ProxyConfigurationChangedEvent;
import de.ixveza.eclipse.launcher.model.KeyStoreSettings;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.platform.analytics.impl.http.PlatformRedirectStrategy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Context for HTTP requests. This context is long lived and can be "prepared"
 * which means it checks for possible changes that are required such as proxy
 * configuration changes.
 */
public class HttpRequestContext {

    /**
     * Classpath resource, resolved through getResource before the file system is tried; used
     * whenever the configured key store path is null or empty.
     */
    public static final String DEFAULT_KEY_STORE = "utils/ixveza-and-ca-ssltrust.store";

    public static final String DEFAULT_KEY_STORE_PASSWORD = "trustme";

    /** default number of retries for safe requests */
    protected static final int RETRIES_DEFAULT = 0;

    private static final String NTLM_DOMAIN_PROPERTY = "http.auth.ntlm.domain";

    private static final String USER_DOMAIN_ENV = "USERDOMAIN";

    private static final String USER_DNS_DOMAIN_ENV = "USERDNSDOMAIN";

    /**
     * System property listing the authentication schemes disabled for HTTP
     * tunneling. Set to an empty String if not configured yet.
     */
    private static final String JDK_TUNNELING_DISABLED_AUTH = "jdk.http.auth.tunneling.disabledSchemes"; //$NON-NLS-N$

    private static final char BACKSLASH = '\\';

    private static final char SLASH = '/';

    /** Enable cookies when ever requests are made from this context */
    private static final CookieStore cookieStore = new BasicCookieStore();

    /** Trust manager to trust SSL requests explicitly */
    private static TrustManagerFactory sslTrustManagerFactory;

    /** Cache Hostname to avoid recomputations */
    private static String workstation;

    /**
     * Indicates whether WinClient can be used.
     */
    private static Boolean winClientAvailable;

    private ApplicationInterface application;

    private ProxyConfigurer proxyConfigurer;

    private CloseableHttpClient client;

    private Executor executor;

    /**
     * Counts down from maximum of 2 to 0. Changed to maximum of 2 if listener is
     * notified that proxy data has changed.
     */
    private CountDownLatch prepareProxyLatch;

    /**
     * Fires on every ProxyConfigurationChangedEvent. It resets the latch to 2 under the context
     * lock, so the next prepareProxy call runs the proxy setup again instead of returning at once.
     */
    private final AbstractProxyChangedListener proxyRefreshListener = new AbstractProxyChangedListener(application) {

        @Override
        public void notify(ProxyConfigurationChangedEvent event) {
            synchronized (HttpRequestContext.this) {
                prepareProxyLatch = new CountDownLatch(2);
            }
            prepareProxy();
        }
    };

    /**
     * @param application
     * @throws IOException
     *           for IO issues with configuration resources
     */
    public HttpRequestContext(ApplicationInterface application) throws IOException {
        // Throws NullPointerException for a null application, and IllegalStateException if this
        // instance is already initialized.
        initialize(application);
    }

    /**
     * Create uninitialized context
     */
    protected HttpRequestContext() {
    }

    /**
     * @return application if available
     */
    protected ApplicationInterface lookupApplication() {
        return null;
    }

    /**
     * Every public accessor calls this, so a context that is uninitialized, or not yet
     * initialized, fails fast with IllegalStateException.
     */
    protected void assertInitialized() {
        if (application == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * Calling this on a context that is not initialized does nothing. The listener is unsubscribed
     * before the fields are cleared.
     */
    protected void uninitialize() {
        synchronized (this) {
            if (application == null) {
                return;
            }
            application.getEventBus().unsubscribe(ProxyConfigurationChangedEvent.class, proxyRefreshListener);
            this.application = null;
            this.proxyConfigurer = null;
            this.client = null;
            this.executor = null;
        }
    }

    @SuppressWarnings("null")
    protected void initialize(ApplicationInterface application) throws IOException {
        synchronized (this) {
            if (application == null) {
                throw new NullPointerException();
            }
            if (this.application != null) {
                throw new IllegalStateException();
            }

            // The application must be set before the steps below, because getHttpClientConfigurer
            // and createHttpClient call assertInitialized. The latch starts at 2 so the first
            // prepare performs the proxy setup.
            this.application = application;
            this.prepareProxyLatch = new CountDownLatch(2);
        }
        this.proxyConfigurer = getHttpClientConfigurer().getProxyConfigurer();
        this.client = createHttpClient();
        this.executor = Executor.newInstance(client).cookieStore(cookieStore);
        // Runs the first proxy setup before subscribing, so only later configuration changes go
        // through the listener.
        prepare();
        application.getEventBus().subscribe(ProxyConfigurationChangedEvent.class, proxyRefreshListener);
    }

    /**
     * Create HTTP client configurer to be potentially used by
     * {@link #createHttpClient()}.
     *
     * @return client configurer
     */
    protected HttpClientConfigurer getHttpClientConfigurer() {
        assertInitialized();
        return new ReflectiveWinClientConfigurer(new JavaSystemProxyConfigurer());
    }

    /**
     * @return base URL to be used for REST communication with configured
     *         {@link ApplicationInterface#getCommunicationServerAndPort()}
     */
    public String getRestBaseUrl() {
        return getServerBaseUrl() + "/rest/"; //$NON-NLS-1$
    }

    /**
     * @return base URL of configured
     *         {@link ApplicationInterface#getCommunicationServerAndPort()}
     */
    public String getServerBaseUrl() {
        return getApplication().getCommunicationProtocol() + "://" //$NON-NLS-1$
                + getApplication().getCommunicationServerAndPort();
    }

    /**
     * @return new HTTP client using a {@link CredentialsProvider} which is
     *         registered with each request via
     *         {@link ChainedCredentialsProvider#addCredentialsProvider(HttpContext, CredentialsProvider)}
     * @throws IOException
     *           if SSL factory cannot be constructed
     */
    public CloseableHttpClient createHttpClient() throws IOException {
        assertInitialized();

        HttpClientConfigurer httpClientConfigurer = getHttpClientConfigurer();
        HttpClientBuilder builder = httpClientConfigurer.createHttpClientBuilder();

        // Init cookies
        builder.setDefaultCookieStore(cookieStore);

        /**
         * SSL
         */
        builder.setSSLSocketFactory(createSSLFactory());

        /**
         * Redirect
         */
        builder.setRedirectStrategy(new PlatformRedirectStrategy());
        // Separate strategy instances are used for proxy and target authentication. Both are
        // shared constants across clients.
        builder.setProxyAuthenticationStrategy(RequestorTypeProvidingAuthenticationStrategy.PROXY_INSTANCE);
        builder.setTargetAuthenticationStrategy(RequestorTypeProvidingAuthenticationStrategy.TARGET_INSTANCE);
        // Pool limits: at most 100 connections to one route and 200 overall.
        builder.setMaxConnPerRoute(100);
        builder.setMaxConnTotal(200);

        // Set Timeouts
        SocketConfig defaultSocketConfig = SocketConfig.copy(SocketConfig.DEFAULT)
                .setSoTimeout(RequestTemplate.DEFAULT_READ_TIMEOUT).setTcpNoDelay(true).build();
        RequestConfig defaultRequestConfig = RequestConfig.copy(RequestConfig.DEFAULT)
                .setSocketTimeout(RequestTemplate.DEFAULT_READ_TIMEOUT)
                .setConnectTimeout(RequestTemplate.DEFAULT_CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(RequestTemplate.DEFAULT_CONNECTION_REQUEST_TIMEOUT).build();
        builder.setDefaultSocketConfig(defaultSocketConfig);
        builder.setDefaultRequestConfig(defaultRequestConfig);

        /**
         * Register the credentials provider with the context of every request
         */
        CredentialsProvider credentialsProvider = httpClientConfigurer.createDefaultCredentialsProvider();
        builder.setDefaultCredentialsProvider(credentialsProvider);
        // Added first so each request's context has the provider registered before any later
        // interceptor or authentication step reads it.
        builder.addInterceptorFirst(new HttpRequestInterceptor() {

            @Override
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                ChainedCredentialsProvider.addCredentialsProvider(context, credentialsProvider);
            }
        });

        // Copies every redirect hop, in order, into X-Redirect-Location response headers, so
        // callers can see where a request ended up. Nothing is added when no redirect happened.
        builder.addInterceptorLast(new HttpResponseInterceptor() {

            @Override
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {

                HttpClientContext clientContext = HttpClientContext.adapt(context);

                List<URI> redirectLocations = clientContext.getRedirectLocations();
                if (redirectLocations != null) {
                    for (URI uri : redirectLocations) {
                        response.addHeader("X-Redirect-Location", uri.toString()); //$NON-NLS-1$
                    }
                }
            }
        });

        builder.setRequestExecutor(new RequestTemplateExecutor());
        CloseableHttpClient result = builder.build();
        return result;
    }

    /**
     * @return SSL factory to be used with current client
     * @throws IOException
     *           if SSL factory cannot be constructed
     */
    private SSLConnectionSocketFactory createSSLFactory() throws IOException {
        try {
            // The factory is static and shared by all contexts. It is rebuilt only when the key
            // store settings report a change.
            TrustManagerFactory trustManagerFactory = getTrustManagerFactory();
            SSLContext sslContext = SSLContext.getInstance("SSL"); //$NON-NLS-1$
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext);
            return factory;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | KeyManagementException e) {
            throw new IOException(e);
        }
    }

    /**
     * Create or reuse already create {@link TrustManagerFactory} for SSL
     * connections
     *
     * @return TrustManagerFactory for SSL connections
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     *           if issues occur with custom {@link KeyStore}
     */
    private synchronized TrustManagerFactory getTrustManagerFactory()
            throws NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {
        // A cached factory is reused unless the settings are flagged as changed. createKeystore
        // clears that flag after a successful load.
        if (sslTrustManagerFactory != null) {
            if (!getKeyStoreSettings().isKeyStoreChanged()) {
                return sslTrustManagerFactory;
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore keystore = createKeystore();
        trustManagerFactory.init(keystore);
        sslTrustManagerFactory = trustManagerFactory;
        return sslTrustManagerFactory;
    }

    /**
     * @return {@link KeyStoreSettings}
     */
    private KeyStoreSettings getKeyStoreSettings() {
        // Without a model this is a fresh object on each call, so nothing set on it, such as the
        // default path or the changed flag, is kept between calls.
        KeyStoreSettings keyStoreSettings;
        if (getApplication().getModel() == null) {
            // Create a new if model is not initialized
            keyStoreSettings = new KeyStoreSettings();
        } else {
            keyStoreSettings = getApplication().getModel().getKeyStoreSettings();
        }
        return keyStoreSettings;
    }

    /**
     * Adds the certificates in the Stream to the Keystore. The alias of each
     * certificate is "custom" followed by the number of bytes remaining in the
     * stream after reading it.
     *
     * @param resource
     *          as stream with certificates inside
     * @param keyStore
     *          to add the certificates to
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     */
    @SuppressWarnings("resource")
    public static void addCertificateToKeystore(InputStream resource, KeyStore keyStore)
            throws KeyStoreException, IOException, CertificateException {
        // Reads X.509 certificates one after another until the stream reports no bytes available.
        // Each alias is "custom" plus the bytes still unread: for three certificates of 1000 bytes
        // each, the aliases are custom2000, custom1000 and custom0.
        BufferedInputStream buffer = new BufferedInputStream(resource);
        CertificateFactory certificateFactory;

        certificateFactory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
        while (buffer.available() > 0) {
            Certificate certificate = certificateFactory.generateCertificate(buffer);
            keyStore.setCertificateEntry("custom" + buffer.available(), certificate); //$NON-NLS-1$
        }
    }

    /**
     * Loads the keystore configured in the {@link KeyStoreSettings}, falling back
     * to {@link #DEFAULT_KEY_STORE}. For a custom keystore the marketplace
     * certificate is added, and an additional certificate file is imported if
     * configured.
     *
     * @return loaded keystore
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    private KeyStore createKeystore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {

        KeyStoreSettings keyStoreSettings = getKeyStoreSettings();

        // Fallback to old values, if no custom path or password set.
        if (StringUtils.isNullOrEmpty(keyStoreSettings.getKeyStorePath())) {
            // Writes the defaults into the settings object itself. When it comes from the model,
            // later calls therefore see the default path and password.
            keyStoreSettings.setKeyStorePath(DEFAULT_KEY_STORE);
            keyStoreSettings.setKeyStorePassword(DEFAULT_KEY_STORE_PASSWORD);
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // Load keystore from resource, otherwise from file
        InputStream keystoreStream;

        // An application resource takes precedence; only when none matches is the path opened as a
        // file, which throws if it does not exist.
        URL keyStoreResource = getApplication().getResource(keyStoreSettings.getKeyStorePath());
        if (keyStoreResource == null) {
            // path to an existing keystore file
            File file = new File(keyStoreSettings.getKeyStorePath());
            keystoreStream = new FileInputStream(file);
        } else {
            keystoreStream = keyStoreResource.openStream();
        }
        try {
            keyStore.load(keystoreStream, keyStoreSettings.getKeyStorePassword().toCharArray());
            // A custom key store also gets the bundled marketplace certificate, so that host stays
            // trusted.
            if (keyStoreSettings.isCustomKeyStore()) {
                try (InputStream marketplaceCert = getApplication().getResource("utils/marketplace-ixveza.cer").openStream()) { //$NON-NLS-1$
                    addCertificateToKeystore(marketplaceCert, keyStore);
                }
            }

            if (!StringUtils.isNullOrEmpty(keyStoreSettings.getAdditonalCerrtificate())) {
                try (InputStream additionalCert = new FileInputStream(
                        new File(keyStoreSettings.getAdditonalCerrtificate()))) {
                    addCertificateToKeystore(additionalCert, keyStore);
                }
            }
        } finally {
            keystoreStream.close();
        }

        keyStoreSettings.setKeyStoreChanged(false);
        return keyStore;
    }

    /**
     * Fix NT credential information
     *
     * @param credentials
     * @return NTCredentials
     */
    public static Credentials fixNTCredentials(Credentials credentials) {
        // Rebuilds NTCredentials when no domain is set or the user name carries a domain prefix.
        // The reference comparison holds only when getNTLMUserName found no separator, because it
        // then returns the same instance. The domain is taken from the name prefix, the system
        // property or the environment, and the cached workstation is added.
        if (credentials == null) {
            return null;
        } else if (credentials instanceof NTCredentials) {
            NTCredentials ntCreds = (NTCredentials) credentials;
            String userName = ntCreds.getUserName();
            if (ntCreds.getDomain() == null || getNTLMUserName(userName) != userName) {
                String domain = getNTLMUserDomain(userName);
                String workstation = HttpRequestContext.getNTLMWorkstation();
                return new NTCredentials(getNTLMUserName(userName), ntCreds.getPassword(), workstation, domain);
            }
        }
        return credentials;
    }

    public void prepare() {
        assertInitialized();
        prepareProxy();
    }

    /**
     * Latch protocol: at 2, the first caller counts down to 1 and runs the setup outside the lock.
     * Callers that see 1 wait up to 5 seconds for it to finish. At 0, setup is done and the call
     * returns at once.
     */
    public void prepareProxy() {
        synchronized (this) {
            assertInitialized();
            switch ((int) prepareProxyLatch.getCount()) {
                case 0:
                    return;
                case 1:
                    this.waitForPrepareProxy();
                    return;
                default:
                    break;
            }
            this.prepareProxyLatch.countDown();
        }

        this.doPrepareProxy();
    }

    /**
     * Called while holding the context lock, so other callers of prepareProxy block on the lock
     * for this wait too.
     */
    private void waitForPrepareProxy() {
        try {
            this.prepareProxyLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            getApplication().log(Level.WARNING, "Giving up to wait for proxy configuration.", e); //$NON-NLS-1$
        }
    }

    private void doPrepareProxy() {
        // set default tunneling properties
        if (System.getProperty(JDK_TUNNELING_DISABLED_AUTH) == null) {
            System.setProperty(JDK_TUNNELING_DISABLED_AUTH, ""); //$NON-NLS-1$
        }

        try {
            this.proxyConfigurer.applyProxyConfiguration(this);
        } catch (ProxyConfigurationException e) {
            getApplication().log(Level.WARNING,
                    "Failed while retrieving proxy information. Connection settings may be wrong.", //$NON-NLS-1$
                    e);
            return;
        } finally {
            // Counts down even on failure, so waiters are released and the latch reaches 0. A
            // failed setup is therefore not retried until the next proxy change event.
            prepareProxyLatch.countDown();
        }
    }

    /**
     * Makes sure the proxy setup has run before the proxy for this URI is applied. A configuration
     * failure is only logged, and the request goes ahead unchanged.
     */
    protected void applyProxy(Request request, URI uri) {
        assertInitialized();
        prepareProxy();
        try {
            this.proxyConfigurer.applyProxy(request, uri);
        } catch (ProxyConfigurationException e) {
            getApplication().log(Level.WARNING,
                    "Failed to apply proxy information. Connection settings may be wrong.", e); //$NON-NLS-1$
            return;
        }
    }

    /**
     * @return application to log information about
     */
    public ApplicationInterface getApplication() {
        assertInitialized();
        return unsafeGetApplication();
    }

    /**
     * @return application even if initialization has not run yet or already
     *         uninitialized
     */
    protected ApplicationInterface unsafeGetApplication() {
        return application;
    }

    /**
     * @return executor to be used for standard HTTP requests.
     */
    public Executor getExecutor() {
        assertInitialized();
        return this.executor;
    }

    /**
     * @return the client to be used to create all requests
     */
    public HttpClient getClient() {
        assertInitialized();
        return this.client;
    }

    public ProxyConfigurer getProxyConfigurer() {
        assertInitialized();
        return proxyConfigurer;
    }

    /**
     * Return Hostname of computer, if available
     *
     * @return Hostname
     */
    public static String getNTLMWorkstation() {

        // An empty string marks an earlier lookup that found nothing, so the lookup is not
        // repeated and callers get null.
        if (workstation != null) {
            return "".equals(workstation) ? null : workstation; //$NON-NLS-N$
        }

        String dnsName = getDnsHostName();
        if (dnsName != null) {
            workstation = dnsName;
            return workstation;
        }

        String hostName = getEnvHostName();
        if (hostName != null) {
            workstation = hostName;
            return workstation;
        }

        workstation = ""; //$NON-NLS-N$
        return null;
    }

    private static String getEnvHostName() {
        String envKey, hostName;

        // Windows uses COMPUTERNAME and falls back to HOSTNAME; other systems read only HOSTNAME.
        boolean isWindows = OSUtils.get().IS_OS_WINDOWS;

        envKey = isWindows ? "COMPUTERNAME" : "HOSTNAME"; //$NON-NLS-1$ //$NON-NLS-2$

        hostName = System.getenv(envKey);
        if (hostName == null && isWindows) {
            // fall back to HOSTNAME on Windows
            hostName = System.getenv("HOSTNAME"); //$NON-NLS-1$
        }
        return hostName;
    }

    private static String getDnsHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            // Loopback addresses, empty names, "localhost" and a name equal to the IP address are
            // rejected. The last case means no real host name was resolved.
            if (localHost.isLoopbackAddress()) {
                return null;
            }
            String hostName = localHost.getHostName();
            if (hostName == null || "".equals(hostName) //$NON-NLS-1$
                    || "localhost".equals(hostName) //$NON-NLS-1$
                    || hostName.equals(localHost.getHostAddress())) {
                return null;
            }
            return hostName;
        } catch (UnknownHostException e) {
            LogManager.get().log(Level.FINER, "Failed to get DNS name of local host to determine NTLM workstation name", //$NON-NLS-1$
                    e);
        }
        return null;
    }

    /**
     * @param userName
     *          for which we try to determine the domain; can be {@code null} if
     *          user name should be ignored
     * @return user domain
     */
    public static String getNTLMUserDomain(String userName) {
        // Lookup order: prefix of the user name, then the http.auth.ntlm.domain system property,
        // then the environment. A null user name skips the first step.
        String domain;

        domain = getDomainFromUserName(userName);
        if (domain != null) {
            return domain;
        }

        domain = getDomainFromSystemProperties();
        if (domain != null) {
            return domain;
        }

        return getDomainFromEnv();
    }

    private static String getDomainFromEnv() {
        String domain;
        // When USERDOMAIN is set, its verdict is final. If it is not a real domain, null is
        // returned and USERDNSDOMAIN is not consulted.
        domain = System.getenv(USER_DOMAIN_ENV);
        if (domain != null) {
            if (isRealDomain(domain)) {
                return domain;
            } else {
                return null;
            }
        }

        domain = System.getenv(USER_DNS_DOMAIN_ENV);
        return domain != null ? domain : null;
    }

    private static String getDomainFromSystemProperties() {
        String domain;
        domain = System.getProperty(NTLM_DOMAIN_PROPERTY);
        return domain;
    }

    /**
     * A domain equal to the host name usually means a local account. On Windows it still counts
     * when LOGONSERVER names another machine: domain "PC1" with LOGONSERVER "\\\\DC01" is real,
     * and with "\\\\PC1" it is not.
     */
    private static boolean isRealDomain(String domain) {
        String hostName = getEnvHostName();
        if (!domain.equalsIgnoreCase(hostName)) {
            return true;
        }

        boolean isWindows = OSUtils.get().IS_OS_WINDOWS;

        if (isWindows) {
            // the domain equals the host name; it still counts as real if a logon
            // server other than the host itself is set

            String logonHost = System.getenv("LOGONSERVER"); //$NON-NLS-1$

            if (logonHost != null && !logonHost //
                    .equalsIgnoreCase(Character.toString(BACKSLASH) + BACKSLASH + domain)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param userName
     * @return domain
     */
    private static String getDomainFromUserName(String userName) {
        // The backslash is checked before the slash: "CORP\\jdoe" and "CORP/jdoe" both give
        // "CORP". A name without a separator gives null.
        if (userName != null) {
            int pos;
            pos = userName.indexOf(BACKSLASH);
            if (pos != -1) {
                return userName.substring(0, pos);
            }
            pos = userName.indexOf(SLASH);
            if (pos != -1) {
                return userName.substring(0, pos);
            }
        }

        return null;
    }

    /**
     * Strip the domain part from a user name
     *
     * @param userName
     * @return name
     */
    public static String getNTLMUserName(String userName) {
        // Doubled separators are skipped as one: "CORP\\jdoe", "CORP\\\\jdoe" and "CORP//jdoe" all
        // give "jdoe". Without a separator the same instance is returned, which fixNTCredentials
        // relies on.
        if (userName != null) {
            int pos;
            pos = userName.indexOf(BACKSLASH);
            if (pos + 1 < userName.length() && userName.charAt(pos + 1) == BACKSLASH) {
                pos++;
            }
            if (pos != -1) {
                return userName.substring(pos + 1);
            }
            pos = userName.indexOf(SLASH);
            if (pos + 1 < userName.length() && userName.charAt(pos + 1) == SLASH) {
                pos++;
            }
            if (pos != -1) {
                return userName.substring(pos + 1);
            }
        }
        return userName;
    }

    /**
     * @param username
     * @return {@code true} if credentials match NTLM pattern
     */
    public static boolean isNTLMCredentials(String username) {
        if (username == null) {
            return false;
        }

        // A name is treated as NTLM if it carries a domain prefix, or if a domain is available
        // from the system property or the environment even without one.
        if (!username.equals(getNTLMUserName(username))) {
            return true;
        }

        if (getNTLMUserDomain(null) != null) {
            return true;
        }

        return false;
    }

    /**
     * Convert credentials from internal to HTTP client library format
     *
     * @param proxyCredentials
     * @return HTTP request context format
     */
    public static Credentials convertCredentials(ProxyCredentials proxyCredentials) {
        if (proxyCredentials == null) {
            return null;
        }

        String username = proxyCredentials.getUsername();
        String password = proxyCredentials.getPassword();

        // Returns null only when both user name and password are null or empty; one of them alone
        // is still converted.
        if (StringUtils.isNullOrEmpty(username) && StringUtils.isNullOrEmpty(password)) {
            return null;
        }

        // if using NTLM credentials, then make sure to replace with NT-credentials

        if (HttpRequestContext.isNTLMCredentials(username)) {
            return HttpRequestContext.fixNTCredentials(//
                    new NTCredentials(username, password, null, null));
        } else {
            return new UsernamePasswordCredentials(username, password);
        }
    }

    /**
     * Convert credentials from HTTP client library format to internal format
     *
     * @param authscope
     * @param credentials
     * @return internal format
     */
    public static ProxyCredentials convertCredentials(AuthScope authscope, Credentials credentials) {
        if (credentials == null) {
            return null;
        }
        // Only checked once credentials exist, because null credentials return null whatever the
        // scope.
        if (authscope == null) {
            // only if credentials available we can determine realm and host
            throw new NullPointerException();
        }

        ProxyCredentials proxyCredentials;

        proxyCredentials = new ProxyCredentials();

        proxyCredentials.setProxy(
                HttpUtils.getIdentity(authscope.getHost(), authscope.getPort(), authscope.getRealm()));
        proxyCredentials.setUsername(credentials.getUserPrincipal().getName());

        proxyCredentials.setPassword(credentials.getPassword());

        return proxyCredentials;
    }

    /**
     * Request executor which replaces a "UTF-8" content encoding of responses by
     * "identity".
     */
    protected static final class RequestTemplateExecutor extends HttpRequestExecutor {

        @Override
        protected HttpResponse doReceiveResponse(HttpRequest request, HttpClientConnection conn, HttpContext context)
                throws HttpException, IOException {
            HttpResponse response = super.doReceiveResponse(request, conn, context);
            // "UTF-8" is a character set, not a content coding. Left as the encoding, it would
            // make the client try to decode the body. It is replaced by "identity" on both the
            // header and the entity.
            Header contentEncodingHeader = response.getFirstHeader("Content-Encoding"); //$NON-NLS-1$
            // remove encoding header in order to correctly interpret response data in case of UTF-8
            if (contentEncodingHeader != null && "UTF-8".equalsIgnoreCase(contentEncodingHeader.getValue())) { //$NON-NLS-1$
                response.removeHeaders("Content-Encoding"); //$NON-NLS-1$
                response.addHeader("Content-Encoding", "identity"); //$NON-NLS-1$ //$NON-NLS-2$
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    ((AbstractHttpEntity) entity).setContentEncoding("identity"); //$NON-NLS-1$
                }
            }
            return response;
        }
    }
}
