/*
 * Confirmation page for deleting a profile. It registers the confirm, checked and cancel handlers,
 * hides the online-delete option for profiles that are not online and the uninstall option for
 * profiles that are not installed, and lists the profiles that share an Eclipse installation.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.deleteConfirmationPage.DeleteProfileHandler;
import de.ixveza.eclipse.launcher.pages.handler.deleteConfirmationPage.UninstallCheckedHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DeleteConfirmationPage extends ProfileConfirmationPage<DeleteConfirmationPage> {

	public DeleteConfirmationPage() {
		registerAction("confirm", new DeleteProfileHandler());
		registerAction("checked", new UninstallCheckedHandler());
		// nextPage is read while the constructor runs, so the cancel target is fixed at that
		// point.
		registerAction("cancel", new CancelHandler(nextPage));
	}

	@Override
	protected void displayProfile() {
		super.displayProfile();

		if (!getProfile().isOnline()) {
			getLauncher().executeScript("$('#deleteOnlineContainer').hide();");
		}

		if (!getProfile().isInstalled()) {
			getLauncher().executeScript("$('#uninstallContainer').hide();");
		}
	}

	/**
	 * Compares installation locations by string equality across all profiles in the model,
	 * including the given profile itself when it is among them; a profile without an installation
	 * or a location yields an empty list.
	 */
	public Collection<Profile> getProfilesWithSameEclipse(Profile profile) {
		if (profile.getLocalEclipseInstallation() == null) {
			return Collections.emptyList();
		}

		String location = profile.getLocalEclipseInstallation().getLocation();
		if (location == null) {
			return Collections.emptyList();
		}

		Collection<Profile> list = new ArrayList<Profile>();
		for (Profile otherProfile : profile.getModel().getProfiles()) {
			if(otherProfile.getLocalEclipseInstallation() == null) {
				continue;
			}
			
			if (location.equals(otherProfile.getLocalEclipseInstallation().getLocation())) {
				list.add(otherProfile);
			}
		}
		return list;
	}
	
}
