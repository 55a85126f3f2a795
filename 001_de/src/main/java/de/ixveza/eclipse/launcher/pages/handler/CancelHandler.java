/*
 * Cancels the current page. It clears validation messages, deletes a temporary profile left by the
 * create/edit/install page, then activates the next page and returns that result; the next page
 * falls back to the start page.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.pages.StartPage;

public class CancelHandler implements ActionHandler<Page<?>> {

	private Page<?> nextPage;

	public CancelHandler(Page<?> nextPage) {
		this.nextPage = nextPage;
	}
	
	public CancelHandler() {
		
	}

	@Override
	public Object action(Page<?> page, String id, String... args) throws Exception {
		// Clearing messages is best effort, so a failure here cannot keep the cancel from leaving
		// the page.
		try {
			page.getLauncher().clearValidationMessages();
		} catch (Exception e) {
			//fail silently
		}
		try {
			if (page instanceof CreateEditInstallPage) {
				CreateEditInstallPage createEditInstallPage = (CreateEditInstallPage) page;
				Profile profileToInstall = createEditInstallPage.getSelectedProfile();
				if (isTemporaryProfile(profileToInstall)) {
					createEditInstallPage.getLauncher().delete(profileToInstall, true);
				}
			}
		} catch (Exception e) {
			// A failed delete is shown as an error, but the switch to the next page still goes
			// ahead.
			page.getLauncher().showError(e.getMessage(), e);
		}
		
		// The start page fallback is stored in the field, so later calls on this handler reuse the
		// same page object.
		if (this.nextPage == null) {
			nextPage = page.getLauncher().getPage(StartPage.class);
		}
		return nextPage.activate();
	}

	/**
	 * Only a profile that is not installed, private and not online counts as temporary; a null
	 * profile is never temporary.
	 */
	private boolean isTemporaryProfile(Profile profileToInstall) {
		if (profileToInstall != null 
				&& Profile.State.NOT_INSTALLED.equals(profileToInstall.getState()) 
				&& profileToInstall.isPrivate() 
				&& !profileToInstall.isOnline()) {
			return true;
		}
		return false;
	}

	public void setNextPage(Page<?> nextPage) {
		this.nextPage = nextPage;
	}

}
