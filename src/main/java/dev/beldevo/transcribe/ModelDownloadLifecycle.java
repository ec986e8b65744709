/*
 * Keeps the state of one model download in a synchronized owner so a UI observer can detach and
 * reattach freely: start runs a Starter with a listener, and each listener callback replaces the
 * immutable Snapshot and pushes it to whichever observer is attached. attach replays the current
 * snapshot at once, so a returning observer catches up without waiting for the next event. A
 * failure sets a one-shot announcement flag, and clearTerminal returns a finished or failed
 * download to IDLE.
 */
package dev.beldevo.transcribe;

/**
 * UI-independent download state owner. Observers may detach and reattach
 * while a download continues.
 */
final class ModelDownloadLifecycle {

    public interface Observer {
        void onDownloadState(Snapshot snapshot);
    }

    public interface Starter {
        ModelDownloadTask.Handle start(ModelDownloadTask.Listener listener);
    }

    public enum State {
        IDLE, RUNNING, COMPLETE, FAILED
    }

    public static final class Snapshot {
        final State state;
        final long downloaded;
        final long total;
        final String modelId;
        final String origin;
        final String installedName;
        final String failure;

        public Snapshot(State state, long downloaded, long total, String modelId, String origin,
                 String installedName, String failure) {
            this.state = state;
            this.downloaded = downloaded;
            this.total = total;
            this.modelId = modelId;
            this.origin = origin;
            this.installedName = installedName;
            this.failure = failure;
        }
    }

    /**
     * Only one observer is held; attach replaces any earlier one.
     */
    private Observer observer;
    private ModelDownloadTask.Handle handle;
    /**
     * Starts IDLE with zero counts and null fields; clearTerminal restores this same shape.
     */
    private Snapshot snapshot = new Snapshot(State.IDLE, 0, 0, null, null, null, null);
    /**
     * Set on each failure and cleared by a new start, clearTerminal or consumeFailureAnnouncement,
     * so a failure is announced once even across reattaches.
     */
    private boolean failureAnnouncementPending;

    public ModelDownloadLifecycle() {}

    /**
     * Cancels only when destruction is not part of a configuration change, so a recreated host can
     * reattach to the running download.
     */
    public static boolean shouldCancelOnDestroy(boolean changingConfigurations) {
        return !changingConfigurations;
    }

    public synchronized void attach(Observer observer) {
        this.observer = observer;
        observer.onDownloadState(snapshot);
    }

    public synchronized void detach(Observer observer) {
        // The identity check stops a stale observer that detaches late from clearing a newer one
        // attached since.
        if (this.observer == observer) {
            this.observer = null;
        }
    }

    public synchronized boolean isRunning() {
        return snapshot.state == State.RUNNING;
    }

    /**
     * With no handle, before the task starts or after it ends, this does nothing; state changes
     * come only through the listener callbacks.
     */
    public synchronized void cancel() {
        if (handle != null) {
            handle.cancel();
        }
    }

    public synchronized Snapshot snapshot() {
        return snapshot;
    }

    public synchronized void clearTerminal() {
        if (snapshot.state == State.COMPLETE || snapshot.state == State.FAILED) {
            failureAnnouncementPending = false;
            snapshot = new Snapshot(State.IDLE, 0, 0, null, null, null, null);
        }
    }

    public synchronized boolean consumeFailureAnnouncement() {
        if (!failureAnnouncementPending) {
            return false;
        }
        failureAnnouncementPending = false;
        return true;
    }

    public synchronized boolean start(final String modelId, final String origin, Starter starter) {
        // Only a RUNNING download blocks a new one; COMPLETE or FAILED snapshots are simply
        // replaced.
        if (snapshot.state == State.RUNNING) {
            return false;
        }
        failureAnnouncementPending = false;
        snapshot = new Snapshot(State.RUNNING, 0, 0, modelId, origin, null, null);
        notifyObserver();
        try {
            // The listener captures modelId and origin so every later snapshot keeps them; each
            // callback takes the owner monitor because it may run on another thread.
            handle = starter.start(new ModelDownloadTask.Listener() {
                @Override public void onStarted(ModelDownloadTask.Handle started) {
                    // Lets the task publish its handle early, so cancel can reach it even before
                    // starter.start returns.
                    synchronized (ModelDownloadLifecycle.this) { handle = started; }
                }
                @Override public void onProgress(long downloaded, long total) {
                    synchronized (ModelDownloadLifecycle.this) {
                        snapshot = new Snapshot(State.RUNNING, downloaded, total, modelId, origin,
                                null, null);
                        notifyObserver();
                    }
                }
                @Override public void onComplete(final String installedName) {
                    synchronized (ModelDownloadLifecycle.this) {
                        // Clearing the handle turns later cancel calls into no-ops.
                        handle = null;
                        snapshot = new Snapshot(State.COMPLETE, 0, 0, modelId, origin,
                                installedName, null);
                        notifyObserver();
                    }
                }
                @Override public void onFailure(String message) {
                    synchronized (ModelDownloadLifecycle.this) {
                        handle = null;
                        failureAnnouncementPending = true;
                        snapshot = new Snapshot(State.FAILED, 0, 0, modelId, origin, null, message);
                        notifyObserver();
                    }
                }
            });
            return true;
        } catch (RuntimeException e) {
            handle = null;
            failureAnnouncementPending = true;
            snapshot = new Snapshot(State.FAILED, 0, 0, modelId, origin, null,
                    "Unable to start the model download.");
            notifyObserver();
            return false;
        }
    }

    /** Sends the current snapshot to the attached observer; called under the owner monitor. */
    private void notifyObserver() {
        if (observer != null) {
            observer.onDownloadState(snapshot);
        }
    }
}
