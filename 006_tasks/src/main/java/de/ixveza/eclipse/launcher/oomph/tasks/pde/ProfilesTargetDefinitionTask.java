package de.ixveza.eclipse.launcher.oomph.tasks.pde;

import org.eclipse.oomph.setup.SetupTask;

/**
 * Makes a target definition the workspace's active target platform. The handle is a PDE target
 * memento ("resource:/project/file.target" for a workspace file) or "local:" plus the target's
 * name; the definition holds the .target XML of a target that is not in the workspace (null when
 * the handle names a workspace file another task provides).
 */
public interface ProfilesTargetDefinitionTask extends SetupTask {
	String getHandle();

	void setHandle(String value);

	String getDefinition();

	void setDefinition(String value);
}
