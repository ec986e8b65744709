/*
 * Holds at most one recovered transcript in process-wide static state, guarded by the class lock
 * so putIfEmpty, peek and clear see a consistent value.
 */
package dev.beldevo.transcribe;

final class EmergencyTranscriptBuffer {
    private static String pending;

    private EmergencyTranscriptBuffer() {}

    /** Retains at most one recovered transcript. */
    public static synchronized boolean putIfEmpty(String transcript) {
        // An existing entry is never overwritten, and null or blank text is refused, so clear must
        // run before another transcript can be stored.
        if (pending != null || transcript == null || transcript.trim().isEmpty()) {
            return false;
        }
        pending = transcript;
        return true;
    }

    public static synchronized String peek() {
        return pending;
    }

    public static synchronized void clear() {
        pending = null;
    }
}
