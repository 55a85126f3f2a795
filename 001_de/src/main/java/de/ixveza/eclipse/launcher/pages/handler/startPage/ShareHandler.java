/*
 * Shares the selected profile with the sharing method named in values[1].
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.StartPage;
import de.ixveza.eclipse.launcher.pages.handler.ProfileActionHandler;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;

/**
 * User clicked share profile.
 */
public class ShareHandler extends ProfileActionHandler<StartPage> {
	@Override
	protected Object action(Profile profile, StartPage page, String action, String... values) throws Exception {
		// The text is upper-cased and must match an enum constant name, or valueOf throws
		// IllegalArgumentException.
		SharingMethod method = SharingMethod.valueOf(values[1].toUpperCase());

		return page.share(profile, method);
	}
}
