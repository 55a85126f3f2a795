/*
 * Switches a profile details page to another version of its profile. Profiles are cached by
 * version string: the constructor seeds the cache with the latest profile, and any other version
 * is fetched once through a GetProfileInformationRequest and then cached. The action reads the
 * cache on the calling thread and starts a Task. The task acts only when the page's selected
 * version differs, sets the version and profile, and reinitializes the page when
 * setSelectedProfile reports a change.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.communication.utils.GetProfileInformationRequest;
import de.ixveza.eclipse.launcher.communication.utils.ProfilesRequestFactory;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.AbstractProfileDetailsPage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Task;

public class ChangeSelectedVersionHander<P extends AbstractProfileDetailsPage<P>> implements ActionHandler<AbstractProfileDetailsPage<P>> {


	private Profile latestVersionProfile;
	/**
	 * Insertion-ordered map from version string to profile; entries are only added, so a version
	 * found here is not requested again.
	 */
	private Map<String, Profile> cachedVersions = new LinkedHashMap<>();

	public ChangeSelectedVersionHander(Profile latestVersionProfile) {
		this.latestVersionProfile = latestVersionProfile;

		Profile forVersionRequests = latestVersionProfile.getProfileForVersionRequests();
		// The key is the decimal form of the version number, e.g. version 5 is stored as "5", so
		// the selected version parameter must use the same form to hit the cache.
		cachedVersions.put(Integer.toString(forVersionRequests.getVersion()), latestVersionProfile);
	}

	@Override
	public Object action(final AbstractProfileDetailsPage<P> page, String id, String... parameters) throws Exception {
		final String selectedVersion = parameters[0];
		
		final Launcher launcher = page.getLauncher();
		// Read before the task starts; null means the version isn't cached yet and is downloaded
		// inside the task.
		final Profile profile = cachedVersions.get(selectedVersion);
		
		launcher.start(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				if (!Objects.equals(page.getSelectedVersion(), selectedVersion)) {
					propagateVersionChangeToPage(page, selectedVersion, launcher, profile);
				}
				return null;
			}
		}, true);
		return null; // We are switching asynchronously. (And blocking.). We do empty as javascript is already processed and next state is loaded
	}

	private void propagateVersionChangeToPage(AbstractProfileDetailsPage<P> page, String selectedVersion, Launcher launcher, Profile profile)
			throws IOException {
		Profile selectedProfileVersion = profile;
		if(selectedProfileVersion == null){
			selectedProfileVersion = downloadSelectedProfileVersion(selectedVersion, launcher);
		}
		
		page.setSelectedVersion(selectedVersion);
		if (page.setSelectedProfile(selectedProfileVersion)) {
			page.initialize();
		}
	}

	private Profile downloadSelectedProfileVersion(String selectedVersion, Launcher launcher) throws IOException {
		ProfilesRequestFactory generator = launcher.getRequestFactory();
		// Throws IllegalStateException when there is no profile to ask for versions; otherwise
		// that profile's id and the selected version number identify the request.
		Profile profileForVersions = latestVersionProfile != null ? latestVersionProfile.getProfileForVersionRequests() : null;
		if (profileForVersions == null) {
			throw new IllegalStateException("Could not determine profile to fetch version information from");
		}
		GetProfileInformationRequest profileRequest = createVersionInformationRequest(selectedVersion, generator,
				profileForVersions);
		
		Profile selectedProfileVersion = profileRequest.execute();
		// Later selections of the same version reuse this result instead of requesting it again.
		cachedVersions.put(selectedVersion, selectedProfileVersion);
		return selectedProfileVersion;
	}

	private GetProfileInformationRequest createVersionInformationRequest(String selectedVersion,
			ProfilesRequestFactory generator, Profile profileForVersions) {
		String id = profileForVersions.getId();
		// parseInt throws NumberFormatException if the selected version isn't a decimal integer.
		GetProfileInformationRequest profileRequest = generator.createGetProfileInformationRequest(id, Integer.parseInt(selectedVersion));
		return profileRequest;
	}

}
