package de.ixveza.eclipse.launcher.setup;

import static de.ixveza.eclipse.launcher.Launcher.LOGGER;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.MessageType;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.Profile.CloseableLock;
import de.ixveza.eclipse.launcher.model.Profile.State;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.p2.OSGiVersion;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder;
import de.ixveza.eclipse.launcher.utils.ProcessBuilder.Eclipse;
import de.ixveza.eclipse.launcher.utils.XmlHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * Runs the p2 director against a profile's installation, keeps its root IU list and update site
 * listing current, edits the JRE entry of eclipse.ini, and derives a profile's running state from
 * its workspace lock.
 */
public class EclipseClientSetup {

	private static final String PROFILES_UPDATE_SITE_PATH = "update/profiles";
	private static final String PROFILES_CLIENT_UPDATE_SITE_PATH = "update/profiles/client";

	public static final String PROFILES_UPDATE_SITE_DEFAULT = "https://marketplace.launcher.example/update/profiles";
	public static final String OOMPH_UPDATE_SITE_DEFAULT = "http://download.eclipse.org/oomph/updates/";
	
	private static final String PROFILES_CLIENT_ROOT_IU_OLD = "de.ixveza.eclipse.launcher.oomph.setup.export.feature.group";
	private static final String PROFILES_CLIENT_ROOT_IU = "de.ixveza.eclipse.launcher.client.feature.group";

	private final Launcher launcher;

	private final String profilesUpdateSite;
	private final String profilesClientUpdateSite;
	private final String oomphUpdateSite;

	public EclipseClientSetup(final Launcher launcher) {
		this.launcher = launcher;
		this.profilesUpdateSite = configureProfilesUpdateSite();
		// The client site is the profiles site with "update/profiles" replaced by
		// "update/profiles/client", so ".../update/profiles" becomes ".../update/profiles/client".
		// A site without that path is used unchanged for both.
		this.profilesClientUpdateSite = this.profilesUpdateSite.replace(PROFILES_UPDATE_SITE_PATH, PROFILES_CLIENT_UPDATE_SITE_PATH);

		this.oomphUpdateSite = configureOomphUpdateSite();
	}

	private String configureProfilesUpdateSite() {
		// get default site from configuration
		String updateSite = launcher.getConfiguration().getUpdateUrlPrefix();
		if (updateSite == null) {
			updateSite = PROFILES_UPDATE_SITE_DEFAULT;
		}

		String customSite = null;
		if (launcher.isDebug()) { // only in debug mode process custom sites
			// try to get it from system settings
			customSite = System.getProperty("de.ixveza.profiles.site", launcher.getConfiguration().getUpdateUrlPrefix());
			if ("local".equals(customSite)) {
				customSite = findLocalProfilesUpdateSite();
				if (customSite == null) {
					launcher.log(Level.WARNING, "Local update site for Eclipse client not found. Falling back to default.");
				}
			}
			// override default site if an alternate site was provided
			if (customSite != null && !"".equals(customSite)) {
				if (customSite.endsWith("/")) {
					customSite = customSite.substring(0, customSite.length() - 1);
				}
				updateSite = customSite;
			}
		}

		// Reached with no custom site: outside debug mode, when a "local" site is not found, or
		// when neither the property nor a configured prefix gives a value. An empty custom site
		// skips this block and keeps the configured or default site.
		if (customSite == null) {
			String host = launcher.getCommunicationProtocol() + "://" + launcher.getCommunicationServerAndPort() + "/";
			String originHost = host;
			// The host drops to http when the site is not https. The prefix test uses the original
			// host, so a site is kept only if it already starts with the communication server's
			// own URL; otherwise it becomes that host plus PROFILES_UPDATE_SITE_PATH.
			if (!updateSite.startsWith("https")) {
				host = host.replaceFirst("https", "http");
			}
			if (!updateSite.startsWith(originHost)) {
				updateSite = Commons.getPathWithEndingSlash(host) + PROFILES_UPDATE_SITE_PATH;
			}
		}

		return updateSite;
	}

	private String configureOomphUpdateSite() {
		String updateSite = OOMPH_UPDATE_SITE_DEFAULT;
		if (launcher.isDebug()) {
			String value = System.getProperty("de.ixveza.oomph.site");
			if ("local".equals(value)) {
				value = findLocalOomphUpdateSite();
				if (value == null) {
					launcher.log(Level.WARNING, "Local update site for Eclipse Oomph not found. Falling back to default.");
				}
			}
			if (value != null && !"".equals(value)) {
				if (value.endsWith("/")) {
					value = value.substring(0, value.length() - 1);
				}
				updateSite = value;
			}
		}
		return updateSite;
	}

	public String getProfilesUpdateSite() {
		return profilesUpdateSite;
	}

	private String findLocalProfilesUpdateSite() {
		try {
			File gitRoot = findGitRoot();
			if (gitRoot == null) {
				return null;
			}
			// The site is tried directly under the git root first, then under "profiles".
			File siteDir = new File(gitRoot, "de.ixveza.eclipse.launcher-site/target/repository");
			if (!isUpdateSite(siteDir)) {
				siteDir = new File(gitRoot, "profiles/de.ixveza.eclipse.launcher-site/target/repository");
			}
			if (!isUpdateSite(siteDir)) {
				launcher.log(Level.WARNING, "Error locating local update site for Eclipse client - not a valid update site: {0}", siteDir);
				return null;
			}
			return siteDir.toURI().toURL().toExternalForm();
		} catch (Exception e) {
			launcher.log(Level.FINE, "Error configuring local update site for Eclipse client: {0}", e);
			return null;
		}
	}

	private boolean isUpdateSite(final File siteDir) {
		// A p2 repository is recognised by its content.jar or content.xml metadata.
		return siteDir.isDirectory() && ((new File(siteDir, "content.jar").isFile() || new File(siteDir, "content.xml").isFile()));
	}

	private String findLocalOomphUpdateSite() {
		try {
			File gitRoot = findGitRoot();
			if (gitRoot == null) {
				return null;
			} else if (gitRoot.getParent() == null) {
				return null;
			}
			// The Oomph site is looked for beside the git root first, then inside it.
			File siteDir = new File(gitRoot.getParent(), "oomph/sites/org.eclipse.oomph.site/target/repository");
			if (!isUpdateSite(siteDir)) {
				siteDir = new File(gitRoot, "oomph/sites/org.eclipse.oomph.site/target/repository");
			}
			if (!isUpdateSite(siteDir)) {
				return null;
			}
			return siteDir.toURI().toURL().toExternalForm();
		} catch (Exception e) {
			launcher.log(Level.FINE, "Error configuring local update site for Eclipse oomph: {0}", e);
			return null;
		}
	}

	private File findGitRoot() throws URISyntaxException {
		File gitRoot = null;
		URL url = EclipseClientSetup.class.getResource("EclipseClientSetup.class");
		// Only a class loaded from a plain file, not from a jar, can be traced to a checkout. The
		// search stops at the nearest ancestor that has a .git directory.
		if ("file".equals(url.getProtocol())) {
			File classFile = new File(url.toURI());
			for (File f = classFile.getParentFile(); f != null; f = f.getParentFile()) {
				File gitDir = new File(f, ".git");
				if (gitDir.isDirectory()) {
					gitRoot = f;
					break;
				}
			}
		}
		return gitRoot;
	}

	public Launcher getLauncher() {
		return launcher;
	}

	/**
	 * Calls the eclipse equinox director.
	 * 
	 * @param profile the profile whose installation runs the director
	 * @param command list containing all the args to be passed to the director
	 * @return the output of the director, or null if it failed
	 * @throws FileNotFoundException If the eclipse executable cannot be found
	 * @throws IllegalStateException If the profile state does not allow a
	 * director command
	 */
	private String runDirectorCommand(final Profile profile, String... command) throws FileNotFoundException, IllegalStateException {
		LocalEclipseInstallation installation = profile.getLocalEclipseInstallation();
		final File executable = installation == null ? null : installation.getExecutable();
		// A missing executable is tolerated only for NOT_INSTALLED, and the switch below then
		// rejects that state with an IllegalStateException instead of a FileNotFoundException.
		if (executable == null || !executable.isFile()) {
			if (profile.getState() != State.NOT_INSTALLED) {
				throw new FileNotFoundException(executable != null ? executable.getAbsolutePath() : null);
			}
		}
		long start = System.currentTimeMillis();
		// The state lock is held for the whole director run, from the state check through the
		// restore in the finally block.
		try (CloseableLock stateLock = profile.lockState()) {
			switch (profile.getState()) {
				case NOT_INSTALLED:
					// if the profile is not installed there can be nothing to
					// update, so quit early.
					throw new IllegalStateException("Cannot perform director command. The profile is not installed.");
				case DIRECTOR_IN_PROGRESS:
				case INSTALL_IN_PROGRESS:
					throw new IllegalStateException("Another director command is in progress for profile '" + profile.getDisplayname() + "'!");
				case RUNNING:
					throw new IllegalStateException("Cannot perform director command. The eclipse instance is running.");
				case INSTALLED_CANNOT_LAUNCH:
				case INSTALLED:
					// OK. We are good to go
					break;
				default:
					throw new IllegalStateException("Unknown profile state!");
			}
			// profile is installed. Mark the director as running
			stateLock.setState(State.DIRECTOR_IN_PROGRESS);
			try {
				Eclipse cmd = new ProcessBuilder.Eclipse() //
						.name("director " + Arrays.asList(command)) //
						.application("org.eclipse.equinox.p2.director") //
						.command(executable) //
						.suppressErrors() //
						.noSplash();
				// "-repository" with the client site always comes before the caller's arguments.
				cmd.args("-repository", profilesClientUpdateSite).args((Object[]) command);

				Process process;
				try {
					process = cmd.exec(false);
				} catch (IOException ex) {
					LOGGER.log(Level.SEVERE,
							MessageFormat.format("Director command {2} for profile {0} failed to launch: {1}", profile.getDisplayname(), ex.getMessage(), Arrays.asList(command)), ex);
					return null;
				}
				try {
					StringBuilder result = new StringBuilder();

					try {
						// TODO maybe handle errors better?
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
							// All standard output is read before waitFor, so the child cannot
							// stall on a full pipe. Error output is not read here.
							for (String line; (line = reader.readLine()) != null;) {
								result.append(line).append("\n");
							}
						}
					} catch (IOException ex) {
						LOGGER.log(Level.SEVERE, "IOException while reading process output.", ex);
					}

					int exitCode = process.waitFor();
					// A non-zero exit marks the profile unlaunchable, and the finally block leaves
					// that mark in place. Callers detect failure through this state as well as the
					// null result.
					if (exitCode != 0) {
						stateLock.setState(State.INSTALLED_CANNOT_LAUNCH);
						List<String> commandList = Arrays.asList(command);
						LOGGER.severe(MessageFormat.format("Director command {2} for profile {0} exited with {1}", profile.getDisplayname(), exitCode, commandList));
						return null;
					}
					return result.toString();
				} catch (InterruptedException e) {
					LOGGER.warning(MessageFormat.format("Waiting for director command {1} for profile {0} canceled.", profile.getDisplayname(), Arrays.asList(command)));
					return null;
				}
			} finally {
				// Runs after every outcome, including a launch failure and a non-zero exit.
				// INSTALLED_CANNOT_LAUNCH set on failure is kept and DIRECTOR_IN_PROGRESS goes
				// back to INSTALLED. Any other state means it changed during the run, and the
				// exception thrown here replaces whatever the try block returned.
				LOGGER.info(MessageFormat.format("Running director command {0} took {1} ms.", Arrays.asList(command), System.currentTimeMillis() - start));
				synchronized (profile) {
					State state = profile.getState();
					if (state != State.INSTALLED_CANNOT_LAUNCH) {
						if (state == State.DIRECTOR_IN_PROGRESS) {
							stateLock.setState(State.INSTALLED);
						} else {
							throw new IllegalStateException("Concurrent action modified the profile state to " + state);
						}
					}
				}
				getLauncher().refreshPage();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Installs the initial profileclient provided by this launcher or updates
	 * an existing one with newer versions.
	 * 
	 * @param profile
	 * @throws FileNotFoundException
	 * @throws IllegalStateException If the profile state does not allow a
	 * director command
	 */
	public void installProfilesClient(final Profile profile) throws FileNotFoundException, IllegalStateException {
		if ((profile.getState() == State.INSTALLED || profile.getState() == State.INSTALLED_CANNOT_LAUNCH)
				&& profile.getLocalEclipseInstallation() != null) {
			Set<String> updateIUs = findProfilesClientUpdates(profile);
			if (!updateIUs.isEmpty()) {
				// The client root IU is taken out of the set so it can be handled separately. The
				// LinkedHashSets then order the director arguments as old root IU, client root IU,
				// then other updates.
				boolean needsProfilesClient = updateIUs.remove(PROFILES_CLIENT_ROOT_IU);
				// there is at least one feature that requires an update or
				// installation of another one
				updateRootIUList(profile);
				Set<String> uninstallIUs = new LinkedHashSet<>();
				Set<String> installIUs = new LinkedHashSet<>();

				// get current root IU's
				Map<String, String> installedRootIUs = profile.getLocalEclipseInstallation().getInstalledRootIUs();

				// if there is one of the old IUs installed we remove it because it
				// is
				// replaced by the new one
				if (installedRootIUs.containsKey(PROFILES_CLIENT_ROOT_IU_OLD)) {
					uninstallIUs.add(PROFILES_CLIENT_ROOT_IU_OLD);
				}

				String installedVersion = installedRootIUs.get(PROFILES_CLIENT_ROOT_IU);
				if (needsProfilesClient) {
					// An installed client root is uninstalled and reinstalled in the same director
					// run.
					if (installedVersion != null) {
						uninstallIUs.add(PROFILES_CLIENT_ROOT_IU);
					}
					installIUs.add(PROFILES_CLIENT_ROOT_IU);
				}

				// add all updates that can be installed
				for (String iu : updateIUs) {
					uninstallIUs.add(iu);
					installIUs.add(iu);
				}

				// This set is empty only when the old root IU is absent, the client root is not
				// installed yet, and nothing else is outdated, so this is a first installation.
				if (uninstallIUs.isEmpty()) {
					// we only need to install all required IUs
					runDirectorCommand(profile, "-installIU", iuList(installIUs));
				} else {
					runDirectorCommand(profile, "-uninstallIU", iuList(uninstallIUs), "-installIU",
							iuList(installIUs));
				}
				// The director result is not checked; INSTALLED_CANNOT_LAUNCH after the run is
				// taken as failure. Only profiles without a client root before the run get a
				// message: a warning if anything was to be uninstalled, otherwise an error.
				if (installedVersion == null && profile.getState() == State.INSTALLED_CANNOT_LAUNCH) {
					if (!uninstallIUs.isEmpty()) {
						getLauncher().showMessage(MessageType.WARNING,
								Messages.getString("Launcher.FailedToUpdateClient"), profile.getDisplayname()); //$NON-NLS-1$
					} else {
						getLauncher().showError(Messages.getString("Launcher.FailedToInstallClient"),
								profile.getDisplayname());
					}
				}
				// Reread after the run so the installation records the new root IU versions.
				updateRootIUList(profile);
			}
		}
	}

	/**
	 * Creates a comma separated list of all given IUs
	 * 
	 * @param ius
	 * @return the comma separated list, or an empty string
	 */
	private String iuList(Collection<String> ius) {
		// Joins in iteration order with no spaces, so [a, b] gives "a,b". An empty collection
		// gives "", which is still passed to the director as an argument.
		if (ius == null || ius.isEmpty()) {
			return "";
		}
		if (ius.size() == 1) {
			// only one element in list
			return ius.iterator().next();
		} else {
			StringBuilder bldr = new StringBuilder();
			for (String iu : ius) {
				if (bldr.length() > 0) {
					bldr.append(",");
				}
				bldr.append(iu);
			}
			return bldr.toString();
		}
	}

	/**
	 * Checks whether there are any updates available for the profile's client
	 * or installed features required by the profile client feature.
	 * 
	 * @param profile
	 * @return A set containing all IUs that need installation or update
	 * @throws FileNotFoundException If the profile executable cannot be found
	 * @throws IllegalStateException If the profile state does not allow a
	 * director command
	 */
	private Set<String> findProfilesClientUpdates(final Profile profile) throws FileNotFoundException {
		Set<String> updateIUs = new LinkedHashSet<>();
		Map<String, String> installedRootIUs = profile.getLocalEclipseInstallation().getInstalledRootIUs();
		Map<String, String> updateSiteContents = profile.getModel().getUpdateSiteContents();

		if (installedRootIUs.size() == 0) {
			updateRootIUList(profile);
		}
		refreshUpdateSiteContentsIfOld(profile);

		// With no installed root IUs or an empty site listing, no update is reported.
		if (installedRootIUs.size() > 0 && updateSiteContents.size() > 0) {
			// The client root is required, so it is reported when missing as well as when
			// outdated. Other root IUs are checked only if they carry an isProfilesIU prefix.
			if (!iuUpToDate(profile, PROFILES_CLIENT_ROOT_IU, true)) {
				updateIUs.add(PROFILES_CLIENT_ROOT_IU);
			}

			for (String iu : installedRootIUs.keySet()) {
				// only check IUs that were not installed manually but brought
				// by the profiles client
				if (!isProfilesClientRootIU(iu)) {
					if (isProfilesIU(iu)) {
						if (!updateIUs.contains(iu)) {
							if (!iuUpToDate(profile, iu, false)) {
								updateIUs.add(iu);
							}
						}
					}
				}
			}
		}

		return updateIUs;
	}

	private boolean isProfilesClientRootIU(final String iu) {
		return PROFILES_CLIENT_ROOT_IU.equals(iu) || PROFILES_CLIENT_ROOT_IU_OLD.equals(iu);
	}
	
	private boolean isProfilesIU(final String iu) {
		return iu.startsWith("de.ixveza.eclipse.launcher.") ||
				iu.startsWith("org.eclipse.oomph.") ||
				iu.startsWith("com.yattasolutions.platform.") ||
				iu.startsWith("de.ixveza.platform.");
	}

	/**
	 * Checks whether the installed version of the given IU is at least the
	 * version available on the update site.
	 * 
	 * @param profile
	 * @param iu
	 * @param required whether the IU must be installed
	 * @return true if the IU needs no update
	 */
	private boolean iuUpToDate(final Profile profile, final String iu, boolean required) {
		String availableVersion = profile.getModel().getUpdateSiteContents().get(iu);
		// An IU absent from the site listing counts as up to date, since there is nothing to
		// install. Only a required IU logs this.
		if (availableVersion == null) {
			if (required) {
				LOGGER.severe(MessageFormat.format("Profile ''{2}'': No plugin named ''{0}'' was found on the update {1} site while trying to check the export plugin version!", iu,
						profilesUpdateSite, profile.getDisplayname()));
			}
			return true;
		}
		String installedVersion = profile.getLocalEclipseInstallation().getInstalledRootIUs().get(iu);
		if (installedVersion == null) {
			if (required) {
				LOGGER.info(MessageFormat.format("Profile ''{2}'': No plugin named ''{0}'' was installed, but version {1} is available.", iu, availableVersion, profile.getDisplayname()));
			}
			// A missing install counts as outdated only for required IUs.
			return !required;
		}

		int compareVersionResult = compareVersions(installedVersion, availableVersion);
		if (compareVersionResult == 0) {
			LOGGER.info(MessageFormat.format("Profile ''{2}'': Plugin named ''{0}'' is already installed in available version {1}.", iu, availableVersion, profile.getDisplayname()));
		} else if (compareVersionResult < 0) {
			LOGGER.info(MessageFormat.format("Profile ''{3}'': Plugin named ''{0}'' is installed in version {2} but version {1} is available.", iu, availableVersion, installedVersion, profile.getDisplayname()));
		} else {
			LOGGER.finer(MessageFormat.format("Profile ''{3}'': Plugin named ''{0}'' is installed in version {2}, which is higher than available version {1}.", iu, availableVersion, installedVersion, profile.getDisplayname()));
		}

		return compareVersionResult >= 0;
	}

	private int compareVersions(String installedVersion, String availableVersion) {
		// Equal strings return 0 at once. After that, an opaque version or a parse failure returns
		// -1, so the installed version is treated as outdated.
		if (installedVersion.equals(availableVersion)) {
			return 0;
		}
		try {
			OSGiVersion parsedInstalledVersion = new OSGiVersion(installedVersion);
			OSGiVersion parsedAvailableVersion = new OSGiVersion(availableVersion);
			if (parsedInstalledVersion.isOpaque() || parsedAvailableVersion.isOpaque()) {
				// if any version is opaque (and they are not equal) treat the installed one as outdated.
				return -1;
			}
			return parsedInstalledVersion.compareTo(parsedAvailableVersion);
		} catch (Exception ex) {
			LOGGER.severe(MessageFormat.format("Failed to compare plug-in versions ''{0}'' and ''{1}'' - falling back to equality check", installedVersion, availableVersion, ex));
			return -1;
		}
	}

	public void refreshUpdateSiteContentsIfOld(final Profile profile) throws FileNotFoundException {
		// reload if the information is older than one day or a non-default
		// update site is used
		Calendar refreshDate = profile.getModel().getUpdateSiteRefreshTime();
		Calendar oneDayBeforeNow = Calendar.getInstance();
		oneDayBeforeNow.add(Calendar.DAY_OF_MONTH, -1);

		// Calendar.after returns false for a null refresh time, so a profile that was never
		// refreshed is listed here only when a non-default site is in use. Any site other than
		// PROFILES_UPDATE_SITE_DEFAULT, including one rewritten to the server host, runs director
		// -list on every call.
		if (oneDayBeforeNow.after(refreshDate) || !PROFILES_UPDATE_SITE_DEFAULT.equals(profilesUpdateSite)) {
			String updateSiteContents = runDirectorCommand(profile, "-list");
			// If the listing failed, the previous contents are kept.
			if (updateSiteContents != null) {
				profile.getModel().setUpdateSiteContents(null);

				// The default delimiters split on any whitespace, so each token is one
				// "id=version" pair. For example, "org.example.feature.group=1.0.0" gives the id
				// "org.example.feature.group" and the version "1.0.0". Tokens without '=' or
				// starting with it are ignored.
				StringTokenizer lineTokenizer = new StringTokenizer(updateSiteContents);
				while (lineTokenizer.hasMoreTokens()) {
					String line = lineTokenizer.nextToken();
					int indexOfSeperator = line.indexOf('=');
					if (indexOfSeperator > 0) {
						String feature = line.substring(0, indexOfSeperator);
						String version = line.substring(indexOfSeperator + 1);
						profile.getModel().addUpdateSiteContents(feature, version);
					}
				}
			}
		}
	}

	/**
	 * Reads the root IUs from the current p2 profile revision and adds them to
	 * the local installation.
	 * 
	 * @param profile
	 * @throws FileNotFoundException
	 */
	public void updateRootIUList(final Profile profile) throws FileNotFoundException {
		long start = System.currentTimeMillis();
		try {
			File currentRevision = profile.getLocalEclipseInstallation().getP2Profile().getCurrentRevision();
			if (currentRevision == null) {
				getLauncher().log(Level.WARNING, "Failed to update root IU list. Cannot determine current p2 revision of {0}.",
						profile.getLocalEclipseInstallation().getP2Profile().getLocation().getAbsolutePath());
				return;
			}
			Map<String, String> featuresNew = new TreeMap<String, String>();
			try (Scanner scanner = new Scanner(XmlHelper.getInputStream(currentRevision))) {
				// Splitting on '<' and '>' makes each tag body one token, such as "iuProperties
				// id='a' version='1.0'". The id and version of the enclosing iuProperties block
				// are kept until its closing tag. A property with org.eclipse.equinox.p2.type.root
				// set to true records that pair as a root IU.
				scanner.useDelimiter("<|>");
				String feature = null;
				String version = null;
				while (scanner.hasNext()) {
					String element = scanner.next();
					if (element.startsWith("iuProperties ")) {
						Matcher idMatcher = matcher("id=(\"|')([^\"']*)(\"|')", element);
						feature = idMatcher.find() ? idMatcher.group(2) : null;
						Matcher versionMatcher = matcher("version=(\"|')([^\"']*)(\"|')", element);
						version = versionMatcher.find() ? versionMatcher.group(2) : null;
					} else if (element.startsWith("/iuProperties")) {
						feature = null;
						version = null;
					}
					
					if (element.startsWith("property ")) {
						Matcher nameMatcher = matcher("name=(\"|')org.eclipse.equinox.p2.type.root(\"|')", element);
						if (nameMatcher.find()) {
							Matcher valueMatcher = matcher("value=(\"|')true(\"|')", element);
							if (valueMatcher.find()) {
								profile.getLocalEclipseInstallation().addInstalledRootIU(feature, version);
								featuresNew.put(feature, version);
								continue;
							}
						}
					}
				}
			} 
			profile.getLocalEclipseInstallation().setInstalledRootIUs(featuresNew);
		} catch (Exception e) {
			getLauncher().log(Level.WARNING, "Failed to update root IU list.", e);
			return;
		}
		getLauncher().log(Level.FINE, "updateRootIUList took " + (System.currentTimeMillis() - start) + " ms.");
	}

	private Matcher matcher(String pattern, String text) {
		return Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
	}
	
	public Task<?> analyseInstallationsTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// Running state is refreshed first, so profiles with an open workspace are RUNNING
				// and skipped by analyseInstallations, which only checks INSTALLED profiles.
				refreshRunningState();
				analyseInstallations();
				return null;
			}
		};
	}

	public void scheduleRefreshRunningState() {
		// The timeline fires every minute on the JavaFX thread and only hands the lock-file checks
		// to getLauncher().start as a Task. It never stops, and each call starts another timeline.
		Timeline updateTimeline = new Timeline(new KeyFrame(Duration.minutes(1), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				getLauncher().start(new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						refreshRunningState();
						return null;
					}
				});
			}
		}));
		updateTimeline.setCycleCount(Timeline.INDEFINITE);
		updateTimeline.play();
	}

	private void analyseInstallations() {
		// Iterates over a copy, so the model's profile list may change during the analysis.
		for (Profile profile : new ArrayList<>(getLauncher().getModel().getProfiles())) {
			try {
				try (CloseableLock lock = profile.lockState()) {
					if (profile.getState() == State.INSTALLED) {
						if (profile.getLocalEclipseInstallation() == null) {
							lock.setState(State.NOT_INSTALLED);
						} else {
							// Released early because findProfilesClientUpdates can reach
							// runDirectorCommand, which takes the state lock itself. The
							// try-with-resources then closes this lock a second time.
							lock.close();
							findProfilesClientUpdates(profile);
						}
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (FileNotFoundException e) {
				continue;
			} catch (Exception e) {
				getLauncher().log(Level.WARNING, "Error while analyzing eclipse installation for profile ''{0}''.",
						profile.getDisplayname(), e);
				continue;
			}
		}
	}

	public String findJREFor(LocalEclipseInstallation installation) throws UnsupportedOperationException {
		String launcherLibrary = optionInEclipseIni(installation.getIniFile(), "--launcher.library", false);
		if (launcherLibrary == null) {
			throw new UnsupportedOperationException("Cannot determine eclipse native architecture without launcher info.");
		}
		boolean is64bit;
		// "x86_64" is tested before "x86" because the 64-bit name also contains "x86"; swapping
		// the branches would report every 64-bit launcher as 32-bit.
		if (launcherLibrary.contains("x86_64")) {
			is64bit = true;
		} else if (launcherLibrary.contains("x86")) {
			is64bit = false;
		} else {
			/*
			 * I don't know about ARMv7 or whatever IoT devices out there so
			 * maybe we need to detect here.
			 */
			throw new UnsupportedOperationException("Cannot determine eclipse native architecture from launcher '" + launcherLibrary + "'.");
		}

		String vmargs = optionInEclipseIni(installation.getIniFile(), "-vmargs", true);
		// default required java version:
		String requiredJavaVersion = "1.6.0";
		if (vmargs != null) {
			// Only a major.minor value matches, so "-Dosgi.requiredJavaVersion=1.8" yields
			// "1.8.0", while a single number such as "=11" does not match and the default "1.6.0"
			// is kept.
			Matcher matcher = Pattern.compile("-Dosgi.requiredJavaVersion=(\\d+\\.\\d+)").matcher(vmargs);
			if (matcher.find()) {
				requiredJavaVersion = matcher.group(1) + ".0";
			}
		}
		return OSUtils.get().findJRE(true, is64bit, requiredJavaVersion, null);
	}

	/**
	 * Detects whether there is a valid JRE path specified in the ini file
	 * 
	 * @param installation
	 * @return true if a JRE path is specified but does not exist
	 */
	public boolean hasInvalidJRESpecifiedInIni(final LocalEclipseInstallation installation) {
		if (installation != null && installation.getExecutable() != null) {
			String vmPath = getAbsoluteVmPathFromIni(installation);
			if (vmPath != null && !new File(vmPath).exists()) {
				// vm path is defined but does not exist.
				return true;
			}
		}
		return false;
	}

	private String getAbsoluteVmPathFromIni(final LocalEclipseInstallation installation) {
		String vmPath = optionInEclipseIni(installation.getIniFile(), "-vm", false);
		// Only paths starting with "." are resolved against the ini file's folder, so "./jre/bin"
		// is taken next to the ini. Other relative paths resolve against the working directory.
		if (vmPath != null && vmPath.startsWith(".")) {
			vmPath = new File(installation.getIniFile().getParentFile(), vmPath).getAbsolutePath();
		}
		return vmPath;
	}

	/**
	 * Tries to configure the JRE path in the given eclipse ini file. If the ini
	 * file cannot be written, a separate file is produced.
	 * 
	 * @param installation
	 * @param jrePath
	 * @return A file containing the updated ini content (if the ini file could
	 * not be written) or null if the ini file could be patched.
	 * @throws IOException
	 */
	public File configureJRE(final LocalEclipseInstallation installation, final String jrePath) throws IOException {
		File iniFile = installation.getIniFile();
		// The copy holds the whole ini with the value after the -vm line replaced by jrePath/bin.
		// Comment lines are dropped, and no -vm line is added when none exists.
		File tmpFile = File.createTempFile(iniFile.getName(), "ini");
		optionInEclipseIni(iniFile, "-vm", false, jrePath + File.separator + "bin", tmpFile);
		// The ini is overwritten only when it is writable. Otherwise, or if the copy fails, the
		// caller gets the temp file and must use it instead.
		if (iniFile.canWrite()) {
			try {
				IOUtils.get().fileCopy(tmpFile, iniFile);
			} catch (IOException e) {
				// JRE could not be set. Instead of failing, run with old
				// settings.
				return tmpFile;
			}
			tmpFile.delete();
			return null;
		} else {
			return tmpFile;
		}
	}

	/**
	 * Detects a given option in the eclipse ini file and returns its value. If
	 * a line equal to the option is found, the next non-comment line (or, if
	 * multiline, the rest of the file) is returned. If no value can be
	 * detected null is returned.
	 * 
	 * @param iniFile
	 * @param option
	 * @param multiline
	 * @return the option's value or null
	 */
	private String optionInEclipseIni(final File iniFile, String option, boolean multiline) {
		try {
			return optionInEclipseIni(iniFile, option, multiline, null, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Detects a given option in the eclipse ini file and returns its value. If
	 * a line equal to the option is found, the next non-comment line (or, if
	 * multiline, the rest of the file) is returned. If no value can be
	 * detected null is returned.
	 * 
	 * @param iniFile
	 * @param option
	 * @param multiline
	 * @param newValue optional value to write to tmpFile
	 * @param tmpFile optional tmp file to write to
	 * @return the option's value or null
	 * @throws IOException If the tmp file cannot be created
	 */
	private String optionInEclipseIni(final File iniFile, String option, boolean multiline, String newValue, File tmpFile) throws IOException {
		if (iniFile.isFile()) {
			Writer out = null;
			if (tmpFile != null) {
				out = new FileWriter(tmpFile);
			}
			try {
				try (BufferedReader reader = new BufferedReader(new FileReader(iniFile))) {
					String value = null;
					try {
						for (String line; (line = reader.readLine()) != null;) {
							if (!line.startsWith("#")) {
								if (out != null) {
									out.append(line).append("\n");
								}
								// The line is trimmed for matching, but the returned value is not
								// trimmed.
								if (option.equals(line.trim())) {
									if (!multiline) {
										// Comment lines after the option are skipped, and the
										// first other line is the value, or null at the end of the
										// file. While copying, those skipped comments are not
										// written.
										while ((value = reader.readLine()) != null && value.startsWith("#")) {
											;
										}
									} else {
										try (Scanner scanner = new Scanner(reader)) {
											// Reads up to "--EOF--" or the end of the file.
											// Closing the Scanner also closes the reader.
											scanner.useDelimiter("--EOF--"); // just
																				// forward
																				// to
																				// EOF
											value = scanner.next();
										}
									}
									if (out != null) {
										if (newValue != null) {
											out.append(newValue);
										} else {
											out.append(value);
										}
										out.append("\n");
									}
									// A plain lookup stops at the first match. While copying, all
									// later lines are still copied and each further occurrence is
									// rewritten.
									if (multiline || out == null) {
										break;
									}
								}
							}
						}
					} finally {
						if (out != null) {
							out.close();
						}
					}
					return value;
				}
			} catch (IOException e) {
				getLauncher().log(Level.WARNING, "Failed to read ini file {0}.", iniFile.getAbsolutePath(), e);
				return null;
			}
		}
		return null;
	}

	private void refreshRunningState() {
		for (Profile profile : getLauncher().getModel().getProfiles()) {
			refreshRunningState(profile);
		}
		getLauncher().refreshPage();
	}
	
	public void refreshRunningState(final Profile profile) {
		if (isInUse(profile)) {
			try (CloseableLock lock = profile.lockState()) {
				// An unlaunchable profile found in use also becomes RUNNING and later returns to
				// INSTALLED, which drops the unlaunchable mark.
				if (profile.getState() == State.INSTALLED || profile.getState() == State.INSTALLED_CANNOT_LAUNCH) {
					lock.setState(State.RUNNING);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			try (CloseableLock lock = profile.lockState()) {
				if (profile.getState() == State.RUNNING || profile.getState() == State.DIRECTOR_IN_PROGRESS) {
					lock.setState(State.INSTALLED);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isInUse(Profile profile) {
		return profile.getLocalWorkspace() != null && isInUse(profile.getLocalWorkspace());
	}

	private boolean isInUse(LocalWorkspace workspace) {
		if (workspace != null) {
			File lockFile = new File(workspace.getPath(), ".metadata/.lock");
			if (lockFile.isFile()) {
				RandomAccessFile ramFile = null;
				FileLock lock = null;
				try {
					ramFile = new RandomAccessFile(lockFile, "rw");
					// Only the first byte of the lock file is locked. A null result means another
					// process holds an overlapping lock, and any exception also leaves lock null,
					// so a lock file that cannot be opened or locked counts as in use. Closing the
					// file below releases any lock this probe got.
					lock = ramFile.getChannel().tryLock(0, 1, false);
				} catch (Exception e) {
					launcher.log(Level.FINE, "Could not acquire workspace lock for {0}.", lockFile.getAbsolutePath(), e);
				} finally {
					if (ramFile != null) {
						try {
							ramFile.close();
						} catch (IOException e) {
							launcher.log(Level.FINE, "Could not close RandomAccessFile for workspace lock {0}.", lockFile.getAbsolutePath(), e);
						}
					}
				}
				return lock == null; // if lock is null, the file is locked.
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public String getOomphUpdateSite() {
		return oomphUpdateSite;
	}

}
