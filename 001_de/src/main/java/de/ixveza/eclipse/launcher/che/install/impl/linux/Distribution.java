/*
 * Describes the running GNU/Linux distribution by family, variant name and release, built from the
 * DISTRIB_ID and DISTRIB_RELEASE keys of /etc/lsb-release. introspectSystem returns null when the
 * OS is not Linux, the file cannot be read, or the ID is neither Ubuntu nor Debian.
 * throwIfUnsupported accepts only Ubuntu at 16.04 or later and throws for every other combination.
 */
package de.ixveza.eclipse.launcher.che.install.impl.linux;

import de.ixveza.eclipse.launcher.che.install.UnsupportedOperatingSystemException;
import de.ixveza.eclipse.launcher.utils.SemanticVersionComparator;

import java.io.FileReader;
import java.io.IOException;
import java.util.PropertyResourceBundle;

class Distribution {

    enum Family {
        DEBIAN, GENTOO, ARCH, REDHAT
    }

    Family family;
    String variant;
    String version;

    public Distribution(Family family, String variant, String version) {
        this.family = family;
        this.variant = variant;
        this.version = version;
    }

    public Family getFamily() {
        return family;
    }

    public String getVariant() {
        return variant;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns null instead of throwing, so callers must treat null as an unknown distribution.
     */
    static Distribution introspectSystem() {
        // FIXME: find a way to handle a variety of GNU/Linux distro
        if (!"Linux"
            .equals(System.getProperty("os.name"))) {
            return null;
        }

        // read the distribution name and release from '/etc/lsb-release'
        String distro;
        String release;
        try (FileReader lsbReader = new FileReader("/etc/lsb-release")) {
            PropertyResourceBundle lsbRelease = new PropertyResourceBundle(lsbReader);

            distro = lsbRelease.getString("DISTRIB_ID");
            release = lsbRelease.getString("DISTRIB_RELEASE");

        } catch (IOException ex) {
            return null;
        }

        // Ubuntu and Debian both map to the DEBIAN family, and the raw ID is kept as the variant.
        switch (distro) {
        case "Ubuntu":
        case "Debian":
            return new Distribution(Family.DEBIAN, distro, release);
        default:
            return null;
        }
    }

    void throwIfUnsupported() throws UnsupportedOperatingSystemException {
        switch (getFamily()) {
        case DEBIAN:
            switch (getVariant()) {
            case "Ubuntu":
                // A release that the comparator ranks at or above 16.04, such as 18.04, returns
                // normally. Debian, or an older Ubuntu, leaves both switches and reaches the
                // throw.
                if (new SemanticVersionComparator().compare(getVersion(), "16.04") >= 0) {
                    return;
                }
                break;
            }
            break;
        }

        throw new UnsupportedOperatingSystemException("Unsupported GNU/Linux distribution",
            String.format("%s %s", getVariant(), getVersion()), "At least Ubuntu 16.04 is required");
    }
}
