/*
 * As a JavaFX Task, asks the create-profile page to fetch active features periodically, doing
 * nothing when getPage returns null.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.pages.CreateProfilePage;

import javafx.concurrent.Task;

public class UpdateEclipseWizardTask extends Task<Void> {

	private Launcher launcher;

	public UpdateEclipseWizardTask(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	protected Void call() throws Exception {
		CreateProfilePage createPage = launcher.getPage(CreateProfilePage.class);
		if (createPage != null) {
			createPage.fetchActiveFeaturesPeriodically();
		}
		return null;
	}
}
