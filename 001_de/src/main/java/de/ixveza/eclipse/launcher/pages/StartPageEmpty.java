/*
 * Backs the start page shown when ProfileUtils reports no profiles to show. It lists only profiles
 * in the "package" category, all in tab slot 1. It renders the empty-page profile separately as
 * the start profile and remembers it. It activates StartPage as soon as there are profiles to
 * show. Each refresh counts down a latch that opens after two refreshes.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.handler.startPage.LaunchHandler;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.logging.Level;

public class StartPageEmpty extends AbstractStartPage<StartPageEmpty> {
	
    public StartPageEmpty() {
        registerAction("launch", new LaunchHandler());
    }

    @Override
    public Future<?> focused() {
        super.focused();
        // Returns null after the checks, so callers get no Future to wait on.
        updateProfilesIfLate();
        return null;
    }


    @Override
    public void refreshLater() {
        getLauncher().start(new Runnable() {

            @Override
            public void run() {
                if (getLauncher().getCurrentPage() instanceof StartPageEmpty) {
                    refresh();
                }
            }
        }, true);
    }

    /**
     * Starts at 2 and loses one count per refresh, whichever branch runs, so a waiter on it is
     * released after the second refresh.
     */
    private CountDownLatch refreshLatch = new CountDownLatch(2);
    public CountDownLatch getRefreshLatch() {
    	return refreshLatch;
    }
    
    @Override
    public void refresh() {
        super.refresh();

        if(ProfileUtils.hasProfilesToShow(getLauncher())) {
            getLauncher().getPage(StartPage.class).activate();
        } else {
        	updateProfileList();
        }
    	refreshLatch.countDown();
    }
    
    private Profile startProfile;
 
    private void showStartProfile(Profile profile) {
        startProfile = profile;
        // The id goes through htmlId and the text fields are quote-escaped, because each one is
        // embedded in a single-quoted script argument. The display name is also converted from
        // camel case to words.
        String script = "showStartProfile('" + IdGenerator.htmlId(profile.getId()) + "','"
                + JavascriptBridge.escapeSingleQuote(StringUtils.camelCaseToSpaces(profile.getDisplayname())) + "','"
                + JavascriptBridge.escapeSingleQuote(profile.getSubline()) + "','"
                + JavascriptBridge.escapeSingleQuote(profile.getIconFullName()) + "');";
        getLauncher().executeScript(script);
    }

    @Override
    public void init() {
    	// There is no else branch, so super.init still runs after StartPage has been activated.
    	if(ProfileUtils.hasProfilesToShow(getLauncher())) {
            getLauncher().getPage(StartPage.class).activate();
        }
        super.init();
    }

	List<Profile> packagesInError = new ArrayList<>();
    
    Profile getStartProfile(String id, String displayName, String description, String icon, boolean favorite) {
        return getLauncher().getModel().getProfile(id, false);
    }
    
    public Profile getStartProfile() {
        return startProfile;
    }

	@Override
	protected void handleProfile(int[] index, Profile profile) {
		// The start profile is shown before the isShown and category checks, so it appears here
		// even when it would not be listed.
		if (profile.getId().equals(ProfileUtils.EMPTY_PAGE_PROFILE_ID)) {
                showStartProfile(profile);
        }		
		
		if (profile.isShown() && !packagesInError.contains(profile) && profile.hasCategory("package")) {
			try {
				// Every listed package shares slot 1, so index[1] numbers them in the order they
				// are handled. A package that throws is added to packagesInError and skipped from
				// then on.
				showProfile(profile, index[1]++, 1);
			} catch (Exception e) {
				this.getLauncher().showError(Messages.getString("StartPage.UndifinedErrorReadingProfile"), profile.getDisplayname(), e);
				getLauncher().log(Level.SEVERE, "Profile with id " + profile.getId() + " is in error. Add to irgnoer list");
				packagesInError.add(profile);
			}
		}
		
	}
 
}
