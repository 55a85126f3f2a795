/*
 * Routes credential lookups and stores to one of two wrapped providers, picked by the requestor
 * type that RequestorTypeProvidingAuthenticationStrategy has put in a thread-local during its
 * select call. SERVER goes to the first provider and PROXY to the second. When no type is set, the
 * chained behaviour of ChainedCredentialsProvider is used instead.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.net.Authenticator;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

public class RequestorTypeCredentialsProvider extends ChainedCredentialsProvider {

	/**
	 * Marker that select returns when no requestor type is set. It is compared by identity, so it
	 * stays distinct from null, which select returns only if getFirst or getSecond returns null.
	 */
	private static final Object UNKNOWN = new Object();

	public RequestorTypeCredentialsProvider(CredentialsProvider serverProvider, CredentialsProvider proxyProvider) {
		super(serverProvider, proxyProvider);
	}

	@Override
	public void setCredentials(final AuthScope authscope, final Credentials credentials) {
		// If no provider is selected, the credentials are dropped without error.
		Object selected = select();
		if (selected == null) {
			return;
		}
		if (selected == UNKNOWN) {
			super.setCredentials(authscope, credentials);
			return;
		}
		((CredentialsProvider) selected).setCredentials(authscope, credentials);
	}

	@Override
	public Credentials getCredentials(final AuthScope authscope) {
		Object selected = select();
		if (selected == null) {
			return null;
		}
		if (selected == UNKNOWN) {
			return super.getCredentials(authscope);
		}
		return ((CredentialsProvider) selected).getCredentials(authscope);
	}

	private Object select() {
		Authenticator.RequestorType currentRequestorType = RequestorTypeProvidingAuthenticationStrategy.getCurrentRequestorType();
		if (currentRequestorType == null) {
			// Called outside of an authentication selection; fall back to the
			// chained behaviour of the superclass.
			return UNKNOWN;
		}
		switch (currentRequestorType) {
		case SERVER:
			return getFirst();
		case PROXY:
			return getSecond();
		default:
			throw new IllegalArgumentException();
		}
	}

	CredentialsProvider getServerProvider() {
		return getFirst();
	}

	CredentialsProvider getProxyProvider() {
		return getSecond();
	}

}
