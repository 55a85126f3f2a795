/*
 * Fetches every profile owned by the account with the given email through a GET request and turns
 * the response into Profile objects. The response has one form-encoded property line per profile.
 * handleEntity first indexes all lines by profile id. It then builds each profile through
 * addProfile, which builds a profile's upstream first when that upstream is in the same response.
 * Each built profile is flagged online, not deleted and owned, and is put into a static tab if it
 * has none. The list is finally sorted back into the order the lines arrived.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import de.ixveza.eclipse.launcher.model.Category;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.http.client.fluent.Request;

public class GetProfilesRequest extends RequestTemplate<Collection<Profile>> {

  /**
   * True only when the requested email equals the session's email; every profile built by this
   * request gets this value as its owned flag.
   */
  private boolean ownAccount;

  public GetProfilesRequest(HttpRequestContext requestContext, String email) {
    super(requestContext, "secure/account/bymail/" + email + "/ownedProfiles/all");
    // Calling equals on the argument means a null email fails here with a NullPointerException.
    ownAccount = email.equals(requestContext.getApplication().getSessionEmail());
  }

  @Override
  protected Request createRequest(URI uri) {
    return Request.Get(uri);
  }

  @Override
  protected Collection<Profile> handleEntity(final BufferedReader reader) throws IOException {
    String line;
    // A repeated profile id replaces the earlier line's properties, while profileReceiveOrder
    // still records the id once per line.
    Map<String, Map<String, String>> profilesProperties = new LinkedHashMap<>();
    List<String> profileReceiveOrder = new ArrayList<>();
    while ((line = reader.readLine()) != null) {
      Map<String, String> properties = HttpUtils.fromFormUrlEncoded(line);
      String profileId = Profile.ProfileProperty.PROFILE_ID.get(properties);
      profilesProperties.put(profileId, properties);
      profileReceiveOrder.add(profileId);
    }

    List<Profile> profiles = new ArrayList<>();
    // Guards against building a profile twice, whether through duplicate ids or through upstream
    // recursion; an upstream cycle also stops here.
    Set<String> initializedProfiles = new HashSet<>();
    for (String profileId : profileReceiveOrder) {
      addProfile(profileId, profiles, profilesProperties, initializedProfiles);
    }

    //Sort the profiles by receive order
    Collections.sort(profiles, new Comparator<Profile>() {

      @Override
      public int compare(Profile p1, Profile p2) {
        // indexOf returns the first position of an id, so with order [b, a] profile b gets 0, a
        // gets 1, and b sorts first.
        int i1 = profileReceiveOrder.indexOf(p1.getId());
        int i2 = profileReceiveOrder.indexOf(p2.getId());
        return i1 - i2;
      }
    });
    return profiles;
  }

  private void addProfile(String profileId, List<Profile> profiles,
      Map<String, Map<String, String>> profilesProperties, Set<String> initializedProfiles) {
    // Set.add returns false for an id already present, which ends the call before anything is
    // built.
    if (!initializedProfiles.add(profileId)) {
      return;
    }
    Map<String, String> properties = profilesProperties.get(profileId);
    String upstreamId = Profile.ProfileProperty.UPSTREAM_ID.get(properties);
    if (!StringUtils.isNullOrEmpty(upstreamId)) {
      // An upstream that is in this response but not yet built is built first, so it exists before
      // its dependent profile. Otherwise, a warning with a fresh exception for a stack trace is
      // logged only if the model does not know the upstream either. The dependent profile is still
      // built in that case.
      if (profilesProperties.get(upstreamId) != null && !initializedProfiles.contains(upstreamId)) {
        addProfile(upstreamId, profiles, profilesProperties,
            initializedProfiles);
      } else if (getApplication().getModel().getProfile(upstreamId, false) == null) {
        LogManager.get().log(Level.WARNING, "Unknown upstream for profile {0}: {1}", profileId,
            upstreamId, new IllegalArgumentException());
      }
    }

    final Profile profile = Profile.fromProperties(getApplication(), properties);
    // Also records the id the built profile reports, in case it differs from the line's key.
    initializedProfiles.add(profile.getId());
    // The && binds tighter than ||: a public profile is online, and so is a private one whose
    // public version exists and is online.
    if (!profile.isPrivate() || profile.getPublicVersion() != null && profile
        .getPublicVersion().isOnline()) {
      profile.setOnline(true);
    }
    profile.setDeleted(false);
    profile.setOwned(ownAccount);

    // Only profiles without any tab are placed: those in the "package" category go to the packages
    // tab, and all others go to the my-profiles tab.
    if (profile.shouldBeContainedInTab()) {
      if (profile.getTabs().isEmpty()) {
        Category packageCategory = getApplication().getModel().getCategory("package", true);
        if (profile.getCategories().contains(packageCategory)) {
          getApplication().getModel().getTabById(ProfilesTab.StaticTabs.PACKAGES.getId()).addProfile(profile);
        } else {
          getApplication().getModel().getTabById(ProfilesTab.StaticTabs.MY_PROFILES.getId()).addProfile(profile);
        }
      }
    }

    profiles.add(profile);
  }
}
