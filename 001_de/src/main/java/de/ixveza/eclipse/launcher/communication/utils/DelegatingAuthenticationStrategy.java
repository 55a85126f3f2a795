/*
 * Wraps an Apache HttpClient authentication strategy so a subclass can change one step of
 * challenge handling (detecting, parsing, choosing an option or reporting the outcome) while the
 * other steps keep the wrapped strategy's behaviour.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * Hands every call on to the delegate; subclasses override what they add to it.
 */
public class DelegatingAuthenticationStrategy implements AuthenticationStrategy {

	/**
	 * Set only in the constructor; every method reads it and none replaces it.
	 */
	private final AuthenticationStrategy delegate;

	/**
	 * Null is stored as given, and each method then throws NullPointerException when first called.
	 */
	public DelegatingAuthenticationStrategy(final AuthenticationStrategy delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean isAuthenticationRequested(HttpHost authhost, HttpResponse response, HttpContext context) {
		return delegate.isAuthenticationRequested(authhost, response, context);
	}

	@Override
	public Map<String, Header> getChallenges(HttpHost authhost, HttpResponse response, HttpContext context)
			throws MalformedChallengeException {
		// A MalformedChallengeException from the delegate reaches the caller unchanged.
		return delegate.getChallenges(authhost, response, context);
	}

	@Override
	public Queue<AuthOption> select(Map<String, Header> challenges, HttpHost authhost, HttpResponse response,
			HttpContext context) throws MalformedChallengeException {
		return delegate.select(challenges, authhost, response, context);
	}

	@Override
	public void authSucceeded(HttpHost authhost, AuthScheme authScheme, HttpContext context) {
		// A subclass overriding this should still call super, or the delegate never learns of the
		// success.
		delegate.authSucceeded(authhost, authScheme, context);
	}

	@Override
	public void authFailed(HttpHost authhost, AuthScheme authScheme, HttpContext context) {
		delegate.authFailed(authhost, authScheme, context);
	}

}
