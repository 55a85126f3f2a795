/*
 * Page announcing updated terms; after the base load it shows the account's disable date,
 * formatted with DateUtils.DATE_FORMATTER, as the latest date to accept them.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.licensePage.TermsUpdatedHandler;
import de.ixveza.eclipse.launcher.utils.DateUtils;

import java.time.LocalDate;
import java.util.concurrent.Future;

public class TermsUpdatedPage extends Page<TermsUpdatedPage>{

	
	public TermsUpdatedPage() {
		//legal
		registerAction("legal", new OpenLegalHandler());
		//terms update
		registerAction("termsUpdate", new TermsUpdatedHandler());
	}

	@Override
	public Future<? extends Page<?>> activate() {
		return super.activate();
	}

	@Override
	public void onLoad() {
		super.onLoad();
		LocalDate disable = getLauncher().getModel().getSession().getAccount().getDisabledDate();
		// Without a disable date on the account, the shown deadline is derived from today instead.
		if (disable == null) {
			disable = LocalDate.now().plusDays(30); // fall back to 30 days from now
		}
		String format = DateUtils.DATE_FORMATTER.format(disable);
		executeScript("$('#latestAcceptDate').text('" + format + "')");
	}
		
}
