/*
 * Tracks the endpoint and generation a recording began in, so results reach an editor only while
 * that origin still holds. begin records the origin. discard and onError mark it void until the
 * next begin or finish, and finish returns everything to the empty state.
 */
package dev.beldevo.transcribe;

final class ImeRecordingSession {
    private Object origin;
    /**
     * -1 marks that no session has begun.
     */
    private long originGeneration = -1L;
    private boolean discard;

    public void begin(Object endpoint, long generation) {
        origin = endpoint;
        originGeneration = generation;
        discard = false;
    }

    public boolean canDeliverToCurrent(Object currentEndpoint, boolean hasInput, boolean viewAttached) {
        return !discard
            && origin != null
            && currentEndpoint != null
            && hasInput
            && viewAttached;
    }

    public boolean canCommitTo(
        Object currentEndpoint, long currentGeneration, boolean hasInput, boolean viewAttached
    ) {
        // Unlike canDeliverToCurrent, committing also needs the generation passed now to equal the
        // one given to begin. After finish, the null origin makes both checks fail.
        return !discard
            && origin != null
            && currentEndpoint != null
            && currentGeneration == originGeneration
            && hasInput
            && viewAttached;
    }

    /** Invalidates the origin immediately; later cleanup only removes this marker. */
    public void discard() { discard = true; }

    /** Marks the session as discarded after an error. */
    public void onError() { discard = true; }

    public boolean isDiscarded() { return discard; }

    public Object origin() { return origin; }

    public void finish() {
        origin = null;
        originGeneration = -1L;
        discard = false;
    }
}
