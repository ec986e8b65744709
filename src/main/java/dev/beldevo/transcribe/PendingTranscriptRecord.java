/*
 * Encodes a transcript and its save time into a self-checking byte record and decodes it back,
 * rejecting anything malformed with an IOException. The layout is a magic int, a version int, the
 * save time as a long and the UTF-8 byte length as an int. The text bytes follow, then a SHA-256
 * digest of those bytes, all written big-endian by DataOutputStream.
 */
package dev.beldevo.transcribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class PendingTranscriptRecord {
    private static final int MAGIC = 0x4f535452; // "OSTR"
    private static final int VERSION = 1;
    /**
     * Limit of 16 MiB (16,777,216 bytes) on the UTF-8 text, checked in both encode and decode.
     */
    private static final int MAX_TEXT_BYTES = 16 * 1024 * 1024;
    private static final int HASH_BYTES = 32;

    private PendingTranscriptRecord() {}

    public static final class Entry {
        final String text;
        final long savedAtMillis;

        public Entry(String text, long savedAtMillis) {
            this.text = text;
            this.savedAtMillis = savedAtMillis;
        }
    }

    public static byte[] encode(String text, long savedAtMillis) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            throw new IOException("empty transcript");
        }
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > MAX_TEXT_BYTES) {
            throw new IOException("transcript too large");
        }
        byte[] hash = sha256(utf8);
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                utf8.length + 52);
        try (DataOutputStream data = new DataOutputStream(output)) {
            data.writeInt(MAGIC);
            data.writeInt(VERSION);
            data.writeLong(savedAtMillis);
            data.writeInt(utf8.length);
            data.write(utf8);
            data.write(hash);
        }
        return output.toByteArray();
    }

    public static Entry decode(byte[] bytes) throws IOException {
        if (bytes == null) throw new IOException("missing record");
        try (DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(bytes))) {
            // Input shorter than the header fails inside readInt with an EOFException, which is
            // itself an IOException.
            if (data.readInt() != MAGIC || data.readInt() != VERSION) {
                throw new IOException("unsupported record");
            }
            long savedAt = data.readLong();
            int textLength = data.readInt();
            // The exact total length rejects both truncated and padded input: a stored length of 2
            // demands exactly 54 bytes. The bound on textLength keeps the sum from overflowing.
            if (textLength <= 0 || textLength > MAX_TEXT_BYTES
                    || bytes.length != textLength + 52) {
                throw new IOException("invalid record length");
            }
            byte[] utf8 = new byte[textLength];
            data.readFully(utf8);
            byte[] storedHash = new byte[HASH_BYTES];
            data.readFully(storedHash);
            // A digest mismatch means the text bytes no longer match what was saved.
            if (!MessageDigest.isEqual(storedHash, sha256(utf8))) {
                throw new IOException("record checksum mismatch");
            }
            String text = new String(utf8, StandardCharsets.UTF_8);
            // Blank text is refused here just as encode refuses it.
            if (text.trim().isEmpty()) throw new IOException("empty record");
            return new Entry(text, savedAt);
        }
    }

    private static byte[] sha256(byte[] bytes) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
    }
}
