/*
 * Checks the app's small rules one at a time under Robolectric: cluster-aware IME selections and
 * text helpers, the recording session's delivery gate, the emergency transcript buffer, the size
 * and encoding limits of the settings and dictionary files, screen, status and notification
 * mappings, model checks, and resampling to 16 kHz. Each check calls a static method or a fresh
 * object directly. The resampling cases push a constant float signal through
 * AudioFileDecoder.Output and count the samples its sink receives.
 */
package dev.beldevo.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Each test gets a new empty directory, so the file count near the end of the settings test
     * sees only what that test wrote.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static ImeTextEdit.Range range(int start, int end) {
        return new ImeTextEdit.Range(start, end);
    }

    @Test
    public void imeEditsKeepClustersWhole() {
        // A lead char, then four regional-indicator code points of two chars each, which pair into
        // two flag clusters of four chars; the length is 9.
        String flags = "a\ud83c\uddeb\ud83c\uddf7\ud83c\udde9\ud83c\uddea";
        assertEquals(range(1, 5), ImeTextEdit.selectionForClusterDelta(flags, 1, 1));
        // Offset 2 lies inside the first flag's surrogates, yet the range starts at 1, so the
        // start widens to the cluster boundary, and two clusters end at 9.
        assertEquals(range(1, 9), ImeTextEdit.selectionForClusterDelta(flags, 2, 2));
        String family = "x\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67";
        // The emoji joined by two zero-width joiners are 8 chars and one cluster, so one step back
        // from the end at 9 selects 1..9.
        assertEquals(range(1, 9), ImeTextEdit.selectionForClusterDelta(family, family.length(), -1));
        // Three conjoining jamo make one cluster of three chars, and on the next line CR LF makes
        // one cluster of two.
        assertEquals(range(0, 3), ImeTextEdit.selectionForClusterDelta("\u1100\u1161\u11a8!", 0, 1));
        assertEquals(range(0, 2), ImeTextEdit.selectionForClusterDelta("\r\nx", 0, 1));
        // Offset 1 falls between e and its combining accent, and the four-argument form's range
        // starts at 0, keeping the accented letter whole.
        assertEquals(range(0, 3), ImeTextEdit.selectionForClusterDelta("e\u0301xy", 1, 3, -1));
        assertEquals(range(0, 0), ImeTextEdit.selectionForClusterDelta(null, 5, 3));
        // The expected range has 10 + 5 = 15 as its end and 15 − 2 = 13 as its start.
        assertEquals(range(13, 15), ImeTextEdit.insertedSelection(10, 5, 2));
        // Integer.MAX_VALUE + 1 overflows an int, and the result is null rather than a wrapped
        // range.
        assertNull(ImeTextEdit.insertedSelection(Integer.MAX_VALUE, 1, 0));
        // A space is added only when the existing text does not already end in one.
        assertEquals(" world", ImeTextEdit.separateDictation("hello", "world"));
        assertEquals("world", ImeTextEdit.separateDictation("hello ", "world"));
        assertTrue(ImeTextEdit.isSensitiveEditor(0x81, 0));
        assertTrue(ImeTextEdit.isSensitiveEditor(0x12, 0));
        assertFalse(ImeTextEdit.isSensitiveEditor(0x21, 0));
        assertTrue(ImeTextEdit.isTextEditor(0, 0, 0));
        assertFalse(ImeTextEdit.isTextEditor(0, -1, 0));

        ImeRecordingSession session = new ImeRecordingSession();
        Object field = new Object();
        // Commits need both the same field object and the same number, as 4 shows next.
        session.begin(field, 3);
        assertTrue(session.canCommitTo(field, 3, true, true));
        assertFalse(session.canCommitTo(field, 4, true, true));
        assertTrue(session.canDeliverToCurrent(field, true, true));
        // After an error, delivery is refused even to the same field, and finish leaves it
        // refused.
        session.onError();
        assertFalse(session.canDeliverToCurrent(field, true, true));
        session.finish();
        assertFalse(session.canDeliverToCurrent(field, true, true));

        // The buffer's state belongs to the class, so it is cleared before and after these checks.
        EmergencyTranscriptBuffer.clear();
        // Blank text is not stored; once one text is kept, later puts fail and peek still gives
        // the first.
        assertFalse(EmergencyTranscriptBuffer.putIfEmpty(" "));
        assertTrue(EmergencyTranscriptBuffer.putIfEmpty("kept"));
        assertFalse(EmergencyTranscriptBuffer.putIfEmpty("other"));
        assertEquals("kept", EmergencyTranscriptBuffer.peek());
        EmergencyTranscriptBuffer.clear();
    }

    @Test
    public void settingsFilesRefuseOversizedAndMalformedContent() throws Exception {
        File dir = folder.getRoot();
        // With no file in the fresh folder, get returns the 2000 default.
        assertEquals(2000, AutoStopDelay.get(dir));
        AutoStopDelay.set(dir, 5000);
        assertEquals(5000, AutoStopDelay.get(dir));
        // The content is 26 bytes, over the read limit, so get returns the default instead of
        // parsing the leading 5000.
        Files.write(new File(dir, AutoStopDelay.FILE_NAME).toPath(), "5000 padded to be too long".getBytes(StandardCharsets.US_ASCII));
        assertEquals("oversized", 2000, AutoStopDelay.get(dir));
        // A trailing newline is enough for this text to resolve to the 2000 default instead of
        // 3000.
        assertEquals(2000, AutoStopDelay.resolve("3000\n"));
        assertEquals(3000, AutoStopDelay.atPosition(AutoStopDelay.positionOf(3000)));
        try {
            AutoStopDelay.set(dir, 4000);
            fail();
        } catch (IllegalArgumentException expected) {
            // Only the three offered values are stored.
        }

        // In UTF-8 the é takes two bytes, so the content is 6 bytes, which passes a limit of 6 and
        // fails a limit of 5.
        File words = new File(dir, "words");
        DictionaryFiles.write(dir, "words", "caf\u00e9\n");
        assertEquals("caf\u00e9\n", DictionaryFiles.read(words, 6));
        try {
            DictionaryFiles.read(words, 5);
            fail("oversized");
        } catch (IOException expected) {
            // One byte beyond the limit.
        }
        // 0xc3 is a UTF-8 lead byte with no continuation byte after it.
        Files.write(words.toPath(), new byte[] {(byte) 0xc3});
        try {
            DictionaryFiles.read(words, 10);
            fail("malformed");
        } catch (IOException expected) {
            // Malformed UTF-8 is reported.
        }
        // An empty write deletes the file, and the one entry left is the delay file from above, so
        // the write leaves no other file behind.
        DictionaryFiles.write(dir, "words", "");
        assertFalse(words.exists());
        assertEquals(1, dir.list().length);
    }

    @Test
    public void smallRulesAndContracts() {
        assertEquals("home", HomeNavigation.parent("settings"));
        assertEquals("settings", HomeNavigation.parent("privacy"));
        assertEquals("home", HomeNavigation.restore("nowhere"));
        assertEquals(NativeStatus.Phase.ERROR, NativeStatus.classify("Error while Loading"));
        assertEquals("recording", NativeStatus.diagnosticLabel("Listening..."));
        assertEquals("idle", NativeStatus.diagnosticLabel("Waiting for audio"));
        assertEquals(2, NotificationContract.forState(ForegroundRecordingCoordinator.State.RECORDING).actions.length);
        assertEquals(0, NotificationContract.forState(ForegroundRecordingCoordinator.State.FAILED).actions.length);
        try {
            NotificationContract.forState(ForegroundRecordingCoordinator.State.IDLE);
            fail();
        } catch (IllegalArgumentException expected) {
            // No notification while idle.
        }
        assertEquals("Discard", NotificationContract.labelFor(NotificationContract.DISCARD));
        assertEquals(ForegroundTypePolicy.UNTYPED, ForegroundTypePolicy.captureType(Build.VERSION_CODES.P));
        // inferenceType changes from NONE at API level 33 to SHORT_SERVICE at 34.
        assertEquals(ForegroundTypePolicy.NONE, ForegroundTypePolicy.inferenceType(33));
        assertEquals(ForegroundTypePolicy.SHORT_SERVICE, ForegroundTypePolicy.inferenceType(34));
        // The hash comparison ignores case, but a wrong byte size alone fails the match.
        assertTrue(DefaultModelContract.matches(DefaultModelContract.FILE_NAME,
                DefaultModelContract.BYTE_SIZE, DefaultModelContract.SHA256.toUpperCase()));
        assertFalse(DefaultModelContract.matches(DefaultModelContract.FILE_NAME, 1, DefaultModelContract.SHA256));
        assertTrue(ModelCatalog.verifiedDefault().isVerifiedDownload());
        assertEquals(ModelCatalog.verifiedDefault(), ModelCatalog.findByFileName(DefaultModelContract.FILE_NAME));
        // A name that climbs out with ../ and a dot-name are refused, while a plain model file
        // name passes.
        assertFalse(ModelInstaller.isSafeModelName("../model.gguf"));
        assertFalse(ModelInstaller.isSafeModelName(".hidden"));
        assertTrue(ModelInstaller.isSafeModelName("whisper-small-Q4_K_M.gguf"));
    }

    /**
     * Writes frames × channels little-endian 32-bit floats at the given rate through one Output
     * and returns the number of samples its sink received; flip makes the filled buffer readable,
     * and flush follows write so that samples Output delivers on flush are counted too.
     */
    private static long resample(int rate, int channels, int frames) throws IOException {
        long[] produced = {0};
        AudioFileDecoder.Output output = new AudioFileDecoder.Output((samples, count) -> {
            produced[0] += count;
            return true;
        });
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
        output.setFormat(format);
        ByteBuffer buffer = ByteBuffer.allocate(frames * channels * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++) buffer.putFloat(0.5f);
        buffer.flip();
        output.write(buffer);
        output.flush();
        return produced[0];
    }

    @Test
    public void resamplingToSixteenKilohertz() throws Exception {
        // Each case is one second of input, so about 16000 samples are expected, and the stereo
        // case also gives 16000, not 32000, so its two channels come out as one.
        assertEquals(16000, resample(48000, 2, 48000), 1);
        // Upsampling 8 kHz by two is allowed an error of 2, and 44.1 kHz has no whole-number ratio
        // to 16 kHz.
        assertEquals(16000, resample(8000, 1, 8000), 2);
        assertEquals(16000, resample(44100, 1, 44100), 1);
        MediaFormat silly = MediaFormat.createAudioFormat("audio/raw", 0, 1);
        try {
            new AudioFileDecoder.Output((samples, count) -> true).setFormat(silly);
            fail();
        } catch (IOException expected) {
            // A zero rate is refused.
        }
    }
}
