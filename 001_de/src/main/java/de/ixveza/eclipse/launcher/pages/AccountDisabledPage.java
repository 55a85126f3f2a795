/*
 * Page shown for a disabled account: it wires the legal and account actions and, on load, writes
 * the account's formatted deletion date into the #deleteDate element before running the base load
 * logic.
 */
package de.ixveza.eclipse.launcher.pages;

import de.ixveza.eclipse.launcher.model.Account;
import de.ixveza.eclipse.launcher.pages.handler.AccountHandler;
import de.ixveza.eclipse.launcher.utils.DateUtils;

import java.util.concurrent.Future;

public class AccountDisabledPage extends Page<AccountDisabledPage>{

	
	public AccountDisabledPage() {
		//legal
		registerAction("legal", new OpenLegalHandler());
		//account
		registerAction("account", new AccountHandler());
	}

	@Override
	public void onLoad() {
		Account account = getLauncher().getModel().getSession().getAccount();
		String formatted = account.getDeleteDate().format(DateUtils.DATE_FORMATTER);
		executeScript("$('#deleteDate').text('" + formatted + "')");	
		super.onLoad();
	}
	
	@Override
	public Future<? extends Page<?>> activate() {
		return super.activate();
	}
		
}
