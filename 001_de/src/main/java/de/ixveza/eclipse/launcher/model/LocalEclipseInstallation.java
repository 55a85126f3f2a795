/*
 * Describes an Eclipse installation on disk, set up either through setExecutable, which also fills
 * the executable name and location, or through a location alone, from which the executable is
 * searched. Other paths come from the location: config.ini in the configuration area, and from its
 * values the p2 data area, profile registry and bundle pool, plus the icon and splash image.
 * Workspaces are linked in both directions through addWorkspaces, and installed root units are
 * kept as an id-to-version map. The ini file is cached and reset whenever setExecutable runs.
 */
package de.ixveza.eclipse.launcher.model;

import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ConfigUtils;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.P2Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class LocalEclipseInstallation implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final String CONFIG_FILENAME = "config.ini";

  private static final String SPLASH_FILENAME = "splash.bmp";

  /**
   * E.g. "eclipse-java-linux-gtk-x86_64" matches with "eclipse-java", "linux" and "-gtk-x86_64";
   * such folders are skipped when naming the installation.
   */
  private static final Pattern ECLIPSE_DL_PACKAGE_PATTERN = Pattern
      .compile("(eclipse-.*)-(linux|macosx|win32)(-.*)?");

  private String name;
  private File executable;
  private String location;

  private String executableName;

  private File iniFile;

  /**
   * Returns only a name set through setName, unlike getName, which falls back to one derived from
   * the executable.
   */
  public String getExplicitName() {
    return name;
  }

  public String getName() {
    if (name != null) {
      return name;
    }

    File executable = getExecutable();
    if (executable != null) {
      return calculateName(executable);
    }
    return null;
  }

  /**
   * Example: /opt/tools/eclipse-java-linux-gtk/eclipse/eclipse has parent "eclipse", so it moves
   * up to "eclipse-java-linux-gtk", which matches the package pattern, and moves up again to give
   * "tools". A parent not called "eclipse" (any case) is used directly.
   */
  protected String calculateName(File executable) {
    executable = executable.getAbsoluteFile();
    File parentDir = executable.getParentFile();
    String name = parentDir.getName();

    if (name.equalsIgnoreCase("eclipse")) {
      parentDir = parentDir.getParentFile();
      if (parentDir != null) {
        name = parentDir.getName();

        if (ECLIPSE_DL_PACKAGE_PATTERN.matcher(name).matches()) {
          parentDir = parentDir.getParentFile();
          if (parentDir != null) {
            name = parentDir.getName();
          }
        }
      }
    }

    return name;
  }

  /**
   * Without an executable, each call searches the location again (after resolving a macOS app
   * bundle) and the result is not stored.
   */
  public File getExecutable() {
    if (executable == null && location != null) {
      File location = new File(getLocation());
      location = OSUtils.get().findMacAppIfAvailable(location);
      return OSUtils.get().findEclipseExecutable(getExecutableName(), location);
    }

    return executable;
  }

  public void setExecutableName(String executableName) {
    this.executableName = executableName;
  }

  /**
   * Derived once from the executable's file name with its file type removed, then kept.
   */
  public String getExecutableName() {
    if (executableName == null && executable != null) {
      executableName = OSUtils.get().removeFileTypeOfExecutable(executable.getName());
    }

    return executableName;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }

  /**
   * The location as a file, or null when there is none.
   */
  public File getLocationFile() {
    return location == null ? null : new File(location);
  }

  /**
   * The installation's parent folder may be removed (once empty) only when it lies inside the
   * launcher's eclipse base, i.e. the launcher created it; the base itself is kept.
   */
  public boolean canUninstallParentDir(File eclipseBase) {
    // Example with base /home/u/eclipse: location /home/u/eclipse/java/eclipse has parent
    // /home/u/eclipse/java, which lies inside the base, so true; location /home/u/eclipse/eclipse
    // has the base as parent, so false. Path.startsWith compares whole name elements, so
    // /home/u/eclipse2 does not count as inside.
    File locationFile = getLocationFile();
    if (eclipseBase == null || locationFile == null || locationFile.getParentFile() == null) {
      return false;
    }
    File parent = Commons.normalize(locationFile.getParentFile());
    File base = Commons.normalize(eclipseBase);
    return !parent.equals(base) && parent.toPath().startsWith(base.toPath());
  }

  public URL getIcon() {
    // Uses the executable field directly, so the icon is only found after setExecutable.
    File pluginsFolder = new File(executable.getParent(), "plugins");
    if (!pluginsFolder.isDirectory())
      return null;

    // Returns the first eclipse32.png found in a folder whose name starts with
    // org.eclipse.platform_; the order of listFiles is not defined.
    for (File subFolder : pluginsFolder.listFiles()) {
      if (!subFolder.isDirectory())
        continue;
      if (subFolder.getName().startsWith("org.eclipse.platform_")) {
        // found the platform plugin folder, extract the icon from there
        File iconFile = new File(subFolder, "eclipse32.png");
        if (iconFile.isFile()) {
          try {
            return iconFile.toURI().toURL();
          } catch (MalformedURLException e) {
            LogManager.get().log(Level.SEVERE,
                "Error converting icon file to URL" + iconFile.getAbsolutePath(), e);
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * osgi.splashLocation from config.ini is used as a URL unchanged; otherwise each comma-separated
   * entry of osgi.splashPath is tried in order, and the first splash.bmp found in a matching
   * folder or jar wins. A failing entry is logged and the next one tried.
   */
  public URL getSplash() {
    File configFile = new File(getConfigurationArea(), CONFIG_FILENAME);
    if (configFile.isFile()) {
      Properties prop = new Properties();
      try {
        try (FileInputStream in = new FileInputStream(configFile)) {
          prop.load(in);
        }

        String splashLocation = (String) prop.get("osgi.splashLocation");
        if (splashLocation != null) {
          return new URL(splashLocation);
        }

        String splashPath = (String) prop.get("osgi.splashPath");
        if (splashPath != null) {
          for (String path : splashPath.split(",")) {
            try {
              File[] matchingFiles = null;
              if (path.startsWith("platform:")) {
                // The part after "/base/" is resolved against the executable's folder, and every
                // entry there whose name starts with the last segment matches; e.g.
                // "platform:/base/plugins/org.eclipse.platform" lists plugins for names starting
                // with "org.eclipse.platform", covering versioned folders and jars.
                String target = path.split(".*/base/")[1];
                int lastSegmentDelim = target.lastIndexOf("/");

                final String targetParent = target.substring(0, lastSegmentDelim);
                final String targetLastSegment = target.substring(lastSegmentDelim + 1);

                File targetParentFile = new File(executable.getParent(), targetParent);
                matchingFiles = targetParentFile.listFiles(new FilenameFilter() {
                  @Override
                  public boolean accept(File dir, String name) {
                    return name.startsWith(targetLastSegment);
                  }
                });
              } else if (path.startsWith("file:")) {
                matchingFiles = new File[] { new File(new URL(path).toURI()) };
              } else {
                LogManager.get().log(Level.FINE, "Unkown protocol for splash. Path: {0}", path);
                continue;
              }

              for (File matchingTarget : matchingFiles) {
                if (matchingTarget.isDirectory()) {
                  File splash = new File(matchingTarget, SPLASH_FILENAME);
                  if (splash.exists()) {
                    return splash.toURI().toURL();
                  }
                } else if (matchingTarget.isFile() && matchingTarget.getName().endsWith(".jar")) {
                  JarFile jarFile = null;
                  try {
                    jarFile = new JarFile(matchingTarget);
                    // A jar containing the image gives a jar: URL that points into the archive;
                    // the jar itself is closed in the finally block.
                    if (jarFile.getEntry(SPLASH_FILENAME) != null) {
                      return new URL(MessageFormat.format("jar:file:{0}!/{1}",
                          matchingTarget.getPath(), SPLASH_FILENAME));
                    }
                  } catch (Exception e) {
                    LogManager.get().log(Level.WARNING,
                        "Failed to extract splash from location " + matchingTarget.getAbsolutePath(),
                        e);
                  } finally {
                    if (jarFile != null) {
                      jarFile.close();
                    }
                  }
                }
              }
            } catch (Exception e) {
              LogManager.get().log(Level.FINE,
                  "Something went wrong while finding a splash image for location " + path, e);
            }
          }
        }

        return null;
      } catch (IOException e) {
        LogManager.get().log(Level.FINE, "Failed to load " + CONFIG_FILENAME, e);
        return null;
      }
    }
    return null;
  }

  /**
   * Insertion-ordered set, so adding the same workspace twice has no effect.
   */
  private Collection<LocalWorkspace> workspaces = new LinkedHashSet<LocalWorkspace>();

  private Map<String, String> installedRootIUs;

  private File userProfileRegistry;

  public Collection<LocalWorkspace> getWorkspaces() {
    return workspaces;
  }

  /**
   * Each workspace gets this installation in its package-visible installations set, keeping both
   * sides linked.
   */
  public void addWorkspaces(Collection<LocalWorkspace> workspaces) {
    this.workspaces.addAll(workspaces);
    for (LocalWorkspace workspace : workspaces) {
      workspace.installations.add(this);
    }
  }

  public void setExecutable(File executable) {
    this.executable = executable;
    // The cached ini file belongs to the old executable, so it is cleared for getIniFile to find
    // again.
    this.iniFile = null;

    setExecutableName(OSUtils.get().removeFileTypeOfExecutable(executable.getName()));
    setLocation(OSUtils.get().locateEclipseAreaFromExecutable(executable).getAbsolutePath());
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Creates the map on first use; callers get a read-only view and must change it through
   * setInstalledRootIUs or addInstalledRootIU, which call this first so that the field exists.
   */
  public Map<String, String> getInstalledRootIUs() {
    if (installedRootIUs == null) {
      installedRootIUs = new LinkedHashMap<String, String>();
    }
    return Collections.unmodifiableMap(installedRootIUs);
  }

  /**
   * Replaces the whole content; null leaves the map empty.
   */
  public void setInstalledRootIUs(Map<String, String> installedRootIUs) {
    getInstalledRootIUs();

    this.installedRootIUs.clear();
    if (installedRootIUs != null) {
      this.installedRootIUs.putAll(installedRootIUs);
    }
  }

  public void addInstalledRootIU(String id, String version) {
    getInstalledRootIUs();

    this.installedRootIUs.put(id, version);
  }

  /**
   * Looks up "key=" in config.ini of the configuration area; a read failure is logged and gives
   * null.
   */
  public String getConfigurationValue(String key) {
    File configurationArea = getConfigurationArea();

    File config = new File(configurationArea, CONFIG_FILENAME);
    String value = null;
    try {
      value = ConfigUtils.readValueBehindMarker(config, key + "=", true);
    } catch (IOException e) {
      LogManager.get().log(Level.WARNING, "Failed to read file {0}.", config.getAbsolutePath());
    }
    return value;
  }

  public String getP2ProfileName() {
    return getConfigurationValue("eclipse.p2.profile");
  }

  /**
   * A user-specific registry wins when it is a directory with at least one revision; otherwise the
   * profile named by eclipse.p2.profile is taken from the shared registry, e.g. "SDKProfile" gives
   * <p2 area>/org.eclipse.equinox.p2.engine/profileRegistry/SDKProfile.profile.
   */
  public P2Profile getP2Profile() {
    if (userProfileRegistry != null && userProfileRegistry.isDirectory()) {
      P2Profile p2UserProfiles = new P2Profile(userProfileRegistry);
      if (p2UserProfiles.getRevisions().size() > 0) {
        return p2UserProfiles;
      }
    }

    String p2Profile = getP2ProfileName();
    File p2ProfileRegistry = getP2ProfileRegistry();

    File profileLocation = new File(p2ProfileRegistry, p2Profile + ".profile");

    return new P2Profile(profileLocation);
  }

  public File getP2ProfileRegistry() {
    File p2Area = getP2Area();

    return new File(p2Area, "org.eclipse.equinox.p2.engine/profileRegistry");
  }

  /**
   * osgi.framework points at the framework bundle inside the pool's plugins folder, so two levels
   * up is the pool: /pool/plugins/org.eclipse.osgi.jar gives /pool. Without the key the
   * installation folder is the pool.
   */
  public File getP2BundlePool() {
    File framework = getConfigurationLocation("osgi.framework");
    if (framework == null) {
      return new File(getLocation());
    }

    return framework.getParentFile().getParentFile();
  }

  public File getP2Area() {
    // Uses eclipse.p2.data.area from config.ini when set, else the p2 folder inside the
    // installation.
    File location = getConfigurationLocation("eclipse.p2.data.area");
    if (location != null) {
      return location;
    }

    return new File(getLocation(), "p2");
  }

  /**
   * The value is unescaped and parsed as a URI; a relative one is resolved against the
   * installation folder, e.g. location /opt/eclipse and value "p2/" give /opt/eclipse/p2. Without
   * a location, relative values give null.
   */
  private File getConfigurationLocation(String key) {
    String location = getConfigurationValue(key);
    if (location == null) {
      return null;
    }
    location = Commons.pathUnescape(location);

    URI uri;
    try {
      uri = new URI(location);
    } catch (URISyntaxException e) {
      LogManager.get().log(Level.WARNING, "Failed to parse p2 location uri {0}.", location);
      return null;
    }

    if (!uri.isAbsolute()) {
      String installationLocation = getLocation();
      if (installationLocation == null) {
        return null;
      }

      URI eclipseDir = new File(installationLocation).toURI();
      uri = eclipseDir.resolve(uri);
    }
    return new File(uri);
  }

  public File getConfigurationArea() {
    return new File(getLocation(), "configuration");
  }

  public void setUserSpecificProfileRegistry(File profileFolder) {
    this.userProfileRegistry = profileFolder;
  }

  /**
   * Kept until setExecutable changes the executable.
   */
  public File getIniFile() {
    if (iniFile == null) {
      File executable = getExecutable();
      iniFile = OSUtils.get().locateEclipseIniExecutable(executable);
    }

    return iniFile;
  }

}
