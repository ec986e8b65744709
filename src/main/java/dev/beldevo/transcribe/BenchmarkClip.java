/*
 * Loads bench.wav fully into memory, walks its RIFF chunks to find data, and converts
 * little-endian 16-bit samples to floats in [-1, 1).
 */
package dev.beldevo.transcribe;

import android.content.Context;

import java.io.IOException;

/** Reads the bundled benchmark WAV asset as PCM16 samples scaled to floats. */
final class BenchmarkClip {
    private BenchmarkClip() {}

    public static float[] read(Context context) throws IOException {
        byte[] data;
        try (java.io.InputStream input = context.getAssets().open("bench.wav");
             java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] chunk = new byte[65536];
            int count;
            while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
            data = output.toByteArray();
        }
        // Skips the 12-byte RIFF header; chunk headers start after it.
        int offset = 12;
        while (offset + 8 <= data.length) {
            int size = (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8)
                    | ((data[offset + 6] & 0xFF) << 16) | ((data[offset + 7] & 0xFF) << 24);
            if (data[offset] == 'd' && data[offset + 1] == 'a'
                    && data[offset + 2] == 't' && data[offset + 3] == 'a') {
                // Size is capped at the bytes actually present, and dividing by 2 drops an odd
                // trailing byte.
                int count = Math.min(size, data.length - offset - 8) / 2;
                float[] samples = new float[count];
                for (int i = 0; i < count; i++) {
                    int j = offset + 8 + i * 2;
                    // The low byte is masked unsigned and the high byte keeps its sign; bytes 0x00
                    // and 0x80 give -32768, which is -1.0.
                    samples[i] = (short) ((data[j] & 0xFF) | (data[j + 1] << 8)) / 32768f;
                }
                return samples;
            }
            // Chunks are padded to even length, so a 17-byte chunk advances 8+17+1=26 bytes.
            offset += 8 + size + (size & 1);
        }
        throw new IOException("benchmark WAV has no data chunk");
    }
}
