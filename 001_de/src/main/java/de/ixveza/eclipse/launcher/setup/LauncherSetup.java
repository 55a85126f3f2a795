/*
 * Installs and uninstalls the launcher on the user's system. Platform work goes to a
 * ShortcutHandler picked once per instance from the operating system, and the created shortcuts
 * are recorded in the model's SetupInformation. Removal paths, including uninstall, read that
 * record back to know what to undo. uninstall removes shortcuts, setup tools and extra files, then
 * starts an external uninstaller jar with a per-OS list of existing files and directories to
 * delete. Most steps catch and log their own failures so later steps still run.
 */
package de.ixveza.eclipse.launcher.setup;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.model.ProfileShortcut;
import de.ixveza.eclipse.launcher.model.SetupInformation;
import de.ixveza.eclipse.launcher.model.Shortcut;
import de.ixveza.eclipse.launcher.setup.impl.LinuxShortcutHandler;
import de.ixveza.eclipse.launcher.setup.impl.ProfileDesktopIconUpdater;
import de.ixveza.eclipse.launcher.setup.impl.WindowsShortcutHandler;
import de.ixveza.eclipse.launcher.updater.Updater;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class LauncherSetup {

    private final Launcher launcher;
    /**
     * Chosen in the constructor; the Stub is used on systems that are neither Windows nor Linux.
     */
    private ShortcutHandler shortcutHandler;

    public LauncherSetup(Launcher launcher) {
        this.launcher = launcher;
        initShortcutHandler();
    }

    private void initShortcutHandler() {
        if (OSUtils.get().IS_OS_WINDOWS) {
            shortcutHandler = new WindowsShortcutHandler(this);
        } else if (OSUtils.get().IS_OS_LINUX) {
            shortcutHandler = new LinuxShortcutHandler(this);
        } else {
            shortcutHandler = new ShortcutHandler.Stub();
        }
        // Creates a ProfileDesktopIconUpdater bound to the launcher and the chosen handler.
        new ProfileDesktopIconUpdater(launcher, shortcutHandler);
    }

    public Launcher getLauncher() {
        return launcher;
    }

    /**
     * Installs the executable and adds the initial shortcuts if they have not been added yet.
     */
    public void installIfNeccessary() {
        getLauncher().log(Level.FINER, "Performing install check.");
        // Repeated on every call; only the shortcut block below is guarded by the flag.
        installExecutable();

        if (!getSetupInformation().isInitialShortcutsAdded()) {
            setAutostartEnabled(true);
            createStartmenuShortcut();
            createDesktopShortcut();
            pinToTaskbar();
            // The flag is set even if some steps failed, because each step logs its own exception;
            // failed shortcuts are therefore not created again on later calls.
            getSetupInformation().setInitialShortcutsAdded(true);
        }
    }

    private void pinToTaskbar() {
        try {
            // Pinning is not recorded in SetupInformation; uninstallShortcuts unpins by executable
            // path instead.
            shortcutHandler.pinToTaskBar(getAppDataExecuatble().getAbsolutePath());
        } catch (Exception e) {
            LogManager.get().log(Level.WARNING, "Error while adding the launcher to autostart", e);
        }
    }

    public void createDesktopShortcut() {
        try {
            // If the handler throws, nothing is recorded and the failure is only logged.
            getSetupInformation().addShortcut(shortcutHandler.createDesktopShortcut(getAppDataExecuatble().getAbsolutePath()));
        } catch (Exception e) {
            LogManager.get().log(Level.WARNING, "Error while adding the launcher to autostart", e);
        }
    }

    public void createProfileDesktopShortcut(Profile profile) {
        try {
            getSetupInformation().addShortcut(shortcutHandler.createProfileDesktopShortcut(profile));
        } catch (final Exception e) {
            LogManager.get().log(Level.WARNING, String.format("Error creating a desktop shortcut for profile %s", profile.getId()), e);
        }
    }

    /**
     * A start menu entry that starts the launcher with the profile; it is recorded like the other
     * shortcuts so that uninstall removes it.
     */
    public void createStartmenuShortcut(Profile profile) {
        try {
            getSetupInformation().addShortcut(shortcutHandler.createProfileStartMenuShortcut(profile));
        } catch (final Exception e) {
            LogManager.get().log(Level.WARNING, String.format("Error creating a start menu shortcut for profile %s", profile.getId()), e);
        }
    }

    /**
     * Removes the recorded start menu shortcuts of the profile.
     */
    public void removeStartmenuShortcut(Profile profile) {
        // Iterates over a copy because matching entries are removed from the setup information
        // inside the loop.
        for (Shortcut shortcut : new ArrayList<>(getSetupInformation().getShortcuts())) {
            if (shortcut.getType() == Shortcut.Type.STARTMENU && shortcut instanceof ProfileShortcut
                    && profile.getId().equals(((ProfileShortcut) shortcut).getProfileId())) {
                try {
                    shortcutHandler.removeStartMenuShortcut(shortcut);
                    // Dropped from the record only after the handler removed it, so a shortcut
                    // whose removal threw stays recorded.
                    getSetupInformation().removeShortcut(shortcut);
                } catch (final IOException e) {
                    LogManager.get().log(Level.WARNING, "Error while removing shortcut.", e);
                }
            }
        }
    }

    /**
     * Registers or unregisters the launcher executable for autostart.
     *
     * @param autostart Whether to register the autostart or not.
     */
    public void setAutostartEnabled(boolean autostart) {
        try {
            if (autostart) {
                // The returned shortcut is recorded so that disabling autostart,
                // isAutostartEnabled and uninstall can find it.
                getSetupInformation().addShortcut(shortcutHandler.registerAutostart(getAppDataExecuatble().getAbsolutePath()));
            } else {
                // Disabling relies on the AUTOSTART shortcut recorded when enabling. With none
                // recorded, nothing is unregistered; otherwise the recorded entry is removed.
                Shortcut autostartShortcut = getSetupInformation().getShortcut(Shortcut.Type.AUTOSTART);
                if (autostartShortcut != null) {
                    shortcutHandler.unregisterAutostart(autostartShortcut);
                    getSetupInformation().removeShortcut(autostartShortcut);
                }
            }
        } catch (Exception e) {
            LogManager.get().log(Level.WARNING, "Error while adding the launcher to autostart", e);
        }
    }

    /**
     * Removes shortcuts, setup tools and additional files, then runs the uninstaller.
     */
    public void uninstall() {
        try {
            // The external uninstaller runs last, after the in-process cleanup. An IOException
            // escaping any step skips the steps after it and is shown to the user as an error.
            LogManager.get().log(Level.INFO, "Uninstalling {0}.", getAppDataExecuatble().getAbsolutePath());
            uninstallShortcuts();
            uninstallSetupTools();
            uninstallAdditionalFiles();
            runUninstaller();
        } catch (IOException e) {
            getLauncher().showError(Messages.getString("LauncherSetup.ErrorUninstallFailedIO"), e);
        }
    }

    /**
     * Create a startmenu shortcut.
     */
    private void createStartmenuShortcut() {
        try {
            getSetupInformation().addShortcut(shortcutHandler.createStartMenuShortcut(getAppDataExecuatble().getAbsolutePath()));
        } catch (IOException e) {
            LogManager.get().log(Level.WARNING, "Error while creating shortcut.", e);
        }
    }

    private void uninstallShortcuts() {
        try {
            // Unpinning works from the executable path because pinning is not recorded; a failure
            // is logged and shortcut removal continues.
            shortcutHandler.unpinFromTaskBar(getAppDataExecuatble().getAbsolutePath());
        } catch (IOException e) {
            LogManager.get().log(Level.WARNING, "Error while unpinning from taskbar.", e);
        }
        SetupInformation setupInformation = getSetupInformation();
        for (Shortcut shortcut : setupInformation.getShortcuts()) {
            try {
                // Types other than these three are skipped, yet they are still cleared from the
                // record below.
                switch (shortcut.getType()) {
                case AUTOSTART:
                    shortcutHandler.unregisterAutostart(shortcut);
                    break;
                case DESKTOP:
                    shortcutHandler.removeDesktopShortcut(shortcut);
                    break;
                case STARTMENU:
                    shortcutHandler.removeStartMenuShortcut(shortcut);
                    break;
                }
            } catch (IOException e) {
                LogManager.get().log(Level.WARNING, "Error while uninstalling shortcut.", e);
            }
        }
        // All records are cleared even when removing some of them failed.
        setupInformation.clearShortcuts();
    }

    /**
     * On Windows, installs the visual elements manifest and the start screen logos next to the
     * launcher executable.
     */
    public void installExecutable() {
        try {
            if (OSUtils.get().IS_OS_WINDOWS) {
                // Only install manifest file to display tiles in windows start screen
                getLauncher().log(Level.FINER, "Installing visual elements manifest.");
                // The manifest sits next to the executable and takes its name with .exe replaced;
                // e.g. launcher.exe gives launcher.VisualElementsManifest.xml.
                Commons.copyResourceToFileSystem("/start-screen/VisualElementsManifest.xml", getManifestFile());
                File assetDirectory = getAssetDirectory();
                // mkdir creates only the start-screen folder itself, whose parent is the
                // executable's directory.
                assetDirectory.mkdir();
                for (String name : new String[] {"70x70Logo.png", "150x150Logo.png"}) {
                    Commons.copyResourceToFileSystem("/start-screen/" + name, new File(assetDirectory, name));
                }
            }
        } catch (Exception e) {
            LogManager.get().log(Level.SEVERE, "Failed to install execuatble.", e);
        }
    }

    /**
     * @return The launcher executable in the AppData folder.
     * @throws IOException When any error occurred while accessing the AppData folder.
     */
    private File getAppDataExecuatble() throws IOException {
        return Updater.getAppDataExecutable();
    }

    /**
     * Windows only.
     */
    private File getManifestFile() throws IOException {
        File appdataExecutable = getAppDataExecuatble();
        return new File(appdataExecutable.getParentFile(), appdataExecutable.getName().replace(".exe", ".VisualElementsManifest.xml"));
    }

    /**
     * Windows only.
     */
    private File getAssetDirectory() throws IOException {
        return new File(getAppDataExecuatble().getParentFile(), "start-screen");
    }

    private void uninstallSetupTools() {
        getLauncher().getSetup().uninstall();
    }

    private void runUninstaller() throws IOException {
        List<String> uninstallerFileList = buildUninstallerFileList();
        // An empty list, as on an unrecognized OS, means no uninstaller is started.
        if (!uninstallerFileList.isEmpty()) {
            // The jar is placed in the temp directory, which is not among the listed paths, and is
            // run with those absolute paths as arguments.
            File tempDir = new File(System.getProperty("java.io.tmpdir"));
            String uninstallerJar = "ixveza-eclipse-launcher-uninstaller.jar";
            File uninstaller = new File(tempDir, uninstallerJar);
            // remove a leftover uninstaller before copying the current one
            if (uninstaller.exists()) {
                uninstaller.delete();
            }
            Commons.copyResourceToFileSystem("/" + uninstallerJar, uninstaller);
            OSUtils.get().executeJar(uninstaller, uninstallerFileList.toArray(new String[uninstallerFileList.size()]));
        }
    }

    private List<String> buildUninstallerFileList() throws IOException {
        // An operating system that is not Windows, Linux or macOS gets an empty list, which makes
        // runUninstaller do nothing.
        if (OSUtils.get().IS_OS_WINDOWS) {
            return new WindowsUninstallerFileListBuilder().build();
        } else if (OSUtils.get().IS_OS_LINUX) {
            return new LinuxUninstallerFileListBuilder().build();
        } else if (OSUtils.get().IS_OS_MAC_OSX) {
            return new MacUninstallerFileListBuilder().build();
        } else {
            LogManager.get().log(Level.WARNING, "Unable to build file list for uninstaller due to an unrecognized operating system: {0}", System.getProperty("os.name"));
            return Collections.emptyList();
        }
    }

    private void uninstallAdditionalFiles() throws IOException {
        File assetDirectory = getAssetDirectory();
        // The start-screen folder is deleted on every OS although only Windows installs it; the
        // manifest is removed only on Windows.
        OSUtils.get().deleteRecursive(assetDirectory);
        if (OSUtils.get().IS_OS_WINDOWS) {
            File launcherExecuatble = getAppDataExecuatble();
            File launcherDir = launcherExecuatble.getParentFile();
            File manifest = new File(launcherDir, launcherExecuatble.getName().replace(".exe", ".VisualElementsManifest.xml"));
            if (manifest.isFile()) {
                manifest.delete();
            }
        }
    }

    private SetupInformation getSetupInformation() {
        return getLauncher().getModel().getSetupInformation();
    }

    public boolean isAutostartEnabled() {
        Shortcut shortcut = getSetupInformation().getShortcut(Shortcut.Type.AUTOSTART);
        if (shortcut != null) {
            // Enabled requires both a recorded AUTOSTART shortcut and an existing file at its
            // path; a record whose file no longer exists reports false.
            return new File(shortcut.getPath()).exists();
        }
        return false;
    }

    /**
     * Builds the absolute paths handed to the external uninstaller. Paths that do not exist are
     * left out, and subclasses add OS-specific entries after calling build.
     */
    private abstract class UninstallerFileListBuilder {

        protected List<String> build() {
            List<String> files = new ArrayList<>();
            addIfExists(files, getWebViewDirectory());
            addIfExists(files, getHtmlDirectory());
            addIfExists(files, getProfilesDirectory());
            addIfExists(files, getLockFile());
            addIfExists(files, getModelFile());
            try {
                // If the executable cannot be located, the failure is logged and the list is
                // returned without it.
                addIfExists(files, getAppDataExecuatble());
            } catch (IOException e) {
                LogManager.get().log(Level.SEVERE, "Failed to add launcher executable to uninstall file list", e);
            }
            return files;
        }

        protected File getModelFile() {
            return launcher.getConfiguration().getModelStorageFile();
        }

        protected File getLockFile() {
            return new File(launcher.getLocalDataDirectory(), ".lock");
        }

        protected File getProfilesDirectory() {
            return new File(launcher.getLocalDataDirectory(), "profiles");
        }

        private File getHtmlDirectory() {
            return new File(launcher.getLocalDataDirectory(), "html");
        }

        protected void addIfExists(List<String> fileList, File file) {
            if ((file != null) && file.exists()) {
                fileList.add(file.getAbsolutePath());
            }
        }

        protected File getWebViewDirectory() {
            // Windows and macOS use the roaming app data directory; the Linux builder overrides
            // this with the user home.
            return new File(OSUtils.get().getRoamingAppDataDirectory(), getWebViewFolderName());
        }

        protected String getWebViewFolderName() {
            return "de.ixveza.eclipse.launcher.Launcher";
        }

    }

    private class WindowsUninstallerFileListBuilder extends UninstallerFileListBuilder {

        @Override
        protected List<String> build() {
            List<String> files = super.build();
            // Windows additionally removes the Ixveza folder in roaming app data.
            addIfExists(files, getIxvezaRoamingDirectory());
            return files;
        }

        private File getIxvezaRoamingDirectory() {
            File roamingDataDir = OSUtils.get().getRoamingAppDataDirectory();
            return new File(roamingDataDir, "Ixveza");
        }

    }

    private class LinuxUninstallerFileListBuilder extends UninstallerFileListBuilder {

        /**
         * On Linux the folder lives in the user home with a leading dot, e.g.
         * "~/.de.ixveza.eclipse.launcher.Launcher".
         */
        @Override
        protected File getWebViewDirectory() {
            return new File(OSUtils.get().getUserHome(), getWebViewFolderName());
        }

        @Override
        protected String getWebViewFolderName() {
            return "." + super.getWebViewFolderName();
        }

    }

    private class MacUninstallerFileListBuilder extends UninstallerFileListBuilder {

        @Override
        protected List<String> build() {
            List<String> files = super.build();
            // macOS additionally removes the launcher icon in the local data directory and the
            // application bundle under /Applications.
            addIfExists(files, new File(launcher.getLocalDataDirectory(), "mac_launcher_icon.icns"));
            addIfExists(files, getLauncherApp());
            return files;
        }

        private File getLauncherApp() {
            File applicationDirectory = new File("/Applications");
            return new File(applicationDirectory, "Ixveza Eclipse Launcher.app");
        }

    }

}
