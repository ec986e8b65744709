/*
 * Pins the one model file accepted by default by its name, exact byte size, download location and
 * SHA-256 digest, and matches checks a candidate against the name, size and digest.
 */
package dev.beldevo.transcribe;

public final class DefaultModelContract {
    public static final String FILE_NAME =
            "parakeet-tdt-0.6b-v3-Q4_K_M.gguf";
    public static final long BYTE_SIZE = 485425504L;
    public static final String DOWNLOAD_URL =
            "https://huggingface.co/handy-computer/parakeet-tdt-0.6b-v3-gguf"
                    + "/resolve/85ac09ea12fc4b1112fa76810059364bc6adc9de/"
                    + FILE_NAME
                    + "?download=true";
    public static final String SHA256 =
            "b68557be1e3c40207fd7c4bd9d63f1d3316b963f15325bfb0cc16a8bb0ffd181";

    private DefaultModelContract() {}

    /**
     * Name and size compare exactly, and the digest compares case-insensitively, so upper-case hex
     * still matches; a null fileName or sha256 gives false instead of throwing.
     */
    public static boolean matches(String fileName, long byteSize, String sha256) {
        return FILE_NAME.equals(fileName)
                && BYTE_SIZE == byteSize
                && SHA256.equalsIgnoreCase(sha256);
    }
}
