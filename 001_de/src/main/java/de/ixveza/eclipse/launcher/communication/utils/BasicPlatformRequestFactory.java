/*
 * Builds and runs the account requests (register, login, token refresh, connectivity probe,
 * password restore, OAuth and temporary-token login) on the request context it shares with its
 * base factory. It keeps the application's stored session (email, password, token, logged-in flag)
 * in step with their results. prepare refreshes the stored token before use. refreshToken falls
 * back to an anonymous refresh when the server rejects a token with 400 or 401. It then restores a
 * login from the stored email and password if the session was logged in before or a login is
 * demanded. login reads the new token back from the application after the login request runs.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.communication.NotLoggedInIOException;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.HttpResponseException;

public class BasicPlatformRequestFactory extends BasicRequestFactory {

  public BasicPlatformRequestFactory(HttpRequestContext context) {
    super(context);
  }

  public BasicPlatformRequestFactory(ApplicationInterface application) {
    super(application);
  }

  public ApplicationInterface getApplication() {
    return getRequestContext().getApplication();
  }

  @Override
  public void prepare() {
    super.prepare();
    try {
      refreshToken(getApplication().getSessionToken(), false);
    } catch (IOException ex) {
      getApplication().log(Level.INFO, "Could not refresh Token during preparation", ex);
    }
  }

  /**
   * Returns false without logging in when registration is refused; otherwise logs in with the same
   * email and password and reports whether that login succeeded.
   */
  public boolean register(String email, String password, String username) throws IOException {
    RegisterRequest registerRequest = createRegisterRequest(email, password, username);
    registerRequest.execute();

    if (!registerRequest.isRegistered()) {
      return false;
    }

    LoginRequest loginRequest = createLoginRequest(email, password);
    loginRequest.execute();

    return loginRequest.isLoggedIn();
  }

  /**
   * Every exception, not only I/O errors, is logged as WARNING and turned into false.
   */
  public boolean canCommunicate() {
    try {
      return createCanCommunicateRequest().execute();
    } catch (Exception ex) {
      getApplication().log(Level.WARNING, "Cannot communicate with Server", ex);
      return false;
    }
  }

  /**
   * A request that completes but returns false counts as blocked, and so does an SSL handshake
   * failure. Any other exception returns false, meaning not blocked.
   */
  public boolean isBlockedByProxyOrFirewall() {
    try {
      return !createCanCommunicateRequest().execute();
    } catch (SSLHandshakeException ex) {
      getApplication().log(Level.WARNING, "Launcher communication fails, probably due to a firewall or proxy blocking the communication", ex);
      return true;
    } catch (Exception ex) {
      getApplication().log(Level.WARNING, "Launcher communication fails, unknown cause:", ex);
      return false;
    }
  }

  /**
   * Clears password and token but keeps the stored email, so hasLogin is false afterwards until a
   * password is stored or the session is flagged logged in again.
   */
  public void logout() {
    getApplication().log(Level.INFO, "Logout");
    getApplication().storeSessionLoggedIn(false);
    getApplication().storeSessionPassword(null);
    getApplication().storeSessionToken(null);
  }

  /**
   * Needs an email plus either a stored password or the logged-in flag; after logout the email
   * remains but both others are cleared, giving false.
   */
  public boolean hasLogin() {
    return getApplication().getSessionEmail() != null && (getApplication().getSessionPassword() != null || getApplication().isSessionLoggedIn());
  }

  public CanCommunicateRequest createCanCommunicateRequest() {
    return new CanCommunicateRequest(getRequestContext());
  }

  public RefreshTokenRequest createRefreshTokenRequest(String token) {
    return new RefreshTokenRequest(getRequestContext()).setToken(token);
  }

  /**
   * On 400 or 401 the stored token and logged-in flag are cleared. A non-null token is then
   * retried once as anonymous, and the first error is kept to attach later. A rejected anonymous
   * refresh falls through to default and is rethrown, so the recursion ends after one step.
   */
  public String refreshToken(String token, boolean loginNeeded) throws IOException {
    boolean wasLoggedIn = getApplication().isSessionLoggedIn();
    HttpResponseException refreshError = null;
    String newToken;
    try {
      newToken = createRefreshTokenRequest(token).execute();
    } catch (HttpResponseException ex) {
      switch (ex.getStatusCode()) {
        case 400:
        case 401:
          getApplication().storeSessionToken(null);
          getApplication().storeSessionLoggedIn(false);
          // retry fully if we did not start out anonymous
          if (token != null) {
            refreshError = ex;
            newToken = refreshToken(null, loginNeeded);
            break;
          }
        default:
          throw ex;
      }
    }

    // wasLoggedIn was read before the refresh, so a session lost to a 401 still triggers a
    // restore. For example: logged-in session, token rejected, anonymous retry succeeds, flag now
    // false, so restoreLogin runs.
    boolean loggedIn = getApplication().isSessionLoggedIn();
    if (!loggedIn && (loginNeeded || wasLoggedIn)) {
      String loggedInToken = this.restoreLogin(loginNeeded, refreshError);
      // A null result keeps the token from the refresh, for example the anonymous one.
      if (loggedInToken != null) {
        newToken = loggedInToken;
      }
    }
    return newToken;
  }

  /**
   * Attempts a login only when both stored email and password are non-empty. With loginNeeded, any
   * failure, including missing credentials, ends in NotLoggedInIOException. Otherwise a failure is
   * logged and null is returned, with the refresh error attached as suppressed when there was one.
   */
  private String restoreLogin(boolean loginNeeded, HttpResponseException refreshError) throws NotLoggedInIOException {
    String email = getApplication().getSessionEmail();
    String password = getApplication().getSessionPassword();
    String loggedInToken = null;
    if (!StringUtils.isNullOrEmpty(email) && !StringUtils.isNullOrEmpty(password)) {
      try {
        loggedInToken = this.login(email, password);
      } catch (NotLoggedInIOException ex) {
        if (loginNeeded) {
          throw ex;
        }
        if (refreshError != null) {
          ex.addSuppressed(refreshError);
          getApplication().log(Level.INFO, "Failed to restore login after unsuccessful token refresh", ex);
        } else {
          getApplication().log(Level.WARNING, "Failed to restore login and token was anonymous", ex);
        }
      }
    }
    if (loginNeeded && loggedInToken == null) {
      throw new NotLoggedInIOException();
    }
    return loggedInToken;
  }

  /**
   * A NotLoggedInIOException is rethrown as is and any other IOException is wrapped in one, so
   * callers handle a single type.
   */
  private String login(String email, String password) throws NotLoggedInIOException {
    try {
      createLoginRequest(email, password).execute();
      return getApplication().getSessionToken();
    } catch (NotLoggedInIOException ex) {
      throw ex;
    } catch (IOException ex) {
      throw new NotLoggedInIOException(ex);
    }
  }

  public LoginRequest createLoginRequest(String email, String password) {
    return new LoginRequest(getRequestContext()).setEmail(email).setPassword(password);
  }

  public RegisterRequest createRegisterRequest(String email, String password, String username) {
    return new RegisterRequest(getRequestContext()).setEmail(email).setPassword(password).setUsername(username);
  }

  public RestorePasswordRequest createRestorePasswordRequest(String email) {
    return new RestorePasswordRequest(getRequestContext()).setEmail(email);
  }

  public GetOAuthLoginRequest createGetOAuthLoginRequest(String service) {
    return new GetOAuthLoginRequest(getRequestContext()).setService(service);
  }

  /**
   * The session token is read when the request is created, so a token stored later is not seen by
   * this request.
   */
  public WaitForOAuthLoginRequest createWaitForOAuthLoginRequest(String service, String state) {
    return new WaitForOAuthLoginRequest(getRequestContext()).setService(service).setState(state).setLoginToken(getApplication().getSessionToken());
  }

  public GetTemporaryTokenRequest createGetTemporaryTokenRequest() {
    return new GetTemporaryTokenRequest(getRequestContext()).setToken(getApplication().getSessionToken());
  }

  public TemporaryTokenLoginRequest createTemporaryTokenLoginRequest(String tempToken) {
    return new TemporaryTokenLoginRequest(getRequestContext()).setTempToken(tempToken);
  }

}
