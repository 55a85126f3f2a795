/*
 * FutureTask whose callable does nothing and yields null, so running it only completes the future.
 */
package de.ixveza.eclipse.launcher.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class NullTask extends FutureTask<Void> {

	public NullTask() {
		super(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				return null;
			}
		});
	}

}
