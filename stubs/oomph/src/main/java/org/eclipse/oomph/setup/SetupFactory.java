// Stand-in for Eclipse Oomph: only what the project calls.
package org.eclipse.oomph.setup;

import org.eclipse.emf.ecore.EFactory;

public interface SetupFactory extends EFactory {
	SetupFactory eINSTANCE = (SetupFactory)SetupPackage.eINSTANCE.getEFactoryInstance();

	CompoundTask createCompoundTask(String name);

	EclipseIniTask createEclipseIniTask();

	PreferenceTask createPreferenceTask();

	ResourceCopyTask createResourceCopyTask();

	VariableTask createVariableTask();

	Product createProduct();

	ProductVersion createProductVersion();

	Project createProject();

	Stream createStream();

	Installation createInstallation();

	InstallationTask createInstallationTask();

	Workspace createWorkspace();

	WorkspaceTask createWorkspaceTask();

	User createUser();
}
