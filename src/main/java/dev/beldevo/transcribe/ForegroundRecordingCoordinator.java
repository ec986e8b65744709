package dev.beldevo.transcribe;

import java.security.SecureRandom;

/**
 * Session state machine of the foreground recording service. Each session gets a new generation,
 * a token that launches must present and a nonce for its notifications. Actions arrive as numbers
 * and are accepted only for the current generation and the state that offers them.
 */
final class ForegroundRecordingCoordinator {
    /** Ordinals travel through the binder, so the order is part of the contract. */
    enum State {
        IDLE, STARTING, RECORDING, STOPPING_FOR_TRANSCRIPTION, TRANSCRIBING, RESULT_READY,
        DISCARDING, FAILED
    }

    static final int ACTION_CANCEL = 1;
    static final int ACTION_TRANSCRIBE = 2;
    private static final SecureRandom RANDOM = new SecureRandom();

    private State state = State.IDLE;
    private long generation;
    private String token;
    private String nonce;

    synchronized State state() { return state; }
    synchronized long generation() { return generation; }
    synchronized String token() { return token; }
    synchronized String nonce() { return nonce; }

    /** Opens a session unless one is still running; a result or failure does not block it. */
    synchronized boolean begin() {
        if (state != State.IDLE && state != State.RESULT_READY && state != State.FAILED) return false;
        generation++;
        token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        nonce = Long.toHexString(RANDOM.nextLong());
        state = State.STARTING;
        return true;
    }

    /** Moves from an expected state of the given generation; false when either has moved on. */
    synchronized boolean move(State from, State to, long generation) {
        if (state != from || this.generation != generation) return false;
        state = to;
        return true;
    }

    /**
     * The state an action leads to, or null when refused: STARTING 1 and RECORDING 1 and
     * TRANSCRIBING 1 discard, RECORDING 2 stops for transcription.
     */
    synchronized State accept(int action, long generation) {
        if (this.generation != generation) return null;
        State next = null;
        if (action == ACTION_CANCEL && (state == State.STARTING || state == State.RECORDING
                || state == State.TRANSCRIBING)) {
            next = State.DISCARDING;
        } else if (action == ACTION_TRANSCRIBE && state == State.RECORDING) {
            next = State.STOPPING_FOR_TRANSCRIPTION;
        }
        if (next != null) state = next;
        return next;
    }

    /** The action number a notification action stands for in the current state, or 0. */
    synchronized int actionFor(String notificationAction) {
        if (NotificationContract.CANCEL_START.equals(notificationAction) && state == State.STARTING
                || NotificationContract.STOP_DISCARD.equals(notificationAction) && state == State.RECORDING
                || NotificationContract.DISCARD.equals(notificationAction) && state == State.TRANSCRIBING) {
            return ACTION_CANCEL;
        }
        return NotificationContract.STOP_TRANSCRIBE.equals(notificationAction)
                && state == State.RECORDING ? ACTION_TRANSCRIBE : 0;
    }

    synchronized boolean matches(String token, long generation, String nonce) {
        return this.token != null && this.token.equals(token) && this.generation == generation
                && this.nonce.equals(nonce);
    }
}
