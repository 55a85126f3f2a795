/*
 * Finds VBoxManage.exe on Windows. It first tries the base class search, then the shortcuts
 * reported by the find-vbox.vbs script. getLocationsToSearch supplies Oracle/VirtualBox under each
 * Program Files folder set in the environment. findInShortcuts turns each script line holding a
 * '!'-delimited path into the VBoxManage.exe beside it, and throws if more than one distinct file
 * turns up.
 */
package de.ixveza.eclipse.launcher.che.install.impl.windows;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;
import de.ixveza.eclipse.launcher.che.install.LocateCheDependencyExecutableException;
import de.ixveza.eclipse.launcher.che.install.impl.VirtualBoxInstallationFinder;
import de.ixveza.eclipse.launcher.core.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.LogManager;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class WindowsVirtualBoxInstallationFinder extends VirtualBoxInstallationFinder {

    @Override
    public File doFindExecutable() throws CheDependencyInstallationException {
        // Try the default locations
        File executable = super.doFindExecutable();
        // The shortcut search runs only when the base class finds nothing.
        if (executable == null) {
            // try to find VBox in shortcuts
            executable = findInShortcuts();
        }
        return executable;
    }

    /**
     * Returns null when no shortcut leads to an existing VBoxManage.exe. It also returns null when
     * the script fails with IOException, which is logged instead of thrown.
     */
    private File findInShortcuts() throws LocateCheDependencyExecutableException {
        try {
            // A set, so several shortcuts to one installation count once. It is final so the
            // anonymous processor can add to it.
            final Set<File> vboxManageFiles = new HashSet<File>();
            OSUtils.get().executeScriptFile("find-vbox.vbs", new IOUtils.OutputProcessor() {

                @Override
                public void line(String line) throws IOException {
                    // For example, "x!C:\Program Files\Oracle\VirtualBox\VirtualBox.exe!" yields
                    // the path without either '!'. Lines without '!' are ignored.
                    int marker = line.indexOf("!"); // looking for first '!' char
                    if (marker >= 0) {
                        String path = line.substring(marker + 1); // skipping '!'
                                                                  // char
                        // Usually there's a '!' character at the end of the path
                        if (path.endsWith("!")) {
                            path = path.substring(0, path.length() - 1);
                        }
                        File virtualBoxExecutable = new File(path);
                        // The shortcut target is used only for its folder. The VBoxManage.exe in
                        // that folder is what gets kept.
                        File virtualBoxManageExecutable = new File(virtualBoxExecutable.getParentFile(), "VBoxManage.exe");
                        if (virtualBoxManageExecutable.exists()) {
                            vboxManageFiles.add(virtualBoxManageExecutable);
                        }
                    }
                }
            });

            // Two or more distinct files are treated as ambiguous and raised as an error instead
            // of one being picked.
            if (vboxManageFiles.size() > 1) {
                throw new LocateCheDependencyExecutableException("Multiple installations of VirtualBox have been found: "
                        + StringUtils.join(",", vboxManageFiles));
            }
            return (!vboxManageFiles.isEmpty()) ? vboxManageFiles.iterator().next() : null;
        } catch (IOException e) {
            LogManager.get().log(Level.SEVERE, "Failed during search for VirtualBox within shortcuts", e);
            return null;
        }
    }

    @Override
    protected String[] getLocationsToSearch() {
        // Variables that are unset or empty are skipped, so the returned array is empty when
        // neither is set.
        List<String> locations = new ArrayList<String>();
        addLocation(locations, System.getenv("ProgramW6432"));
        addLocation(locations, System.getenv("ProgramFiles(x86)"));
        return locations.toArray(new String[locations.size()]);
    }

    private void addLocation(List<String> locations, String programFilesFolder) {
        // Joined with a forward slash, so C:\Program Files gives C:\Program
        // Files/Oracle/VirtualBox, which java.io.File accepts on Windows.
        final String vboxDefaultInstallPathFragment = "/Oracle/VirtualBox";
        if (!StringUtils.isNullOrEmpty(programFilesFolder)) {
            locations.add(programFilesFolder + vboxDefaultInstallPathFragment);
        }
    }

}
