/*
 * Finds Eclipse installations on Linux by running a shell script and turning each line it prints
 * into an executable and an optional display name. Each printed path is walked upward to the
 * nearest directory holding a .eclipseproduct file, and that directory's single .ini file names
 * the executable beside it. A line that fails is logged and skipped, while a failure of the script
 * run as a whole surfaces as a DiscoveryException. After the script ends, results inside the
 * user's trash or in another user's home are dropped, and the rest go to the LocalDiscovery one by
 * one.
 */
package de.ixveza.eclipse.launcher.discovery.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.discovery.DiscoveryStrategy;
import de.ixveza.eclipse.launcher.discovery.LocalDiscovery;
import de.ixveza.eclipse.launcher.utils.DiscoveryException;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.OSUtils;
import de.ixveza.eclipse.launcher.utils.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javafx.util.Pair;

public class LinuxDiscoveryStrategy extends DiscoveryStrategy {

  private static final File USER_HOME = OSUtils.get().getUserHome();
  private static final String USER_HOME_ESCAPED = StringUtils.escapePath(USER_HOME.getAbsolutePath()
      .replaceAll("\\/", "\\/"));
  /**
   * Matched against the whole absolute path with matches(), so for a home of /home/a the path
   * /home/a/.local/share/Trash/files/eclipse/eclipse is dropped.
   */
  private static final List<Pattern> BLACKLIST = Arrays.asList(
      Pattern.compile(USER_HOME_ESCAPED + "\\/.*\\.local\\/share\\/Trash\\/.*"));
  
  public LinuxDiscoveryStrategy(final Launcher launcher, final LocalDiscovery discovery) {
    super(launcher, discovery);
  }
  
  @Override
  public boolean canPerform() {
    return OSUtils.get().IS_OS_LINUX;
  }

  @Override
  public void findAndAddEclipseInstallations() throws DiscoveryException {
    // Filtering already happened inside findInstallations, so every pair here is passed on; its
    // value, the name, may be null.
    final Set<Pair<File, String>> foundEclipseInstallations = findInstallations();
    for (final Pair<File, String> eclipseExecutable : foundEclipseInstallations) {
      getDiscovery().addInstallation(eclipseExecutable.getKey(), eclipseExecutable.getValue());
    }
  }
  
  private Set<Pair<File, String>> findInstallations() throws DiscoveryException {
    try {
      final IOUtils.OutputProcessorWithResult<Pair<File, String>> outputProcessor = new IOUtils.OutputProcessorWithResult<Pair<File, String>>() {
        
        @Override
        public void line(final String line) {
          try {
            final String potentialEclipseInstallationLine = line.trim();
            // Blank lines from the script are skipped without logging.
            if (!potentialEclipseInstallationLine.isEmpty()) {
              getLauncher().log(Level.FINE, "Processing line: " + line);
              // a line is "<path>" optionally followed by "!<name>"
              String name = null;
              String executablePath = potentialEclipseInstallationLine;
              // The last '!' splits path from name, so /opt/eclipse/eclipse!Eclipse IDE gives the
              // path /opt/eclipse/eclipse and the name Eclipse IDE; a '!' at index 0 stays in the
              // path, and without any '!' the name stays null.
              final int nameSeparator = potentialEclipseInstallationLine.lastIndexOf("!");
              if (nameSeparator > 0) {
                name = potentialEclipseInstallationLine.substring(nameSeparator + 1);
                executablePath = potentialEclipseInstallationLine.substring(0, nameSeparator);
              }
              final File foundFile = new File(executablePath);
              // A path that doesn't exist is ignored without logging; an existing one may be a
              // file or a directory, since the search starts at it and goes up.
              if (foundFile.exists()) {
                final File eclipseHome = findEclipseHomeInParent(foundFile);
                if (eclipseHome != null) {
                  final File eclipseExecutable = findEclipseExecutable(eclipseHome);
                  if (eclipseExecutable != null) {
                    addResult(new Pair<>(eclipseExecutable, name));
                  }
                }
              }
            }
          } catch (final Exception e) {
            // Any exception for one line is logged with that line, and the script's other lines
            // are still processed.
            getLauncher().log(Level.WARNING, "Discovery for installation {0} failed on Linux with exception!", line, e);
          }
        }
      };
  
      OSUtils.get().executeScriptFile("linux_findEclipsePaths.sh", outputProcessor);
      final Set<Pair<File, String>> eclipseInstallations = outputProcessor.getResultList();
      
      // Entries are removed from this same set in place, so the returned set is the filtered one.
      filterInstallations(eclipseInstallations);
      return eclipseInstallations;
    } catch (final Exception e) {
      // Only failures of the script run or the filtering land here, because per-line exceptions
      // are caught inside line().
      throw new DiscoveryException(e);
    }
  }

  private void filterInstallations(final Set<Pair<File, String>> eclipseInstallations) {
    final Iterator<Pair<File, String>> pathsIterator = eclipseInstallations.iterator();
    while (pathsIterator.hasNext()) {
      final File currentExecutable = pathsIterator.next().getKey();
      if (filter(currentExecutable.getAbsolutePath())) {
        pathsIterator.remove();
      }
    }
  }
  
  /**
   * The blacklist is checked first, the home check only when it didn't match, and either one drops
   * the entry.
   */
  private boolean filter(final String currentExecutable) {
    boolean filter = isOnBlacklist(currentExecutable);
    if (!filter) {
      filter = isOthersHome(currentExecutable);
    }
    return filter;
  }

  /**
   * This is a plain prefix test on the absolute path. Only paths under "/home/" that don't start
   * with the current user's home followed by a separator are dropped.
   */
  private boolean isOthersHome(final String currentExecutable) {
    // With a home of /home/a, /home/b/eclipse/eclipse is dropped while /home/a/eclipse/eclipse and
    // /opt/eclipse/eclipse are kept.
    return (currentExecutable.startsWith("/home/")
        && !currentExecutable.startsWith(USER_HOME.getAbsolutePath() + File.separator));
  }
  
  private boolean isOnBlacklist(final String currentExecutable) {
    for (final Pattern pattern : BLACKLIST) {
      if (pattern.matcher(currentExecutable).matches()) {
        getLauncher().log(Level.FINE, "Removed executable by blacklist filter: " + currentExecutable);
        return true;
      }
    }
    return false;
  }
  
  private File findEclipseHomeInParent(final File file) {
    if (file == null) {
      return null;
    }
    // Recursion climbs getParentFile until a directory containing .eclipseproduct is found; past
    // the root the parent is null, so a path outside any Eclipse home yields null and no
    // installation.
    if (file.isDirectory() && new File(file, ".eclipseproduct").exists()) {
      return file;
    }
    return findEclipseHomeInParent(file.getParentFile());
  }

  private File findEclipseExecutable(final File eclipseHome) {
    final File[] iniFile = eclipseHome.listFiles(new FileFilter() {
      
      @Override
      public boolean accept(final File pathname) {
        return pathname.getName().endsWith(".ini");
      }
    });
    // Exactly one .ini is required; its name without the last extension names the executable in
    // the same directory, so eclipse.ini leads to eclipse, and any other count gives null.
    if (iniFile.length == 1) {
      final String iniFileName = iniFile[0].getName();
      final File executable = new File(eclipseHome, iniFileName.substring(0, iniFileName.lastIndexOf('.')));
      if (executable.exists()) {
        return executable;
      } else {
        getLauncher().log(Level.FINE, "Found ini but corresponding executable doesn't exist: " + executable.getAbsolutePath());
      }
    } else {
      getLauncher().log(Level.FINE, "Found multiple .ini files in " + eclipseHome.getAbsolutePath());
    }
    return null;
  }

}
