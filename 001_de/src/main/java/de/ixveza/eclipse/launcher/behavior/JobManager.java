/*
 * Runs launcher tasks on a cached worker pool or on the JavaFX thread and keeps them in order
 * until the application is operating. Before setOperating(true), background tasks wait in
 * waitingTasks and UI tasks in waitingUITasks. That call creates the pool, submits the waiting
 * background tasks and runs the waiting UI tasks on the calling thread. Plain runnables are
 * wrapped so that they are listed in activeTasks while running and so that failures and
 * cancellations reach ErrorFeedback or the log; JavaFX Tasks are tracked through a state listener
 * instead. shutdown cancels the active tasks and waits up to 10 seconds; periodic tasks run on a
 * separate single-thread scheduler.
 */
package de.ixveza.eclipse.launcher.behavior;

import de.ixveza.eclipse.launcher.Launcher;
import de.ixveza.eclipse.launcher.LogManager;
import de.ixveza.eclipse.launcher.Messages;
import de.ixveza.eclipse.launcher.tasks.ScheduledCancelableTask;
import de.ixveza.eclipse.launcher.utils.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

public class JobManager {

    /**
     * Receives failures and cancellations of tasks. The enabled flag is volatile because worker
     * threads read it.
     */
    public abstract static class ErrorFeedback {

        private volatile boolean enabled = true;

        public abstract void errorWhileExecuting(Runnable task, Throwable ex);

        public abstract void cancelled(Runnable task);

        /**
         * While disabled, errors of tasks are only logged, not shown.
         */
        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private final ErrorFeedback errorFeedback;

    /**
     * Created only by initialize, which runs from setOperating(true). It is null before that and
     * after shutdown, and start queues tasks while it is null.
     */
    private ExecutorService executor;

    private ScheduledExecutorService scheduler;

    public JobManager(final ErrorFeedback errorFeedback) {
        this.errorFeedback = errorFeedback;
    }

    public ErrorFeedback getErrorFeedback() {
        return errorFeedback;
    }

    /**
     * Runs the task repeatedly with a fixed delay between runs until it is cancelled (its next run
     * then throws, which ends the repetition) or until shutdown.
     */
    public synchronized void schedule(final ScheduledCancelableTask task, final long initialDelay, final long period, final TimeUnit unit, final boolean inUIThread) {
        // The scheduler is created lazily under this lock, so every scheduled task shares one
        // scheduler thread.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(Launcher.class.getSimpleName() + "-scheduler")); //$NON-NLS-1$
        }
        // In UI mode the scheduler thread only checks for cancellation and hands the task to
        // start(task, true), so it does not wait for the UI run. The thrown CancellationException
        // stops the fixed-delay schedule, because the executor suppresses further runs after an
        // exception.
        scheduler.scheduleWithFixedDelay(!inUIThread ? task : () -> {
            if (task.isCancelled()) {
                throw new CancellationException();
            }
            start(task, true);
        }, initialDelay, period, unit);
    }

    /**
     * Submits the queued background tasks in the order they were added. waitingTasks is a plain
     * list and is touched only while holding this object's monitor.
     */
    private synchronized void initialize() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new NamedThreadFactory(Launcher.class.getSimpleName() + "-worker")); //$NON-NLS-1$
            for (final Runnable task : waitingTasks) {
                executor.submit(task);
            }
            waitingTasks.clear();
        }
    }

    /**
     * List of UI tasks that has been waiting for operating state.
     */
    private Queue<Runnable> waitingUITasks = new ConcurrentLinkedQueue<>();

    /**
     * List of tasks that has been waiting for background service
     */
    private List<Runnable> waitingTasks = new ArrayList<>();

    /**
     * List of currently executing tasks
     */
    private List<RunnableFuture<?>> activeTasks = Collections.synchronizedList(new LinkedList<RunnableFuture<?>>());

    /**
     * A RunnableFuture is used as is; any other Runnable becomes a FutureTask whose result is
     * null, so exceptions are captured and can be read back through get().
     */
    private RunnableFuture<?> toFuture(final Runnable task) {
        if (task instanceof RunnableFuture<?>) {
            return (RunnableFuture<?>) task;
        } else {
            return new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    task.run();
                    return null;
                }
            });
        }
    }

    public <R extends Runnable> R start(final R task) {
        Runnable actualTask = task;
        if (actualTask instanceof Task<?>) {
            // JavaFX task
            final Task<?> fxTask = (Task<?>) actualTask;
            // From a non-UI thread, the task is posted to run through start(fxTask, false) on the
            // JavaFX thread. That call observes the task and submits it from there. If the manager
            // is not yet operating, the post waits in waitingUITasks.
            if (!Platform.isFxApplicationThread()) {
                // Start JavaFX tasks only from the UI thread
                // dont wrap task, JavaFX Task handles its own error state
                start(new Runnable() {
                    @Override
                    public void run() {
                        start(fxTask, false);
                    }
                }, true);
                // return immediately, the task is started later from the UI thread
                return task;
            }

            // The listener is attached before submission, so the RUNNING transition is seen and
            // the task enters activeTasks.
            observe(fxTask);

        } else {
            // The wrapper, not the caller's object, is what gets submitted and listed in
            // activeTasks; the method still returns the original task.
            actualTask = wrap(toFuture(actualTask));
        }

        synchronized (this) {
            if (executor != null) {
                executor.submit(actualTask);
            } else {
                // executor not yet started - queue the task until it is
                waitingTasks.add(actualTask);
            }
        }
        return task;
    }

    /**
     * Written under this object's lock in setOperating and volatile, so that isOperating can be
     * read without the lock.
     */
    private volatile boolean operating = false;

    /**
     * With inUIThread false this is plain start(task). Otherwise the task is queued until the
     * manager is operating, or it runs on the JavaFX thread.
     */
    public <T extends Runnable> T start(final T task, final boolean inUIThread) {
        if (!inUIThread) {
            return start(task);
        }
        boolean executeNow = false;
        synchronized (this) {
            if (!isOperating()) {
                // Queued UI tasks are later run by setOperating(true) on whichever thread calls
                // it.
                waitingUITasks.offer(task);
            } else {
                if (Platform.isFxApplicationThread()) {
                    if (task instanceof Task<?>) {
                        // JavaFX task
                        final Task<?> fxTask = (Task<?>) task;
                        observe(fxTask);
                        // Unlike start(R), this runs the JavaFX Task on the JavaFX thread itself,
                        // not on the worker pool.
                        Platform.runLater(fxTask);
                    } else {
                        // Execute asynchronous lambdas currently synchronously
                        executeNow = true;
                    }

                } else {
                    // Called off the JavaFX thread, the task is re-dispatched to that thread,
                    // where start re-checks isOperating before running it.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            start(task, true);
                        }
                    });
                }
            }
        }
        // Runs after the synchronized block, so the task does not hold this manager's monitor
        // while executing; exceptions are logged, not rethrown.
        if (executeNow) {
            try {
                task.run();
            } catch (final Exception ex) {
                LogManager.get().log(Level.SEVERE, "Error while executing UI Task.", ex); //$NON-NLS-1$
            }
            return task;
        }
        return task;
    }

    private void observe(final Task<?> fxTask) {
        fxTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @SuppressWarnings("fallthrough")
            @Override
            public void changed(final ObservableValue<? extends Worker.State> observable, final Worker.State oldValue, final Worker.State newValue) {
                switch (newValue) {
                    // Intentional fall-through: a failed task is reported and then removed from
                    // activeTasks, the same as a cancelled or succeeded one.
                    case FAILED:
                        error(fxTask, fxTask.getException());
                    case CANCELLED:
                    case SUCCEEDED:
                        synchronized (activeTasks) {
                            activeTasks.remove(fxTask);
                        }
                        break;
                    case RUNNING:
                        synchronized (activeTasks) {
                            activeTasks.add(fxTask);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void error(final Runnable task, final Throwable ex) {
        // With no feedback set, or feedback disabled, the error is only logged at SEVERE.
        if (errorFeedback != null && errorFeedback.isEnabled()) {
            errorFeedback.errorWhileExecuting(task, ex);
        } else {
            LogManager.get().log(Level.SEVERE, Messages.getString("Launcher.InternalErrorExecutingBackgroundTask"), ex); //$NON-NLS-1$
        }
    }

    private void cancelled(final Runnable task, final Throwable ex) {
        // Unlike error, this does not check isEnabled; any set feedback is notified.
        if (errorFeedback != null) {
            errorFeedback.cancelled(task);
        } else {
            LogManager.get().log(Level.INFO, "Background task was cancelled: {0}", task, ex); //$NON-NLS-1$
        }
    }

    private <V> RunnableFuture<V> wrap(final RunnableFuture<V> task) {
        return new RunnableFuture<V>() {

            @Override
            public void run() {
                // The wrapper adds itself while running and the finally block removes it, so
                // shutdown can cancel it through the wrapper.
                activeTasks.add(this);
                try {
                    task.run();
                    // The FutureTask captures the task's exception during run; get() rethrows it,
                    // as an ExecutionException or as a CancellationException if the task was
                    // cancelled, even before it started.
                    task.get();
                } catch (CancellationException ex) {
                    cancelled(task, ex);
                } catch (final Exception ex) {
                    // Receives the ExecutionException from get(), with the task's own exception as
                    // its cause.
                    error(task, ex);
                } finally {
                    activeTasks.remove(this);
                }
            }

            @Override
            public boolean cancel(final boolean mayInterruptIfRunning) {
                return task.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return task.isCancelled();
            }

            @Override
            public boolean isDone() {
                return task.isDone();
            }

            @Override
            public V get() throws InterruptedException, ExecutionException {
                return task.get();
            }

            @Override
            public V get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                return task.get(timeout, unit);
            }
        };
    }

    public boolean isOperating() {
        return operating;
    }

    public void setOperating(final boolean operating) {
        // Set under the lock so that start(task, true), which checks isOperating under the same
        // lock, either queues a task before the drain below or dispatches it directly.
        synchronized (this) {
            this.operating = operating;
        }
        if (operating) {
            initialize();
            // Drains the queued UI tasks in FIFO order on the calling thread and stops early if
            // operating is switched off meanwhile.
            while (!waitingUITasks.isEmpty() && isOperating()) {
                final Runnable uiTask = waitingUITasks.poll();
                uiTask.run();
            }
        }
    }

    public void shutdown() {
        final ExecutorService oldExecutor;
        synchronized (this) {
            // shutdownNow drops the pending periodic runs; the scheduler is recreated on the next
            // schedule call.
            if (scheduler != null) {
                scheduler.shutdownNow();
                scheduler = null;
            }
            // clear field first to avoid race condition
            oldExecutor = executor;
            // Clearing the field under the lock makes a concurrent start queue its task in
            // waitingTasks instead of submitting it to an executor that is shutting down.
            executor = null;
            if (oldExecutor != null) {
                oldExecutor.shutdown();
            }
        }
        if (oldExecutor != null) {
            LogManager.get().log(Level.FINER, "Shutting down thread pool."); //$NON-NLS-1$

            List<RunnableFuture<?>> copy;
            synchronized (activeTasks) {
                // Copied under the list's lock, because wrappers remove themselves from
                // activeTasks while the loop below cancels them.
                copy = new ArrayList<>(activeTasks);
            }
            for (final RunnableFuture<?> future : copy) {
                LogManager.get().log(Level.WARNING, "Cancelling task " + future + " for shutdown."); //$NON-NLS-1$ //$NON-NLS-2$
                if (future instanceof Task<?>) {
                    final Task<?> fxTask = (Task<?>) future;
                    fxTask.cancel();
                } else {
                    future.cancel(true);
                }
            }

            try {
                // Waits at most 10 seconds for the workers to stop; a timeout or an interrupt is
                // only logged, and shutdown returns regardless.
                if (!oldExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                    LogManager.get().log(Level.WARNING, "Timeout while waiting for thread pool to terminate."); //$NON-NLS-1$
                }
            } catch (final InterruptedException ex) {
                LogManager.get().log(Level.WARNING, "Interrupted while waiting for thread pool to terminate.", ex); //$NON-NLS-1$
            }
        }
    }

}
