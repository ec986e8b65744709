/*
 * Keeps the delay as ASCII digits in one file under filesDir. get reads it back and maps it
 * through resolve, and set allows only 2000, 3000 or 5000 and replaces the file atomically.
 */
package dev.beldevo.transcribe;

/** Persists the auto-stop silence delay as one of three fixed values, selected by position 0-2. */
final class AutoStopDelay {
    static final String FILE_NAME = "auto_stop_silence_ms";
    static final int DEFAULT_MS = 2_000;
    private static final int MAX_BYTES = 16;
    private AutoStopDelay() {}

    public static int get(java.io.File filesDir) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(new java.io.File(filesDir, FILE_NAME))) {
            // Reading one byte past MAX_BYTES lets an oversized file be detected and then
            // rejected.
            byte[] raw = new byte[MAX_BYTES + 1];
            int length = 0;
            for (; length < raw.length; length++) {
                int value = in.read();
                if (value == -1) break;
                raw[length] = (byte) value;
            }
            if (length > MAX_BYTES) return DEFAULT_MS;
            // Only the exact strings 3000 and 5000 are recognised; "2000", trailing whitespace or
            // an empty file all fall back to DEFAULT_MS.
            return resolve(new String(raw, 0, length, java.nio.charset.StandardCharsets.US_ASCII));
        } catch (java.io.IOException e) {
            return DEFAULT_MS;
        }
    }

    public static void set(java.io.File filesDir, int value) throws java.io.IOException {
        if (value != DEFAULT_MS && value != 3_000 && value != 5_000) {
            throw new IllegalArgumentException("unsupported stop delay");
        }
        // The temp file is in the same directory, so the ATOMIC_MOVE below stays within one
        // filesystem.
        java.io.File temporary = java.io.File.createTempFile(".auto-stop-", ".tmp", filesDir);
        try {
            try (java.io.FileOutputStream stream = new java.io.FileOutputStream(temporary)) {
                stream.write(Integer.toString(value).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                stream.getFD().sync();
            }
            java.nio.file.Files.move(temporary.toPath(), new java.io.File(filesDir, FILE_NAME).toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path is gone, so this only removes leftovers when
            // writing or moving fails.
            java.nio.file.Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Any position other than 1 or 2, negatives included, maps to the default of 2000.
     */
    public static int atPosition(int position) {
        if (position == 1) return 3_000;
        if (position == 2) return 5_000;
        return DEFAULT_MS;
    }

    /**
     * Values other than 3000 and 5000 map to position 0.
     */
    public static int positionOf(int value) {
        if (value == 3_000) return 1;
        if (value == 5_000) return 2;
        return 0;
    }

    public static int resolve(String raw) {
        if (raw == null || raw.length() > MAX_BYTES) return DEFAULT_MS;
        if (raw.equals("3000")) return 3_000;
        if (raw.equals("5000")) return 5_000;
        return DEFAULT_MS;
    }
}
