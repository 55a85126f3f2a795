package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.model.ProfilesTab;
import de.ixveza.eclipse.launcher.pages.handler.BrowseHandler;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.ChooserHandler;
import de.ixveza.eclipse.launcher.pages.handler.createProfilePage.SelectProfileHandler;
import de.ixveza.eclipse.launcher.utils.EclipseChooserConfiguration;

import java.util.logging.Level;

import javafx.concurrent.Task;

public class CreateProfilePage extends Page<CreateProfilePage> {

	/** The features are fetched again every five minutes, like the profile list. */
	private static final long FEATURES_FETCH_PERIOD = 1000 * 60 * 5;

	private Page<?> cancelPage;

	private Task<Void> fetchFeaturesTask;

	public void setCancelPage(Page<?> cancelPage) {
		this.cancelPage = cancelPage;
	}

	/**
	 * The tab a profile created from here goes to; it is handed to the page that creates it.
	 */
	public void setTab(ProfilesTab tab) {
		getLauncher().getPage(CreateEditInstallPage.class).setTab(tab);
	}

	/**
	 * Fetches the active features into the model, waiting for the server's answer; a failure
	 * keeps the features fetched before.
	 */
	public void fetchActiveFeaturesAtUiThread() {
		try {
			getLauncher().getRequestFactory().createFetchAllActiveFeaturesRequest().execute();
		} catch (Exception e) {
			getLauncher().log(Level.WARNING, "Could not fetch the active features.", e);
		}
	}

	/**
	 * Starts fetching the active features in the background, now and then periodically; a fetch
	 * that is already running is kept.
	 */
	public synchronized void fetchActiveFeaturesPeriodically() {
		if (fetchFeaturesTask == null || fetchFeaturesTask.isDone()) {
			fetchFeaturesTask = new Task<Void>() {
				@Override
				protected Void call() throws Exception {
					while (!isCancelled()) {
						fetchActiveFeaturesAtUiThread();
						Thread.sleep(FEATURES_FETCH_PERIOD);
					}
					return null;
				}
			};
			getLauncher().start(fetchFeaturesTask);
		}
	}

	@Override
	public void init() {
		super.init();

		registerHandlers();
	}

	private void registerHandlers() {
		registerAction("browse", new BrowseHandler());
		// cancelPage is read at init time, so setCancelPage must be called first or the handler
		// gets null.
		registerAction("cancel", new CancelHandler(cancelPage));
		registerAction("filechooser", new ChooserHandler(new EclipseChooserConfiguration()));

		registerAction("next", new SelectProfileHandler());
	}
}
