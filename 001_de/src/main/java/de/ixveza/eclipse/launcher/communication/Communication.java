/*
 * Client for the launcher's REST web service: it logs in by password, temporary token or OAuth,
 * keeps email, password, token and the logged-in flag in the application's session store, and
 * reads, uploads, installs and deletes profiles, plus usage data, notifications, licenses and
 * error reports. Every request ends in the long connect overload. That overload prepares the proxy
 * once per proxy-context change, adds the session token, writes form or multipart bodies, and
 * turns HTTP status codes into results, token refreshes or exceptions. A 401 triggers
 * refreshToken, which itself calls connect, so a per-thread flag stops nested refreshes. Reading a
 * profile also downloads its setup file and compares MD5 hashes to decide whether downstream
 * profiles count as up to date.
 */
package de.ixveza.eclipse.launcher.communication;

import com.github.markusbernhardt.proxy.util.ProxyException;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.communication.proxy.ProxyAuthenticator;
import de.ixveza.eclipse.launcher.communication.proxy.ProxySearch;
import de.ixveza.eclipse.launcher.model.Category;
import de.ixveza.eclipse.launcher.model.LauncherUsageData;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.NotificationFiredInfo;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProxyContext;
import de.ixveza.eclipse.launcher.model.Session;
import de.ixveza.eclipse.launcher.tasks.ProgressCallback;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.ProxyUtilities;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

/**
 * This Class represents the communication between the Launcher and the web service.
 * It is the responsibility of this class to implement the actual communication.
 *
 */
public class Communication {
    /**
     * Sent as the User-Agent header on every request built by connect.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/538.19 (Sample Client/1.1, like Gecko) JavaFX/8.0 Safari/538.19";
    /**
     * Default read timeout in milliseconds (10 seconds); the connect timeout is fixed separately
     * at 4000 ms inside connect.
     */
    public static final int READ_TIMEOUT_DEFAULT = 10_000;
    /**
     * Password used to open the keystore bundled with the application in loadKeyStore.
     */
    private static final String KEYSTORE_PASSWORD = "trustme";
    /**
     * Line break used between multipart headers and parts; the multipart format requires CRLF, not
     * a bare newline.
     */
    private static final String MIME_LINE_SEPARATOR = "\r\n";
    /**
     * Base of all endpoint URLs, SERVER plus "/rest/", fixed in the constructor.
     */
    private final String REST_URL;

    /**
     * Source of all session state (email, password, token, logged-in flag), logging, resources and
     * the model; this class keeps none of these values in its own fields.
     */
    private final ApplicationInterface application;
    /**
     * Charset for the request charset header, the form body writer, the response Scanners and the
     * bytes encoded for the Authorization header.
     */
    private Charset charset = HttpUtils.CHARSET;
    /**
     * Created once by initializeSSL and set on every HTTPS connection, so those connections trust
     * the certificates in the bundled keystore; stays null if initialization failed.
     */
    private SSLSocketFactory socketFactory;

    /**
     * The email is read from and written to the application's session store rather than a field,
     * so setLogin and refreshLogin change what this returns.
     */
    public String getEmail() {
        return getApplication().getSessionEmail();
    }

    public void setEmail(String email) {
        getApplication().storeSessionEmail(email);
    }

    /**
     * Used by the automatic re-login in refreshToken, by hasLogin and by isPasswordChanged.
     */
    private String getPassword() {
        return getApplication().getSessionPassword();
    }

    public void setPassword(String password) {
        getApplication().storeSessionPassword(password);
    }

    public Communication(ApplicationInterface application) {
        this.application = application;
       SERVER = application.getCommunicationProtocol() + "://" + application.getCommunicationServerAndPort();
        REST_URL = SERVER + "/rest/";
        initializeSSL();
    }

    protected final String getRestUrl() {
        return REST_URL;
    }

    /**
     * Initializes SSL with the trust store bundled with the application.
     */
    private void initializeSSL() {
        // Any failure is logged and swallowed, so construction still succeeds and the socket
        // factory stays null.
        try {
            // Trust managers are built from the bundled keystore, so server certificates are
            // checked against those certificates instead of the JVM's default trust store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(loadKeyStore());

            SSLContext sslContext = SSLContext.getInstance("SSL");
            // No key managers and the default random source: the client presents no certificate of
            // its own.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

            socketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            getApplication().log(Level.SEVERE, "Failed to initialize SSL.", e);
        }
    }

    /**
     * Loads the keystore containing the X509 certificates.
     * @return the loaded keystore
     */
    public KeyStore loadKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Uses the JVM's default keystore type, so the bundled store file must be in that format.
        final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

        // The store is read from an application resource, not from the file system.
        final InputStream keystoreStream = getApplication().getResource("utils/ixveza-and-ca-ssltrust.store").openStream();
        keystore.load(keystoreStream, KEYSTORE_PASSWORD.toCharArray());
        keystoreStream.close();

        return keystore;
    }

    public ApplicationInterface getApplication() {
        return application;
    }

    /**
     * Unchecked, so it passes through the IOException-only signatures. It is thrown by checkLogin
     * and by refreshToken when a login is required but no credentials exist, and caught by
     * readProfile(URL, boolean) and isProfileAccessAllowed to retry without login.
     */
    public class NotLoggedInException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Asks the server for the OAuth redirect URL and a state value for the given service. The
     * session is marked logged out before the request and stays so until a later login sets it
     * again. Missing keys in the form-url-encoded response give null fields.
     */
    public OAuthRedirectInfo getOAuthLoginURL(String service) throws AccessDeniedException, IOException {
        getApplication().log(Level.INFO, "Attempting fetch OAuth login URL for service '{0}'.", service);
        getApplication().storeSessionLoggedIn(false);

        // POST, so the service parameter goes into the request body.
        URLConnection connection = connect("POST",
                REST_URL + "auth/oauth/redirect",
                "service=" + service,
                false, false);

        InputStream inputStream = connection.getInputStream();
        Map<String, String> data = HttpUtils.fromFormUrlEncoded(inputStream);
        inputStream.close();

        return new OAuthRedirectInfo( data.get("redirect"), data.get("state"));
    }

    /**
     * Blocks until the server completes the OAuth login for the given state; a read timeout of 0
     * means the connection waits without limit for the response. On success the returned email
     * becomes the session email and the session is marked logged in; any failure is logged and
     * rethrown unchanged.
     */
    public String waitForOAuthLogin(String service, String state) throws AccessDeniedException, IOException {
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("service", service);
            parameters.put("state", state);
            // The current session token is sent as a parameter; when it is null the map overload
            // sends it as an empty value.
            parameters.put("token", getToken());

            URLConnection connection = connect("POST",
                    REST_URL + "auth/oauth/login",
                    parameters, false, 0);

            InputStream inputStream = connection.getInputStream();
            Map<String, String> data =  HttpUtils.fromFormUrlEncoded(inputStream);
            inputStream.close();

            String email = data.get("email");

            // A missing or empty email counts as failure, so the session is never marked logged in
            // without an email.
            if (email == null || email.isEmpty()) throw new IllegalStateException("No access to email address.");

            setEmail(email);

            getApplication().storeSessionLoggedIn(true);
            getApplication().log(Level.INFO, MessageFormat.format("Login using {0} succeeded.", service));
            return email;
        } catch (Exception e) {
            getApplication().log(Level.SEVERE, MessageFormat.format("Failed to login via OAuth '{0}'", service), e);
            throw e;
        }
    }


    /**
     * Tokens that fail the format check (null, empty or shorter than 6 characters) are ignored
     * silently, leaving the session untouched. Otherwise the session is marked logged out, the
     * token is posted, and the email and extended-functionality flag are taken from the response.
     */
    public void loginWithTemporaryToken(String temporaryToken) throws AccessDeniedException, MalformedURLException, IOException {
    	if (!hasTempTokenCorrektFormat(temporaryToken)) return;

        // Only a prefix is logged; because the format check guarantees at least 6 characters, this
        // is always the first 6, e.g. "abcdef123" is logged as "abcdef".
        String logToken = temporaryToken.substring(0, temporaryToken.length() <= 6 ? temporaryToken.length() : 6);
        getApplication().log(Level.INFO, "Attempting to log in with temporary token {0}.", logToken);
        getApplication().storeSessionLoggedIn(false);
        URLConnection connection = connect("POST",
                REST_URL + "auth/login/temp",
                "tmpToken=" + HttpUtils.urlEncode(temporaryToken),
                false, false
        );

        // The response is read once into a map here because it carries both the email and the
        // extended-functionality flag.
        Map<String,String> result = readProperties(connection);
        setEmail(result.get("email"));
        getApplication().storeSessionLoggedIn(true);

        handleExtendedFunctionalityAccess(result);

        getApplication().log(Level.INFO, "Login succeeded.");
    }

    /**
     * A token of exactly 6 characters passes; one of 5 does not.
     */
    private boolean hasTempTokenCorrektFormat(String temporaryToken) {
        if (StringUtils.isNullOrEmpty(temporaryToken)  || temporaryToken.length() < 6) return false;

        return true;
    }

    /**
     * Sends the credentials in the POST body. Email and password are stored and the session marked
     * logged in only if connect returns without throwing. A rejected login surfaces as an
     * exception from connect, and the session stays logged out because the flag was cleared first.
     */
    public void login(String email, String password) throws AccessDeniedException, IOException {
        getApplication().log(Level.INFO, "Attempting to log in with email {0}.", email);
        getApplication().storeSessionLoggedIn(false);
        URLConnection connection = connect("POST",
                REST_URL + "auth/login",
                "password=" + HttpUtils.urlEncode(password)
                        + "&email=" + HttpUtils.urlEncode(email),
                false, false
                );
        setEmail(email);
        setPassword(password);
        getApplication().storeSessionLoggedIn(true);
        // Consumes the response body, which carries the extended-functionality flag.
        handleExtendedFunctionalityAccess(connection);

        getApplication().log(Level.INFO, "Login succeeded.");
    }

    /**
     * Reads the response body fully and closes it before evaluating the flag.
     */
    private void handleExtendedFunctionalityAccess(URLConnection connection) throws IOException {
        Map<String, String> result = readProperties(connection);
        handleExtendedFunctionalityAccess(result);
    }

	private void handleExtendedFunctionalityAccess(Map<String, String> properties) throws IOException {
		// Only the exact string "true" under this key enables the feature; a missing key or any
		// other value disables it. The key is matched exactly as spelled here, so the server's key
		// must be spelled the same way.
		boolean extendedFunctionality = "true".equals(properties.get("extendedFunctinality"));
        getApplication().setExtendedFunctionalityForUser(extendedFunctionality);
	}

    /**
     * GET, so the email travels in the query string; requireLogin is true, so a refresh after a
     * 401 must end in a login or throw NotLoggedInException.
     */
    public void checkForExtendedFunctionality(String email) throws IOException {
        URLConnection connection = connect("GET",
                REST_URL + "auth/account/extended",
                "email=" + HttpUtils.urlEncode(email),
                false, true);
        handleExtendedFunctionalityAccess(connection);
    }

    /**
     * Tries to register an account.
     * @param email Email Address.
     * @param password Password
     * @param username Optional username
     * @return true, if the account has been newly created. False if it already existed.
     * @throws IOException
     */
    public boolean register(String email, String password, String username) throws AccessDeniedException, IOException {
        getApplication().log(Level.INFO, "Attempting to register account with email " + email + ".");
        URLConnection connection = connect("POST",
                REST_URL + "auth/register/account",
                "password=" + HttpUtils.urlEncode(password)
                        + "&email=" + HttpUtils.urlEncode(email)
                        + "&username=" + HttpUtils.urlEncode(username),
                false, false
                        );
        // HttpURLConnection follows redirects by default, so when the server redirects an existing
        // account to the login endpoint, the connection's final URL ends with /auth/login; that
        // marks the account as already existing.
        boolean alreadyExisting = connection.getURL().toExternalForm().endsWith("/auth/login");
        getApplication().log(Level.INFO, "Registration succeeded.");
        // Logs in with the same credentials in both cases, so registering an existing account with
        // its correct password still ends logged in.
        login(email, password);
        return !alreadyExisting;
    }

    /**
     * The response is not read; finishing without an exception only means the server accepted the
     * request.
     */
    public void restorePassword(String email) throws AccessDeniedException, IOException {
        getApplication().log(Level.INFO, "Generate request to send restore password mail " + email + ".");
        connect("POST",
                REST_URL + "auth/register/restore",
                "email=" + HttpUtils.urlEncode(email),
                false, false
        );
        getApplication().log(Level.INFO, "No error occured, if mail exists, mail was send successfully");
    }

    /**
     * Reads the profiles owned by the session's account.
     */
    public Collection<Profile> readProfiles() throws IOException, NotLoggedInException {
    	return readProfiles(getEmail());
    }
    
    /**
     * Reads the profiles owned by the given account, one form-url-encoded line per profile. For
     * the session's own account, locally changed online profiles are uploaded first. Profiles
     * whose upload fails are left out of the result and not re-read, so their local edits are not
     * overwritten with server data.
     */
    public Collection<Profile> readProfiles(String email) throws IOException, NotLoggedInException {
    	// Ownership is decided by equality with the session email; an email differing only in case
    	// counts as another account.
    	boolean ownProfiles = email.equals(getEmail());
        Set<String> profileIdsInError = new HashSet<>();

    	if (ownProfiles) {
            for (final Profile p : getApplication().getProfiles()) {
                // These two ids are skipped both here and when reading the response below.
                if (!p.getId().equals("add-profile") && !p.getId().equals("browse-profiles")) {
                    // A modification count above the last synced count means local changes not yet
                    // uploaded, e.g. 5 against 3.
                    if (p.isOwned() && p.isOnline() && p.getModificationCount() > p.getOnlineModificationCount()) {
                        getApplication().log(Level.INFO, MessageFormat.format("Updating online profile {0}({1}) before reading profiles.", p.getDisplayname(), p.getId()));
                        try {
                            uploadProfile(p);
                        } catch(HttpException e) {
                            getApplication().log(Level.SEVERE, MessageFormat.format("Error updating online profile {0}({1}) - skipping it for read.", p.getDisplayname(), p.getId()), e);
                            profileIdsInError.add(p.getId());
                        }
                    }
                }
            }
        }

        // requireLogin is true only for the own account, so a 401 on another account's list
        // refreshes the token without forcing a login.
        URLConnection connection = connect("GET",
                REST_URL + "secure/account/bymail/" + email + "/ownedProfiles/all",
                null, false, ownProfiles
                );
        Scanner s = new Scanner(connection.getInputStream(), charset.name());
        // Each line is one profile; runs of CR and LF form a single separator, so blank lines
        // produce no entries.
        s.useDelimiter("[\\r\\n]+");
        Collection<Profile> profiles = new ArrayList<Profile>();
        while (s.hasNext()) {
        	// Declared outside the try so the catch block can still see the profile id of the
        	// failing line.
        	Map<String, String> properties = null;
            try{
        		String line = s.next();
        		properties = HttpUtils.fromFormUrlEncoded(line);
        		if(!profileIdsInError.contains(properties.get("profileId"))){
        			// readProfile updates the application's profile object and also downloads its
        			// setup file, so each line can cost further requests.
        			Profile profile = readProfile(properties, true);
        			if (profile != null) {
        				if (!profile.getId().equals("add-profile") && !profile.getId().equals("browse-profiles")) {
        					profiles.add(profile);
        					if (ownProfiles) {
        						// Set only for the own account; for another account the flag keeps
        						// whatever the model already had.
        						profile.setOwned(true);
        					}

        					if (profile.getPrivate() == null) {
        						// Without an explicit private flag from the server, owned profiles
        						// default to private and others to public.
        						profile.setPrivate(profile.isOwned());
        					}
        					// Marks the profile as in sync with the server, so the upload check
        					// above will not resend it until it changes again.
        					profile.setOnlineModificationCount(profile.getModificationCount());
        				}
        			}
        		}
            } catch(Exception ex) {
        		// A failure on a profile whose id starts with one of these two prefixes is logged
        		// quietly and the id recorded; any other failure is logged as a warning. Either
        		// way reading continues with the next line.
        		if(properties != null && properties.get("profileId") != null && (properties.get("profileId").startsWith("epp.package") || properties.get("profileId").startsWith("org.eclipse")))
        		{
        			getApplication().log(Level.FINEST,"Profile {0} is not available ",properties.get("profileId"));
        			profileIdsInError.add(properties.get("profileId"));
        		} else {
        			getApplication().log(Level.WARNING,"Error while reading a default profile, continue", ex);
        		}
        	}
        }

        s.close();

        return profiles;
    }

    /**
     * Returns true whenever connect returns; failures arrive as exceptions, never as false.
     */
    public boolean installProfile(String upstreamProfileId) throws IOException{
    	String urlString = REST_URL + "secure/eclipse/profile/" + upstreamProfileId + "/install";
        URL url =  new URL(urlString);
        
        String method = "POST";
        connect(method, url.toExternalForm(), null, false, false);
        return true;
    }

    public Profile readProfile(String id) throws IOException {
        return readProfile(id, true);
    }


    /**
     * A null or empty id is rejected before any URL is built. With readUpstream false the upstream
     * profile is not fetched, which the upstream read itself uses to stop after one level.
     */
    public Profile readProfile(String id, boolean readUpstream) throws IOException {
        if (id == null || id.length() ==0)
            throw new IllegalArgumentException();

        return readProfile(new URL( REST_URL + "secure/eclipse/profile/" + id + "/get"), readUpstream );
    }

    /**
     * Probes read access with a HEAD request on the profile's get endpoint, first with login
     * required and, if no login is available, again without. An IOException from building the URL
     * or from connect yields false.
     */
    public boolean isProfileAccessAllowed(String id) {

    	try {
	    	URL url =  new URL(REST_URL + "secure/eclipse/profile/" + id + "/get");
	
	        URLConnection connection;
	        String method = "HEAD";
	        try {
	            connection = connect(method, url.toExternalForm(), null, false, true);
	        } catch (NotLoggedInException e) {
	            connection = connect(method, url.toExternalForm(), null, false, false);
	        }
	        return true;
    	} catch (IOException e) {
    		return false;
    	}
    }

    public Profile readProfile(URL url) throws IOException {
        return readProfile(url, true);
    }

    /**
     * Falls back to a request without required login when the session cannot log in, so the
     * request is still made for a logged-out session. The response body must hold form-url-encoded
     * profile properties.
     */
    private Profile readProfile(URL url, boolean readUpstream) throws IOException {
        URLConnection connection;
        String method = "GET";
        try {
            connection = connect(method, url.toExternalForm(), null, false, true);
        } catch (NotLoggedInException e) {
            connection = connect(method, url.toExternalForm(), null, false, false);
        }
        InputStream in = connection.getInputStream();
        Map<String, String> properties = HttpUtils.fromFormUrlEncoded(in); in.close();

        Profile profile = readProfile(properties, readUpstream);

        // A profile read directly by URL is public unless the server says otherwise.
        if (profile.getPrivate() == null) {
            profile.setPrivate(false);
        }

        return profile;
    }

    /**
     * Copies the server properties onto the application's profile object for the id and returns
     * it, or returns null when the id is missing or empty. The profile is marked online,
     * categories are added from a comma list and numeric counters parsed. Its setup file is
     * downloaded at the end, so this is a network operation, and a malformed number throws
     * NumberFormatException.
     */
    public Profile readProfile(Map<String, String> properties, boolean readUpstream) throws IOException {
        String id = properties.get("profileId");
        if (id != null && id.length() > 0) {
            Profile profile = getApplication().getProfile(id, true);

            profile.setDisplayname(properties.get("displayName"));
            profile.setSubline(properties.get("subline"));
            profile.setLongDescription(properties.get("longDescription"));
            profile.setIconFullName(properties.get("icon"));
            String privateString = properties.get("private");
            // The private flag changes only when the server sent one, so an absent value keeps the
            // earlier setting for the callers' defaults to fill in.
            if(privateString != null)
            	profile.setPrivate("true".equals(privateString));
            
            // An installed profile stays visible even if the server reports it deleted.
            boolean visible = profile.isInstalled() || (!"true".equals(properties.get("deleted")));
            profile.setVisible(visible);
            LocalEclipseInstallation localEclipseInstallation = profile.getLocalEclipseInstallation();
            // Creates the local installation holder on first read, so the executable name always
            // has an object to go into.
            if (localEclipseInstallation == null)
            {
            	localEclipseInstallation = new LocalEclipseInstallation();
            	profile.setLocalEclipseInstallation(localEclipseInstallation);
            }
        	localEclipseInstallation.setExecutableName(properties.get("executableName"));
            profile.getLocalEclipseInstallation().setExecutableName(properties.get("executableName"));

            if (readUpstream) {
                String upstreamProfileId = properties.get("upstreamId");
                if (upstreamProfileId != null && upstreamProfileId.length() > 0) {
                    // An upstream profile already in the model is reused without a request.
                    Profile upstream = getApplication().getModel().getProfile(upstreamProfileId, false);
                    if (upstream == null) {
                        try {
                            // Reading the upstream with readUpstream false stops the chain after
                            // one level; an upstream of the upstream is not fetched here.
                            upstream = readProfile(upstreamProfileId, false);
                        } catch (HttpException e) {
                            // A 403 on the upstream is logged and tolerated, leaving the upstream
                            // null; any other HTTP error aborts reading this profile.
                            if (e.getCode() == 403) {
                                getApplication().log(Level.WARNING, "Failed to read upstream of profile. Id: {0}, Upstream Id: {1}. Reason: {2}",
                                        profile.getId(), upstreamProfileId, e.getMessage());
                            } else {
                                throw e;
                            }
                        }
                    }
                    profile.setUpstream(upstream);
                }
            }

            profile.setOnline(true);
            String categoriesString = properties.get("categories");
            if (categoriesString != null) {
                // Empty names from doubled or trailing commas are skipped, e.g. "a,,b," adds a and
                // b. This code only adds categories and removes none.
                String[] categories = categoriesString.split(",");
                for (String categoryName : categories) {
                    if (categoryName.length() > 0) {
                        profile.addCategory(getApplication().getModel().getCategory(categoryName, true));
                    }
                }
            }
            String installationCount = properties.get("installationCount");
            if (installationCount != null) {
                // installationCount and sharedTime must be decimal longs when present.
                profile.setInstallationCount( Long.parseLong( installationCount ) );
            }
            String sharedTime = properties.get("sharedTime");
            if (sharedTime != null){
            	profile.setSharedTime( Long.parseLong (sharedTime));
            }
            // Every profile read here refreshes its setup file; downloadProfile requires the
            // profile to be online, which was set just above.
            downloadProfile(profile);
            return profile;
        } else
            return null;
    }

    /**
     * Fetches the account's launcher usage statistics. Each date field is epoch milliseconds, e.g.
     * "0" becomes the epoch instant, and absent fields leave the defaults of LauncherUsageData.
     */
    public LauncherUsageData readUsageData() throws IOException {
        URLConnection connection = connect("GET",
                REST_URL + "statistics/launcher/usage/bymail/" + getEmail(),
                null, false, true
                );
        InputStream in = connection.getInputStream();
        Map<String, String> properties = HttpUtils.fromFormUrlEncoded(in); in.close();

        LauncherUsageData remoteData = new LauncherUsageData();

        String descriptionChange = properties.get("firstDescriptionChange");
        if (descriptionChange != null)
            remoteData.setFirstChangeofProfileDescription( new Date( Long.parseLong( descriptionChange ) ) );

        String nameChange = properties.get("firstNameChange");
        if (nameChange != null)
            remoteData.setFirstChangeOfProfileName( new Date( Long.parseLong( nameChange ) ) );

        String startDate = properties.get("firstStartDate");
        if (startDate != null)
            remoteData.setFirstLauncherStart( new Date( Long.parseLong( startDate ) ) );

        String usageCount = properties.get("usageCount");
        if (usageCount != null)
            remoteData.setLauncherUsageCount( Integer.parseInt( usageCount ) );

        String uploadCount = properties.get("uploadCount");
        if (uploadCount != null)
            remoteData.setProfileUploadCount( Integer.parseInt( uploadCount ) );

        return remoteData;
    }


    /**
     * Parses the whole response body as form-url-encoded key/value pairs and closes the stream
     * even when parsing fails.
     */
    private Map<String, String> readProperties(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream(); try {
            return HttpUtils.fromFormUrlEncoded(in);
        } finally { in.close(); }
    }

    /**
     * Per-thread guard set while refreshToken runs: a 401 received during a refresh does not start
     * another refresh, which would recurse, but falls through to an HttpException.
     */
    private ThreadLocal<Boolean> withinRefresh = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Installed as the JVM default Authenticator by prepareProxy; connect uses it to report proxy
     * authentication failures. It stays null until a proxy has been prepared.
     */
    private ProxyAuthenticator proxyAuthenticator;

    /**
     * Builds the encoded parameter string in the map's iteration order, with null values sent as
     * empty, e.g. {a=1, b=null} becomes "a=1&b=" with each part encoded. Callers that need a fixed
     * order pass a LinkedHashMap. The request is never treated as a token refresh.
     */
    public URLConnection connect(String method, String urlWithoutParameters, Map<String, String> parameters, boolean requireLogin, int readTimeout) throws AccessDeniedException, MalformedURLException, IOException {
        StringBuilder parametersString = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry: parameters.entrySet()) {
            if (!first) {
                parametersString.append("&"); } else { first = false;
            }
            parametersString.append( HttpUtils.urlEncode( entry.getKey() ) ).append("=");
            String value = entry.getValue() == null ? "" : entry.getValue();
            parametersString.append(HttpUtils.urlEncode( value ) );
        }
        return connect(method, urlWithoutParameters, parametersString.toString(), false, requireLogin, readTimeout);
    }

    /**
     * Uses the default read timeout of 10 seconds.
     */
    public URLConnection connect(String method, String urlWithoutParameters, Map<String, String> parameters, boolean requireLogin) throws AccessDeniedException, MalformedURLException, IOException {
        return connect(method, urlWithoutParameters, parameters, requireLogin, READ_TIMEOUT_DEFAULT);
    }

    /**
     * No parameters; a 401 refresh requires a login.
     */
    public URLConnection connect(String method, String urlWithoutParameters) throws AccessDeniedException, MalformedURLException, IOException {
        return connect(method, urlWithoutParameters, null, false, true);
    }

    /**
     * Sends an already encoded parameter string; a 401 refresh requires a login.
     */
    public URLConnection connect(String method, String urlWithoutParameters, String parameters) throws AccessDeniedException, MalformedURLException, IOException {
        return connect(method, urlWithoutParameters, parameters, false, true);
    }

    /**
     * Uses the default read timeout of 10 seconds.
     */
    public URLConnection connect(String method, String urlWithoutParameters, String parameters, boolean isTokenRefresh, boolean requireLogin, File ... files) throws AccessDeniedException, MalformedURLException, IOException {
    	return connect(method, urlWithoutParameters, parameters, isTokenRefresh, requireLogin, READ_TIMEOUT_DEFAULT, files);
    }
    
    /**
     * Parameters go into the body for POST and PUT, and the server is asked for form-url-encoded
     * responses.
     */
    public URLConnection connect(String method, String urlWithoutParameters, String parameters, boolean isTokenRefresh, boolean requireLogin, int readTimeout, File ... files) throws AccessDeniedException, MalformedURLException, IOException {
        return connect(method, urlWithoutParameters, parameters, false, isTokenRefresh, requireLogin, "application/x-www-form-urlencoded", readTimeout, files);
    }

    /**
     * Performs the request in at most two attempts. Parameters plus the session token go into the
     * body for POST and PUT, otherwise into the query string. Status 200 and 204 return the open
     * connection, whose body the caller must read; 401 refreshes the token and retries; 404 throws
     * NotFoundException; 301 restarts at the Location URL; every other status throws HttpException
     * with the response body. Unknown hosts and timeouts reset the proxy selector and retry once
     * before being rethrown.
     */
    public URLConnection connect(String method, String urlWithoutParameters, String parameters, boolean forceQueryParameters, boolean isTokenRefresh, boolean requireLogin, String acceptHeader, int readTimeout, File ... files) throws AccessDeniedException, MalformedURLException, IOException {
        // Only a warning: the request still runs on the UI thread. Test runs are recognised by an
        // org.junit frame on the current stack and skip the warning.
        if (getApplication().isUIThread() && ! Arrays.asList(Thread.currentThread().getStackTrace()).toString().contains("org.junit")) {
            getApplication().log(Level.WARNING, "Network connections should not be made from the UI Thread!", new IllegalStateException("connect from UI thread"));
        }
        // Runs before the connection is opened so the default ProxySelector and Authenticator are
        // already in place.
        prepareProxy();
        getApplication().log(Level.FINE, method + " " + urlWithoutParameters );

        // Opened once for all attempts and closed in the finally block below, whatever the
        // outcome.
        ProxyAuthenticator.ProxyConnectionFeedback proxyConnectionFeedback = proxyAuthenticator != null ? proxyAuthenticator.openConnectionFeedback() : null;
        try {
            String lastMessage = null;
            int retry = 2;
            // Post-decrement: the body runs with retry at 1 and then at 0, so there are exactly
            // two attempts, and retry == 0 inside the body marks the last one.
            while (retry --> 0) {
                try{
                    URL url = new URL(urlWithoutParameters);
                    // The token is attached only for HTTPS hosts under this domain suffix, or in
                    // debug or demo mode.
                    boolean isSSLToTrustedHost = "https".equals(url.getProtocol()) && url.getHost().endsWith(".vendor.example");
                    boolean parametersToOut;
                    // The token may still be null when the session has none; then neither a token
                    // parameter nor an Authorization header is added.
                    String token = ( isSSLToTrustedHost || getApplication().isDebug() ||getApplication().isDemo() ) ? getToken() : null;
                    parametersToOut = !forceQueryParameters && ("POST".equals(method) || "PUT".equals(method));
                    String fullParameters;
                    // Appends the token as another parameter, e.g. "a=1" becomes "a=1&token=…",
                    // and no parameters become just "token=…".
                    if (token != null && token.length() > 0) {
                        String tokenEncoded = HttpUtils.urlEncode( token );
                        String additionalParameters = "token=" + tokenEncoded;
                        if (parameters != null && parameters.length() > 0) {
                            fullParameters = parameters + "&" + additionalParameters;
                        } else {
                            fullParameters = additionalParameters;
                        }
                    } else {
                        fullParameters = parameters;
                    }

                    // file: URLs take no parameters at all, neither in the query nor in the body.
                    if (urlWithoutParameters.startsWith("file:")) {
                        fullParameters = null;
                    }
                    // A query string is added only when parameters are not written to the body and
                    // are non-empty, e.g. a GET with "email=x" opens urlWithoutParameters +
                    // "?email=x".
                    url = new URL(urlWithoutParameters + (parametersToOut || fullParameters==null || fullParameters.length()==0 ? "" : ("?" + fullParameters)));
                    Proxy proxy = getProxy(url);
                    URLConnection connection;
                    // For the trusted host the proxy is passed through the https.proxyHost and
                    // https.proxyPort system properties and the connection is opened without an
                    // explicit proxy. These properties are JVM-wide and stay set after the call.
                    // Proxy.NO_PROXY has a null address, so nothing is set for direct connections.
                    if (isSSLToTrustedHost) {
                        SocketAddress address = proxy.address();
                        if (address != null && (address instanceof InetSocketAddress)) {
                            InetSocketAddress inetAddress = (InetSocketAddress)address;
                            System.setProperty("https.proxyHost", inetAddress.getHostName());
                            System.setProperty("https.proxyPort", String.valueOf(inetAddress.getPort()));
                        }
                        connection = url.openConnection();
                    } else {
                        // Other hosts get the selected proxy directly on the connection.
                        connection = url.openConnection(proxy);
                    }

                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection)connection).setRequestMethod(method);
                        if(connection instanceof HttpsURLConnection){
                        	((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
	                    }
                    }
                    // 4 seconds to connect; the read timeout comes from the caller, and 0 waits
                    // without limit.
                    connection.setConnectTimeout(4000); connection.setReadTimeout(readTimeout);
                    connection.setRequestProperty( "charset", charset.name() );
                    connection.setRequestProperty("User-Agent", USER_AGENT);
                    // Token refresh requests carry no Authorization header. Otherwise the token is
                    // both user and password for Basic auth, e.g. token "abc" gives "Basic
                    // YWJjOmFiYw==".
                    if (!isTokenRefresh && token != null) {
                        connection.setRequestProperty("Authorization", "Basic " + base64(token + ":" + token));
                    }
                    // Boundary that separates the multipart parts; it is sent in the Content-Type
                    // header and before each part.
                    String boundary = "__NEXT_MIME_PART__";
                    // Any file turns the body into multipart/form-data.
                    boolean mutipart = files.length > 0;
                    if (parametersToOut) {
                        if (!mutipart) {
                            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                        } else {
                            connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );
                        }
                        connection.setRequestProperty( "Accept", acceptHeader );
                        connection.setDoOutput(true);
                        // The body must be written and the writer closed before getResponseCode
                        // below, which completes the request.
                        OutputStream out = connection.getOutputStream();
                        Writer outWriter = new OutputStreamWriter(out, charset);
                        // In multipart mode the parameters become a first part named "parameters"
                        // of type form-url-encoded; otherwise they are the whole body.
                        if (fullParameters != null ) {
                            if (mutipart) {
                                outWriter.append( "--" ).append(boundary).append(MIME_LINE_SEPARATOR);
                                outWriter.append( "Content-Disposition: form-data; name=\"parameters\"").append(MIME_LINE_SEPARATOR);
                                outWriter.append( "Content-Type: application/x-www-form-urlencoded" ).append(MIME_LINE_SEPARATOR);
                                outWriter.append( MIME_LINE_SEPARATOR );
                            }
                            outWriter.append( fullParameters );
                            if (mutipart) {
                                outWriter.append( MIME_LINE_SEPARATOR );
                            }
                        }
                        for (File file : files) {
                            outWriter.append( "--" ).append(boundary).append(MIME_LINE_SEPARATOR);
                            outWriter.append( "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"").append(MIME_LINE_SEPARATOR);
                            outWriter.append( "Content-Type: " ).append(URLConnection.guessContentTypeFromName(file.getName())).append(MIME_LINE_SEPARATOR);
                            outWriter.append( MIME_LINE_SEPARATOR );
                            // Flushes the part headers out of the writer before the file bytes go
                            // to the raw stream through the channel, so headers come before the
                            // content.
                            outWriter.flush();
                            FileChannel channel = new FileInputStream(file).getChannel();
                            try {
                                // Asks for the whole file from offset 0 in a single transfer call.
                                channel.transferTo(0, Long.MAX_VALUE, Channels.newChannel(out));
                            } finally {
                                channel.close();
                            }
                            outWriter.append( MIME_LINE_SEPARATOR );
                        }
                        // Ends the multipart body with the closing boundary, marked by a trailing
                        // "--".
                        if (mutipart) {
                            outWriter.append( MIME_LINE_SEPARATOR );
                            outWriter.append( "--" ).append(boundary).append( "--" ).append(MIME_LINE_SEPARATOR);
                        }
                        outWriter.close();
                    } else {
                        // Methods other than POST and PUT, or any request with forced query
                        // parameters, cannot carry files.
                        if (files.length != 0) {
                            throw new IllegalArgumentException("Cannot send files with method "+method+".");
                        }
                    }

                    int responseCode;
                    if (connection instanceof HttpURLConnection) {
                        responseCode = ((HttpURLConnection)connection).getResponseCode();
                    } else {
                        // Non-HTTP connections such as file: URLs have no status and count as
                        // success.
                        responseCode = 200;
                    }
                    lastMessage = "Received HTTP " + responseCode + " while reading from " + urlWithoutParameters + ".";
                    if (responseCode == 200 || responseCode == 204) {
                        return connection;
                    } else if (responseCode == 401 && !withinRefresh.get()) {
                        refreshToken( requireLogin );
                        if (retry == 0) {
                            getApplication().log(Level.INFO, "Received HTTP " + responseCode + " from " + urlWithoutParameters + " with content:\n" + asString(connection, true));
                        }
                        continue;
                    } else if (responseCode == 404){
                        getApplication().log(Level.INFO, "Received HTTP " + responseCode + " from " + urlWithoutParameters );
                        getApplication().log(Level.FINE, "Content of HTTP {0}:\n{1}", responseCode, asString(connection, true));
                        throw new NotFoundException( lastMessage );
                    } else if (responseCode == 407 && proxyConnectionFeedback != null) {
                        proxyConnectionFeedback.authenticationFailure();
                        if (prepareProxyLatch.getCount() == 0) {
                            getApplication().log(Level.INFO, "Launcher needs Proxy Authentication");
                        }
                    } else if (responseCode == 301) {
                        // Follows a permanent redirect by restarting with the Location URL and the
                        // original parameters; the restart gets its own two attempts and no longer
                        // forces query parameters.
                        String newUrl = connection.getHeaderField("Location");
                        getApplication().log(Level.INFO, "Received HTTP " + responseCode + " from " + urlWithoutParameters + " we redirect to the new address: "+newUrl);
                        return connect(method, newUrl, parameters, false, isTokenRefresh,  requireLogin, acceptHeader, readTimeout, files);
                    }
                    // Reads the error body for the exception message; the log line also includes
                    // the response headers.
                    String message = asString(connection, false);
                    getApplication().log(Level.INFO, "Received HTTP " + responseCode + " from " + urlWithoutParameters + " with content:\n" + asHeaderAndContentString(message, connection));
                    throw new HttpException(responseCode, lastMessage + " " + message);
                } catch (UnknownHostException e) {
                    try {
                        ProxySelector.setDefault(ProxySearch.getProxySelector(application.getCommunicationProxy()));
                    } catch (ProxyException ex) {
                        getApplication().log(Level.WARNING, "Failed while retrieving proxy information. Connection settings may be wrong.");
                    }
                    if (retry == 0) {
                        throw new UnknownHostException(e.getMessage());
                    }
                } catch (SocketTimeoutException e) {
                    try {
                        ProxySelector.setDefault(ProxySearch.getProxySelector(application.getCommunicationProxy()));
                    } catch (ProxyException ex) {
                        getApplication().log(Level.WARNING, "Failed while retrieving proxy information. Connection settings may be wrong.");
                    }
                    if (retry == 0) {
                        throw new SocketTimeoutException(e.getMessage());
                    }
                }
            }
            // Reached only when the last attempt ended in a 401 that was answered with a token
            // refresh.
            throw new AccessDeniedException(lastMessage);
        } finally {
            if (proxyConnectionFeedback != null) {
                proxyConnectionFeedback.close();
            }
        }
    }


    /**
     * Takes the first proxy the default selector offers for the URL; by the ProxySelector contract
     * a direct connection is returned as a single DIRECT entry. With no default selector the
     * connection is direct.
     */
    private Proxy getProxy(URL url) {
        try {

            ProxySelector defaultSelector = ProxySelector.getDefault();
            if (defaultSelector != null) {
                List<Proxy> proxies = defaultSelector.select( url.toURI() );
                return proxies.get( 0 );
            } else {
                return Proxy.NO_PROXY;
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException( "Converting URL to URI failed." );
        }
    }

    /**
     * Returns the response body for logs and error messages: the error stream for failed HTTP
     * requests, otherwise the normal input stream. Calling getResponseCode first makes sure the
     * response has arrived, since getErrorStream returns null before that. With headers set, the
     * header lines are put in front.
     */
    private String asString(URLConnection connection, boolean headers) throws IOException {
        InputStream stream;
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpURLConnection = (HttpURLConnection)connection;
            httpURLConnection.getResponseCode();
            stream = httpURLConnection.getErrorStream();
        } else {
            stream = null;
        }
        if (stream == null) {
            stream = connection.getInputStream();
        }
        String result = IOUtils.get().readStringFromStream(stream);
        if (headers) {
            return asHeaderAndContentString(result, connection);
        } else {
            return result;
        }
    }

    private String asHeaderAndContentString(String content, URLConnection connection) {
        String headerString = headersAsString(connection);
        return headerString + "\n" + content;
    }

    /**
     * Writes one line per header value as "Key: value"; the status line, whose key is null, is
     * written without a prefix.
     */
    private String headersAsString(URLConnection connection) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet() ) {
            for (String value : entry.getValue()) {
                if (null != entry.getKey()) //Key may be null for the status line
                    builder.append( entry.getKey() ).append(": ");
                builder.append( value ).append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Standard Base64 of the string's bytes in the class charset.
     */
    private String base64(String string) {
        return DatatypeConverter.printBase64Binary(string.getBytes(charset));
    }

    /**
     * Passes when the session is flagged logged in, or when both email and token are present; it
     * throws only for a logged-out session missing either of them.
     */
    private void checkLogin() throws  NotLoggedInException {
        if (!getApplication().isSessionLoggedIn() && (getEmail() == null || getToken() == null)) throw new NotLoggedInException();
    }

    /**
     * Proxy preparation state: 2 means not prepared, 1 means in progress, 0 means done. It is
     * replaced with a new latch of 2 whenever the proxy context reports a change.
     */
    private CountDownLatch prepareProxyLatch = new CountDownLatch(2);
    /**
     * Protocol, host and port of the server; set in the constructor and used by canCommunicate.
     */
    private String SERVER;

    /**
     * Prepare proxy configuration from the proxy context.
     * Only the first call (and the first call after the proxy context changed) does anything; calls meanwhile wait at most 5 seconds for it to finish.
     */
    public void prepareProxy() {
        // Without a model there is no proxy context, so nothing can be prepared.
        if (application.getModel() == null) {
            return;
        }
        final ProxyContext proxyContext = application.getModel().getProxyContext();
        // The proxy context is the lock for both the reset here and the claim below, so a reset
        // and a claim cannot interleave.
        synchronized(proxyContext) {
            if (proxyContext.wasChanged()) {
                prepareProxyLatch = new CountDownLatch(2);
                proxyContext.setWasChanged(false);
            }
        }
        // With the proxy disabled, the latch is left untouched and no selector or authenticator is
        // installed here.
        if (proxyContext.isProxyEnabled()) {
            // Only one caller claims the work, by moving the count from 2 to 1 under the lock.
            switch((int)prepareProxyLatch.getCount()) {
                case 0: //Already prepared.
                    return;
                case 1: //currently being prepared
                    try {
                        // Waiters give up after 5 seconds and continue with whatever proxy
                        // settings are installed.
                        prepareProxyLatch.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        getApplication().log(Level.WARNING, "Giving up to wait for proxy configuration.", e);
                    }
                    return;
                default: // not yet prepared.
                    boolean claimed;
                    synchronized(proxyContext) {
                        claimed = prepareProxyLatch.getCount() == 2;
                        if (claimed) {
                            prepareProxyLatch.countDown();
                        }
                    }
                    if (!claimed) { // another caller started first: wait outside the lock
                        // Re-entering normally sees a count of 1 or 0 and then waits or returns.
                        prepareProxy();
                        return;
                    }
                    try {
                        ProxySelector proxySelector = null;
                        if (proxyContext.isProxyDetectionAutomatically()) {
                            // Automatic detection also tells the JVM to use the system proxy
                            // settings.
                            System.setProperty("java.net.useSystemProxies", "true");
                            proxySelector = ProxySearch.getProxySelector(application.getCommunicationProxy());
                        }
                        else {
                            proxySelector = ProxyUtilities.getProxySelectorForProxyContext(proxyContext);
                        }
                        ProxySelector.setDefault(proxySelector);
                        // The authenticator is replaced on every preparation and becomes the
                        // JVM-wide default.
                        proxyAuthenticator = application.createProxyAuthenticator();
                        Authenticator.setDefault(proxyAuthenticator);
                    } catch (ProxyException e) {
                        getApplication().log(Level.WARNING, "Failed while retrieving proxy information. Connection settings may be wrong.");
                    } finally {
                        // Counts down to 0 even on failure, releasing the waiters; a failed
                        // preparation is not repeated until the proxy context changes.
                        prepareProxyLatch.countDown();
                    }
            }

        }
    }

    /**
     * Prepares the proxy before refreshing the token, so the refresh request already goes through
     * it.
     */
    public void prepare() {
        prepareProxy();
        safeRefreshToken();
    }

    /**
     * Refreshes the token with login required but keeps missing login and IOExceptions from
     * escaping: they are ignored or logged. Other runtime exceptions still propagate.
     */
    private void safeRefreshToken() {
        try {
            refreshToken( true );
        } catch (NotLoggedInException e) {
            // not logged in: nothing to refresh
        } catch (UnknownHostException e) {
            getApplication().log(Level.WARNING, "Failed to refresh the connection token - host name is unknown, so we are probably offline." );
        } catch (IOException e) {
            getApplication().log(Level.FINE, "An error occurred while refreshing the connection token. Maybe we are partially offline.", e);
        }
    }

    /**
     * Exchanges the current token, or none, for a new one at auth/token without an Authorization
     * header, then stores the returned email and token through setLogin. If the server reports no
     * login and one is required, it logs in again with the stored email and password, or throws
     * NotLoggedInException when either is missing. The guard flag is reset in finally, also when
     * the re-login fails.
     */
    private void refreshToken(boolean requireLogin) throws IOException {
        withinRefresh.set(true);
        try {
            String tokenParameter = null;
            if (getToken() != null) {
                tokenParameter = "token=" + HttpUtils.urlEncode(getToken());
            }

            URLConnection connection = connect("POST",
                    REST_URL + "auth/token",
                    tokenParameter,
                    true, true
                    );

            Map<String, String> results = readProperties(connection);

            // The token in the response is URL-decoded once more after form parsing; a missing
            // token is an error.
            String newToken = HttpUtils.urlDecode( results.get("token") );

            if (newToken == null) {
                throw new IllegalStateException("Error reading auth/token: the response should always contain a token!");
            }

            String email = results.get("email");

            final boolean loggedIn = setLogin(email, newToken);
            if (!loggedIn && requireLogin) {
                if (getEmail() != null && getPassword() != null) {
                    // This login runs while the guard is still set, so a 401 on it throws
                    // HttpException instead of refreshing again.
                    login(getEmail(), getPassword());
                } else {
                    throw new NotLoggedInException();
                }
            }
        } finally {
            withinRefresh.set(false);
        }
    }

    /**
     * Writes the email and token from a refresh or a restored session into the session store and
     * returns true only when both are non-empty. A null token clears a stored one; a changed email
     * also clears the stored password, which belonged to the old account. The logged-in flag is
     * set to the returned result.
     */
    private boolean setLogin(String email, String token) {
        boolean alreadyLoggedIn = email != null && email.length() > 0 && token != null && token.length() > 0;

        if (token == null && getToken() != null) {
            getApplication().log(Level.FINER, "Token cleared." );
            setToken(token);
        } else if (token != null && !(token.equals(getToken()))) {
            getApplication().log(Level.FINER, "New token received." );
            setToken(token);
        } else if (token != null){
            getApplication().log(Level.FINER, "Existing Token refreshed." );
        }

        if (email != null && email.length() > 0 && !(email.equals(getEmail()))) {
            setEmail(email);
            setPassword(null);
        }

        getApplication().storeSessionLoggedIn(alreadyLoggedIn);
        return alreadyLoggedIn;
    }


    public String getToken() {
        return getApplication().getSessionToken();
    }

    public void setToken(String token) {
        getApplication().storeSessionToken(token);
    }

    /**
     * True when an email exists together with either a stored password or a logged-in session.
     */
    public boolean hasLogin() {
        return getEmail() != null && (getPassword() != null || getApplication().isSessionLoggedIn());
    }

    /**
     * Creates the profile on the server when it is not yet online and updates it otherwise,
     * sending its metadata as form parameters in a fixed order; the server's profileId becomes the
     * profile's id. If the upload setup file exists, it is then sent by PUT as a multipart file
     * part and copied locally. checkLogin runs first, so a session without login throws
     * NotLoggedInException before any request.
     */
    public void uploadProfile(Profile profile) throws IOException {
    	getApplication().log(Level.INFO, "uploading profile " + profile);
    	checkLogin();

		String method;
    	String url;
    	if (profile.isOnline()) {
    		method = "POST";
    		url = REST_URL + "secure/eclipse/profile/" + profile.getId() + "/update";
    	} else {
    		method = "POST";
    		url = REST_URL + "secure/account/bymail/" + getEmail() + "/ownedProfiles/create";
    	}

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("displayName", profile.getDisplayname());
        parameters.put("icon", profile.getIconFullName());
        parameters.put("longDescription", profile.getLongDescription());
        parameters.put("subline", profile.getSubline());
        LocalEclipseInstallation localEclipseInstallation = profile.getLocalEclipseInstallation();
        // A profile without its own installation falls back to the upstream's executable name.
        if (localEclipseInstallation == null && profile.getUpstream() != null)
        {
            localEclipseInstallation = profile.getUpstream().getLocalEclipseInstallation();
        }
        if (localEclipseInstallation != null){
            parameters.put("executableName", localEclipseInstallation.getExecutableName());
        }
        if (profile.getUpstream() != null) {
            parameters.put("upstreamId", profile.getUpstream().getId());
        }
        parameters.put("private", String.valueOf(profile.isPrivate()) );
        // Category names are joined with commas, the same format readProfile splits.
        parameters .put("categories",toString(profile.getCategories()) );
        parameters .put("contentDescription",profile.getContentDescription() );

        URLConnection connection = connect(method, url, parameters, true);
        Map<String, String> result = readProperties( connection );
        String id = result.get("profileId");
        // Creation may return any id, but an update must return the profile's current id; a
        // missing id fails in both cases.
        if (id == null || (profile.isOnline() && !id.equals(profile.getId()))) {
            throw new IllegalStateException("Unexpected result when uploading profile '" + profile.getId() + "': profileId received was '" + id + "'.");
        }
        getApplication().log(Level.INFO, "profile " + profile + " uploaded as id '" + id + "'");
        profile.setOnline(true);
        // After creation the server's id replaces the local one; for updates it is the same id.
        profile.changeId( id );

        File uploadFile = profile.getUploadSetupFile();
        if (uploadFile != null && uploadFile.isFile()) {
            getApplication().log(Level.INFO, "uploading profile setup " + uploadFile.getAbsolutePath());

            // Empty parameter string, so the multipart body holds a parameters part that is empty
            // or carries only the token, followed by the file.
            connect("PUT",
                    REST_URL + "secure/eclipse/profile/" + id + "/setup",
                    "",
                     false, true,
                     uploadFile
                    );
            profile.copyUploadedSetupFile( uploadFile );
        } else {
            getApplication().log(Level.WARNING, "setup file not found for profile {0}.", profile);
        }
    }

    /**
     * Joins names with commas and no spaces, e.g. [a, b] gives "a,b"; an empty list gives the
     * empty string.
     */
    private String toString(List<Category> categories) {
        StringBuilder b = null;
        for (Category c : categories){
            if (b == null){
                b = new StringBuilder();
            } else {
                b.append( "," );
            }
            b.append( c.getName() );

        }
        return b==null?"":b.toString();
    }

	/**
	 * Downloads the setup file of an online profile into place through a temporary file and uses
	 * MD5 hashes to decide whether the profile changed. When an old file existed and the new
	 * content differs, the profile is touched. Otherwise the downstream profiles that had no
	 * update available before are marked updated. Local profiles are rejected before any request.
	 */
	public void downloadProfile(Profile profile) throws IOException {
		File setupFile = profile.getSetupFile();

		if (!profile.isOnline()) throw new IllegalArgumentException("Cannot download a local profile.");

		String id = profile.getId();

        // Remember the downstream profiles that are currently up to date.
        List<Profile> upToDateDownstreamProfiles = new ArrayList<>();
        // Collected before the download, so the state before this call decides which downstream
        // profiles are marked updated at the end.
        for (Profile downstream : profile.getDownstreamProfiles()) {
            if (!downstream.isUpdateAvailable() ) {
                upToDateDownstreamProfiles.add(downstream);
            }
        }

        byte[] oldDigest;
        MessageDigest md5;
        try {
            // The same digest instance hashes the old and the new file; digest resets it between
            // the two.
            md5 = MessageDigest.getInstance("MD5");
            File oldLocation = profile.getSetupFile();
            if (oldLocation != null && oldLocation.isFile()) {
                // Hash of the existing setup file, or null when there is none yet.
                oldDigest = digest(md5, oldLocation);
            } else{
                oldDigest = null;
            }
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 no comparison is possible, so the download always replaces the file.
            getApplication().log(Level.WARNING, e.toString(), e);
            oldDigest = null;
            md5 = null;
        }

    	URLConnection connection = connect("GET",
                REST_URL + "secure/eclipse/profile/" + id + "/setup",
                null, false, false
    			);

    	// The temporary file lives in the target's directory, so the move below stays within one
    	// directory and replaces the old file.
    	File tmpSetupFile = File.createTempFile("." + setupFile.getName(), ".tmp", setupFile.getParentFile());
    	boolean downloadSucceeded = false;
        byte[] newDigest = null;
		try {
			download(connection, tmpSetupFile, new ProgressCallback(), null);
			if (tmpSetupFile.isFile()) {
                // The new hash is needed only when there is an old one to compare against.
                newDigest = (md5 != null && oldDigest != null) ? digest(md5, tmpSetupFile) : null;

                // Replaces the file when there was none or the content changed; identical content
                // keeps the old file and its timestamp, and the temporary file is deleted below.
                if (oldDigest == null || !MessageDigest.isEqual(oldDigest, newDigest)) {
	        		Files.move(tmpSetupFile.toPath(), setupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	        		downloadSucceeded = true;
                }
			}
		} finally {
			// Removes the temporary file for identical content, a failed move or an exception.
			if (!downloadSucceeded) {
				if (tmpSetupFile.isFile()) {
					tmpSetupFile.delete();
				}
			}
		}

        // Flag profiles without update available if the old and new hashes of setup.xml are equal
        if (oldDigest != null && (newDigest == null || !MessageDigest.isEqual(oldDigest, newDigest))) {
            // Reached when an old file existed and the new one differs or is missing, e.g. when an
            // empty download left no temporary file.
            profile.touch();
        } else {
            // Unchanged content, or a first download with no old file, marks each previously
            // up-to-date downstream profile as updated.
            for (Profile downstream : upToDateDownstreamProfiles) {
                downstream.updated();
            }
        }
    }

    /**
     * Hashes the trimmed text of the file as UTF-8, so leading and trailing whitespace differences
     * do not count as changes. Resetting afterwards leaves the shared instance ready for the next
     * file.
     */
    private byte[] digest(MessageDigest digest, File file) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(file)) {
            String content = IOUtils.get().readStringFromStream(in);
            content = content.trim();
            digest.update(content.getBytes("UTF-8"));
        }
        byte[] checksum = digest.digest();
        digest.reset();
        return checksum;
    }


    /**
     * GET with no parameters; loginRequired decides whether a refresh after a 401 must end in a
     * login.
     */
    public void download(String url, File localFile, boolean loginRequired, ProgressCallback callback) throws IOException {
        download(connect("GET", url, null, false, loginRequired), localFile, callback);
    }

    public void download(URLConnection connection, File localFile, ProgressCallback callback) throws IOException {
        download(connection, localFile, callback, null);
    }

    /**
     * Streams the response body into localFile in 10 KiB chunks and reports progress as a fraction
     * of Content-Length, e.g. 10240 of 20480 bytes reports 0.5; with no length (0) or once the
     * length is exceeded, progress is NaN. An interrupted or empty download deletes the local
     * file, while a successful one takes the Last-Modified time. An optional digest is updated
     * with the bytes as they are read.
     */
    public void download(URLConnection connection, File localFile, ProgressCallback callback, MessageDigest digest) throws IOException {
        String url = connection.getURL().toExternalForm();
        callback.progress(0.0, null);
        long size = connection.getHeaderFieldLong("Content-Length", 0L);
        long fileTimeStamp = connection.getHeaderFieldDate("Last-Modified", -1);
        getApplication().log(Level.FINE, "Downloading " + url + " (" + size + " bytes)");
        boolean success = false;
        InputStream in = new BufferedInputStream(connection.getInputStream());
        if (digest != null)
            in = new DigestInputStream(in, digest);
        try {
            OutputStream out = new FileOutputStream(localFile);
            double completed;
            try {
                byte[] data = new byte[10240];
                completed = 0.0; int count; while ((count = in.read(data, 0, data.length)) != -1) {
                    // Thread.interrupted clears the flag while checking it; the abort is reported
                    // to the callback before the exception is thrown.
                    if (Thread.interrupted()) {
                        callback.aborted();
                        throw new InterruptedIOException();
                    }
                    out.write(data, 0, count);
                    completed += count; if (size >= completed) {
                        callback.progress(completed / size, null);
                    } else {
                        callback.progress( Double.NaN, null); // unknown progress
                    }
                }
                // An empty body counts as failure, so the file is deleted even when the server
                // answered 200.
                success = completed > 0.0;
            } finally {
                out.close();
                if (!success) {
                    localFile.delete();
                } else {
                    if (fileTimeStamp != -1L) {
                        localFile.setLastModified( fileTimeStamp );
                    }
                }
            }
        } finally {
            in.close();
        }
        // Reported even for an empty body whose file was deleted; exceptions skip it.
        callback.progress(1.0, null);
        getApplication().log(Level.FINE, "Download finished: " + url);
    }


    /**
     * Clears the logged-in flag, password and token but keeps the email, so hasLogin becomes false
     * while the account name stays known.
     */
    public void logout() {
        getApplication().log(Level.INFO, "Logout");
        getApplication().storeSessionLoggedIn(false);
        setPassword(null);
        setToken(null);
    }

	/**
	 * Posts an error report; the email and the copy flag are sent only when an email is given, and
	 * the response is not read.
	 */
	public void sendReport(String description, String details, String email,
			boolean sendCopy) throws AccessDeniedException, MalformedURLException, IOException {

	    Map<String, String> params = new LinkedHashMap<>();
	    params.put("description", description);
	    params.put("details", details);
	    if(email != null){
	    	params.put("email", email);
	    	params.put("copy", String.valueOf(sendCopy));
	    }
	    connect("POST", REST_URL + "log/error", params, true);
	}


	/**
	 * Checks out a license for the feature version for the given number of minutes and returns the
	 * response's key/value pairs as they are. A null secret is sent as an empty value.
	 */
	public Map<String, String> queryLicense(String solutionFeatureId, String version, String licenseSecret, long checkoutDurationMinutes, String apiKey) throws IOException {
		Map<String, String> parameters = new LinkedHashMap<>();

		parameters.put("durationMinutes", String.valueOf( checkoutDurationMinutes ) );
		parameters.put("apiKey", apiKey);
		parameters.put("secret", licenseSecret);

		URLConnection connection = connect("POST", REST_URL + "secure/feature/" +
				solutionFeatureId + "/version/" + version + "/licenses/checkout", parameters, true);

		InputStream in = connection.getInputStream();
		Map<String, String> properties = HttpUtils.fromFormUrlEncoded(in);
		in.close();
		return properties;
	}

	/**
	 * Same checkout without a license secret.
	 */
	public Map<String, String> queryLicense(String solutionFeatureId,
			String version, long checkoutDurationMinutes,
			String apiKey) throws IOException {
		return queryLicense(solutionFeatureId, version, null, checkoutDurationMinutes, apiKey);
	}

    /**
     * Only online profiles have a server copy to delete; for local ones nothing happens.
     */
    public void delete(Profile profile) throws IOException {
                if (profile.isOnline()) {
                    String deleteOnline = REST_URL + "secure/eclipse/profile/" + profile.getId() + "/delete";
                    URL url = new URL(deleteOnline);
                    connect("DELETE", url.toExternalForm(), null, false, true);
                }
    }

    /**
     * Compares the logged-in flag, token and email of the live session with the restored one,
     * treating null and a value as different; the password is left to isPasswordChanged.
     */
    private boolean isLoginChanged(Session session) {
    	if (getApplication().isSessionLoggedIn() != session.isLoggedIn()) return true;

    	String token = getToken();
        String sessionToken = session.getToken();
		if (token == null && sessionToken != null) return true;
		if (token != null && !token.equals(sessionToken)) return true;

    	String email = getEmail();
		String sessionEmail = session.getEmail();
		if (email == null && sessionEmail != null) return true;
		if (email != null && !email.equals(sessionEmail)) return true;

		return false;
    }

    /**
     * Null-aware comparison of the stored password with the restored session's password.
     */
    private boolean isPasswordChanged(Session session) {
    	String password = getPassword();
		String sessionPassword = session.getPassword();
		if (password == null && sessionPassword != null) return true;
		if (password != null && !password.equals(sessionPassword)) return true;

		return false;
    }

    /**
     * Aligns this client with the persisted session opened with the account pass; a session that
     * cannot be restored logs out. A changed login adopts the restored email, token and password
     * and refreshes the token if that login is complete. If only the password changed, it is
     * adopted, and a refresh is tried when the session is logged out but has an email.
     */
    public void refreshLogin() {
        Session session = new Session();
        if (session.restore(Configuration.getAccountPass())) {
            if (isLoginChanged(session)) {
            	boolean loggedIn = setLogin(session.getEmail(), session.getToken());
            	// Set after setLogin, which clears the password when the email changed, so the
            	// restored password is the one kept.
            	setPassword(session.getPassword());
            	if (loggedIn) {
            		safeRefreshToken();
            	}
            } else if (session.getPassword() != null && isPasswordChanged(session)) {
                setPassword(session.getPassword());
                if (!getApplication().isSessionLoggedIn() && getEmail() != null) {
                	safeRefreshToken();
                }
            }
        } else {
            logout();
        }
    }

    /**
     * Reads the notifications fired for the session's account, one line each with notificationId
     * and occuredAt in epoch milliseconds; malformed lines are logged and skipped.
     */
    public List<NotificationFiredInfo> readFiredNotifications() throws IOException {
        URLConnection connection = connect("GET",
                REST_URL + "statistics/launcher/notifications/bymail/" + getEmail(),
                null, false, true
                );
        List<NotificationFiredInfo> firedNotifications = new ArrayList<>();
        Scanner s = new Scanner(connection.getInputStream(), charset.name());
        s.useDelimiter("[\\r\\n]+");
        while (s.hasNext()) {
        	Map<String, String> properties = null;
        	try{
        		String line = s.next();
        		properties = HttpUtils.fromFormUrlEncoded(line);
        		String notificationId = properties.get("notificationId");
        		Date occuredAt = new Date( Long.parseLong( properties.get("occuredAt") ) );
        		firedNotifications.add(new NotificationFiredInfo(notificationId, occuredAt));
        	}catch(Exception ex) {
        		getApplication().log(Level.WARNING,"Error while reading a fired notification, continue", ex);
        	}
        }
        s.close();

        return firedNotifications;
    }

    /**
     * Asks for a temporary token under the current login; returns null on any failure and when the
     * response has no token.
     */
    public String requestTempToken() {
        String token = null;
        try {
            URLConnection connection = connect("POST", REST_URL + "auth/token/temp", null, false, true);
            Map<String,String >result = readProperties( connection );
            token = result.get("token");

        } catch(Exception ex) {
            getApplication().log(Level.WARNING, "Failed to aquire temporary token", ex);
        }
        return token;
    }

    /**
     * Basic communication test.
     * @return True if Launcher is able to communicate.
     */
	public boolean canCommunicate() {
		  try {
			  String serverURL = SERVER;
			  if (!serverURL.endsWith("/"))
				  serverURL += "/";
	          connect("GET", serverURL, null, false, false);
	          return true;
	      } catch (Exception e) {
	    	  getApplication().log(Level.WARNING, "Launcher is not able to communicate {0}", e.getMessage());
	          return false;
	      }
	}
}
