/*
 * Runs a Runnable or Callable so that any Exception it throws is caught and passed to onError
 * instead of propagating. A single static default handler, set through setDefaultOnError, receives
 * these errors for every instance; without one they are logged as warnings.
 */
package de.ixveza.eclipse.launcher.utils;

import java.util.concurrent.Callable;
import java.util.logging.Level;

public abstract class Optional implements Runnable {
    private static Optional defaultOnError;

    public static void setDefaultOnError(Optional defaultOnError) {
        Optional.defaultOnError = defaultOnError;
    }

    protected static Optional getDefaultOnError() {
        return defaultOnError;
    }

    public void onError(Exception error) {
        // Checking against this stops the default handler from forwarding to itself endlessly.
        if ((defaultOnError != null) && (defaultOnError != this)) {
            defaultOnError.onError(error);
        } else {
            LogManager.get().log(Level.WARNING, "Failed to run {0}: {1}", Optional.this, error);
        }
    }

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Exception ex) {
            onError(ex);
        }
    }

    protected abstract void safeRun() throws Exception;

    /**
     * Plain Runnables are wrapped so that their exceptions also reach onError.
     */
    public static void run(final Runnable optional) {
        if (optional instanceof Optional) {
            run((Optional) optional);
        } else {
            run(new Optional() {
                @Override
                protected void safeRun() throws Exception {
                    optional.run();
                }
            });
        }
    }

    public static <T> T run(final Callable<T> optional) {
        final Value<T> value = new Value<T>();
        run(new Optional() {
            @Override
            protected void safeRun() throws Exception {
                // If call throws, set is skipped and the error goes to onError before get is
                // reached.
                value.set(optional.call());
            }
        });
        return value.get();
    }

    public static void run(Optional optional) {
        optional.run();
    }
}
