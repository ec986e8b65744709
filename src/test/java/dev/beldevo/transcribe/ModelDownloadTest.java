/*
 * Tests model downloads against a LocalHttpsServer: the lifecycle with its observers, resuming a
 * partial file, refusals and cancellation, plus model recommendation rules. Each download runs
 * through a fresh ModelDownloadLifecycle, which starts a ModelDownloadTask under a temporary base
 * folder and hands it a listener. The tests poll isRunning and then read the final snapshot's
 * state, failure text and installed name. Files are checked on disk for the installed model,
 * leftover .part files and verified provenance.
 */
package dev.beldevo.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class ModelDownloadTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // A fixed seed makes every call with the same size produce the same bytes.
        new Random(7).nextBytes(data);
        return data;
    }

    /**
     * Polls every 10 ms for at most 20 seconds, then returns whatever snapshot exists even if the
     * download is still running.
     */
    private static ModelDownloadLifecycle.Snapshot awaitEnd(ModelDownloadLifecycle lifecycle) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (lifecycle.isRunning() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        return lifecycle.snapshot();
    }

    private static ModelDownloadLifecycle.Snapshot download(File base, ModelDescriptor descriptor) throws Exception {
        ModelDownloadLifecycle lifecycle = new ModelDownloadLifecycle();
        // The factory receives the lifecycle's listener, so task progress flows back into the
        // snapshot.
        lifecycle.start(descriptor.id, "test", listener -> ModelDownloadTask.start(base, descriptor, listener));
        return awaitEnd(lifecycle);
    }

    @Test
    public void downloadsThroughTheLifecycleInstallsAndMarksVerified() throws Exception {
        File base = folder.getRoot();
        try (LocalHttpsServer server = new LocalHttpsServer(bytes(300_000))) {
            ModelDescriptor descriptor = server.descriptor("tiny.gguf", LocalHttpsServer.sha256(server.body), false);
            ModelDownloadLifecycle lifecycle = new ModelDownloadLifecycle();
            List<ModelDownloadLifecycle.Snapshot> seen = new ArrayList<>();
            // Attached before start and detached before the end, so it records the states up to
            // RUNNING.
            ModelDownloadLifecycle.Observer first = seen::add;
            lifecycle.attach(first);
            assertTrue(lifecycle.start(descriptor.id, "test",
                    listener -> ModelDownloadTask.start(base, descriptor, listener)));
            // A second start while one runs is refused.
            assertFalse("one download at a time", lifecycle.start("other", "test", listener -> null));
            lifecycle.detach(first);
            ModelDownloadLifecycle.Snapshot end = awaitEnd(lifecycle);
            assertEquals(ModelDownloadLifecycle.State.COMPLETE, end.state);
            assertEquals("tiny.gguf", end.installedName);
            File installed = new File(base, "models/tiny.gguf");
            assertTrue(Arrays.equals(server.body, Files.readAllBytes(installed.toPath())));
            assertTrue(VerifiedModelProvenance.isVerified(base, installed, descriptor));
            // A successful install leaves no .part file behind.
            assertFalse(new File(base, "models/tiny.gguf.part").exists());
            // A reattached observer is replayed the finished state.
            List<ModelDownloadLifecycle.Snapshot> later = new ArrayList<>();
            lifecycle.attach(later::add);
            assertEquals(ModelDownloadLifecycle.State.COMPLETE, later.get(0).state);
            // Attaching delivers the current snapshot at once, so the first observer's second
            // entry is the RUNNING update.
            assertEquals(ModelDownloadLifecycle.State.RUNNING, seen.get(1).state);
        }
    }

    @Test
    public void resumesOnlyWhenTheServerResumesTheSameObject() throws Exception {
        File base = folder.getRoot();
        File models = new File(base, "aux-models");
        models.mkdirs();
        try (LocalHttpsServer server = new LocalHttpsServer(bytes(100_000))) {
            // An auxiliary descriptor, which the test places under aux-models.
            ModelDescriptor descriptor = server.descriptor("lid.bin", LocalHttpsServer.sha256(server.body), true);
            // A 40,000-byte partial file and a validator equal to the server's ETag set up a
            // resumable download.
            Files.write(new File(models, "lid.bin.part").toPath(), Arrays.copyOf(server.body, 40_000));
            Files.write(new File(models, "lid.bin.part.validator").toPath(), server.etag.getBytes(StandardCharsets.UTF_8));
            assertEquals(ModelDownloadLifecycle.State.COMPLETE, download(base, descriptor).state);
            assertEquals("bytes=40000-", server.lastRange);
            // Only the remaining 100,000 minus 40,000 bytes were sent, and the file still verifies
            // against the full hash.
            assertEquals(60_000, server.bytesSent);
            assertTrue(VerifiedModelProvenance.isVerified(base, new File(models, "lid.bin"), descriptor));

            // Another validator: the partial bytes are not trusted and the file is fetched whole.
            Files.write(new File(models, "lid.bin.part").toPath(), new byte[40_000]);
            Files.write(new File(models, "lid.bin.part.validator").toPath(), "\"old\"".getBytes(StandardCharsets.UTF_8));
            assertEquals(ModelDownloadLifecycle.State.COMPLETE, download(base, descriptor).state);
            // No Range header means the download restarted from byte 0.
            assertNull(server.lastRange);
            assertTrue(Arrays.equals(server.body, Files.readAllBytes(new File(models, "lid.bin").toPath())));
        }
    }

    @Test
    public void refusesWrongHashUnverifiedOrUnsafeAndEndsOnCancel() throws Exception {
        File base = folder.getRoot();
        try (LocalHttpsServer server = new LocalHttpsServer(bytes(200_000))) {
            // The pinned hash is of one zero byte, so the full 200,000 bytes arrive and fail
            // verification.
            ModelDownloadLifecycle.Snapshot wrong = download(base,
                    server.descriptor("bad.gguf", LocalHttpsServer.sha256(new byte[1]), false));
            assertEquals(ModelDownloadLifecycle.State.FAILED, wrong.state);
            // A failed check removes both the target and the partial file.
            assertFalse(new File(base, "models/bad.gguf").exists());
            assertFalse(new File(base, "models/bad.gguf.part").exists());

            String hash = LocalHttpsServer.sha256(server.body);
            // A catalog entry is refused with this message.
            assertEquals("This model is not a verified download.",
                    download(base, ModelCatalog.findByFileName("whisper-small-Q4_K_M.gguf")).failure);
            assertEquals("The model file name is not safe.",
                    download(base, server.descriptor("..", hash, false)).failure);
            // Only the wrong-hash download reached this server, so the ".." file name was refused
            // before any request.
            assertEquals(0, server.bytesSent - 200_000);

            // The server will pause after its first 4096-byte chunk until the latch opens.
            server.stall = new CountDownLatch(1);
            ModelDescriptor descriptor = server.descriptor("slow.gguf", hash, false);
            ModelDownloadLifecycle lifecycle = new ModelDownloadLifecycle();
            lifecycle.start(descriptor.id, "test", listener -> ModelDownloadTask.start(base, descriptor, listener));
            while (lifecycle.snapshot().downloaded == 0) Thread.sleep(10);
            lifecycle.cancel();
            // Unblocks the server so the connection can close after the cancel.
            server.stall.countDown();
            ModelDownloadLifecycle.Snapshot canceled = awaitEnd(lifecycle);
            assertEquals(ModelDownloadLifecycle.State.FAILED, canceled.state);
            assertEquals("Download canceled.", canceled.failure);
            // The failure is announced once; consuming it returns true here.
            assertTrue(lifecycle.consumeFailureAnnouncement());
            assertFalse(new File(base, "models/slow.gguf").exists());
        }
    }

    @Test
    public void recommendsCatalogModelsOrGivesTheReasons() {
        long gib = 1024L * 1024L * 1024L;
        ModelRecommendation.DeviceProfile phone =
                new ModelRecommendation.DeviceProfile(true, true, true, 8 * gib, 16 * gib, null);
        ModelRecommendation.Result english =
                ModelRecommendation.recommend(phone, new ModelRecommendation.Request("en-US", false));
        assertEquals(ModelCatalog.verifiedDefault(), english.model);
        assertEquals("whisper-small-Q4_K_M.gguf", ModelRecommendation.recommend(phone,
                new ModelRecommendation.Request("ja", false)).model.fileName);
        assertEquals("whisper-small-Q4_K_M.gguf", ModelRecommendation.recommend(phone,
                new ModelRecommendation.Request("auto", true)).model.fileName);
        assertEquals("whisper-tiny.en-Q4_K_M.gguf", ModelRecommendation.recommend(phone,
                new ModelRecommendation.Request("en", false, ModelRecommendation.Goal.COMPACT)).model.fileName);
        assertEquals("whisper-large-v3-Q4_K_M.gguf", ModelRecommendation.recommend(phone,
                new ModelRecommendation.Request("de", false, ModelRecommendation.Goal.QUALITY)).model.fileName);

        ModelRecommendation.DeviceProfile small =
                new ModelRecommendation.DeviceProfile(true, false, false, gib / 2, 16 * gib, null);
        assertEquals("whisper-base-Q4_K_M.gguf", ModelRecommendation.recommend(small,
                new ModelRecommendation.Request("fr", false)).model.fileName);

        ModelRecommendation.Result none = ModelRecommendation.recommend(
                new ModelRecommendation.DeviceProfile(false, false, false, gib / 8, gib / 32, null),
                new ModelRecommendation.Request("xx", true));
        assertEquals(ModelRecommendation.Status.NO_SAFE_MATCH, none.status);
        assertNull(none.model);
        // Every failed check is listed, in this order, ending with NO_SAFE_MATCH.
        assertEquals(Arrays.asList(ModelRecommendation.Reason.ABI_UNSUPPORTED,
                ModelRecommendation.Reason.INSUFFICIENT_RAM, ModelRecommendation.Reason.INSUFFICIENT_STORAGE,
                ModelRecommendation.Reason.LANGUAGE_UNSUPPORTED, ModelRecommendation.Reason.NO_SAFE_MATCH),
                none.reasons);
        assertNotNull(ModelCatalog.languageId());
    }
}
