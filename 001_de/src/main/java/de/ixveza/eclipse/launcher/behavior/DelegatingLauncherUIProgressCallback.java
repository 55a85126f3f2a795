package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.utils.ProgressCallback;

public abstract class DelegatingLauncherUIProgressCallback extends ProgressCallback {

    private LauncherProgressManager.LauncherUIProgressCallback uiAwareDelegate;

    public DelegatingLauncherUIProgressCallback(Launcher launcher) {
        this(launcher, false);
    }

    /**
     * getPriority() runs inside this constructor, before subclass fields are initialised, so
     * implementations must return a value that does not depend on instance state.
     */
    public DelegatingLauncherUIProgressCallback(Launcher launcher, boolean spinnerOnly) {
        this.uiAwareDelegate = launcher.getProgressManager()
                .registerProgressForLauncherUI(getPriority(), spinnerOnly);
    }

    @Override
    public void progress(double percentage, String task) {
        super.progress(percentage, task);
        uiAwareDelegate.progress(percentage, task);
    }

    /**
     * @return a value of {@link LauncherProgressManager.ProgressPriority} or the numeric value thereof to set the
     *         priority of the delegate (the higher the value the higher the priority and thus taken into account first)
     */
    protected abstract int getPriority();

}
