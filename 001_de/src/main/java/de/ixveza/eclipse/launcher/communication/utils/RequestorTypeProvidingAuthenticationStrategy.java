/*
 * Wraps an HttpClient authentication strategy so that, while its select call runs, the current
 * thread can read whether the target server or the proxy is being authenticated. The value lives
 * in a static ThreadLocal that select sets before delegating and restores afterwards.
 * getCurrentRequestorType exposes it to code reached from inside select, such as
 * RequestorTypeCredentialsProvider. Two shared instances cover SERVER and PROXY, using the stock
 * HttpClient strategies as delegates.
 */
package de.ixveza.eclipse.launcher.communication.utils;

import java.net.Authenticator;
import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.client.TargetAuthenticationStrategy;
import org.apache.http.protocol.HttpContext;

public class RequestorTypeProvidingAuthenticationStrategy extends DelegatingAuthenticationStrategy {

	/**
	 * Shared by all instances; it holds a type only while a select call is running on this thread
	 * and is null otherwise.
	 */
	private static final ThreadLocal<Authenticator.RequestorType> requestorTypes = new ThreadLocal<>();

	public static final RequestorTypeProvidingAuthenticationStrategy TARGET_INSTANCE = new RequestorTypeProvidingAuthenticationStrategy(
			Authenticator.RequestorType.SERVER);

	public static final RequestorTypeProvidingAuthenticationStrategy PROXY_INSTANCE = new RequestorTypeProvidingAuthenticationStrategy(
			Authenticator.RequestorType.PROXY);

	private final Authenticator.RequestorType requestorType;

	public RequestorTypeProvidingAuthenticationStrategy(final AuthenticationStrategy delegate, final Authenticator.RequestorType requestorType) {
		super(delegate);
		this.requestorType = requestorType;
	}

	public RequestorTypeProvidingAuthenticationStrategy(final Authenticator.RequestorType requestorType) {
		// SERVER gets TargetAuthenticationStrategy and PROXY gets ProxyAuthenticationStrategy; any
		// other type throws IllegalArgumentException.
		this(createDelegate(requestorType), requestorType);
	}

	/**
	 * Returns a shared instance rather than a new one; a null type fails with NullPointerException
	 * from the switch.
	 */
	public static RequestorTypeProvidingAuthenticationStrategy get(Authenticator.RequestorType requestorType) {
		switch (requestorType) {
		case SERVER:
			return TARGET_INSTANCE;
		case PROXY:
			return PROXY_INSTANCE;
		default:
			throw new IllegalArgumentException();
		}
	}

	private static AuthenticationStrategy createDelegate(Authenticator.RequestorType requestorType) {
		switch (requestorType) {
		case SERVER:
			return TargetAuthenticationStrategy.INSTANCE;
		case PROXY:
			return ProxyAuthenticationStrategy.INSTANCE;
		default:
			throw new IllegalArgumentException();
		}
	}

	public Authenticator.RequestorType getRequestorType() {
		return requestorType;
	}

	@Override
	public Queue<AuthOption> select(Map<String, Header> challenges, HttpHost authhost, HttpResponse response,
			HttpContext context) throws MalformedChallengeException {
		// We need to save and restore null values, because the
		// selection might occur nested.
		Authenticator.RequestorType oldValue = requestorTypes.get();
		requestorTypes.set(requestorType);
		try {
			return super.select(challenges, authhost, response, context);
		} finally {
			// Restoring the previous value, for example PROXY when a nested SERVER selection ends,
			// keeps the outer selection correct; remove clears the entry rather than storing null.
			if (oldValue == null) {
				requestorTypes.remove();
			} else {
				requestorTypes.set(oldValue);
			}
		}
	}

	public static Authenticator.RequestorType getCurrentRequestorType() {
		return requestorTypes.get();
	}

}
