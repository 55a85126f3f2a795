/*
 * Registers a launcher account automatically for a Windows domain user who has no session yet.
 * handleSingleSignOn looks up the current OS user in Active Directory by sAMAccountName and
 * derives an e-mail and a display name from the returned attributes through fixed fallback chains.
 * It then starts a RegisterSSOAccountTask on the launcher, which sends the register request, picks
 * a password, maps HTTP failures to user messages and reports the outcome in succeeded. A failed
 * lookup or a missing e-mail ends with a logged warning and no request.
 */
package de.ixveza.eclipse.launcher.communication.sso;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.communication.HttpException;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.model.Session;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.concurrent.Task;

public class SingleSignOnManager {

    private final Launcher launcher;


    public SingleSignOnManager(Launcher launcher) {
        this.launcher = launcher;
    }


    /**
     * Acts only when the session is logged out and has no account e-mail, so a known account is
     * left alone. The domain lookup runs synchronously here; only the registration is handed to
     * the launcher as a task.
     */
    public void handleSingleSignOn() {
        final Session session = this.launcher.getModel().getSession();
        if (!session.isLoggedIn() && session.getAccount().getEmail() == null) {
            // Both checks must pass; on other systems or on machines that are not domain members
            // the method only logs at FINE level.
            if (OSUtils.get().IS_OS_WINDOWS && ActiveDirectory.isLocalMachinePossibleDomainMember()) {
                UserInfo userInfo = new UserInfo();
                // Asks for all eight standard attributes, so every fallback in getAccountName and
                // getAccountEmail has its source value available.
                userInfo.request(UserInfo.StandardAttributes.values());

                try {
                    /* query all requested attributes of the domain account
                     * whose sAMAccountName matches the current windows user */
                    userInfo = ActiveDirectory.query(userInfo, UserInfo.StandardAttributes.SAM_ACCOUNT_NAME.attributeName(), System.getProperty("user.name"));
                }
                catch (Exception ex) {
                    // Returning here keeps a failed lookup from reaching register; the user sees
                    // the same SSO warning as when the data is incomplete.
                    this.launcher.log(Level.SEVERE, "Failed to retrieve domain account information", ex);
                    this.launcher.showWarning(Messages.getString("SingleSignOnManager.SSOLoginFailed"));

                    return;
                }

                String accountEmail = getAccountEmail(userInfo);
                String accountName = getAccountName(userInfo);
                // The e-mail is mandatory for registration, while accountName may still be null
                // when every name attribute was missing.
                if (accountEmail != null) {
                    register(accountName, accountEmail);
                } else {
                    String definedUserData = formatDefinedUserData(userInfo);
                    this.launcher.log(Level.WARNING, "Not enough information to automatically register user account.\nAccount data: {0}", definedUserData);
                    this.launcher.showWarning(Messages.getString("SingleSignOnManager.SSOLoginFailed"));
                }
            } else {
                this.launcher.log(Level.FINE, "Skipping domain account registration - account doesn't seem to be a domain member.");
            }
        } else {
            this.launcher.log(Level.FINE, "Skipping domain account registration - session account already exists.");
        }
    }


    /**
     * Lists the non-null attribute values for the log, sorted by attribute name through the
     * TreeSet, each on a new tab-indented name=value line; requested but unset attributes are
     * skipped, and the result is "<empty>" when none has a value.
     */
    private static String formatDefinedUserData(UserInfo userInfo) {
        StringBuilder bldr = new StringBuilder();

        Set<String> attributes = new TreeSet<>(userInfo.getAttributes());
        for (String attr : attributes) {
            if (userInfo.isDefined(attr)) {
                bldr.append("\n\t").append(attr).append("=").append(userInfo.get(attr));
            }
        }

        if (bldr.length() == 0) {
            bldr.append("<empty>");
        }

        return bldr.toString();
    }


    private void register(String accountName, String accountEmail) {
        this.launcher.log(Level.INFO, "Automatic sign-in for user {0} ({1})", accountName, accountEmail);
        this.launcher.start(new RegisterSSOAccountTask(this.launcher, accountEmail, accountName));
    }


    /**
     * Chooses a name by priority: displayName; then cn, but only if it contains a space and
     * differs from sAMAccountName, so a bare login ID is not taken for a full name; then givenName
     * plus sn; then cn regardless; then sAMAccountName. For example, with no displayName, cn equal
     * to sAMAccountName, givenName G and sn S, the result is "G S". Returns null when all are
     * absent.
     */
    private static String getAccountName(UserInfo userInfo) {
        String name = userInfo.get(UserInfo.StandardAttributes.DISPLAY_NAME);
        if (name == null) {
            String commonName = userInfo.get(UserInfo.StandardAttributes.COMMON_NAME);
            String samName = userInfo.get(UserInfo.StandardAttributes.SAM_ACCOUNT_NAME);

            if (commonName != null && commonName.contains(" ") && !commonName.equals(samName)) {
                name = commonName;
            }
        }

        if (name == null) {
            String firstName = userInfo.get(UserInfo.StandardAttributes.GIVEN_NAME);
            String lastName = userInfo.get(UserInfo.StandardAttributes.SURNAME);

            if (firstName != null && lastName != null) {
                name = firstName + " " + lastName;
            }
        }

        if (name == null) {
            name = userInfo.get(UserInfo.StandardAttributes.COMMON_NAME);
        }

        if (name == null) {
            name = userInfo.get(UserInfo.StandardAttributes.SAM_ACCOUNT_NAME);
        }

        return name;
    }


    /**
     * Prefers mail and falls back to userPrincipalName, which has the form ID@DOMAIN; null when
     * neither is set.
     */
    private static String getAccountEmail(UserInfo userInfo) {
        String mail = userInfo.get(UserInfo.StandardAttributes.MAIL);
        if (mail == null) {
            mail = userInfo.get(UserInfo.StandardAttributes.USER_PRINCIPAL_NAME);
        }

        return mail;
    }


    private static final class RegisterSSOAccountTask extends Task<Boolean> {

        private final Launcher launcher;
        private final String   email;
        private final String   username;


        private RegisterSSOAccountTask(Launcher launcher, String email, String username) {
            this.launcher = launcher;
            this.email = email;
            this.username = username;
        }


        @Override
        protected Boolean call() throws Exception {
            try {
                String password = null;
                // The stored session password is reused only when the stored session e-mail equals
                // the domain e-mail, so a password kept for another account is not sent; otherwise
                // a random one is generated.
                if (this.email.equals(this.launcher.getSessionEmail())) {
                    password = this.launcher.getSessionPassword();
                }

                if (password == null) {
                    password = generatePassword();
                }

                return this.launcher.getRequestFactory().register(this.email, password, this.username);
            }
            catch (HttpException exception) {
                // Maps the status to a message: 400 and 403 mean the registration was refused, 428
                // means an account already exists and is shown as a warning naming the e-mail, and
                // any other code gets the generic registration error.
                switch (exception.getCode()) {
                case 400:
                case 403:
                    this.launcher.showError(Messages.getString("SingleSignOnManager.SSORegistrationFailed"), exception);
                    break;

                case 428:
                    this.launcher.showWarning(Messages.getString("SingleSignOnManager.SSOAccountExists"), this.email, exception);
                    break;

                default:
                    this.launcher.showError(Messages.getString("Launcher.ErrorRegistrationFailed"), exception);
                    break;
                }
                // Cancelling inside call marks the task cancelled, so JavaFX does not move it to
                // SUCCEEDED and succeeded never sees the null returned below.
                cancel();
            }
            catch (Exception exception) {
                this.launcher.showError(Messages.getString("Launcher.ErrorRegistrationFailed"), exception);
                cancel();
            }

            return null;
        }


        /**
         * Draws a random non-negative 130-bit integer and writes it in base 32; each digit carries
         * 5 bits, so the string has at most 26 characters, fewer when leading bits are zero.
         */
        private static String generatePassword() {
            SecureRandom rnd = new SecureRandom();
            return new BigInteger(5 * 26, rnd).toString(32);
        }


        @Override
        protected void succeeded() {
            try {
                // True from register shows the registration message, false the login message; both
                // name the e-mail.
                if (get().booleanValue()) {
                    this.launcher.showMessage(MessageType.SUCCESS, Messages.getString("RegisterPage.MessageRegisterSuccess"), this.email);
                } else {
                    this.launcher.showMessage(MessageType.SUCCESS, Messages.getString("LoginPage.MessageLoginSuccessful"), this.email);
                }
            }
            catch (InterruptedException | ExecutionException e) {
                /* should not happen once the task has succeeded */
                this.launcher.showInternalError("Unexpected task state", e);
            }
        }
    }
}
