/*
 * Asks the launcher's user for proxy credentials when the base authenticator finds none stored for
 * a proxy challenge. It starts a ProxyAuthenticationTask for that challenge and blocks until the
 * task's prompt latch is released, after which the base class reads the credentials list again.
 */
package de.ixveza.eclipse.launcher.communication.proxy;

import de.ixveza.eclipse.launcher.Launcher;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class UIProxyAuthenticator extends ProxyAuthenticator {
	
	
	private static UIProxyAuthenticator instance;

	public UIProxyAuthenticator(Launcher launcher) {
		super(launcher);
	}
	
	/**
	 * Returns the first instance created; the launcher passed to any later call is ignored.
	 */
	public static UIProxyAuthenticator getInstance(Launcher launcher) {
		if (instance == null) {
			instance = new UIProxyAuthenticator(launcher);
		}
		return instance;
	}

	@Override
	protected void promtUserForCredentials() {
		if (getApplication() instanceof Launcher) {
			Launcher launcher = (Launcher) this.getApplication();
			ProxyAuthenticationTask authenticate = new ProxyAuthenticationTask(this,getRequestingHost(),getRequestingPort(),getRequestingPrompt(),getRequestingScheme(), launcher);
			// Checked after the task is built but before it is started, so an unprepared launcher
			// never shows the prompt.
			if (!launcher.isModulesPrepared()) {
				throw new IllegalStateException("Checking for proxy credentials while Launcher was not properly initialised.");
			}
			launcher.start(authenticate, true);
			Task<Void> proxyLatchWait = new Task<Void>() {
				@Override
				public Void call() {
					try {
						authenticate.getPromptLatch().await();
					} catch (InterruptedException e) {
						// An interrupt ends the wait early with the flag restored, so the base
						// class may look up credentials that were never entered.
						UIProxyAuthenticator.this.getApplication().log(Level.WARNING, "Interrupted while waitung for user to authenticate to proxy");
						Thread.currentThread().interrupt();	
					}
					return null;
				}
			};
			// On the FX thread the wait runs as a started task, and get() keeps this method from
			// returning until the latch opens; on other threads the wait runs inline.
			if (Platform.isFxApplicationThread()) {
				try {
					launcher.start(proxyLatchWait, true).get();
				} catch (InterruptedException | ExecutionException  e) {
					throw new RuntimeException(e);
				}
			} else {
				proxyLatchWait.run();
			}
		}
	}

}
