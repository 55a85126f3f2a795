/*
 * Handles the submit of the create/edit/install page by choosing a processor for the page's
 * current mode, giving it the tab and index stored on the handler, and running it. Each processor
 * copies the positional data array into fields, validates them, and then does its mode's work.
 * Create builds a profile and moves it to the front of the model; edit updates the selected
 * profile and posts change events; install applies the values and starts installation; upload
 * edits, then uploads or sends the user to registration. A new processor is made for each call, so
 * field values never carry over between actions, while tab and index stay on the handler until set
 * again.
 */
package de.ixveza.eclipse.launcher.pages.handler.editProfilePage;

import static de.ixveza.eclipse.launcher.utils.MessageType.INFO;
import static de.ixveza.eclipse.launcher.utils.MessageType.VALIDATION_ERROR;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.events.EditProfileDescriptionEvent;
import de.ixveza.eclipse.launcher.events.EditProfileNameEvent;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.Profile.State;
import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.RegisterPage;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;
import de.ixveza.eclipse.launcher.utils.ValidationException;
import de.ixveza.eclipse.launcher.validator.EmptyDirValidator;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;

/**
 * Handler to manage actions in the {@link de.ixveza.eclipse.launcher.pages.CreateEditInstallPage}
 */
public class CreateEditInstallHandler extends SimpleActionHandler {
  /**
   * The tab a created or installed profile is added to, at the index (null appends); none: no tab.
   */
  private ProfilesTab tab;
  private Integer index;

  /**
   * The setters must run before action for their values to reach the processor; the values stay
   * for all later calls.
   */
  public void setTab(ProfilesTab tab) {
    this.tab = tab;
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  @Override
  public Object action(Launcher launcher, String id, String... data) throws Exception {
    // The cast below relies on the current page being a CreateEditInstallPage.
    validatePageType(CreateEditInstallPage.class, launcher.getCurrentPage().getClass());
    CommonCreateEditInstallProcessor processor = null;

    CreateEditInstallPage page = (CreateEditInstallPage) launcher.getCurrentPage();
    switch (page.getCurrentMode()) {
      case CREATE:
        processor = new CreateModeProcessor();
        break;
      case EDIT:
        processor = new EditModeProcessor();
        break;
      case INSTALL:
        processor = new InstallModeProcessor();
        break;
      case UPLOAD:
        processor = new UploadModeProcessor();
        break;
      default:
        throw new IllegalStateException("Unknown mode for " + page.getClass().getName());
    }
    // Tab and index are copied on every call, so a null tab set earlier still means the profile is
    // added to no tab.
    processor.tab = tab;
    processor.index = index;
    return processor.process(launcher, id, data);
  }

  private static abstract class CommonCreateEditInstallProcessor {
    /**
     * The launcher
     */
    protected Launcher launcher;

    /**
     * The tab a created or installed profile is added to, and its index there
     */
    protected ProfilesTab tab;
    protected Integer index;

    /**
     * The profile's id
     */
    protected String id;

    /**
     * The description content of the profile
     */
    protected String description;

    /**
     * The subline content of the profile
     */
    protected String subline;

    /**
     * The profile's icon
     */
    protected String icon;

    /**
     * The local Eclipse installation's install path
     */
    protected String eclipseLocation;

    /**
     * The local workspace's workspace path
     */
    protected String workspaceLocation;

    /**
     * The profile's display name
     */
    protected String displayName;

    /**
     * Whether or not bundle pool is enabled
     */
    protected boolean bundlePool;

    /**
     * An existing workspace object is reused and only its path changes; a profile without one gets
     * a new one.
     */
    protected static void initLocalWorkspace(Profile profile, File path) {
      LocalWorkspace localWorkspace = profile.getLocalWorkspace();
      if (localWorkspace == null) {
        localWorkspace = new LocalWorkspace();
        profile.setLocalWorkspace(localWorkspace);
      }
      localWorkspace.setPath(path);
    }

    /**
     * A path naming a file is taken as the executable itself. Otherwise the path becomes the
     * location, and if getExecutable finds nothing, each executable name used by the known
     * profiles is tried in that folder, keeping the first hit that is a real file. The names sit
     * in a HashSet, so when several match, which one wins is not fixed.
     */
    protected static LocalEclipseInstallation createLocalEclipseInstallation(String path, List<Profile> profiles) {
      LocalEclipseInstallation localEclipseInstallation = new LocalEclipseInstallation();
      File pathFile = new File(path);
      if (pathFile.isFile()) {
        localEclipseInstallation.setExecutable(pathFile);
      } else {
        localEclipseInstallation.setLocation(path);
        File executable = localEclipseInstallation.getExecutable();
        // With a null profile list the else branch stores whatever getExecutable returned, null
        // included.
        if (executable == null && profiles != null) {
          Set<String> eclipseExecutables = new HashSet<>();
          for (Profile oldProfile : profiles) {
            if (oldProfile.getLocalEclipseInstallation() != null) {
              String executableName = oldProfile.getLocalEclipseInstallation().getExecutableName();
              if (executableName != null) {
                eclipseExecutables.add(executableName);
              }
            }
          }
          for (String eclipseExecutable : eclipseExecutables) {
            executable = OSUtils.get().findEclipseExecutable(eclipseExecutable, new File(localEclipseInstallation.getLocation()));
            if (executable != null && executable.isFile()) {
              localEclipseInstallation.setExecutable(executable);
              break;
            }
          }
        } else {
          localEclipseInstallation.setExecutable(executable);
        }
      }
      return localEclipseInstallation;
    }

    /**
     * The id assigned here is reset by processParameters, which takes the id from data[4] instead.
     */
    public Object process(Launcher launcher, String id, String... data) {
      this.launcher = launcher;
      this.id = id;
      processParameters(data);
      try {
        validateParameters();
      } catch (ValidationException e) {
        MessageType validationErrorType = e.getType();
        // Errors of any type other than INFO end processing and return the message shown. An INFO
        // message is shown and processing continues.
        if (validationErrorType != INFO) {
          return launcher.showMessage(validationErrorType, e.getMessage());
        } else {
          launcher.showMessage(validationErrorType, e.getMessage());
        }
      }
      return processInternal();
    }

    protected abstract Object processInternal();

    /**
     * Positional order: 0 display name, 1 workspace, 2 Eclipse location, 3 icon, 4 id, 5 subline,
     * 6 description, 7 bundle pool flag. Fields past the array's end stay null; bundlePool is not
     * reset and keeps the default false of a new processor.
     */
    protected void processParameters(String... data) {
      description = null;
      subline = null;
      id = null;
      icon = null;
      eclipseLocation = null;
      workspaceLocation = null;
      displayName = null;
      int length = data.length;
      if (length >= 1) {
        displayName = data[0];
      }
      if (length >= 2) {
        workspaceLocation = data[1];
      }
      if (length >= 3) {
        eclipseLocation = data[2];
      }
      if (length >= 4) {
        icon = data[3];
        // A null or one-character icon, for example "" or "a", is replaced by
        // Profile.randomIcon(icon); two or more characters are kept.
        icon = icon != null && icon.length() > 1 ? icon : Profile.randomIcon(icon);
      }
      if (length >= 5) {
        id = data[4];
      }
      if (length >= 6) {
        subline = data[5];
      }
      if (length >= 7) {
        description = data[6];
      }
      if (length >= 8) {
        bundlePool = "true".equals(data[7]);
      }
    }

    /**
     * The first failing check wins, so this order decides which message the user sees when several
     * fields are bad.
     */
    protected void validateParameters() throws ValidationException {
      validateDisplayName();
      validateSubline();
      validateDescription();
      validateWorkspaceLocation();
      validateEclipseLocation();
    }

    protected void validateDescription() throws ValidationException {
      // Up to 10000 characters pass; 10001 fails.
      if (description.length() > 10000) {
        throw new ValidationException(VALIDATION_ERROR, Messages.getString("CreateEditInstallPage.DescriptionTooLong"));
      }
    }

    protected void validateSubline() throws ValidationException {
      if (subline.length() > 255) {
        throw new ValidationException(VALIDATION_ERROR, Messages.getString("CreateEditInstallPage.SublineTooLong"));
      }
    }

    protected void validateDisplayName() throws ValidationException {
      if (Commons.isEmpty(displayName)) {
        throw new ValidationException(VALIDATION_ERROR, Messages.getString("CreateEditInstallPage.EmptyDisplayName"));
      } else if (displayName.length() > 255) {
        throw new ValidationException(VALIDATION_ERROR, Messages.getString("CreateEditInstallPage.DisplayNameTooLong"));
      }
    }

    protected void validateWorkspaceLocation() throws ValidationException {
      // A true result yields an INFO-level exception, which process shows without stopping.
      if (EmptyDirValidator.validate(workspaceLocation)) {
        throw new ValidationException(INFO, Messages.getString("CreateEditInstallPage.WorkspaceEmpty.Info"));
      }
    }

    protected void validateEclipseLocation() throws ValidationException {
      // This passes when the validator returns true or the location equals the Eclipse base's
      // absolute path; create and edit override it to skip the check.
      if (!EmptyDirValidator.validate(eclipseLocation) && !eclipseLocation.equals(launcher.getEclipseBase().getAbsolutePath())) {
        throw new ValidationException(VALIDATION_ERROR, Messages.getString("CreateEditInstallPage.EmptyPathInput"));
      }
    }

    protected boolean isOnlineProfile() {
      // The literal "online-profile" in the Eclipse location field marks a profile that has no
      // local installation.
      return "online-profile".equals(eclipseLocation);
    }

    protected Profile getSelectedProfile() {
      CreateEditInstallPage page = (CreateEditInstallPage) launcher.getCurrentPage();
      return page.getSelectedProfile();
    }

    protected void addToTab(Profile profile) {
      // Without a tab the profile exists only in the model.
      if (tab != null) {
        tab.addProfile(profile, index);
      }
    }
  }

  private static class CreateModeProcessor extends CommonCreateEditInstallProcessor {

    @Override
    protected Object processInternal() {
      processProfile();
      return launcher.getPage(StartPage.class).activate();
    }

    private void processProfile() {
      Launcher.LOGGER.fine("Create profile: " + displayName + ", " + subline + ", " + icon + ", " + workspaceLocation + ", "
          + eclipseLocation + ", " + description + ", " + isOnlineProfile() + ", " + id);
      Profile createdProfile = createProfile();
      // The profile is moved to position 0 of the model before it is added to the tab.
      launcher.getModel().move(createdProfile, 0);
      addToTab(createdProfile);
    }

    private Profile createProfile() {
      boolean online = isOnlineProfile();
      LocalWorkspace localWorkspace = new LocalWorkspace();
      // A null workspace location leaves the workspace path null.
      localWorkspace.setPath(workspaceLocation != null ? new File(workspaceLocation) : null);
      LocalEclipseInstallation localEclipseInstallation = createLocalEclipseInstallation(eclipseLocation, launcher.getModel().getProfiles());

      String profileId = id;
      // Local profiles get an id derived from installation and workspace; online ones keep the id
      // from data[4].
      if (!online) {
        profileId = IdGenerator.getLocalProfileId(localEclipseInstallation, localWorkspace);
      }
      Profile profile = launcher.getModel().getProfile(profileId, true);

      profile.setPrivate(true);
      profile.setOwned(true);
      profile.setDisplayname(displayName);
      profile.setSubline(subline);
      profile.setIconFullName(icon);
      profile.setLongDescription(description);
      profile.setLocalWorkspace(localWorkspace);
      profile.setLocalEclipseInstallation(localEclipseInstallation);
      // Online profiles start as NOT_INSTALLED and local ones as INSTALLED.
      profile.setState(online ? State.NOT_INSTALLED : State.INSTALLED);

      return profile;
    }

    @Override
    protected void validateEclipseLocation() throws ValidationException {
      // Do not validate in create mode
    }
  }

  private static class EditModeProcessor extends CommonCreateEditInstallProcessor {

    @Override
    protected Object processInternal() {
      updateProfile();
      launcher.showMessage(MessageType.SUCCESS, Messages.getString("EditProfilePage.SuccessEditLocal"));
      return launcher.getPage(StartPage.class).activate();
    }

    protected void updateProfile() {
      Launcher.LOGGER.fine("Update profile: " + displayName + ", " + subline + ", " + icon + ", " + workspaceLocation + ", "
          + eclipseLocation + ", " + description + ", " + isOnlineProfile() + ", " + id);
      Profile profile = getSelectedProfile();
      // Events are posted before the setters so that they can carry the old values, read from the
      // profile.
      if (!StringUtils.equals(profile.getDisplayname(), displayName)) {
        launcher.getEventBus().post(new EditProfileNameEvent(profile.getId(), profile.getDisplayname(), displayName));
      }
      if (!StringUtils.equals(profile.getLongDescription(), description)) {
        launcher.getEventBus().post(new EditProfileDescriptionEvent(profile.getId(), profile.getLongDescription(), description));
      }
      profile.setDisplayname(displayName);
      profile.setIconFullName(icon);
      profile.setSubline(subline);
      profile.setLongDescription(description);
      File currentWorkspace = profile.getLocalWorkspace() != null ? profile.getLocalWorkspace().getPath() : null;
      // If the profile has no workspace, currentWorkspace is null, the comparison always differs,
      // and a new workspace and INFO message follow.
      File newWorkspace = new File(workspaceLocation);
      if (!newWorkspace.equals(currentWorkspace)) {
        initLocalWorkspace(profile, newWorkspace);
        launcher.showMessage(MessageType.INFO, Messages.getString("CreateEditInstallPage.WorkspaceEmpty.Info"));
      }
    }

    @Override
    protected void validateEclipseLocation() throws ValidationException {
      // Do not validate in edit mode
    }
  }

  private static class InstallModeProcessor extends CommonCreateEditInstallProcessor {

    @Override
    protected Object processInternal() {
      this.handleInstall();
      return launcher.getPage(StartPage.class).activate();
    }

    private void handleInstall() {
      Profile currentProfile = getSelectedProfile();
      // The profile is fetched again by id from the launcher rather than using the selected
      // instance, and the values are applied to that object.
      Profile profile = launcher.getProfile(currentProfile.getId(), true);
      profile.setDisplayname(displayName);
      profile.setIconFullName(icon);
      profile.setSubline(subline);
      profile.setLongDescription(description);
      // A location equal to the workspace base leaves the profile's workspace unchanged; only a
      // different path replaces it.
      if (!workspaceLocation.equals(launcher.getWorkspaceBase().getAbsolutePath())) {
        initLocalWorkspace(profile, new File(workspaceLocation));
      }
      if (!eclipseLocation.equals(launcher.getEclipseBase().getAbsolutePath())) {
        LocalEclipseInstallation localEclipseInstallation = createLocalEclipseInstallation(eclipseLocation, launcher.getModel()
            .getProfiles());
        profile.setLocalEclipseInstallation(localEclipseInstallation);
      }
      // The bundle pool flag is written to both the configuration and the model, so it applies
      // launcher-wide, not per profile.
      launcher.getConfiguration().setBundlePool(bundlePool);
      launcher.getModel().setBundlePoolingEnabled(bundlePool);
      // The profile is added to the tab before installation starts.
      addToTab(profile);
      launcher.install(profile);
    }

    @Override
    protected void validateWorkspaceLocation() throws ValidationException {
      // Do not validate in install mode
    }
  }

  /**
   * Inherits updateProfile and the skipped Eclipse location check from edit mode.
   */
  private static class UploadModeProcessor extends EditModeProcessor {
    @Override
    protected Object processInternal() {
      this.updateProfile();
      Profile selectedProfile = this.getSelectedProfile();
      // When not logged in, the profile is stored on the start page and the register page opens;
      // no upload happens.
      if (!launcher.getModel().getSession().isLoggedIn()) {
        StartPage startPage = launcher.getPage(StartPage.class);
        startPage.setUploadingProfile(selectedProfile);
        return launcher.getPage(RegisterPage.class).activate();
      } else {
        // The UI script calls run in their own tasks started with true, while the blocking wait
        // for the upload runs in this outer task started with false.
        Task<Void> task = new Task<Void>() {
          @Override
          protected Void call() throws Exception {
            launcher.start(new Task<Void>() {
              @Override
              protected Void call() throws Exception {
                launcher.executeScript("setUIEnabled(false);");
                launcher.executeScript("showLoadingSpinner();");
                return null;
              }
            }, true);
            boolean completedNormally = false;
            try {
              // get() blocks until the upload finishes. Cancellation, failure or interruption
              // re-enable the UI, resync the profile content, refresh the page, and leave the user
              // on this page.
              launcher.upload(selectedProfile, false).get();
              completedNormally = true;
            } catch (CancellationException | ExecutionException | InterruptedException e) {
              completedNormally = false;
              launcher.start(new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                  launcher.executeScript("setUIEnabled(true);");
                  launcher.executeScript("hideLoadingSpinner();");
                  // Reset the previous state
                  launcher.syncProfileContent(selectedProfile);
                  launcher.getCurrentPage().refresh();
                  return null;
                }
              }, true);
            }
            // Only a completed upload switches to the start page.
            if (completedNormally) {
              // If upload was completed, switch to startpage, otherwise we stay in this view
              launcher.start(new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                  launcher.switchPage(launcher.getPage(StartPage.class));
                  return null;
                }
              }, true);
            }
            return null;
          }
        };
        return launcher.start(task, false);
      }
    }
  }
}
