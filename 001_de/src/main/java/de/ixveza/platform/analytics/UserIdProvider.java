package de.ixveza.platform.analytics;

/**
 * Supplies the local user's identifier and, if known, the user's email.
 */
public interface UserIdProvider {

	String localUserIdentifier();

	String localUserEmail();

}
