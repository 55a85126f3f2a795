/*
 * Holds the current account together with an access token and a logged-in flag, and persists them
 * to Java Preferences under a caller-supplied password. save writes the account and then the
 * encrypted token. restore reads the account and then the token, and restoreToken recomputes the
 * logged-in flag from what it finds. Java serialization writes only the account field and hooks
 * into the same save and restore calls with Configuration.getAccountPass(). Every method taking a
 * password array overwrites it with the character '0' before returning, so the array no longer
 * holds the password afterwards.
 */
package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.behavior.Configuration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private Account account;
	/**
	 * Transient, so default serialization skips it; writeObject stores it encrypted in Preferences
	 * instead, keyed by the account email.
	 */
	private transient String token;

	private transient boolean loggedIn;

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		// Clearing the token also clears the logged-in flag, while setting a non-null token leaves
		// the flag unchanged.
		if (token == null) {
			setLoggedIn(false);
		}
		this.token = token;
	}

	/**
	 * @param loggedIn the loggedIn to set
	 */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}
	
	/**
	 * @return the loggedIn
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public Account getAccount() {
		// Created lazily, so this getter never returns null; after setAccount(null) the next call
		// yields a fresh, empty Account.
		if (account == null) {
			account = new Account();
		}
		return account;
	}

	public void setAccount(Account account) {
		LogManager.get().log(Level.FINER, "Setting account. Account available: {0}", (account != null));
		this.account = account;
	}

	public String getEmail() {
		return getAccount().getEmail();
	}

	public void setEmail(String email) {
		getAccount().setEmail(email);
	}

	public String getPassword() {
		return getAccount().getPassword();
	}

	public void setPassword(String password) {
		getAccount().setPassword(password);
	}

	public void save(char[] pass) throws BackingStoreException {
		try {
			if (getAccount() != null) {
				// The account gets its own copy, so whatever it does with that array leaves pass
				// intact for the following saveToken call.
				char[] accountPass = new char[pass.length];
				System.arraycopy(pass, 0, accountPass, 0, pass.length);
				getAccount().save(accountPass);
			}
			saveToken(pass);
		} finally {
			Arrays.fill(pass, '0');
		}
	}

	public void saveToken(char[] pass) throws BackingStoreException {
		try {
			if (getAccount() == null) return;
			Preferences account = getAccount().getAccountNode(true);
			// The token is encrypted against the email, or "<anonymous>" when there is none, so a
			// later restore has to see the same email to decrypt it.
			String userId = getTokenUserId();
			Account.saveEncrypted(account, "token", getToken(), userId, pass);
			account.putBoolean("loggedIn", isLoggedIn());
			account.flush();
		} finally {
			Arrays.fill(pass, '0');
		}
	}

	public boolean restore(char[] pass) {
		try {
			Account account = getAccount();
			char[] accountPass = new char[pass.length];
			System.arraycopy(pass, 0, accountPass, 0, pass.length);
			boolean restoreAccount = account.restore(accountPass);
			LogManager.get().log(Level.INFO, "About to restore session. Account restore: " + restoreAccount);
			// If the account restores, the result is true even when no token is found. Otherwise
			// the account is reset to null, getAccount then creates an empty one, and the token is
			// looked up under the "<anonymous>" user id.
			if (restoreAccount) {
				restoreToken(account, pass);
				return true;
			}
			return restoreToken(null, pass);
		} finally {
			Arrays.fill(pass, '0');
		}
	}

	/**
	 * @param pass
	 * @return true if token was restored, false otherwise
	 */
	public boolean restoreToken(char[] pass) {
		try {
			setToken(null);
			setLoggedIn(false);
			Preferences account = getAccount().getAccountNode(false);
			if (account == null) return false;

			boolean loggedIn = account.getBoolean("loggedIn", false);
			String userId = getTokenUserId();
			String token = Account.restoreEncrypted(account, "token", userId, pass);
			setToken(token);
			// Example: the stored flag is true and a token is decrypted, but there is no email.
			// The flag ends up false, yet the method still returns true, because only the token
			// decides the return value.
			setLoggedIn(loggedIn && token != null && getAccount() != null && getAccount().getEmail() != null);
			if (!isLoggedIn()) {
				logNotLoggedIn();
			}
			return token != null;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			Arrays.fill(pass, '0');
		}
	}

	private void logNotLoggedIn() {
		String reason = "Unknown";
		if (getToken() == null) {
			reason = "No token";
		} else if (getAccount() == null) {
			reason = "No Account";
		} else if (getAccount().getEmail() == null) {
			reason = "No email";
		}
		
		LogManager.get().log(Level.FINE, "Restoring token. User NOT logged. Reason: {0}", reason);
	}

	private String getTokenUserId() {
		String userId = getEmail();
		if (userId == null) {
			userId = "<anonymous>";
		}
		return userId;
	}

	public boolean restoreToken(Account account, char[] pass) {
		LogManager.get().log(Level.FINE, "Restoring token.");
		setAccount(account);
		return restoreToken(pass);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The deserialized account is already in place before restore runs, so the token is read
		// for that account's email.
		restore(Configuration.getAccountPass());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		try {
			save(Configuration.getAccountPass());
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
	}

}
