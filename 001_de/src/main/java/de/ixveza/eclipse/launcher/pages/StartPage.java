/*
 * Backs the start page that lists the user's profiles in tabs, by sending JavaScript to the page
 * through the launcher. The page hands control to StartPageEmpty whenever ProfileUtils reports
 * nothing to show, and StartPageEmpty hands it back the same way. Three pending actions are parked
 * in fields by their setters: a publish, an upload and an after-login task. The next init consumes
 * them: it runs them only when the session is logged in, and it drops the upload and the task
 * either way. Sharing resolves a public copy of the profile on a worker task, then builds a share
 * link, copies it or opens a browser.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.handler.InstallHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.DeleteHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.DesktopIconHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.EditHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.PublishHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.ShareHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.UpdateHandler;
import de.ixveza.eclipse.launcher.pages.handler.startPage.UploadHandler;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import javafx.concurrent.Task;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

/**
 * The start page
 */
public class StartPage extends AbstractStartPage<StartPage> {

    private Profile uploadingProfile;
    private Profile publishingProfile;
    /**
     * A task to run once a session exists; like a pending upload it is dropped by the next init.
     */
    private Task<?> afterLoginTask;
    public static String CUSTOM_PROFILE_ADD_PROFILE_ID = "add-profile";

    public StartPage() {

        // Registers one handler per action name; the name is the key the handler is stored under.
        registerAction("share", new ShareHandler());
        registerAction("upload", new UploadHandler());
        registerAction("delete", new DeleteHandler());
        registerAction("desktop", new DesktopIconHandler());
        registerAction("edit", new EditHandler());
        registerAction("install", new InstallHandler());
        registerAction("publish", new PublishHandler());
        registerAction("update", new UpdateHandler());
    }

    @Override
    public void refresh() {
        super.refresh();
       
        // The emptiness check comes before the profile list is rebuilt, so an empty model switches
        // to StartPageEmpty and never renders an empty list here.
        if (!ProfileUtils.hasProfilesToShow(getLauncher())) {
            this.getLauncher().getPage(StartPageEmpty.class).activate();
        } else {
        	updateProfileList();

			// On macOS the desktop-icon entries are hidden after every list rebuild, because
			// updateProfileList can render them again.
			if (OSUtils.get().IS_OS_MAC_OSX) {
				this.getLauncher().executeScript("$('li.create-desktop-icon').hide()");
			}
        }
    }

    protected void removeProfileFromView(Profile profile) {
        // The id sits inside a single-quoted script string, so its quotes are escaped; the
        // favorite flag is appended as a bare true or false literal.
        getLauncher().executeScript("removeProfile('" + JavascriptBridge.escapeSingleQuote(profile.getId()) + "',"
                + profile.isFavorite() + ")");
        
    }

    @Override
    public void init() {
        // With nothing to show, super.init is skipped entirely and the empty page takes over.
        if(!ProfileUtils.hasProfilesToShow(getLauncher())) {
            this.getLauncher().getPage(StartPageEmpty.class).activate();
        } else {
        	super.init();
            if(getLauncher().getModel().getSession().isLoggedIn() ) {

	            // A failed publish is reported, and the field is still cleared afterwards, so it
	            // is not retried on the next init.
	            if (publishingProfile != null) {
	                try {
	                    getLauncher().publish(publishingProfile);
	                } catch (IOException e) {
	                    getLauncher().showError(Messages.getString("StartPage.PublishingError"), e);
	                }
	                publishingProfile = null;
	            }
	            if (uploadingProfile != null) {
	                getLauncher().upload(uploadingProfile, true);
	                uploadingProfile = null;
	            }
	            if (afterLoginTask != null) {
	                getLauncher().start(afterLoginTask);
	            }
            }
            // These lines run whether or not the session is logged in, so a pending upload or
            // after-login task survives only until the next init. A pending publish is cleared
            // only inside the logged-in branch.
            afterLoginTask = null;
            if (uploadingProfile != null) {
          	  uploadingProfile = null;
            }
        }
    }

    @Override
    public Future<?> focused() {
        super.focused();
        
        updateProfilesIfLate();

        getLauncher().getIxvezaAnalytics().transferUsageData();
        
        checkNotificationsIfLate();
        
        return null;
    }

    @Override
	public void refreshLater() {
        // The page type is checked when the runnable runs, not when it is scheduled, so a page
        // switch in between drops the refresh.
        getLauncher().start(new Runnable() {

            @Override
            public void run() {
                if (getLauncher().getCurrentPage() instanceof StartPage) {
                    refresh();
                }
            }
        }, true);
    }

    public FutureTask<String> share(Profile originalProfile, SharingMethod sharingMethod) throws IOException {
    	FutureTask<String> shareTask = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                /* Async */
                Profile profile = getLauncher().findOrCreatePublicProfile(originalProfile);

                if (profile != null) {

                    String urlToBrowse = "";
                    String absolutePathToApplicationEscaped = "http%3A%2F%2F" + getLauncher().getAbsolutePathToApplication().replace("/", "%2F");
                    switch (sharingMethod) {
                    case FACEBOOK:
                        urlToBrowse = "https://www.facebook.com/sharer/sharer.php?u=" + absolutePathToApplicationEscaped + "%2F"
                        + profile.getId() + "&t=Eclipse+Profile";
                        break;
                    case TWITTER:
                        urlToBrowse = "http://twitter.com/home?status=" + absolutePathToApplicationEscaped + "%2F" + profile.getId()
                        + "%20Eclipse+Profile";
                        break;
                    case GOOGLEPLUS:
                        urlToBrowse = "https://plus.google.com/share?url=" + absolutePathToApplicationEscaped + "%2F"
                        + profile.getId();
                        break;
                    case LINKEDIN:
                        urlToBrowse = "http://www.linkedin.com/shareArticle?url=" + absolutePathToApplicationEscaped + "%2F"
                        + profile.getId() + "&title=Eclipse+Profile";
                        break;
                    case EMAIL:
                        urlToBrowse = "mailto:?subject=Eclipse%20Profile&body=Check%20out%20my%20new%20Eclipse%20Profile%3A%0A%0A"
                        + absolutePathToApplicationEscaped + "%2F" + profile.getId() + "%0A";
                        break;
                    case CLIPBOARD:
                        // The clipboard and browser cases return early and start their own tasks,
                        // which skips the shared browse call below; a clipboard failure is logged
                        // as a warning and not thrown.
                        getLauncher().start(new FutureTask<Void>(new Callable<Void>() {

                            @Override
                            public Void call() throws Exception {
                                try {
                                    Clipboard clipboard = Clipboard.getSystemClipboard();
                                    Map<DataFormat, Object> dataToCopy = new HashMap<DataFormat, Object>();
                                    String content = getLauncher().getProfileLink(profile);
                                    dataToCopy.put(DataFormat.PLAIN_TEXT, content);
                                    clipboard.setContent(dataToCopy);
                                } catch (Exception e) {
                                    getLauncher().log(Level.WARNING, Messages.getString("StartPage.1"), e);
                                }
                                return null;
                            }
                        }), true);
                        return profile.getId();
                    case BROWSER:
                        getLauncher().start(new FutureTask<Void>(new Callable<Void>() {

                            @Override
                            public Void call() throws Exception {
                                getLauncher().browseToProfile(profile.getId());
                                return null;
                            }
                        }), false);
                        return profile.getId();
                    default:
                        break;
                    }

                    // Reached by the four link cases and by the default case; the default case
                    // browses with the empty initial URL.
                    getLauncher().browse(urlToBrowse);
                    return profile.getId();
                }

                // The task yields null when no public profile could be found or created; otherwise
                // it yields the public profile's id, not the original's.
                return null;
            }
        });
    	getLauncher().start(shareTask, false);
    	return shareTask;
    	
    }

	public void setUploadingProfile(Profile uploadingProfile) {
		this.uploadingProfile = uploadingProfile;
	}

	public void setPublishingProfile(Profile publishingProfile) {
		this.publishingProfile = publishingProfile;
	}

	public void triggerAfterLogin(Task<?> task) {
		this.afterLoginTask = task;
	}

	/**
	 * Scrolls the tab bar to the tab's header; a tab that was just added is drawn first.
	 */
	public void ensureTabIsVisible(ProfilesTab tab, boolean added) {
		if (added) {
			// A newly added tab needs a full refresh first so its header element exists before the
			// script scrolls to 'tab' plus the id.
			refresh();
		}
		getLauncher().executeScript("getArrowNavigator().refresh(); scrollTo('tab" + tab.getId() + "');");
	}

	/**
	 * Shows the profiles of the tab, with the page's animation if asked.
	 */
	public void revealTab(ProfilesTab tab, boolean animate) {
		// The tab id is inserted unquoted, so the script receives it as a literal and not as a
		// string.
		getLauncher().executeScript("showTab(" + tab.getId() + ", " + animate + ");");
	}

	/**
	 * Activates and shows the first tab that is not hidden, if there is one.
	 */
	public void activateFirstVisibleTab(Model model) {
		// Tabs are scanned in model order and the loop stops at the first one not hidden; when
		// every tab is hidden, nothing is activated or shown. Passing false to ensureTabIsVisible
		// avoids a refresh.
		for (ProfilesTab tab : model.getTabs()) {
			if (!tab.isHidden()) {
				tab.activate();
				ensureTabIsVisible(tab, false);
				revealTab(tab, false);
				return;
			}
		}
	}

	/**
	 * The control that unhides tabs is shown only while a tab is hidden.
	 */
	public void configureUnhideTabVisibility(Model model) {
		boolean anyHidden = model.getTabs().stream().anyMatch(ProfilesTab::isHidden);
		getLauncher().executeScript("$('.unhide-tabs').toggle(" + anyHidden + ");");
	}

	/**
	 * The tab is looked up inside the runnable, so it reflects the model at run time.
	 */
	public void scrollTo(Profile profile) {
		this.getLauncher().start(new Runnable(){
            @Override
            public void run() {
            	int tab = tabFor(profile);
				getLauncher().executeScript("showTab("+tab+"); scrollTo('" + IdGenerator.htmlId(profile.getId()) + "');");
            }
        }, true);
	}

	public void showProgress(Profile profile, double progress) {
		// NaN selects the one-argument script call, so the progress value is left out rather than
		// written as NaN.
		if (!Double.isNaN(progress)) {
			this.getLauncher().executeScript("showProgress('" + JavascriptBridge.escapeSingleQuote(profile.getId()) + "', " + progress + ");");
		} else {
			this.getLauncher().executeScript("showProgress('" + JavascriptBridge.escapeSingleQuote(profile.getId()) + "');");
		}
	}

	@Override
	protected void handleProfile(int[] index, Profile profile) {
		// Profiles that failed once stay in profileInError and are skipped by later refreshes
		// instead of failing again.
		if (profile.isShown() && !profileInError.contains(profile)) {
			// The empty-page profile goes in slot 0 of tab 0 only while fewer than two profiles
			// are shown; otherwise it is not listed at all.
			if ((profile.getId().equals(ProfileUtils.EMPTY_PAGE_PROFILE_ID)) && ProfileUtils.profilesShown(getLauncher()) < 2) {
				showProfile(profile, index[0]++, 0);
			} else 	if (!profile.getId().equals(ProfileUtils.EMPTY_PAGE_PROFILE_ID)) {
				// index holds the next position for each tab. For example, with index {0, 3}, a
				// profile in tab 1 is placed at position 3 and index[1] becomes 4.
				int tab = tabFor(profile);
				try {
					showProfile(profile, index[tab]++, tab);
				} catch (Exception e) {
					this.getLauncher().showError(Messages.getString("StartPage.UndifinedErrorReadingProfile"), profile.getDisplayname(), e);
					getLauncher().log(Level.SEVERE, "Profile with id " + profile.getId() + " is in error. Add to irgnoer list");
					profileInError.add(profile);
				}
			}
		}
		
	}

}
