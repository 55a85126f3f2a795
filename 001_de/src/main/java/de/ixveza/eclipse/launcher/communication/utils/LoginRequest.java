package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Login request handler. Receives the response and stores the login state,
 * e-mail and password of the session in the application.
 * <p>
 * Requires {@link #setEmail(String)} and {@link #setPassword(String)} to be
 * called before the request is executed in order to work properly.
 * </p>
 */
public class LoginRequest extends RequestTemplate<Boolean> {

    private String email;

    private String password;

    public LoginRequest(HttpRequestContext requestContext) {
        super(requestContext, "auth/login"); //$NON-NLS-1$
    }

    @Override
    protected Request createRequest(URI uri) {
        Request request = Request.Post(uri);
        request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.toString()); //$NON-NLS-1$

        // Both values are passed through HttpUtils.urlEncode before being joined into the form
        // body, and the body is sent as UTF-8.
        String loginString = "password=" + HttpUtils.urlEncode(getPassword()) + "&email=" + HttpUtils.urlEncode(getEmail());

        StringEntity entity = new StringEntity(loginString, StandardCharsets.UTF_8);
        entity.setContentType(ContentType.APPLICATION_FORM_URLENCODED.toString());
        request.body(entity);
        return request;
    }

    @Override
    protected void handleResponseStatus(int statusCode, String reasonPhrase, HttpEntity entity) throws IOException {
        // Clears the logged-in state before the inherited status handling runs, so a rejected
        // status leaves the session logged out.
        getApplication().storeSessionLoggedIn(false);
        super.handleResponseStatus(statusCode, reasonPhrase, entity);
    }

    @Override
    protected Boolean handleEntity(BufferedReader reader) throws IOException {
        boolean loginSucceeded = false;
        try {
            // Only the first line is read, as a form-encoded set of properties such as
            // "email=...&extendedFunctionality=true".
            String line = reader.readLine();
            reader.close();
            // We excpect a successful login, as long as we received something
            loginSucceeded = true;
            // An empty or missing line returns false but still leaves the session marked logged
            // in, because the flag was already set. It is false only if reading the response
            // throws.
            if (line == null || line.isEmpty()) {
                // return false if nothing is returned
                return false;
            }

            Map<String, String> properties = HttpUtils.fromFormUrlEncoded(line);

            // We support for extended functionality the old, misspelled variant "extendedFunctinality" and the correct one
            boolean extended = //
                    Boolean.parseBoolean(properties.get("extendedFunctinality")) //
            || Boolean.parseBoolean(properties.get("extendedFunctionality")); //

            getApplication().setExtendedFunctionalityForUser(extended);
            // The email from the response replaces the one sent and is stored in the session; it
            // is null if the response has no email field.
            getApplication().storeSessionEmail(setEmail(properties.get("email")).getEmail()); //$NON-NLS-1$
            getApplication().storeSessionPassword(getPassword());

            return extended;

        } finally {
            if (loginSucceeded) {
                getApplication().storeSessionLoggedIn(true);
                getApplication().log(Level.INFO, "Login succeeded."); //$NON-NLS-1$
            } else {
                getApplication().storeSessionLoggedIn(false);
                getApplication().log(Level.INFO, "Login failed."); //$NON-NLS-1$
            }
        }
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns this so calls can be chained, as handleEntity does when storing the response email.
     */
    public LoginRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public LoginRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * @return password
     */
    private String getPassword() {
        return password;
    }

    public boolean isLoggedIn() {
        return getApplication().isSessionLoggedIn();
    }
}
