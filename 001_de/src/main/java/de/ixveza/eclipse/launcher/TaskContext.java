/*
 * Reports whether the caller is on the UI thread, and starts a runnable, returning it.
 */
package de.ixveza.eclipse.launcher;

public interface TaskContext {

	boolean isUIThread();
	
	<R extends Runnable> R start(R runnable, boolean forked);
	
}
