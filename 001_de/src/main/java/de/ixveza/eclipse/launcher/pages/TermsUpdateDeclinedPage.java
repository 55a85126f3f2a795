/*
 * Page shown after updated terms were declined; on load it runs the base logic first, then writes
 * the days remaining until the account's delete date into the #deleteDate element.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.pages.handler.licensePage.TermsUpdatedHandler;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Future;

public class TermsUpdateDeclinedPage extends Page<TermsUpdateDeclinedPage>{

	
	public TermsUpdateDeclinedPage() {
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
		LocalDate delete = getLauncher().getModel().getSession().getAccount().getDeleteDate();
		// Counts whole days from today, so a delete date 14 days ahead shows 14.
		long accountDeletionCountdown = ChronoUnit.DAYS.between(LocalDate.now(), delete);
		executeScript("$('#deleteDate').text('" + accountDeletionCountdown + "')");
	}
		
}
