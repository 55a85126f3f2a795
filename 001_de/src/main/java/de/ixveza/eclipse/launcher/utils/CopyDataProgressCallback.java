package de.ixveza.eclipse.launcher.utils;

/**
 * Custom ProgressCallback which can execute a delegate ProgressCallback on each progress callback.
 */
public class CopyDataProgressCallback extends ProgressCallback {

	private ProgressCallback delegate;

	public CopyDataProgressCallback() {
	}

	public CopyDataProgressCallback(ProgressCallback delegate) {
		this.delegate = delegate;
	}

	/**
	 * Forwards percentage and task to this callback first, then to the delegate when one is set.
	 */
	public void progress(double percentage, long currentSize, long totalSize, String task) {
		super.progress(percentage, task);
		if (delegate != null) {
			delegate.progress(percentage, task);
		}
	}
	
}
