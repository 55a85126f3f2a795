/*
 * Installation failure for an unsupported operating system. Besides the message and an optional
 * cause, it carries two labels, one for the current system and one for the reason. Both are fixed
 * at construction and read back through getters.
 */
package de.ixveza.eclipse.launcher.che.install;

import de.ixveza.eclipse.launcher.che.exception.CheDependencyInstallationException;

public class UnsupportedOperatingSystemException extends CheDependencyInstallationException {

    private static final long serialVersionUID = 1L;

    private final String currentSystemLabel;

    private final String reasonLabel;

    public UnsupportedOperatingSystemException(String message, String currentSystemLabel, String reasonLabel) {
        super(message);

        this.currentSystemLabel = currentSystemLabel;
        this.reasonLabel = reasonLabel;
    }

    public UnsupportedOperatingSystemException(String message, String currentSystemLabel, String reasonLabel, Throwable cause) {
        super(message, cause);

        this.currentSystemLabel = currentSystemLabel;
        this.reasonLabel = reasonLabel;
    }

    public String getCurrentSystemLabel() {
        return currentSystemLabel;
    }

    public String getReasonLabel() {
        return reasonLabel;
    }
}
