/*
 * Reads plain text from the system clipboard and, when the whole text is an http or https URL
 * under the launcher's application path ending in an alphanumeric id, adds an online profile with
 * that id unless the model already has one or the id is on the ignore list. The matching runs on
 * the calling thread, while the network call runs in a JavaFX Task started through the launcher.
 * detect() returns that task so callers can wait on it; every other outcome returns null.
 */
package de.ixveza.eclipse.launcher.discovery;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.pages.Page;
import de.ixveza.eclipse.launcher.utils.MessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

/**
 * Checks the clipboard for a p2-profile and adds it, if none is available with
 * this id.
 */
public class ClipboardDetection {

    private Launcher launcher;
    private Page page;

    public ClipboardDetection(Launcher launcher, Page page) {
        this.launcher = launcher;
        this.page = page;
    }

    /**
     * Ids are compared after lowercasing, so entries must stay lowercase; a URL ending in "Login"
     * is ignored too.
     */
    private static ArrayList<String> BLACKLIST = new ArrayList<String>(Arrays.asList("download", "help", "ehub", "register", "login"));

    /**
     * Checks the clipboard for a p2-profile and adds it, if none is available
     * with this id.
     * 
     * @return The task which is still running, or null.
     */
    public Future<?> detect() {
        if (Clipboard.getSystemClipboard().getContentTypes().contains(DataFormat.PLAIN_TEXT)) {
            String clipboardContent = (String) Clipboard.getSystemClipboard().getContent(DataFormat.PLAIN_TEXT);
            if (clipboardContent != null) {

                // Dots are escaped to match literally and a trailing slash is added so the id
                // follows a separator; each slash then becomes "//?" to accept a doubled slash.
                // Example: "host.tld/app" yields "http(s)?://host\.tld//?app//?([a-zA-Z0-9]+)".
                String path = launcher.getAbsolutePathToApplication().replace(".", "\\.");
                if (!path.endsWith("/")) {
                    path += "/";
                }
                Pattern uploadPattern = Pattern.compile("http(s)?://" + path.replace("/", "//?") + "([a-zA-Z0-9]+)");
                Matcher uploadMatcher = uploadPattern.matcher(clipboardContent);

                // matches() requires the entire clipboard text to be the URL, so surrounding text
                // defeats detection; the id is group 2 because group 1 is the optional "s".
                if (uploadMatcher.matches()) {
                    String profileId = uploadMatcher.group(2);
                    if (BLACKLIST.contains(profileId.toLowerCase())) {
                        // ignore blacklisted locations
                        return null;
                    }
                    Profile profile = launcher.getModel().getProfile(profileId, false);
                    if (profile == null) {
                        Task<?> task = new Task<Void>() {

                            @Override
                            protected Void call() throws Exception {
                                try {
                                    Profile profile = launcher.addOnlineProfile(profileId);
                                    // Success is reported only for a private profile with an
                                    // upstream, naming the upstream; an IOException is shown as an
                                    // error, while other exceptions fail the task.
                                    if (profile.isPrivate() && profile.getUpstream() != null) {
                                        page.refreshLater();
                                        launcher.showMessage(MessageType.SUCCESS,
                                                Messages.getString("StartPage.ProfileFromClipboardAddedSuccessfully"),
                                                profile.getUpstream().getDisplayname());
                                    }
                                } catch (IOException e) {
                                    launcher.showError(Messages.getString("StartPage.AddProfileFromClipboardFailed"), e);
                                }
                                return null;
                            }

                        };
                        launcher.start(task);
                        return task;
                    }
                }
            }
        }
        return null;
    }
}
