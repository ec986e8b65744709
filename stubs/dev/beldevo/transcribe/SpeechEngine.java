// Stand-in for the app's on-device speech engine, which is native code outside this source. It
// hands the recorded 16 kHz mono audio to Debian's pocketsphinx (pocketsphinx_continuous) and
// returns the words it prints; the model file is only checked to exist.
package dev.beldevo.transcribe;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class SpeechEngine {
    private SpeechEngine() {}

    static String transcribe(File model, short[] samples, int count) throws IOException {
        if (!model.isFile()) throw new IOException("speech model missing: " + model.getName());
        File wav = File.createTempFile("speech-", ".wav");
        try {
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(wav))) {
                out.writeBytes("RIFF");
                out.writeInt(Integer.reverseBytes(36 + count * 2));
                out.writeBytes("WAVEfmt ");
                out.writeInt(Integer.reverseBytes(16));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeInt(Integer.reverseBytes(16000));
                out.writeInt(Integer.reverseBytes(32000));
                out.writeShort(Short.reverseBytes((short) 2));
                out.writeShort(Short.reverseBytes((short) 16));
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(count * 2));
                for (int i = 0; i < count; i++) out.writeShort(Short.reverseBytes(samples[i]));
            }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile",
                    wav.getAbsolutePath(), "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                input.transferTo(text);
            }
            if (process.waitFor() != 0) throw new IOException("speech engine failed");
            return text.toString(StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("speech engine interrupted", e);
        } finally {
            wav.delete();
        }
    }
}
