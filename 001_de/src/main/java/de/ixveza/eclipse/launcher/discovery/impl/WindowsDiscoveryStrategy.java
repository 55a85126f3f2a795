/*
 * Finds Eclipse installations on Windows by running a script that lists shortcuts, one per output
 * line, and registers each shortcut's target with the LocalDiscovery as soon as its line is read.
 * The shortcut's file name becomes the display name, and arguments carried by the shortcut are
 * offered to the discovery as a possible workspace. Lines without a '!' are ignored, a line that
 * fails is logged and skipped, and a failed script run becomes a DiscoveryException.
 */
package de.ixveza.eclipse.launcher.discovery.impl;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.discovery.DiscoveryStrategy;
import de.ixveza.eclipse.launcher.discovery.LocalDiscovery;
import de.ixveza.eclipse.launcher.model.LocalEclipseInstallation;
import de.ixveza.eclipse.launcher.model.LocalWorkspace;
import de.ixveza.eclipse.launcher.utils.DiscoveryException;
import de.ixveza.eclipse.launcher.utils.IOUtils;
import de.ixveza.eclipse.launcher.utils.OSUtils;

import java.io.File;
import java.util.logging.Level;

public class WindowsDiscoveryStrategy extends DiscoveryStrategy {

  public WindowsDiscoveryStrategy(final Launcher launcher, final LocalDiscovery discovery) {
    super(launcher, discovery);
  }

  @Override
  public void findAndAddEclipseInstallations() throws DiscoveryException {
    try {
      OSUtils.get().executeScriptFile("list-eclipse-shortcuts.vbs", new IOUtils.OutputProcessor() {
        
        @Override
        public void line(final String line) {
          try {
            // a line is "<link file>!<executable>" optionally followed by "!<arguments>"
            int separatorPosition = line.indexOf('!');
            if (separatorPosition >= 0) {
              // Backslashes become slashes so the file name can be found after the last '/'; only
              // the first '!' ends the link, and any '!' after the second one belongs to the
              // arguments.
              final String linkFileName = line.substring(0, separatorPosition).replace('\\', '/');
              
              String executableName = line.substring(separatorPosition + 1);
              String arguments = null;
              separatorPosition = executableName.indexOf('!');
              if (separatorPosition >= 0) {
                arguments = executableName.substring(separatorPosition + 1);
                executableName = executableName.substring(0, separatorPosition);
              }
              
              // For C:\Links\Eclipse.lnk the name is Eclipse, taken between the last '/' and the
              // last '.'; a link path with no '/' gives nameStart 0 and no name.
              final int nameStart = linkFileName.lastIndexOf('/') +1;
              String name;
              if (nameStart > 0) {
                int nameEnd = linkFileName.lastIndexOf('.');
                if (nameEnd == -1) {
                  nameEnd = linkFileName.length();
                }
                name = linkFileName.substring(nameStart, nameEnd);
              } else {
                name = null;
              }
              
              final LocalEclipseInstallation installation = getDiscovery().addInstallation(new File(executableName), name);
              if (arguments != null) {
                // When the arguments yield a workspace, the name is cleared on the installation
                // and given to the workspace instead; a null workspace leaves the name on the
                // installation.
                final LocalWorkspace workspace = getDiscovery().addWorkspaceFromArguments(installation, arguments);
                if (workspace != null) {
                  installation.setName(null);
                  workspace.setName(name);
                }
              }
            }
          } catch (final Exception e) {
            getLauncher().log(Level.WARNING, "Discovery for installation {0} failed on windows with exception!", line, e);
          }
        }
      });
    } catch (final Exception e) {
      throw new DiscoveryException(e);
    }
  }

  @Override
  public boolean canPerform() {
    return OSUtils.get().IS_OS_WINDOWS;
  }

}
