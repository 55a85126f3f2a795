/*
 * Deletes one online profile on the server with a DELETE to its profile path. execute checks
 * preconditions before sending: a profile must be set, and it must be online, otherwise it only
 * logs a warning and returns false. The session must also be logged in. A successful response
 * yields true, and any body is closed unread.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;

public class DeleteProfileRequest extends RequestTemplate<Boolean> {

  private Profile profile;

  /**
   * The path uses this id argument, not the profile set later, so both must refer to the same
   * profile.
   */
  public DeleteProfileRequest(HttpRequestContext requestContext, String id) {
    super(requestContext, "secure/eclipse/profile/" + id + "/delete");
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Delete(uri);
  }

  @Override
  public Boolean execute() throws IOException {
    // The null check comes first so isOnline is never called on null. An offline profile returns
    // false before the login check, so it raises no exception even when logged out.
    if (getProfile() == null) {
      throw new NullPointerException("There is no profile to delete.");
    }
    if (!getProfile().isOnline()) {
      getApplication().log(Level.WARNING, "Cannot delete a profile that is not online");
      return false;
    }
    if (!getApplication().isSessionLoggedIn()) {
      throw new IOException("Cannot delete Profile without being logged in.");
    }
    return super.execute();
  }

  @Override
  protected Boolean handleEmptyResponse() {
    return true;
  }

  @Override
  protected Boolean handleEntity(BufferedReader reader) throws IOException {
    // The body is closed unread; reaching this handler is taken as success.
    reader.close();
    return true;
  }

  public Profile getProfile() {
    return profile;
  }

  public DeleteProfileRequest setProfile(Profile profile) {
    this.profile = profile;
    return this;
  }
}
