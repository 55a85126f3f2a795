/*
 * Page offering reactivation of an account scheduled for deletion; on load it shows the number of
 * days left until the deletion date.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.model.Account;
import de.ixveza.eclipse.launcher.pages.handler.AccountHandler;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Future;
import java.util.logging.Level;

public class AccountReactivatePage extends Page<AccountReactivatePage> {

	public AccountReactivatePage() {
		//legal
		registerAction("legal", new OpenLegalHandler());
		//account
		registerAction("account", new AccountHandler());
	}

	@Override
	public void onLoad() {
		try {
			Account account = getLauncher().getModel().getSession().getAccount();
			LocalDate now = LocalDate.now();
			// Days from today to the delete date, e.g. today the 1st and deletion on the 11th give
			// 10; a past date gives a negative count.
			long accountDeletionCountdown = ChronoUnit.DAYS.between(now, account.getDeleteDate());
			executeScript("$('#deleteCounter').text('" + accountDeletionCountdown + "')");
		} catch (Exception e) {
			getLauncher().log(Level.SEVERE, "Error at AccountReactivatePage", e);
		}
		super.onLoad();
	}
	
	
	@Override
	public Future<? extends Page<?>> activate() {	
		return super.activate();
	}

	
	
}
