package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.BrowseHandler;
import de.ixveza.eclipse.launcher.pages.handler.CancelHandler;
import de.ixveza.eclipse.launcher.pages.handler.ChooserHandler;
import de.ixveza.eclipse.launcher.pages.handler.createProfilePage.SelectProfileHandler;
import de.ixveza.eclipse.launcher.utils.EclipseChooserConfiguration;

public class CreateProfilePage extends Page<CreateProfilePage> {

	private Page<?> cancelPage;

	public void setCancelPage(Page<?> cancelPage) {
		this.cancelPage = cancelPage;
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
