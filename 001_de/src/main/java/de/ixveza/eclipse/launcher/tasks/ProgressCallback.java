/*
 * Callback with empty progress and abort hooks, which subclasses override.
 */
package de.ixveza.eclipse.launcher.tasks;

public class ProgressCallback {

	public void progress(double percentage, String task) {
	}

	public void aborted() {
	}

}
