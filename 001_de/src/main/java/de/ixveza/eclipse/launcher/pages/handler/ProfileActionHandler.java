/*
 * Resolves the profile that a page action refers to and hands it to the subclass, whose action
 * receives the same id and parameters. The first parameter names the profile. An empty name or a
 * name that matches no profile ends in the launcher's internal error message, and the subclass is
 * not called.
 */
package de.ixveza.eclipse.launcher.pages.handler;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ProfileUtils;

public abstract class ProfileActionHandler<P extends Page<?>> implements ActionHandler<P> {
    @Override
    public final Object action(P page, String id, String... parameters) throws Exception {

        Launcher launcher = page.getLauncher();
        // Only the first parameter is read here. An empty array gives null, which goes straight to
        // the error path.
        String htmlId = (parameters.length > 0) ? parameters[0] : null;

        Profile profile = null;
        if (!Commons.isEmpty(htmlId)) {
            // Both of these names resolve to the fixed profile "epp-package-jee", not to a profile
            // looked up from the name.
            if (ProfileUtils.EMPTY_PAGE_PROFILE_ID.equals(htmlId) || "de-ixveza-basic".equals(htmlId)) {
                profile = launcher.getProfile("epp-package-jee", false);
            } else {
                profile = launcher.profileFromHtmlId(htmlId);
            }
            if (profile != null) {
                return action(profile, page, id, parameters);
            }
        }
        return launcher.showInternalError(Messages.getString("StartPage.InternalErrorNonExistantProfileClicked"), htmlId);
    }

    protected abstract Object action(Profile profile, P page, String id, String... parameters) throws Exception;
}
