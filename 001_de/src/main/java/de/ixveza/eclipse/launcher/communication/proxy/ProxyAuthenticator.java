package de.ixveza.eclipse.launcher.communication.proxy;

import de.ixveza.eclipse.launcher.ApplicationInterface;
import de.ixveza.eclipse.launcher.model.Model;
import de.ixveza.eclipse.launcher.model.ProxyCredentials;
import de.ixveza.eclipse.launcher.utils.HttpUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.logging.Level;

/**
 * Answers only proxy challenges, from the credentials held in the model. When none match, it asks
 * the subclass to prompt once and then looks again.
 */
public abstract class ProxyAuthenticator extends Authenticator {

	/**
	 * The actual proxy connection being tested may be true several times when
	 * trying to connect with a failed authentication or when the authentication
	 * succeeded. In order to be able to mark those tries we need to link them
	 * to the actual connection.
	 */
	public class ProxyConnectionFeedback implements Closeable{
		
		/**
		 * Set by getPasswordAuthentication so that authenticationFailure removes exactly the pair
		 * that was sent.
		 */
		public ProxyCredentials credentials;
		private String requestRealm;
		private CountDownLatch connectionLatch;

		public void authenticationFailure() {
			// Only the thread that opened this feedback, and only while it is open, may report a
			// failure.
			if (proxyConnectionFeedback.get() == this) {
				// credentials are not correct therefore remove it, in case another pair is producing valid success
				List<ProxyCredentials> proxyCredentials = model.getProxyContext().getCredentials();
				proxyCredentials.remove(credentials);
			} else {
				throw new IllegalStateException(
						"Trying to give feedback from different thread or for closed feedback.");
			}
		}
		
		@Override
		public void close() throws IOException {
			// Releasing the latch lets the next openConnectionFeedback, in any thread, proceed.
			// Clearing the thread-local lets this thread open again.
			if (proxyConnectionFeedback.get() == this) {
				connectionLatch.countDown();
				proxyConnectionFeedback.set(null);
			} else {
				throw new IllegalStateException(
						"Trying to close feedback from different thread.");
			}
		}

		public String getRequestRealm() {
			return requestRealm;
		}

		public void setRequestRealm(String requestRealm) {
			this.requestRealm = requestRealm;
		}

	}
	/**
	 * Per thread, so a challenge only feeds back into the connection opened by the same thread.
	 */
	private ThreadLocal<ProxyConnectionFeedback> proxyConnectionFeedback = new ThreadLocal<>();
	
	private Model model;
	private ApplicationInterface application;
	/**
	 * Starts at zero so the first openConnectionFeedback does not wait.
	 */
	private CountDownLatch checkingConnectionLatch = new CountDownLatch(0);
	private final Object openLock = new Object();
	

	protected ProxyAuthenticator(ApplicationInterface application) {
		super();
		setApplication(application);
		model = application.getModel();
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		RequestorType req = this.getRequestorType();
		// Server challenges are never answered here.
		if (req.equals(RequestorType.PROXY)) {
			ProxyConnectionFeedback feedback = proxyConnectionFeedback.get();
			if (feedback != null) {
				feedback.setRequestRealm(getRequestingPrompt());
			}
			ProxyCredentials proxyCredentials;
			proxyCredentials = findRequestingProxyCredentials();
			if (proxyCredentials == null) {
				// Blocks until the user has answered. The lookup below is repeated because the
				// prompt adds to the list.
				promtUserForCredentials();
			}
			List<ProxyCredentials> credentials = model.getProxyContext().getCredentials();
			proxyCredentials = findProxyCredentials(credentials, getRequestingHost(), getRequestingPort(), getRequestingPrompt());
			if (proxyCredentials == null ) {
				// Null lets the connection go on without proxy credentials.
				return null;
			} else {
				if (feedback != null) {
					feedback.credentials = proxyCredentials;
				}
				return newAuthenticationFromCredentials(proxyCredentials);
			}
		} else {
			return null;
		}
	}

	public static PasswordAuthentication newAuthenticationFromCredentials(ProxyCredentials proxyCredentials) {
		return new PasswordAuthentication(proxyCredentials.getUsername(), proxyCredentials.getPassword().toCharArray());
	}

	protected abstract void promtUserForCredentials();

	/**
	 * Returns the stored credentials matching the current challenge, or null.
	 */
	public ProxyCredentials findRequestingProxyCredentials() {
		List<ProxyCredentials> proxyCredentials = model.getProxyContext().getCredentials();
		String prompt = getRequestingPrompt();
		String host = getRequestingHost();
		int port = getRequestingPort();
		return findProxyCredentials(proxyCredentials, host, port, prompt);
	}

	public static ProxyCredentials findProxyCredentials(List<ProxyCredentials> proxyCredentials, String host, int port, String prompt) {
		// Lookup order: exact identity first, then a prefix match only for a prompt-less
		// challenge. Entries without username or password are skipped, a null list gives null, and
		// the first match in list order wins.
		if (host.equals(prompt)) {
			// on true proxy challenges, the prompt is equal to the realm it seems
			prompt = null;
		}
		String identity = HttpUtils.getIdentity(host, port, prompt);
		if (proxyCredentials != null) {
			boolean isWildcardPrompt = prompt == null;
			// first we try the exact match
			for (ProxyCredentials credentials : proxyCredentials) {
				if (credentials.getProxy().equals(identity) && credentials.getUsername() != null && credentials.getPassword() != null) {
					return credentials;
				}
			}
			// if no prompt has been given we retry with less specific match
			if (isWildcardPrompt) {
				for (ProxyCredentials credentials : proxyCredentials) {
					if (credentials.getProxy().startsWith(identity) && credentials.getUsername() != null && credentials.getPassword() != null) {
						return credentials;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 *  Directly sets the proxy credential dependent on the proxy host, port and realm determined from one of the challenges. 
	 */
	public void setProxyCredentials(String identity, String username, String password) {
		ProxyCredentials credentials = new ProxyCredentials();
		credentials.setProxy(identity);
		credentials.setUsername(username);
		credentials.setPassword(password);
		// Appends without replacing; an older entry for the same identity is found first.
		model.getProxyContext().getCredentials().add(credentials);
		
	}

	/**
	 * Sets the credentials for the proxy host and port (no realm) in the list: an entry of the same
	 * identity gets the new username and password, otherwise a new entry is added.
	 */
	public static ProxyCredentials setProxyCredentials(List<ProxyCredentials> proxyCredentials, String host, int port, String username, String password) {
		String identity = HttpUtils.getIdentity(host, port, null);
		ProxyCredentials credentials = null;
		for (ProxyCredentials existing : proxyCredentials) {
			if (identity.equals(existing.getProxy())) {
				credentials = existing;
				break;
			}
		}
		if (credentials == null) {
			credentials = new ProxyCredentials();
			credentials.setProxy(identity);
			proxyCredentials.add(credentials);
		}
		credentials.setUsername(username);
		credentials.setPassword(password);
		return credentials;
	}

	/**
	 * Serialises connection checks: waits until the previous feedback is closed, then installs a
	 * new latch of count 1. Returns null if this thread already holds one or was interrupted.
	 */
	public ProxyConnectionFeedback openConnectionFeedback() {
		if (proxyConnectionFeedback.get() != null) {
			// already open by this thread: we abort
			return null;
		}
		RunnableFuture<Void> connectionLatchWait = new FutureTask<>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Holding the lock while awaiting makes queued threads each see the latch
				// installed by the one before.
				synchronized (openLock) {
					checkingConnectionLatch.await();
					checkingConnectionLatch = new CountDownLatch(1);	
				}
				return null;
			}
		});
		if (application.isUIThread()) {
			// we are on FX Thread: create background Task and wait for it
			try {
				application.start(connectionLatchWait, true).get();
			} catch (InterruptedException | ExecutionException e) {
				// Any failure is turned into the interrupt flag, which is handled below.
				getApplication().log(Level.FINE, "Interrupted while waiting for user credentials to be checked in connection.");
				Thread.currentThread().interrupt();			
			}
		} else {
			connectionLatchWait.run();
			try {
				connectionLatchWait.get();
			} catch (InterruptedException | ExecutionException e) {
				// Any failure is turned into the interrupt flag, which is handled below.
				Thread.currentThread().interrupt();
			}
		}
		// Thread.interrupted clears the flag, so it is set again before returning null.
		if (Thread.interrupted()) {
			Thread.currentThread().interrupt();
			return null;
		}
		ProxyConnectionFeedback feedback = new ProxyConnectionFeedback();
		proxyConnectionFeedback.set(feedback);
		// The feedback keeps the latch created for this open, so close releases exactly that one.
		feedback.connectionLatch = checkingConnectionLatch;
		return feedback;
	}

	public ApplicationInterface getApplication() {
		return application;
	}

	public void setApplication(ApplicationInterface application) {
		this.application = application;
	}

	

}
