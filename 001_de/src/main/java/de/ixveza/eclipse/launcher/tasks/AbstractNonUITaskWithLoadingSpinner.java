/*
 * Runs doWork with the launcher showing a waiting cursor, and restores the default cursor in
 * finally so the cursor resets even when doWork throws.
 */
package de.ixveza.eclipse.launcher.tasks;

import de.ixveza.eclipse.launcher.Launcher;

public abstract class AbstractNonUITaskWithLoadingSpinner implements Runnable {

    private Launcher launcher;

    public AbstractNonUITaskWithLoadingSpinner(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public void run() {
        try {
            launcher.waitingCursor();
            doWork();
        } finally {
            launcher.defaultCursor();
        }
    }

    protected abstract void doWork();
}
