/*
 * Wraps plain Runnables and Callables as EclipseOptional instances and runs them through
 * Optional.run; onError sends errors to the registered default handler, or logs them as a warning
 * when this is that handler.
 */
package de.ixveza.eclipse.launcher.oomph.util;

import de.ixveza.eclipse.launcher.utils.Optional;
import de.ixveza.eclipse.launcher.utils.Value;

import java.util.concurrent.Callable;

public abstract class EclipseOptional extends Optional {
	static {
		// Installs a do-nothing instance as the default handler when this class is initialized.
		setDefaultOnError(new EclipseOptional() {
			@Override
			protected void safeRun() throws Exception {
				// ignore
			}
		});
	}

	@Override
	public void onError(Exception ex) {
		Optional defaultOnError = getDefaultOnError();
		// Comparing with this keeps the default handler from delegating to itself forever; it logs
		// instead.
		if (defaultOnError != null && defaultOnError != this) {
			defaultOnError.onError(ex);
		} else {
			LogHelper.create(this).log().warning("Failed to run {0}: {1}", this, ex);
		}
	}

	public static void run(Runnable optional) {
		if (optional instanceof Optional) {
			run((Optional) optional);
		} else {
			run(new EclipseOptional() {
				@Override
				protected void safeRun() throws Exception {
					optional.run();
				}
			});
		}
	}

	public static <T> T run(Callable<T> optional) {
		final Value<T> value = new Value<T>();

		run(new EclipseOptional() {
			@Override
			protected void safeRun() throws Exception {
				// The result is set only when call() returns normally.
				value.set(optional.call());
			}
		});

		return value.get();
	}

	public static void run(EclipseOptional optional) {
		Optional.run(optional);
	}
}
