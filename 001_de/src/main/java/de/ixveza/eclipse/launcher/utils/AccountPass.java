/*
 * Hands out a fixed character array, giving every caller a fresh copy of its own.
 */
package de.ixveza.eclipse.launcher.utils;

public class AccountPass {
	private static final char[] ACCOUNT_PASS  = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

	public static char[] getAccountPass() {
		char[] accountPass = new char[ACCOUNT_PASS.length];
		// Copying keeps callers from altering the shared static array.
		System.arraycopy(ACCOUNT_PASS, 0, accountPass, 0, ACCOUNT_PASS.length);
		return accountPass;

	}

}
