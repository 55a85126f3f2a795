/*
 * Finds Eclipse installations on macOS by running a shell script whose output lines are paths to
 * executables inside application bundles. Each executable is named after its bundle, three folders
 * up, and the collected results are handed to the LocalDiscovery once executeScriptFile returns. A
 * line that can't be processed is logged and skipped; a failed script run becomes a
 * DiscoveryException.
 */
package de.ixveza.eclipse.launcher.discovery.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.discovery.DiscoveryStrategy;
import de.ixveza.eclipse.launcher.discovery.LocalDiscovery;
import de.ixveza.eclipse.launcher.utils.DiscoveryException;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.util.Set;
import java.util.logging.Level;

import javafx.util.Pair;

public class MacDiscoveryStrategy extends DiscoveryStrategy {

  public MacDiscoveryStrategy(final Launcher launcher, final LocalDiscovery discovery) {
    super(launcher, discovery);
  }
  
  @Override
  public void findAndAddEclipseInstallations() throws DiscoveryException {
    final IOUtils.OutputProcessorWithResult<Pair<File, String>> outputProcessor = new IOUtils.OutputProcessorWithResult<Pair<File, String>>() {
      
      @Override
      public void line(final String line) {
        try {
          final File executableFile = new File(line);
          
          // A path with too few parent folders throws here and is logged by the catch below
          // instead of stopping the other lines.
          final File macOSFolder = executableFile.getParentFile();
          final File contentsFolder = macOSFolder.getParentFile();
          final File appFolder = contentsFolder.getParentFile();
          // The bundle sits at Name.app/Contents/MacOS/executable and its last four characters are
          // cut off, so /Applications/Eclipse.app/Contents/MacOS/eclipse is named Eclipse.
          final String appFolderName = appFolder.getName().substring(0, appFolder.getName().length() - 4);
          
          addResult(new Pair<>(executableFile, appFolderName));
        } catch (final Exception e) {
          getLauncher().log(Level.WARNING, "Discovery for installation {0} failed on Mac OS X with exception!", line, e);
        }
      }
    };

    try {
      OSUtils.get().executeScriptFile("find-eclipse-mac.sh", outputProcessor);
      final Set<Pair<File, String>> foundInstallations = outputProcessor.getResultList();
      for (final Pair<File, String> installation : foundInstallations) {
        getDiscovery().addInstallation(installation.getKey(), installation.getValue());
      }
    } catch (final Exception e) {
      throw new DiscoveryException(e);
    }
  }

  @Override
  public boolean canPerform() {
    return OSUtils.get().IS_OS_MAC_OSX;
  }

}
