package dev.beldevo.transcribe;

/**
 * Holds the last private transcription in memory only, bound to the session token, generation
 * and notification nonce that produced it.
 */
final class TransientResultVault {
    private static final TransientResultVault GLOBAL = new TransientResultVault();

    static final class Entry {
        final String token;
        final long generation;
        final String nonce;
        final String text;

        Entry(String token, long generation, String nonce, String text) {
            this.token = token;
            this.generation = generation;
            this.nonce = nonce;
            this.text = text;
        }

        boolean matches(String token, long generation, String nonce) {
            return this.token.equals(token) && this.generation == generation
                    && this.nonce.equals(nonce);
        }
    }

    private Entry entry;

    static TransientResultVault global() { return GLOBAL; }

    synchronized Entry peek() { return entry; }

    /** Replaces any earlier result. */
    synchronized void put(Entry entry) { this.entry = entry; }

    /** Clears only the entry that matches all three values; true when it was cleared. */
    synchronized boolean clear(String token, long generation, String nonce) {
        if (entry == null || !entry.matches(token, generation, nonce)) return false;
        entry = null;
        return true;
    }
}
