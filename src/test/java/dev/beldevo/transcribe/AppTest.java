/*
 * Robolectric tests that exercise several app parts against the test application's real files
 * directory: start-up schema migration and theme, the bounded diagnostic log and troubleshooting
 * sessions, decoding of the benchmark clip, the pending transcript record, and the recording
 * service's binder interface. Each test calls the entry points directly and then checks files on
 * disk or returned values, so the tests depend on the exact file names and log line formats those
 * classes produce.
 */
package dev.beldevo.transcribe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the whole diagnostic log as lines; it throws if the log file has not been written yet.
     */
    private List<String> log() throws Exception {
        return Files.readAllLines(new File(app.getFilesDir(), DiagnosticLog.FILE_NAME).toPath());
    }

    @Test
    public void appStartMigratesAppliesThemeAndLogs() throws Exception {
        File version = new File(app.getFilesDir(), SettingsSchema.FILE_NAME);
        // The version file may appear only after app start, so the test polls up to 500 times at
        // 10 ms, about five seconds, before reading it.
        for (int i = 0; i < 500 && !version.isFile(); i++) Thread.sleep(10);
        assertEquals("1", new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
        // The first log line ends with the app_start event and its details, so the log has to
        // start out empty for this test.
        assertTrue(log().get(0).endsWith(" app_start process=app,version_code=58"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        long before = version.lastModified();
        // Backdating by ten seconds means any rewrite by migrate would change the timestamp and
        // fail the next check.
        version.setLastModified(before - 10_000);
        SettingsSchema.migrate(app.getFilesDir());
        assertEquals("a second run changes nothing", before - 10_000, version.lastModified());

        Files.write(new File(app.getFilesDir(), ThemePrefs.FILE_NAME).toPath(), "dark".getBytes(StandardCharsets.UTF_8));
        ThemePrefs.apply(app);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Files.write(new File(app.getFilesDir(), ThemePrefs.FILE_NAME).toPath(), "light".getBytes(StandardCharsets.UTF_8));
        ThemePrefs.apply(app);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void diagnosticLogIsBoundedAndTroubleshootingNeedsTheSetting() throws Exception {
        File dir = app.getFilesDir();
        // Without the troubleshooting file no session starts, and troubleshooting events are
        // dropped.
        assertNull(TroubleshootingSession.start(app, "app", "test"));
        DiagnosticLog.troubleshootingEvent(dir, "ignored", "x");
        // 520 events are more than the log keeps, and each detail contains a newline that must not
        // split the entry.
        for (int i = 0; i < 520; i++) DiagnosticLog.event(dir, "e", "n=" + i + "\nsplit");
        List<String> lines = log();
        assertEquals(DiagnosticLog.MAX_LINES, lines.size());
        // Only the newest lines remain, and the newline inside "n=519\nsplit" has become a space.
        assertTrue(lines.get(lines.size() - 1).endsWith(" e n=519 split"));
        assertFalse(String.join("\n", lines).contains("ignored"));

        // An empty file is enough to turn the troubleshooting setting on.
        Files.write(new File(dir, DiagnosticLog.TROUBLESHOOTING_FILE).toPath(), new byte[0]);
        TroubleshootingSession session = TroubleshootingSession.start(app, "app", "foreground");
        session.pipeline(5, 10, -1, 2, 3, 1, 1);
        session.finish("result");
        // Events after finish are ignored, which the final check on "late" confirms.
        session.event("late", "ignored");
        assertEquals(0, session.id());
        String text = String.join("\n", log());
        assertTrue(text.contains("troubleshooting_session process=app"));
        assertTrue(text.contains(",phase=capture,reason=start,"));
        assertTrue(text.contains("troubleshooting_resource "));
        // These fields come from the pipeline call above, with model_family and model_warm added
        // by the session.
        assertTrue(text.contains(",postprocess_ms=0,stop_wait_ms=2,prepared_windows=3,model_family=whisper,model_warm=1"));
        assertTrue(text.contains(",phase=delivery,reason=result,"));
        assertFalse(text.contains("late"));
    }

    @Test
    public void audioBenchmarkClipDecoderAndFocus() throws Exception {
        float[] clip = BenchmarkClip.read(app);
        assertEquals(44504, clip.length);

        // A 48 kHz stereo 16-bit file of the clip decodes back to 16 kHz mono.
        ByteBuffer pcm = ByteBuffer.allocate(clip.length * 12).order(ByteOrder.LITTLE_ENDIAN);
        for (float sample : clip) {
            for (int i = 0; i < 6; i++) pcm.putShort((short) (sample * 32768f));
        }
        Uri uri = Uri.fromFile(new File(app.getFilesDir(), "clip.wav"));
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 48000, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), format, pcm.array());
        // The fake decoder copies input to output unchanged, so only the decoder's resampling and
        // downmix change the samples.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        // Sixteen samples of slack, because the decoded count may differ from the clip length by
        // up to 2.
        float[] decoded = new float[clip.length + 16];
        // Slot 0 counts the samples received and slot 1 counts the callback calls.
        int[] count = new int[2];
        long produced = new AudioFileDecoder(app, uri).decode((samples, n) -> {
            System.arraycopy(samples, 0, decoded, count[0], n);
            count[0] += n;
            count[1]++;
            return true;
        }, () -> false);
        assertEquals(count[0], produced);
        assertEquals(clip.length, produced, 2);
        double error = 0;
        double energy = 0;
        // Skips 100 samples at each edge and compares with a 5-sample shift; the summed absolute
        // error must stay below 35% of the clip's summed magnitude.
        for (int i = 100; i < clip.length - 100; i++) {
            error += Math.abs(decoded[i + 5] - clip[i]);
            energy += Math.abs(clip[i]);
        }
        assertTrue("decoded follows the clip: " + error / energy, error < energy * 0.35);

        AudioFocusPauser focus = new AudioFocusPauser();
        assertTrue(focus.request(app));
        focus.abandon(app);
    }

    @Test
    public void pendingTranscriptSurvivesOnceAndRefusesCorruption() throws Exception {
        assertTrue(PendingImeTranscriptStore.saveIfEmpty(app, "first words"));
        // A record already exists, so the second save is refused and the first text is kept.
        assertFalse(PendingImeTranscriptStore.saveIfEmpty(app, "second"));
        assertTrue(PendingImeTranscriptStore.hasRecordFast(app));
        assertEquals("first words", PendingImeTranscriptStore.read(app).text);

        File record = PendingTranscriptFiles.recordFileForTest(app.getNoBackupFilesDir());
        byte[] bytes = Files.readAllBytes(record.toPath());
        // Flipping the low bit of the last byte breaks the checksum without changing the length.
        bytes[bytes.length - 1] ^= 1;
        Files.write(record.toPath(), bytes);
        assertNull("checksum mismatch", PendingImeTranscriptStore.read(app));
        assertTrue("a corrupt record is replaced", PendingImeTranscriptStore.saveIfEmpty(app, "again"));
        // Cutting the record to 40 bytes checks that a short record reads as missing.
        Files.write(record.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(record.toPath()), 40));
        assertNull("truncated", PendingImeTranscriptStore.read(app));
        assertTrue(PendingImeTranscriptStore.clear(app));
        assertFalse(PendingImeTranscriptStore.hasRecordFast(app));
        // Blank text is not saved, even with no record present.
        assertFalse(PendingImeTranscriptStore.saveIfEmpty(app, "  "));
    }

    @Test
    public void binderStubAndProxyCarryEveryCall() throws Exception {
        ForegroundRecordingService service = Robolectric.setupService(ForegroundRecordingService.class);
        IBinder binder = service.onBind(null);
        IForegroundRecordingService proxy = new IForegroundRecordingService.Stub.Proxy(binder);
        int[] seen = {-1};
        // The observer writes each state it receives into seen[0].
        IForegroundRecordingObserver observer = new IForegroundRecordingObserver.Stub() {
            @Override public void onStateChanged(int state, long generation) { seen[0] = state; }
        };
        proxy.registerObserver(new IForegroundRecordingObserver.Stub.Proxy(observer.asBinder()));
        // Registering delivers the current state at once, IDLE here.
        assertEquals(ForegroundRecordingCoordinator.State.IDLE.ordinal(), seen[0]);
        assertEquals(0, proxy.getState());
        assertEquals(0, proxy.getGeneration());
        assertFalse(proxy.matchesSession("token", 0, "nonce"));
        assertFalse(proxy.performAction(1, 0));
        // The stub itself is passed here, while registration went through a proxy.
        proxy.unregisterObserver(observer);
        // seen still holds only the IDLE value, so unregistering sent no further state.
        assertArrayEquals(new int[] {0}, seen);
        assertEquals(IForegroundRecordingService.DESCRIPTOR, binder.getInterfaceDescriptor());
    }
}
