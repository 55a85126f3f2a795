package de.ixveza.eclipse.launcher.communication;

/**
 * The server's answer to an OAuth login request: the address to open in the browser and the state
 * with which the launcher then waits for the login to finish.
 */
public class OAuthRedirectInfo {

	private final String redirectUri;
	private final String state;

	public OAuthRedirectInfo(String redirectUri, String state) {
		this.redirectUri = redirectUri;
		this.state = state;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getState() {
		return state;
	}
}
