/*
 * Stores account data in the user preferences tree rather than in the serialized form, under a
 * node named by a random UUID; only the uuid field is serialized, and writeObject and readObject
 * save and restore the transient fields through that node. Username, email and the extended flag
 * are written as plain strings, while the password is encrypted with a secret hashed from the
 * email followed by a caller-supplied pass array. The password paths (savePassword,
 * restorePassword and the static helpers) overwrite that pass array with '0' before returning.
 * restorePassword reads the email as its key, so restoreAccountData must run first, as restore
 * does.
 */
package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.behavior.Configuration;
import de.ixveza.eclipse.launcher.utils.Commons;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Account implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Transient: these values are not serialized and reach the preferences only through
   * saveAccountData and savePassword.
   */
  private transient String email;
  private transient String password;
  private transient String username;
  private transient boolean extendedFunctionality;
  /** From the server: the day the account was disabled and the day it will be deleted. */
  private transient LocalDate disabledDate;
  private transient LocalDate deleteDate;
  private transient boolean recentIxvezaTermsAndPrivacyPolicyAccepted;

  /**
   * The only serialized field; it names the preference node and is filled with a random UUID by
   * getAccountNode when null or empty.
   */
  private String uuid;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Writes only the plain account data; the password is stored separately through savePassword.
   */
  public void save(char[] pass) throws BackingStoreException {
    saveAccountData();
  }

  /**
   * Creates the node if needed; null values delete their keys, and flush pushes the changes to the
   * backing store, which may throw.
   */
  public void saveAccountData() throws BackingStoreException {
    Preferences account = getAccountNode(true);
    String username = getUsername();
    String email = getEmail();

    save(account, "username", username);
    save(account, "email", email);
    save(account, "extendedFunctinality", String.valueOf(isExtendedFunctionality()));

    account.flush();
  }

  /**
   * The secret depends on the current email, so a password saved under one email cannot be
   * decrypted after the email changes; with a null email nothing is written.
   */
  public void savePassword(char[] pass) throws BackingStoreException {
    try {
      Preferences account = getAccountNode(true);
      String password = getPassword();

      String userId = getEmail();
      saveEncrypted(account, "password", password, userId, pass);
      account.flush();

    } finally {
      Arrays.fill(pass, '0');
    }
  }

  /**
   * The password is only looked up when account data was found, because decryption needs the
   * restored email.
   */
  public boolean restore(char[] pass) {
    if (restoreAccountData()) {
      restorePassword(pass);
      return true;
    }

    return false;
  }

  /**
   * Never creates a node; returns false when none exists for the uuid.
   */
  public boolean restoreAccountData() {
    Preferences account = getAccountNode(false);
    if (account == null) {
      return false;
    }

    String username = account.get("username", null);
    String email = account.get("email", null);
    // Only the exact stored string "true" gives true; a missing key gives false.
    boolean extended = "true".equals(account.get("extendedFunctinality", null));

    // The in-memory password is dropped when the stored email is missing or differs, e.g.
    // in-memory a@x and stored b@y, since a password tied to another email does not belong to this
    // account.
    if (email == null || !email.equals(this.getEmail())) {
      setPassword(null);
    }

    setUsername(username);
    setEmail(email);
    setExtendedFunctionality(extended);

    // True when at least one of username or email was stored.
    return username != null || email != null;
  }

  public void restorePassword(char[] pass) {
    try {
      // Cleared first so that a missing node or missing key leaves null rather than a stale
      // password.
      setPassword(null);

      Preferences account = getAccountNode(false);
      if (account == null) {
        return;
      }

      String userId = getEmail();
      String password = restoreEncrypted(account, "password", userId, pass);

      setPassword(password);

    } finally {
      Arrays.fill(pass, '0');
    }
  }

  /**
   * Path is de/ixveza/profiles/account/<uuid> under the user root. With create false, returns null
   * when the node is absent; on a BackingStoreException it returns null for either flag. A uuid is
   * assigned even when null is returned.
   */
  Preferences getAccountNode(boolean create) {
    if (uuid == null || uuid.length() == 0) {
      LogManager.get().log(Level.FINE, "Generating new uuid.");
      setUuid(UUID.randomUUID().toString());
    }

    Preferences userRoot = Preferences.userRoot();
    try {
      boolean nodeExists = userRoot.nodeExists("de/ixveza/profiles/account/" + uuid);
      if (!nodeExists) {
        LogManager.get().log(Level.FINER, "No account preference node found. Create: {0}",
            create);
      }
      if (!create && !nodeExists) {
        return null;
      }
    } catch (BackingStoreException e) {
      LogManager.get().log(Level.SEVERE, "Failed to access system preferences", e);
      return null;
    }

    return userRoot.node("de/ixveza/profiles/account/" + uuid);
  }

  /**
   * Null removes the key so that clearing a field deletes the entry instead of storing a value.
   */
  static void save(Preferences preferences, String key, String value) {
    if (value == null) {
      preferences.remove(key);
    } else {
      preferences.put(key, value);
    }
  }

  /**
   * A null id writes nothing and keeps any old value; a null value removes the key.
   */
  static void saveEncrypted(Preferences preferences, String key, String value, String id, char[] pass) {
    if (id == null) {
      return;
    }

    try {
      char[] idchars = id.toCharArray();

      String encryptedValue = null;
      if (value != null) {
        char[] secret = createSecret(idchars, pass);
        encryptedValue = Commons.encrypt(value, secret);
      }

      save(preferences, key, encryptedValue);

    } finally {
      Arrays.fill(pass, '0');
    }
  }

  /**
   * Reads the stored value from the preferences, decripts it and returns the result.
   * 
   * @param preferences Preferences to retrieve a an encrypted value from.
   * @param key Key to lookup the encrypted value.
   * @param id User specific id, usually username or mail.
   * @param pass used to encrypt the value and to decrypt it again.
   * 
   * @return Decrypted value. May be null if the encrypted value was null.
   */
  static String restoreEncrypted(Preferences preferences, String key, String id, char[] pass) {
    if (id == null) {
      return null;
    }

    try {
      char[] idChars = id.toCharArray();

      String encryptedData = preferences.get(key, null);
      if (encryptedData == null) {
        return null;
      }

      // Built exactly as in saveEncrypted, so the same id and pass are needed to get the value
      // back.
      char[] secret = createSecret(idChars, pass);
      return Commons.decryptString(encryptedData, secret);
    } finally {
      Arrays.fill(pass, '0');
    }
  }

  /**
   * Concatenates the id characters and then the pass characters and hashes them with
   * Commons.sha1Chars; e.g. a 3-character id and a 4-character pass give a 7-character input.
   */
  private static char[] createSecret(char[] idchars, char[] pass) {
    char[] secret = new char[idchars.length + pass.length];
    System.arraycopy(idchars, 0, secret, 0, idchars.length);
    System.arraycopy(pass, 0, secret, idchars.length, pass.length);

    secret = Commons.sha1Chars(secret);
    Arrays.fill(pass, '0');

    return secret;
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();

    // Fills the transient fields from the preferences node named by the uuid just read.
    restore(Configuration.getAccountPass());
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();

    try {
      save(Configuration.getAccountPass());
    } catch (BackingStoreException e) {
      // writeObject may only throw IOException, so the preferences failure is wrapped.
      throw new IOException(e);
    }
  }

  public LocalDate getDisabledDate() {
    return disabledDate;
  }

  public void setDisabledDate(LocalDate disabledDate) {
    this.disabledDate = disabledDate;
  }

  public LocalDate getDeleteDate() {
    return deleteDate;
  }

  public void setDeleteDate(LocalDate deleteDate) {
    this.deleteDate = deleteDate;
  }

  /**
   * Whether the user accepted the latest terms and privacy policy.
   */
  public void setRecentIxvezaTermsAndPrivacyPolicyAccepted(boolean accepted) {
    this.recentIxvezaTermsAndPrivacyPolicyAccepted = accepted;
  }

  public boolean isExtendedFunctionality() {
    return extendedFunctionality;
  }

  public void setExtendedFunctionality(boolean extendedFunctionality) {
    this.extendedFunctionality = extendedFunctionality;
  }

}
