/*
 * Holds one native dependency: its identifier, executable, installation file, and its current and
 * minimum version strings. It also checks whether the current version meets the minimum. Both
 * version strings are split on dots and compared part by part from the left. The first part that
 * differs decides: a lower current part throws a mismatch exception, and a higher one ends the
 * check. If every part is equal, the version is accepted.
 */
package de.ixveza.eclipse.launcher.che.install.impl;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionException;
import de.ixveza.eclipse.launcher.che.exception.CheDependencyVersionMismatchException;
import de.ixveza.eclipse.launcher.che.install.CheDependency;

import java.io.File;
import java.text.MessageFormat;

/**
 * Describes a non-java native installation needed by Eclipse Che
 *
 */
public class CheDependencyImpl implements CheDependency {

    private final Identifier identifier;

    private File installationExecutable;

    private File installationFile;

    private String currentVersion;

    private String minimumVersion;

    /**
     * @param identifier
     */
    public CheDependencyImpl(Identifier identifier, String minimumVersion) {
        this.identifier = identifier;
        this.minimumVersion = minimumVersion;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public File getInstallationFile() {
        return installationFile;
    }

    @Override
    public void setInstallationFile(File installationFile) {
        this.installationFile = installationFile;
    }

    @Override
    public void setExecutable(File installationExecutable) {
        this.installationExecutable = installationExecutable;
    }

    @Override
    public File getExecutable() {
        return installationExecutable;
    }

    @Override
    public String getCurrentVersion() {
        return currentVersion;
    }

    @Override
    public String getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    @Override
    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public void checkMinimumVersion() throws CheDependencyVersionException {
        CheDependencyImpl.checkMinimumVersion(this);
    }

    /**
     * Both version strings must be non-null, or split cannot be called. For example, current
     * 1.13.1 against minimum 1.12 gives 1 equal to 1, then 13 greater than 12, so the check
     * returns. Current 1.9 against minimum 1.12 gives 9 less than 12, so it throws.
     */
    public static void checkMinimumVersion(CheDependency cheDependency) throws CheDependencyVersionException {
        String[] minimumVersionParts = cheDependency.getMinimumVersion().split("\\.");
        String[] currentVersionParts = cheDependency.getCurrentVersion().split("\\.");

        // The loop runs to the longer part count, so parts missing on one side arrive as null and
        // are handled below.
        int length = Math.max(minimumVersionParts.length, currentVersionParts.length);
        for (int i = 0; i < length; i++) {
            String minimumVersionPart = minimumVersionParts.length <= i ? null : minimumVersionParts[i];
            String currentVersionPart = currentVersionParts.length <= i ? null : currentVersionParts[i];

            Integer minimumVersionPartNumber = toInteger(minimumVersionPart);
            Integer currentVersionPartNumber = toInteger(currentVersionPart);
            int comparison;
            if (minimumVersionPartNumber != null && currentVersionPartNumber != null) {
                // When both parts are plain digits they are compared as integers, so 10 ranks
                // above 9, which a string comparison would get wrong.
                comparison = currentVersionPartNumber.compareTo(minimumVersionPartNumber);
            } else {
                if (currentVersionPart == null) {
                    // current is 0, minimum = 0 -> version is ok, minimum > 0 -> version is less than minimum (e.g., 7.2 vs 7.2.1)
                    comparison = minimumVersionPart == null || "0".equals(minimumVersionPart) ? 0 : -1;
                } else {
                    if (minimumVersionPart == null) {
                        // current > 0, minimum = 0 -> eventually higher, 1.2.1 vs 1.2 = 1, version ok
                        comparison = "0".equals(currentVersionPart) ? 0 : 1;
                    } else {
                        // At least one part here is not purely digits, so the parts are compared
                        // as strings. For example, current "0-ce" against minimum "0" is lexically
                        // greater, so the version passes at that part.
                        comparison = currentVersionPart.compareTo(minimumVersionPart);
                    }
                }
            }
            if (comparison < 0) {
                throw new CheDependencyVersionMismatchException(MessageFormat.format("Found version {0} of {1} which does not meet the Che minimum requirements of {2}", cheDependency.getCurrentVersion(), cheDependency.getIdentifier().label, cheDependency.getMinimumVersion()), cheDependency);
            }
            // a higher part decides, the remaining parts don't matter
            if (comparison > 0) {
                return;
            }

        }
    }

    /**
     * Converts the string to an Integer when the string consists of digits only
     *
     * @param versionPart the string to convert
     * @return an Integer representing the value of versionPart or null
     */
    private static Integer toInteger(String versionPart) {
        // The digit check runs first so that signs such as "-1" or "+1" are not parsed. parseInt
        // can still overflow on very long digit runs, and that case also returns null, which sends
        // the caller to the string comparison.
        if (versionPart == null) {
            return null;
        }
        for (char c : versionPart.toCharArray()) {
            if (!Character.isDigit(c)) {
                return null;
            }
        }

        try {
            return Integer.parseInt(versionPart);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

}
