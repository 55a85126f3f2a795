/*
 * Validates a path or profile ID entered on the create-profile page and routes it. A failed check
 * shows a validation message and stops. An online profile is added on a background task, and the
 * page opens in install mode. A local path opens the page at once in create mode. The validator's
 * status, type and profile ID are read only after validatePath has run.
 */
package de.ixveza.eclipse.launcher.pages.handler.createProfilePage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.CreateEditInstallPage;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.validator.PathValidator;

import java.util.concurrent.FutureTask;

import javafx.concurrent.Task;

public class SelectProfileHandler extends SimpleActionHandler {

    @Override
    public Object action(final Launcher launcher, String id, String... parameters) throws Exception {

        PathValidator pathValidator = new PathValidator(launcher);
        // At least one parameter is required; an empty array throws here before any validation.
        String selectedPath = parameters[0];

        pathValidator.validatePath(selectedPath);
        PathValidator.Status status = pathValidator.getStatus();
        if (!status.equals(PathValidator.Status.OK)) {
            String messageKey = getStatusMessageKey(status, launcher.isSessionLoggedIn());
            return launcher.showMessage(MessageType.VALIDATION_ERROR, messageKey, selectedPath);
        }
        // Earlier validation messages are cleared only after the path has passed.
        launcher.clearValidationMessages();

        final CreateEditInstallPage createEditInstallPage = launcher.getPage(CreateEditInstallPage.class);

        switch (pathValidator.getType()) {
        case ONLINE:
            // The profile ID was valid. We try to add the online profile
            final String profileId = pathValidator.getProfilesId();
            createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.INSTALL);
            // The task is returned at once; the page is activated later, when the task succeeds.
            return selectOnlineProfile(launcher, profileId, createEditInstallPage);
        case LOCAL:
            createEditInstallPage.setCurrentMode(CreateEditInstallPage.Mode.CREATE);
            createEditInstallPage.setEclipsePath(selectedPath);
            break;
        }
        return createEditInstallPage.activate();
    }

    private FutureTask<Boolean> selectOnlineProfile(final Launcher launcher, final String profileId,
            final CreateEditInstallPage createEditInstallPage) {
        // JavaFX runs succeeded on the JavaFX Application Thread, and only after call returns
        // normally. If addOnlineProfile throws, the page is never activated.
        return (FutureTask<Boolean>) launcher.start(new Task<Boolean>() {

            @Override
            protected Boolean call() throws Exception {
                Profile profile = launcher.addOnlineProfile(profileId);
                createEditInstallPage.setSelectedProfile(profile);
                return true;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                createEditInstallPage.activate();
            }
        });
    }

    private String getStatusMessageKey(PathValidator.Status status, boolean userLoggedIn) {
        switch (status) {
        case PATH_NOT_VALID:
            return "CreateProfilePage.PathNotValid";
        case PROFILE_ID_NOT_VALID:
            return "CreateProfilePage.ProfileIdNotValid";
        case PROFILE_NOT_AVAILABLE:
            // PROFILE_NOT_AVAILABLE picks one of two keys depending on login state. Any status not
            // listed falls through to the default key.
            return userLoggedIn ? "HTTPListener.ErrorReadProfileForbiddenLoggedIn"
                    : "HTTPListener.ErrorReadProfileForbiddenNotLoggedIn";
        default:
            return "CreateProfilePage.ProfileNotAvailable";
        }
    }
}
