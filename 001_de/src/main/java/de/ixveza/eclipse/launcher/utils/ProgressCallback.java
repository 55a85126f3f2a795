/*
 * Progress callback whose progress hook does nothing; cancel is final and always routes through
 * the overridable aborted().
 */
package de.ixveza.eclipse.launcher.utils;

public class ProgressCallback extends Cancelable.Impl {

	public void progress(double percentage, String task) {
	}

	public void aborted() {
		super.cancel();
	}

	@Override
	public final void cancel() {
		aborted();
	}
}
