/*
 * Extends login result callbacks with start, finish, cancel and flow-end notifications; the nested
 * adapter implements all six methods as no-ops, so callers override only the ones they need.
 */
package de.ixveza.eclipse.launcher.pages;

public interface LoginLifecycleHandler extends LoginResultHandler {

	void loginStarted();
	void loginFinished();
	void loginCancelled();
	void loginFlowEnded();
	public class LoginLifecycleAdapter implements LoginLifecycleHandler {
		@Override public void loginSuccess() {}
		@Override public void loginFailure() {}
		@Override public void loginStarted() { }
		@Override public void loginFinished() { }
		@Override public void loginCancelled() { }

		@Override public void loginFlowEnded() { }
	}
}
