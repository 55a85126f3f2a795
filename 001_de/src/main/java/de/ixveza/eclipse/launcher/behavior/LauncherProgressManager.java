/*
 * Combines several progress sources into one global progress bar and label for the launcher UI.
 * Each registered callback keeps its highest percentage and its latest non-empty task, and reports
 * only while it is still in the shared active list. Registration and completion both take a
 * snapshot that freezes the current combined value as a base. Later progress only fills the
 * remaining range, so the bar does not jump back when sources come or go. Spinner-only callbacks
 * supply a label but add nothing to the percentage. All list access goes through one static
 * monitor.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.JavascriptBridge;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;

import java.util.ArrayList;
import java.util.List;

public class LauncherProgressManager {
    public enum ProgressPriority {
        /**
         * Powers of two: 2, 8, 32, 128 and 512.
         */
        LOWEST(1 << 1), LOW(1 << 3), MEDIUM(1 << 5), HIGH(1 << 7), HIGHEST(1 << 9);

        private int numericValue;

        ProgressPriority(int numericValue) {
            this.numericValue = numericValue;
        }

        public int getNumericValue() {
            return numericValue;
        }
    }

    public class LauncherUIProgressCallback extends ProgressCallback {

        private int priority;
        /**
         * lastSnapshot holds this callback's percentage at the last snapshot; only progress beyond
         * it counts toward the combined value.
         */
        private double percentage, lastSnapshot;
        private String task;
        private boolean spinnerOnly;

        public LauncherUIProgressCallback(int priority, boolean spinnerOnly) {
            super();
            this.priority = priority;
            this.spinnerOnly = spinnerOnly;
            this.percentage = 0d;
            this.lastSnapshot = 0d;
            this.task = ""; //$NON-NLS-1$
        }

        @Override
        public final void progress(double percentage, String task) {
            // Keeps the maximum, so a lower report never moves this source backwards.
            this.percentage = this.percentage < percentage ? percentage : this.percentage;

            // A blank task never replaces an existing label, but any task replaces a blank one.
            if (isEmptyString(this.task) || !isEmptyString(task))
                this.task = task;

            super.progress(percentage, task);

            // Callbacks already removed as finished stop reporting here.
            synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
                if (getActiveProgressCallbacks().contains(this))
                    reportProgress(this);
            }
        }

        @Override
        public String toString() {
            return isEmptyString(this.task) ? "<No Message>" : this.task; //$NON-NLS-1$
        }

        private boolean isEmptyString(String toCheck) {
            return toCheck == null || "".equals(toCheck); //$NON-NLS-1$
        }

    }

    /**
     * The monitor is static, so it is shared by every manager instance.
     */
    private static final Object ACTIVE_PROGRESS_CALLBACKS_MONITOR = new Object();
    private List<LauncherUIProgressCallback> activeProgressCallbacks;
    private Launcher launcher;
    private double progressBase;

    public LauncherProgressManager(Launcher launcher) {
        progressBase = 0d;
        this.launcher = launcher;
    }

    private List<LauncherUIProgressCallback> getActiveProgressCallbacks() {

        synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
            if (activeProgressCallbacks == null) {
                activeProgressCallbacks = new ArrayList<LauncherUIProgressCallback>();
            }
        }

        return activeProgressCallbacks;
    }

    public LauncherUIProgressCallback registerProgressForLauncherUI(int priority, boolean spinnerOnly) {

        LauncherUIProgressCallback launcherUIProgressCallback = new LauncherUIProgressCallback(priority, spinnerOnly);

        synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
            // Snapshotting before adding freezes the progress shown so far, so a new source at 0
            // cannot pull the bar down.
            snapshotBase();
            getActiveProgressCallbacks().add(launcherUIProgressCallback);
        }

        return launcherUIProgressCallback;
    }

    public LauncherUIProgressCallback registerProgressForLauncherUI(ProgressPriority priority) {
        return registerProgressForLauncherUI(priority, false);
    }

    public LauncherUIProgressCallback registerProgressForLauncherUI(int priority) {
        return registerProgressForLauncherUI(priority, false);
    }

    public LauncherUIProgressCallback registerProgressForLauncherUI(ProgressPriority priority, boolean spinnerOnly) {
        return registerProgressForLauncherUI(priority.getNumericValue(), spinnerOnly);
    }

    private void snapshotBase() {
        synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
            progressBase = combineProgress();
            for (LauncherUIProgressCallback uiProgressCallback : getActiveProgressCallbacks())
                uiProgressCallback.lastSnapshot = uiProgressCallback.percentage;
        }
    }

    /**
     * Returns 0 when no non-spinner callbacks are active, or when all of them have a snapshot of
     * 1.
     */
    public double combineProgress() {
        synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
            List<LauncherUIProgressCallback> progressCallbacks = getActiveProgressCallbacks();

            double totalCurrent = 0d, totalMax = 0d;
            for (LauncherUIProgressCallback uiProgressCallback : progressCallbacks) {
                if (uiProgressCallback.spinnerOnly)
                    continue;

                // Each source contributes its growth since the snapshot, weighed against the range
                // it still had left.
                totalCurrent += uiProgressCallback.percentage - uiProgressCallback.lastSnapshot;
                totalMax += 1d - uiProgressCallback.lastSnapshot;
            }

            if (totalMax == 0d)
                return 0d;

            // With base 0.5, source A at snapshot 0.5 now 0.75 and source B at snapshot 0 now
            // 0.25, the sum of growth is 0.5 and the sum of remaining ranges is 1.5. The result is
            // 0.5 + (0.5 / 1.5) * 0.5 ≈ 0.667.
            return progressBase + totalCurrent / totalMax * (1d - progressBase);
        }
    }

    /**
     * Picks a label from non-spinner callbacks ahead of spinner-only ones, and the highest
     * priority within the same kind. On a tie the earlier callback wins. Returns "" if every task
     * is blank.
     */
    public String getCurrentTaskLabel() {
        String maxLabel = ""; //$NON-NLS-1$
        int maxPrio = Integer.MIN_VALUE;
        boolean maxSpinnerOnly = true;

        synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
            for (LauncherUIProgressCallback progressCallback : getActiveProgressCallbacks()) {
                if (progressCallback.task == null || "".equals(progressCallback.task.trim())) //$NON-NLS-1$
                    continue;

                if (maxSpinnerOnly == progressCallback.spinnerOnly) {
                    if (progressCallback.priority > maxPrio) {
                        maxPrio = progressCallback.priority;
                        maxLabel = progressCallback.task;
                    }
                }

                else if (maxSpinnerOnly && !progressCallback.spinnerOnly) {
                    // The first non-spinner label replaces any spinner label whatever its
                    // priority, and from then on only non-spinner callbacks compete.
                    maxPrio = progressCallback.priority;
                    maxLabel = progressCallback.task;
                    maxSpinnerOnly = false;
                }
            }
        }
        return maxLabel;
    }

    private void reportProgress(LauncherUIProgressCallback launcherUIProgressCallback) {

        // The label and combined value are taken before a finished callback is removed, so its own
        // final state is what gets shown.
        String currentTaskLabel = getCurrentTaskLabel();
        double combinedProgress = combineProgress();
        LauncherUIProgressCallback stillActiveSpinningWhileCombinedFinished;

        if (progressFinished(launcherUIProgressCallback.percentage)) {
            synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
                snapshotBase();
                getActiveProgressCallbacks().remove(launcherUIProgressCallback);
                // Once the last source is gone, the bar is forced to full instead of using the 0
                // that combineProgress would return.
                if (getActiveProgressCallbacks().isEmpty()) {
                    combinedProgress = 1d;
                }

                stillActiveSpinningWhileCombinedFinished = isCombinedFinishedButSpinningStillActive(combinedProgress);
                if (stillActiveSpinningWhileCombinedFinished != null) {
                    // If the bar would read full while a spinner is still active, that spinner's
                    // state is reported instead. The nested lock is allowed because Java monitors
                    // are reentrant.
                    reportProgress(stillActiveSpinningWhileCombinedFinished);
                    return;
                }
            }
        }

        showProgress(currentTaskLabel, combinedProgress);
    }

    private LauncherUIProgressCallback isCombinedFinishedButSpinningStillActive(double combinedProgress) {
        if (progressFinished(combinedProgress)) {
            synchronized (ACTIVE_PROGRESS_CALLBACKS_MONITOR) {
                for (LauncherUIProgressCallback activeCallback : getActiveProgressCallbacks()) {
                    if (activeCallback.spinnerOnly)
                        return activeCallback;
                }
            }
        }

        return null;
    }

    /**
     * Any value within 0.0001 of 1, or above 1, counts as done: for example 0.99995 is finished.
     */
    private boolean progressFinished(double progress) {
        return 1d - progress < 0.0001d || progress > 1d;
    }

    private void showProgress(final String message, final double percentage) {
        showProgress(message, percentage, -1);
    }

    private void showProgress(final String message, final double percentage, final int animationDuration) {
        // NaN passes this check, because both comparisons are false for it.
        if (percentage > 1d || percentage < 0d)
            throw new IllegalArgumentException("progress must be between 0 and 1 (inclusive)"); //$NON-NLS-1$

        launcher.start(new Runnable() {

            @Override
            public void run() {

                // For NaN, the script is called without a percentage argument, so only the label
                // and the animation duration are passed.
                if (!Double.isNaN(percentage)) {
                    String script = "showGlobalProgress('" + JavascriptBridge.escapeSingleQuote(message) + "', " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + animationDuration + ", " + percentage + ");"; //$NON-NLS-1$ //$NON-NLS-2$
                    launcher.executeGlobalScript(script);
                } else {
                    launcher.executeGlobalScript("showGlobalProgress('" + JavascriptBridge.escapeSingleQuote(message) //$NON-NLS-1$
                            + "', " + animationDuration + ");"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }, true);
    }
}
