/*
 * A workspace folder with an optional explicit name; otherwise getName builds a display name from
 * the path. The installations set is filled by LocalEclipseInstallation.addWorkspaces, and the
 * last-used time comes from the workspace's metadata log.
 */
package de.ixveza.eclipse.launcher.model;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class LocalWorkspace implements Serializable {

  private static final long serialVersionUID = 1L;
  private File path;
  private String name;

  public File getPath() {
    return path;
  }

  public void setPath(File path) {
    this.path = path;
  }

  /**
   * Example: /home/u/projects/workspace takes its parent's name "projects"; "big_app_workspace"
   * loses its "_workspace" suffix and becomes "big app". A folder named like the current user
   * gives "(unnamed)".
   */
  public String getName() {
    if (this.name != null) {
      return this.name;
    }
    if (getPath() == null) {
      return null;
    }

    String name = getPath().getName();

    if (name.equals("workspace")) {
      name = getPath().getParentFile().getName();
    }

    if (name.equals(System.getProperty("user.name"))) {
      name = "(unnamed)";
    }

    name = name.replaceAll("(^workspace[- _\\.]|[- _\\.]workspace$)", " ").trim();
    name = name.replaceAll("_", " ");
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Package-visible so that LocalEclipseInstallation can add itself when linking workspaces.
   */
  Collection<LocalEclipseInstallation> installations = new LinkedHashSet<LocalEclipseInstallation>();

  public Collection<LocalEclipseInstallation> getInstallations() {
    return installations;
  }

  /**
   * Modification time of .metadata/.log in milliseconds, or 0 when that file does not exist.
   */
  public long getLastUsed() {
    File logFile = new File(getPath(), ".metadata/.log");

    return logFile.isFile() ? logFile.lastModified() : 0L;
  }

  @Override
  public String toString() {
    return "Workspace(" + getPath() + ")";
  }
}
