/*
 * Shares a profile through the channel named by the first parameter, which must match a
 * SharingMethod constant. The work runs in a FutureTask that is started on the launcher and
 * returned to the caller at once. Its result is the public profile's id, or null if no public
 * profile is found. Web channels open a built share URL, while the clipboard and browser channels
 * start tasks of their own.
 */
package de.ixveza.eclipse.launcher.pages.handler.startPage;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.handler.SimpleActionHandler;
import de.ixveza.eclipse.launcher.sharing.SharingMethod;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

public class ShareViaChannelHandler extends SimpleActionHandler {
	/**
	 * Profile whose public counterpart is looked up; it is read when the task runs, not when
	 * action is called.
	 */
	private Profile originalProfile;

	@Override
	public Object action(final Launcher launcher, final String id, final String... parameters) throws Exception {
		// valueOf throws IllegalArgumentException for an unknown name before any task starts.
		final SharingMethod sharingMethod = SharingMethod.valueOf(parameters[0]);
		FutureTask<String> shareTask = new FutureTask<>(new Callable<String>() {

			private Profile getPublicProfile() throws IOException {
				Profile profile = launcher.findPublicProfile(originalProfile);
				return profile;
			}

			@Override
			public String call() throws Exception {
				Profile profile = getPublicProfile();
				if (profile != null) {
					String urlToBrowse = "";
					// The whole profile URL is encoded so it can be placed inside the query string
					// of another URL.
					String profileUrlEscaped = HttpUtils.urlEncode(launcher.getWebFrontendBaseUrl() + "/" + profile.getId());
					switch (sharingMethod) {
					case FACEBOOK:
						urlToBrowse = "https://www.facebook.com/sharer/sharer.php?u=" + profileUrlEscaped + "&t=Eclipse+Profile";
						break;
					case TWITTER:
						urlToBrowse = "http://twitter.com/home?status=" + profileUrlEscaped + "%20Eclipse+Profile";
						break;
					case GOOGLEPLUS:
						urlToBrowse = "https://plus.google.com/share?url=" + profileUrlEscaped;
						break;
					case LINKEDIN:
						urlToBrowse = "http://www.linkedin.com/shareArticle?url=" + profileUrlEscaped + "&title=Eclipse+Profile";
						break;
					case EMAIL:
						urlToBrowse = "mailto:?subject=Eclipse%20Profile&body=Check%20out%20my%20new%20Eclipse%20Profile%3A%0A%0A" + profileUrlEscaped + "%0A";
						break;
					case CLIPBOARD:
						// Clipboard errors are only logged, and the profile id is still returned.
						launcher.start(new FutureTask<Void>(new Callable<Void>() {

							@Override
							public Void call() throws Exception {
								try {
									Clipboard clipboard = Clipboard.getSystemClipboard();
									Map<DataFormat, Object> dataToCopy = new HashMap<>();

									String content = launcher.getProfileLink(profile);
									dataToCopy.put(DataFormat.PLAIN_TEXT, content);

									clipboard.setContent(dataToCopy);
								} catch (Exception e) {
									launcher.log(Level.WARNING, Messages.getString("StartPage.1"), e);
								}
								return null;
							}
						}), true);

						// The clipboard and browser cases return here, so they skip the shared
						// browse call below.
						return profile.getId();
					case BROWSER:
						launcher.start(new FutureTask<Void>(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								launcher.browseToProfile(profile.getId());
								return null;
							}

						}), false);
						return profile.getId();

					default:
						break;
					}
					launcher.browse(urlToBrowse);
					return profile.getId();
				}
				return null;
			}
		});
		launcher.start(shareTask, false);
		return shareTask;
	}
}
