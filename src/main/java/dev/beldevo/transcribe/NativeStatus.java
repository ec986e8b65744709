/*
 * Maps free-text status strings onto a small Phase set and short diagnostic labels by matching
 * substrings. classify tests error, loading, processing and waiting in that order, so a string
 * that matches several takes the first. Only the exact string "Ready" counts as READY, and null or
 * unmatched text is UNKNOWN.
 */
package dev.beldevo.transcribe;

final class NativeStatus {
    public enum Phase { ERROR, LOADING, PROCESSING, WAITING, READY, UNKNOWN }

    private NativeStatus() {}

    /**
     * An error needs the prefix, while the other tests match anywhere in the string.
     */
    public static boolean isError(String status) { return status != null && status.startsWith("Error"); }
    public static boolean isLoading(String status) {
        return status != null && (status.contains("Loading") || status.contains("Initializing"));
    }
    public static boolean isProcessing(String status) {
        return status != null && (status.contains("Transcribing") || status.contains("Processing"));
    }
    public static boolean isWaiting(String status) { return status != null && status.contains("Waiting"); }

    public static Phase classify(String status) {
        if (status == null) return Phase.UNKNOWN;
        if (isError(status)) return Phase.ERROR;
        if (isLoading(status)) return Phase.LOADING;
        if (isProcessing(status)) return Phase.PROCESSING;
        if (isWaiting(status)) return Phase.WAITING;
        if (status.equals("Ready")) return Phase.READY;
        return Phase.UNKNOWN;
    }

    public static String diagnosticLabel(String status) {
        // These two exact strings are labelled before classify runs, because classify would report
        // both as UNKNOWN.
        if ("Listening...".equals(status)) return "recording";
        if ("Canceled".equals(status)) return "cancelled";
        switch (classify(status)) {
            case ERROR: return "error";
            case LOADING: return "loading";
            case PROCESSING: return "processing";
            case WAITING: return "idle";
            case READY: return "ready";
            case UNKNOWN:
            default: return "unknown";
        }
    }
}
