/*
 * Getters and store methods for the session's email, password, logged-in flag and token.
 */
package de.ixveza.eclipse.launcher;

public interface SessionContext {

	String getSessionEmail();
	
	void storeSessionEmail(String email);
	
	void storeSessionPassword(String password);

	String getSessionPassword();
	
	void storeSessionLoggedIn(boolean loggedIn);
	
	boolean isSessionLoggedIn();

	String getSessionToken();
	
	void storeSessionToken(String token);
	
}
