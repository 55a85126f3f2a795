package de.ixveza.eclipse.launcher.discovery;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.discovery.impl.LinuxDiscoveryStrategy;
import de.ixveza.eclipse.launcher.discovery.impl.MacDiscoveryStrategy;
import de.ixveza.eclipse.launcher.discovery.impl.WindowsDiscoveryStrategy;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.model.Profile;
import de.ixveza.eclipse.launcher.utils.Commons;
import de.ixveza.eclipse.launcher.utils.ConfigUtils;
import de.ixveza.eclipse.launcher.utils.DiscoveryException;
import de.ixveza.eclipse.launcher.utils.HttpUtils;
import de.ixveza.eclipse.launcher.utils.IdGenerator;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Support class for discovering installations and workspaces in the local file
 * system.
 */
public class LocalDiscovery {

  /**
   * Finds a -data option at the start or after whitespace and captures its value as one
   * double-quoted, single-quoted or whitespace-free token, quotes included; for "-vmargs -data
   * \"C:/my ws\" -x" group 1 is "\"C:/my ws\"".
   */
  private static final Pattern DATA_ARGUMENT_PATTERN = Pattern.compile("(?:^|\\s)-data\\s+(\"[^\"]+\"|'[^']+'|\\S+)");

  /**
   * Installations found so far, seeded from saved profiles and extended by addInstallation;
   * findInstallation searches it linearly.
   */
  private Collection<LocalEclipseInstallation> installations;
  /**
   * Installations whose shared p2 area could not be examined during discover(); they are removed
   * from installations afterwards.
   */
  private Collection<LocalEclipseInstallation> installationsWithConfigurationError;
  /**
   * Every workspace known to this object, kept sorted and deduplicated by the comparator below;
   * addWorkspace consults it by canonical path before creating a new one.
   */
  private Collection<LocalWorkspace> workspaces;

  private Collection<DiscoveryStrategy> discoveryStrategies;
  private Launcher launcher;

  public LocalDiscovery(final Launcher launcher) {
    this.launcher = launcher;
    this.installations = new ArrayList<>();
    this.installationsWithConfigurationError = new ArrayList<>();
    // Workspaces without a path sort last, and equal paths compare as 0, so the TreeSet keeps only
    // one of them; otherwise the most recently used comes first, e.g. lastUsed 200 against 100
    // gives 100-200 = -100, so compare returns -1 and the newer one leads, with ties falling back
    // to path order.
    this.workspaces = new TreeSet<>(new Comparator<LocalWorkspace>() {
      @Override
      public int compare(LocalWorkspace o1, LocalWorkspace o2) {
        // path less ones in the end
        File p1 = o1.getPath();
        File p2 = o2.getPath();
        if (p1 == null) {
          return (p2 == null) ? 0 : 1;
        } else if (p2 == null) {
          return -1;
        }
        int pathCompare = p1.compareTo(p2);
        if (pathCompare == 0) {
          return 0;
        }
        // inverse, use most recently used first
        long usedCompare = o2.getLastUsed() - o1.getLastUsed();
        if (usedCompare == 0) {
          return pathCompare;
        }
        return (usedCompare > 0) ? 1 : -1;
      }
    });

    // Strategies are created before seeding so that discover() can run them later; they receive
    // this object so they can call back into addInstallation and friends.
    initDiscoveryStrategies();

    // Without a model nothing is seeded, and both collections start empty.
    if (launcher.getModel() != null) {
      Set<File> knownInstallations = new HashSet<>();
      Set<File> knownWorkspaces = new HashSet<>();
      List<Profile> profiles = launcher.getModel().getProfiles();
      for (Profile profile : profiles) {
        LocalEclipseInstallation installation = profile.getLocalEclipseInstallation();
        // The set remembers executables already taken, so two profiles sharing one installation
        // add it once.
        if (installation != null && knownInstallations.add(installation.getExecutable())) {
          installations.add(installation);
        }

        LocalWorkspace workspace = profile.getLocalWorkspace();
        // Same deduplication for workspaces, keyed by the workspace path.
        if (workspace != null && knownWorkspaces.add(workspace.getPath())) {
          workspaces.add(workspace);
        }
      }
    }

  }

  private void initDiscoveryStrategies() {
    discoveryStrategies = new ArrayList<>();
    // All three platform strategies are always registered; discover() decides per run which ones
    // apply through canPerform().
    discoveryStrategies.add(new WindowsDiscoveryStrategy(launcher, this));
    discoveryStrategies.add(new LinuxDiscoveryStrategy(getLauncher(), this));
    discoveryStrategies.add(new MacDiscoveryStrategy(getLauncher(), this));
  }

  /**
   * @return all known {@link LocalEclipseInstallation}s.
   */
  public Collection<LocalEclipseInstallation> getInstallations() {
    return installations;
  }

  /**
   * @return all known {@link LocalWorkspace}s.
   */
  public Collection<LocalWorkspace> getWorkspaces() {
    return workspaces;
  }

  /**
   * Runs the platform strategies, then scans ~/.eclipse folders, shared p2 areas and Oomph agent
   * locations for profile registries that point to further installations; everything found
   * accumulates in installations and workspaces.
   */
  public void discover() throws IOException {

    // every strategy will discover things very different depending on OS
    for (DiscoveryStrategy discoveryStrategy : discoveryStrategies) {
      String discoveryName = discoveryStrategy.getClass().getName();
      if (discoveryStrategy.canPerform()) {
        launcher.log(Level.FINE, String.format("Executing discovery strategy %s", discoveryName));
        try {
          discoveryStrategy.findAndAddEclipseInstallations();
          launcher.log(Level.FINE,
              String.format("Successfully executed discovery strategy %s", discoveryName));
        } catch (DiscoveryException e) {
          // A failing strategy is logged and the loop continues with the next one; only
          // DiscoveryException is handled this way.
          launcher.log(Level.WARNING, String.format("Discovery with %s failed!", discoveryName), e);
        }
      } else {
        launcher.log(Level.FINE,
            String.format("Skipping discovery strategy %s because it cannot perform.", discoveryName));
      }

    }

    File globalEclipseFolders = new File(OSUtils.get().getUserHome(), ".eclipse");
    if (globalEclipseFolders.exists()) {
      for (File globalEclipseFolder : globalEclipseFolders.listFiles()) {
        // With a null executable name discoverWorkspaces looks for eclipse.ini in this folder, and
        // the workspaces it finds are attached to every installation discovered from this folder's
        // own p2 area.
        Collection<LocalWorkspace> workspaces = discoverWorkspaces(globalEclipseFolder, null);
        File p2Area = new File(globalEclipseFolder, "p2");
        discoverFromP2Area(p2Area, workspaces);
      }
    }
    // A set so that a p2 area reached from several sources is scanned only once.
    Set<File> p2Areas = new HashSet<>();
    addSharedP2Area(new File(OSUtils.get().getUserHome(), ".p2"), p2Areas);

    for (LocalEclipseInstallation installation : getInstallations()) {
      try {
        // Installations whose p2 area check throws are collected rather than removed here, because
        // removing from the collection while iterating it would break the for-each loop.
        addSharedP2Area(installation, p2Areas);
      } catch (Exception e) {
        // Log some context to be able to do correlation.
        getLauncher().log(Level.SEVERE, "Error while adding shared p2 area for {}, {}, {}", installation.getLocation(),
            installation.getName(), installation.getExecutable().toString(), e);
        installationsWithConfigurationError.add(installation);
      }
    }
    // since some configurations are broken, we remove them
    getInstallations().removeAll(installationsWithConfigurationError);

    // agents.info is read as one p2 agent location per line, each checked with the same
    // shared-area rules as the others.
    File oomphAgentsList = new File(globalEclipseFolders, "org.eclipse.oomph.p2/agents.info");
    if (oomphAgentsList.isFile()) {
      try (ConfigUtils.CloseableIterable<String> agents = ConfigUtils.readLines(oomphAgentsList)) {
        for (String path : agents) {
          addSharedP2Area(new File(path), p2Areas);
        }
      } catch (IOException ex) {
        // An unreadable agents list is logged at FINE and skipped; the areas found so far are
        // still scanned.
        getLauncher().log(Level.FINE, "Error reading agents list", ex);
      }

    }

    for (File p2Area : p2Areas) {
      // Shared areas carry no workspaces of their own, so installations found here get only what
      // addInstallation discovers from their location.
      discoverFromP2Area(p2Area, Collections.emptySet());
    }

  }

  /**
   * An installation's p2 area counts as shared only if it is a directory and, when it is the
   * installation's own location/p2 folder, holds at least two entries; a folder with a single
   * entry is skipped.
   */
  private void addSharedP2Area(LocalEclipseInstallation installation, Set<File> p2Areas) {
    File p2Area = installation.getP2Area();
    if (!p2Area.isDirectory()) {
      return;
    }
    if (p2Area.equals(new File(installation.getLocation(), "p2"))) {
      // check if we have something else than the org.eclipse.equinox.executable+feature or
      // org.eclipse.equinox.executable + OPTIONAL p2 Profiles in the p2 area.
      String[] p2Profiles = p2Area.list();
      if (p2Profiles.length < 2) {
        return;
      }
    }
    addSharedP2Area(p2Area, p2Areas);
  }

  /**
   * Accepts a p2 area only if it has an engine profile registry directory and does not lie inside
   * a PDE launch's workspace metadata.
   */
  private void addSharedP2Area(File p2Area, Set<File> p2Areas) {
    if (!p2Area.isDirectory()) {
      return;
    }
    File profileRegistry = new File(p2Area, "org.eclipse.equinox.p2.engine/profileRegistry");
    if (!profileRegistry.isDirectory()) {
      return;
    }
    // Do not add p2 areas of PDE launches
    if (p2Area.getAbsolutePath().replace('\\', '/').toLowerCase()
        .contains(".metadata/.plugins/org.eclipse.pde.core")) {
      return;
    }
    p2Areas.add(p2Area);
  }

  /**
   * Each entry ending in .profile inside the registry is treated as one p2 profile folder; other
   * entries and a missing registry are ignored.
   */
  private void discoverFromP2Area(File p2Area, Collection<LocalWorkspace> workspaces) {
    File profileRegistry = new File(p2Area, "org.eclipse.equinox.p2.engine/profileRegistry");
    if (profileRegistry.isDirectory()) {
      for (File registryFolder : profileRegistry.listFiles()) {
        if (registryFolder.getName().endsWith(".profile")) {
          discoverFromProfileFolder(registryFolder, workspaces);
        }
      }
    }
  }

  /**
   * The repository preferences are tried first; if they yield an executable, addInstallation
   * registers or finds it, then the registry folder and the given workspaces are attached to that
   * installation.
   */
  private void discoverFromProfileFolder(File registryFolder, Collection<LocalWorkspace> workspaces) {

    File executable = discoverProfileInstallationPathFromRepositoryPrefs(registryFolder);
    if (executable == null) {
      executable = discoverProfileInstallationPathFromProfileData(registryFolder);
    }
    if (executable != null) {
      LocalEclipseInstallation installation = addInstallation(executable, null);
      installation.setUserSpecificProfileRegistry(registryFolder);
      installation.addWorkspaces(workspaces);
    }
  }

  private File discoverProfileInstallationPathFromProfileData(File registryFolder) {

    return null;
  }

  /**
   * Reads every file URI from the profile's metadata repository preferences and returns the first
   * Eclipse executable found by climbing from each URI's parent directory, or null if no URI leads
   * to one.
   */
  private File discoverProfileInstallationPathFromRepositoryPrefs(File registryFolder) {

    File repositoryPrefs = new File(registryFolder,
        ".data/.settings/org.eclipse.equinox.p2.metadata.repository.prefs");
    File executable = null;
    if (repositoryPrefs.isFile()) {
      // A null list means the preferences file could not be read; the wrapper has already logged
      // it.
      List<String> installationUris = readValuesBehindMarker(repositoryPrefs, "uri=file\\:/", false);
      if (installationUris == null) {
        return null;
      }
      for (String installationUri : installationUris) {
        // URL decoding comes before pathUnescape, so percent escapes are resolved before the
        // preference file's own path escaping is undone.
        installationUri = HttpUtils.urlDecode(installationUri);
        // Windows File Path Escaping - / - ...
        String path = Commons.pathUnescape(installationUri);
        File installDir = new File(path).getParentFile();
        while (true) {
          // Go up the file-hierarchy until we reach a directory that exists and contains an Eclipse executable
          if (installDir.isDirectory()) {
            executable = OSUtils.get().findEclipseExecutable(installDir);
            if (executable != null) {
              return executable;
            } else {
              getLauncher().log(Level.FINER, "No executable found for {0}, looking in {1}.", installationUri,
                  installDir.getAbsolutePath());
            }
          } else {
            getLauncher().log(Level.FINER, "Installation directory {0} does not exist any more.",
                installDir.getAbsolutePath());
          }

          // Climbing happens only through configuration folders:
          // "/opt/e/configuration/org.eclipse.osgi/x" first checks its parent
          // ".../org.eclipse.osgi", then is cut at the last "/configuration/" to "/opt/e"; once no
          // such segment remains the next URI is tried.
          if (!path.contains("/configuration/")) {
            break;
          }
          int pos = path.lastIndexOf("/configuration/");
          path = path.substring(0, pos);
          installDir = new File(path);
        }
      }
    }
    return executable;
  }

  /**
   * Returns the known installation for an existing executable or install directory, matching the
   * executable first and then the install location; a path that does not exist yields null.
   */
  public LocalEclipseInstallation findInstallation(File path) {

    // first, try to match the executable absolute path
    File eclipseExecutable = null;
    File eclipseDir = null;
    if (path.isFile()) {
      eclipseExecutable = path;
      eclipseDir = path.getParentFile();
    } else if (path.isDirectory()) {
      eclipseDir = path;
    } else {
      // does not exist, must be something else
      return null;
    }
    if (eclipseExecutable != null) {
      for (LocalEclipseInstallation existingInstallation : installations) {
        File existingExecutable = existingInstallation.getExecutable();
        // compareTo on File compares abstract pathnames, so both sides must be written alike (no
        // canonicalisation happens here).
        if (existingExecutable != null && existingExecutable.compareTo(eclipseExecutable) == 0) {
          return existingInstallation;
        }
      }
    }
    // now try to match the absolute installation path
    for (LocalEclipseInstallation existingInstallation : installations) {
      if (existingInstallation.getLocation() == null) {
        continue;
      }
      // Locations are compared as new File objects built from the stored string, again without
      // resolving links or relative parts.
      File location = new File(existingInstallation.getLocation());
      if (eclipseDir.equals(location)) {
        return existingInstallation;
      }
    }

    return null;
  }

  /**
   * Plain File equality against each known workspace path; a workspace without a path never
   * matches.
   */
  public LocalWorkspace findWorkspace(File path) {

    for (LocalWorkspace workspace : workspaces) {
      if (workspace.getPath() != null && workspace.getPath().equals(path)) {
        return workspace;
      }
    }

    return null;
  }

  /**
   * @return the first {@link Profile} matching the given criteria or {@code null} if no such profile exists.
   */
  public Profile findProfile(List<Profile> profiles, File installation, File workspace) {

    // first, try to match the executable absolute path
    File eclipseExecutable = null;
    File eclipseDir = null;
    // The installation argument may be an executable or its directory; for a path that does not
    // exist both stay null and the method ends up returning null.
    if (installation.isFile()) {
      eclipseExecutable = installation;
      eclipseDir = installation.getParentFile();
    } else if (installation.isDirectory()) {
      eclipseDir = installation;
    } else {
      // does not exist
    }
    if (eclipseExecutable != null) {
      for (Profile profile : profiles) {
        // The executable match also requires the profile to have a local workspace whose path
        // equals the requested workspace, so workspace is dereferenced whenever an installation
        // matches and must not be null then.
        if (profile.getLocalEclipseInstallation() != null && profile.getLocalWorkspace() != null
            && eclipseExecutable.equals(profile.getLocalEclipseInstallation().getExecutable())) {
          if (profile.getLocalWorkspace() != null && workspace.equals(profile.getLocalWorkspace().getPath())) {
            return profile;
          }
        }
      }
    }
    // now try to match the absolute installation path
    for (Profile profile : profiles) {

      if (profile.getLocalWorkspace() == null) {
        // must be a cloud based profile.
        continue;
      }

      // eclipseDir is null if the installation does not exist
      if (eclipseDir != null && eclipseDir.equals(new File(profile.getInstallLocation()))
          && workspace.equals(profile.getLocalWorkspace().getPath())) {
        return profile;
      }
    }

    return null;
  }

  /**
   * @return the given installation.
   */
  public LocalEclipseInstallation addInstallation(File executable, String name) {

    // Repeated calls with the same executable return the existing object; only a new installation
    // triggers workspace discovery from its location.
    LocalEclipseInstallation installation = findInstallation(executable);
    if (installation == null) {
      getLauncher().log(Level.FINE, "Discovered installation {0}.", executable.getAbsolutePath());
      installation = new LocalEclipseInstallation();
      installation.setExecutable(executable);
      installations.add(installation);
      // The executable's file name selects the ini file, so "eclipse.exe" leads discoverWorkspaces
      // to read "eclipse.ini".
      installation.addWorkspaces(discoverWorkspaces(new File(installation.getLocation()), installation
          .getExecutable().getName()));
    }
    // A name given here never replaces an explicit name already on the installation.
    if (name != null && installation.getExplicitName() == null) {
      installation.setName(name);
    }

    return installation;
  }

  /**
   * Adds the workspaces the installation's launcher names (IDE preferences, -data in its ini file)
   * to the installation, as addInstallation does for a new one.
   */
  public void discoverEclipseLauncher(LocalEclipseInstallation installation) {
    installation.addWorkspaces(discoverWorkspaces(new File(installation.getLocation()), installation
        .getExecutable().getName()));
  }

  /**
   * @return launcher
   */
  public Launcher getLauncher() {

    return this.launcher;
  }

  /**
   * Collects workspaces named by the installation's recent-workspaces preference and by the -data
   * line of its ini file; every path goes through addWorkspace, so only existing directories are
   * returned.
   */
  private Collection<LocalWorkspace> discoverWorkspaces(File directory, String executableName) {
    Collection<LocalWorkspace> workspaces = new ArrayList<>();
    File idePreferences = new File(directory, "configuration/.settings/org.eclipse.ui.ide.prefs");
    if (idePreferences.isFile()) {
      String workspacesText = readValueBehindMarker(idePreferences, "RECENT_WORKSPACES=", true);
      if (workspacesText != null) {
        // The preference stores its list separated by a literal backslash followed by n, not a
        // newline, so "/a\n/b" splits into "/a" and "/b".
        String[] workspaceLines = workspacesText.split(Pattern.quote("\\n"));
        for (String workspaceLine : workspaceLines) {
          addWorkspace(workspaces, directory, workspaceLine);
        }
      }
    }
    // example lines from such a file
    //
    // -product
    // org.eclipse.epp.package.modeling.product
    // -showsplash
    // org.eclipse.epp.package.common
    // --launcher.appendVmargs
    // -vmargs
    // -Dosgi.requiredJavaVersion=1.6
    // -XX:MaxPermSize=256m
    // -Xms40m
    // -Xmx768m
    // -data
    // @user.home/workspace/helios
    String baseName = getBaseName(executableName);
    File eclipseIni = new File(directory, baseName + ".ini");
    if (eclipseIni.isFile()) {
      String workspaceText = readLineAfterMarker(eclipseIni, "-data");
      if (workspaceText != null) {
        addWorkspace(workspaces, directory, workspaceText);
      }
    }
    return workspaces;
  }

  /**
   * Strips a trailing .exe or .app ignoring case, e.g. "Eclipse.EXE" gives "Eclipse"; null gives
   * "eclipse" and any other name is returned unchanged.
   */
  public static String getBaseName(String executable) {

    String baseName = executable;
    if (baseName == null) {
      baseName = "eclipse";
    } else if (baseName.toLowerCase().endsWith(".exe")) {
      baseName = baseName.substring(0, baseName.length() - ".exe".length());
    } else if (baseName.toLowerCase().endsWith(".app")) {
      baseName = baseName.substring(0, baseName.length() - ".app".length());
    }
    return baseName;
  }

  public LocalWorkspace addWorkspaceFromArguments(LocalEclipseInstallation installation, String arguments) {

    // Only the first -data option counts; a command line without one returns null.
    Matcher matcher = DATA_ARGUMENT_PATTERN.matcher(arguments);
    if (matcher.find()) {
      String workspacePath = matcher.group(1);
      // Matching surrounding quotes are removed, so "\"C:/my ws\"" becomes C:/my ws; a lone quote
      // character is kept as it is.
      if ((workspacePath.length() > 1) && ((workspacePath.charAt(0) == '"') || (workspacePath.charAt(0) == '\''))
          && (workspacePath.charAt(workspacePath.length() - 1) == workspacePath.charAt(0))) {
        workspacePath = workspacePath.substring(1, workspacePath.length() - 1);
      }
      if (workspacePath.isEmpty()) {
        return null;
      }
      // Relative paths resolve against the installation location, and the workspace is added to
      // the installation's own collection.
      return addWorkspace(installation.getWorkspaces(), new File(installation.getLocation()), workspacePath);
    }
    return null;
  }

  /**
   * The parameter shadows the field, which is why the known-workspace set is reached through
   * this.workspaces below.
   */
  private LocalWorkspace addWorkspace(Collection<LocalWorkspace> workspaces, File baseDir, String workspaceLocation) {
    Path basePath = baseDir.toPath();
    // Windows File Path Escaping - / - ...
    String path = Commons.pathUnescape(workspaceLocation);
    Path workspacePath = Paths.get(path);
    // resolve leaves an absolute path unchanged and appends a relative one to the base, e.g. base
    // /opt/e and "ws" give /opt/e/ws.
    workspacePath = basePath.resolve(workspacePath);

    File workspaceDir = workspacePath.toFile();
    if (workspaceDir.isDirectory()) {
      String canonicalPath;
      try {
        canonicalPath = workspaceDir.getCanonicalPath();
        LocalWorkspace workspace = null;
        // Matching is by canonical path, so links or ".." segments pointing to an already known
        // workspace reuse that object instead of creating a second one.
        for (LocalWorkspace existingWorkspace : this.workspaces) {
          if (existingWorkspace.getPath() != null
              && existingWorkspace.getPath().getCanonicalPath().equals(canonicalPath)) {
            workspace = existingWorkspace;
            break;
          }
        }
        getLauncher().log(Level.FINE, "Discovered workspace {0}.", canonicalPath);
        if (workspace == null) {
          workspace = createWorkspace(canonicalPath);
          this.workspaces.add(workspace);
        }
        // The caller's collection receives the workspace whether it was new or already known.
        workspaces.add(workspace);
        return workspace;
      } catch (IOException e) {
        // A canonical path failure drops this workspace and returns null, like a path that is not
        // a directory.
        getLauncher().log(Level.FINE, "Getting discovered workspace {0} canonical path failed.", workspacePath);
        return null;
      }
    } else {
      // invalid workspace
      return null;
    }
  }

  /**
   * Builds a workspace for the given path and names it from WORKSPACE_NAME in its IDE preferences
   * when present; the result is not added to any collection here.
   */
  public LocalWorkspace createWorkspace(String canonicalPath) {

    LocalWorkspace workspace = new LocalWorkspace();
    File path = new File(canonicalPath);
    workspace.setPath(path);
    File idePrefs = new File(path, ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.ui.ide.prefs");
    if (idePrefs.isFile()) {
      String name = readValueBehindMarker(idePrefs, "WORKSPACE_NAME=", true);
      if (name != null) {
        workspace.setName(name);
      }
    }
    return workspace;
  }

  /**
   * Read failures are logged as a warning and turned into null, so callers only test for null.
   */
  public String readValueBehindMarker(File file, String marker, boolean beginsWith) {

    try {
      return ConfigUtils.readValueBehindMarker(file, marker, beginsWith);
    } catch (IOException e) {
      getLauncher().log(Level.WARNING, "Failed to read file {0}.", file.getAbsolutePath());
      return null;
    }
  }

  /**
   * Same failure handling as the single-value reader, returning null instead of a list.
   */
  public List<String> readValuesBehindMarker(File file, String marker, boolean beginsWith) {

    try {
      return ConfigUtils.readValuesBehindMarker(file, marker, beginsWith);
    } catch (IOException e) {
      getLauncher().log(Level.WARNING, "Failed to read file {0}.", file.getAbsolutePath());
      return null;
    }
  }

  /**
   * Same failure handling; null also covers a file without the marker only as far as ConfigUtils
   * returns null for it.
   */
  public String readLineAfterMarker(File file, String marker) {

    try {
      return ConfigUtils.readLineAfterMarker(file, marker);
    } catch (IOException e) {
      getLauncher().log(Level.WARNING, "Failed to read file {0}.", file.getAbsolutePath());
      return null;
    }
  }

  /**
   * Returns a profile for this workspace and installation pair, reusing one found by generated id
   * or by matching paths, otherwise creating it; null when there is no model or discovery is
   * disabled.
   */
  public Profile createOrGetProfile(boolean favorite, LocalWorkspace workspace,
      LocalEclipseInstallation installation) {
    if (getLauncher().getModel() == null) {
      getLauncher().log(Level.WARNING, "The model is not initilaized");
      return null;
    }
    if (getLauncher().getConfiguration().isDiscoveryDisabled()) {
      return null;
    }
    Profile profile = null;
    String id = IdGenerator.getLocalProfileId(installation, workspace);
    profile = getLauncher().getModel().getProfile(id, false);

    // If the profile cannot be found by its ID, look it up by workspace and install path.
    String workspacePath = workspace.getPath().getAbsolutePath();
    String installPath = installation.getExecutable().getParentFile().getAbsolutePath();
    if (profile == null) {
      for (Profile otherProfile : getLauncher().getModel().getProfiles()) {
        // Compare workspace path and install path.
        String workspacePathOfOtherProfile = otherProfile.getLocalWorkspace() != null ? otherProfile
            .getLocalWorkspace().getPath().getAbsolutePath() : null;
        String installPathOfOtherProfile = otherProfile.getLocalEclipseInstallation() != null
            && otherProfile.getLocalEclipseInstallation().getExecutable() != null ? otherProfile
                .getLocalEclipseInstallation().getExecutable().getParentFile().getAbsolutePath() : null;
        // The fallback compares absolute workspace paths and executable parent directories,
        // catching profiles whose stored id differs from the one generated now.
        if (workspacePath.equals(workspacePathOfOtherProfile) && installPath.equals(installPathOfOtherProfile)) {
          profile = otherProfile;
          break;
        }
      }
    }

    // create a profile
    if (profile == null) {
      // Passing true asks the model to create the profile under the generated id.
      profile = getLauncher().getModel().getProfile(id, true);
      try (Profile.CloseableLock lock = profile.lockState()) {
        // Initial values are written only while the state is still NOT_INSTALLED and under the
        // profile lock, so a profile already set up is not overwritten.
        if (profile.getState() == Profile.State.NOT_INSTALLED) {
          lock.setState(Profile.State.INSTALLED);
          profile.setDisplayname(workspace.getName());
          // The icon choice is seeded with the id's hash, so the same pair asks for the same icon
          // each time.
          profile.setIconFullName(Profile.randomIcon(id.hashCode()));
          profile.setSubline(MessageFormat.format(
              Messages.getString("DiscoveryTask.DescriptionWithLocalInstallationName"), //$NON-NLS-1$
              installation.getName()));
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag so callers can still see the interruption; the workspace is
        // set below even if locking was interrupted.
        Thread.currentThread().interrupt();
      }
      profile.setLocalWorkspace(workspace);
    }

    // make sure installation is set
    if (profile.getLocalEclipseInstallation() == null
        || !installation.getExecutable().equals(profile.getLocalEclipseInstallation().getExecutable())) {
      profile.setLocalEclipseInstallation(installation);
    }

    profile.setOwned(true);
    profile.setPrivate(true);
    // Favorite is only ever set to true here, never cleared, and an invisible profile is not
    // marked.
    if (favorite) {
      // only set favorite if the profile is not explicitly set invisible
      if (profile.isVisible()) {
        profile.setFavorite(favorite);
      }
    }
    return profile;
  }

}
