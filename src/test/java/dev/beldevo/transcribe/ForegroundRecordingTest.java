/*
 * Robolectric tests that drive the recording screen, the foreground service, its session
 * coordinator, the notification action receiver and the result screen together, plus direct unit
 * checks of the coordinator and the result vault. The fake microphone plays the shipped clip once
 * and then returns empty reads. The test creates the service itself and binds the activity to that
 * same instance. Robolectric only records started-service intents, so the test hands the START
 * intent to onStartCommand by hand. The screen and the notifications redraw from main-looper posts
 * while the session runs on other threads, so every check idles the looper and polls until state
 * and text agree.
 */
package dev.beldevo.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.beldevo.transcribe.ForegroundRecordingCoordinator.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ForegroundRecordingTest {
    /**
     * Status text of an idle session; waiting for it is how each flow confirms the session has
     * returned to IDLE.
     */
    private static final String READY = "Ready. Recording stays controlled from a private notification.";
    private Application app;
    private ForegroundRecordingService service;
    private ForegroundRecordingActivity activity;
    /**
     * Volatile because the audio source advances it from whichever thread reads the microphone,
     * while awaitHeard polls it from the test thread.
     */
    private volatile int fed;
    private short[] speech;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both grants are needed for Start to be enabled; the permission test revokes RECORD_AUDIO
        // afterwards.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        // Lays out a one-byte models/model.bin and an active_model file whose content is that
        // name, for the screen and service to find.
        File models = new File(app.getFilesDir(), "models");
        models.mkdirs();
        Files.write(new File(models, "model.bin").toPath(), new byte[] {1});
        Files.write(new File(app.getFilesDir(), "active_model").toPath(),
                "model.bin".getBytes(StandardCharsets.UTF_8));
        // The microphone hears the shipped spoken clip once, then silence that reads as nothing.
        float[] clip = BenchmarkClip.read(app);
        speech = new short[clip.length];
        // Scales float samples into 16-bit PCM; a sample of 0.5 becomes 16384.
        for (int i = 0; i < clip.length; i++) speech[i] = (short) (clip[i] * 32768f);
        fed = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Returns at most what remains of the clip, so once fed reaches speech.length
                // every read returns 0 samples.
                int count = Math.min(size, speech.length - fed);
                System.arraycopy(speech, fed, data, offset, count);
                fed += count;
                return count;
            }
        });
        // The service is built directly so the test can call onStartCommand on it and read its
        // coordinator field.
        service = Robolectric.buildService(ForegroundRecordingService.class).create().get();
        // Routes the activity's bindService to this instance's binder, so screen and test talk to
        // one service.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundRecordingService.class), service.onBind(null));
        // The global vault is process-wide and outlives a test, so a result left by an earlier
        // test is cleared with its own token, generation and nonce.
        TransientResultVault.Entry left = TransientResultVault.global().peek();
        if (left != null) TransientResultVault.global().clear(left.token, left.generation, left.nonce);
    }

    @After
    public void tearDown() {
        // Removes the fake microphone so a later test cannot read this test's clip position.
        ShadowAudioRecord.clearSource();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, which is where screen and
        // notification updates land.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        activity = Robolectric.buildActivity(ForegroundRecordingActivity.class, intent).setup().get();
        idle();
    }

    private String status() {
        // The status line is the root's first child; the action buttons sit at indices 1 and 2.
        return ((TextView) root().getChildAt(0)).getText().toString();
    }

    private LinearLayout root() {
        // The activity's layout is the first child of the content frame.
        return (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Button button(int index) {
        return (Button) root().getChildAt(index);
    }

    /**
     * Checking label and enabled state first makes a press fail on the wrong screen state instead
     * of clicking something else.
     */
    private void press(int index, String label) {
        assertEquals(label, button(index).getText().toString());
        assertTrue(label, button(index).isEnabled());
        button(index).performClick();
        idle();
    }

    /** Clicks Start and lets the service receive the intent the activity sent. */
    private void start() {
        // Reuses the button's current label, so it accepts "Start recording" or "Try again" but
        // still asserts the button is enabled.
        press(1, button(1).getText().toString());
        // Delivers the recorded START intent by hand, since Robolectric does not run started
        // services.
        service.onStartCommand(startIntent(), 0, 1);
        idle();
    }

    /** The start intent the activity sent; binding records its intent among them too. */
    private Intent startIntent() {
        // Binding also records an intent, so earlier entries are skipped until the START action
        // appears.
        Intent started;
        do {
            started = Shadows.shadowOf(app).getNextStartedService();
        } while (!"dev.beldevo.transcribe.m4.START".equals(started.getAction()));
        return started;
    }

    /** Idles the main looper until the check holds: the screen and notifications redraw from posts. */
    private void until(BooleanSupplier check) throws InterruptedException {
        // Allows 30 seconds, polling every 10 ms; on timeout the failure message shows the
        // coordinator state and the visible status.
        long deadline = System.currentTimeMillis() + 30_000;
        for (idle(); !check.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > deadline) fail("stuck in " + service.coordinator.state() + ": " + status());
            Thread.sleep(10);
        }
    }

    private void await(State state, String shown) throws InterruptedException {
        // Both must match because the screen redraws from a post after the coordinator changes
        // state.
        until(() -> service.coordinator.state() == state && shown.equals(status()));
    }

    /**
     * Blocks until the whole clip has been read, so stopping cannot cut off the spoken words.
     */
    private void awaitHeard() throws InterruptedException {
        while (fed < speech.length) Thread.sleep(10);
    }

    private Notification result(long generation) {
        // Each session's result notification is posted under a generation-specific tag with id
        // 4102.
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(
                ForegroundRecordingService.resultTag(generation), 4102);
    }

    @Test
    public void recordTranscribeReviewAndDiscardTheResult() throws Exception {
        open(new Intent(app, ForegroundRecordingActivity.class));
        assertEquals(READY, status());
        start();
        await(State.RECORDING, "Recording speech");
        awaitHeard();
        press(2, "Stop and transcribe");
        await(State.RESULT_READY, "A private transcription is ready.");
        // Read only after RESULT_READY, because the result notification's tag is derived from this
        // generation.
        long generation = service.coordinator.generation();
        until(() -> result(generation) != null);

        press(1, "Review result");
        // Review result starts the result screen; the test builds it from that very intent.
        Intent review = Shadows.shadowOf(activity).getNextStartedActivity();
        ForegroundResultActivity result =
                Robolectric.buildActivity(ForegroundResultActivity.class, review).setup().get();
        LinearLayout shown = (LinearLayout) ((android.view.ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) shown.getChildAt(0)).getText().toString();
        // The transcript of the shipped clip is expected to contain "three".
        assertTrue(text, text.contains("three"));
        // The third child is pressed as Discard, which must finish the screen, empty the vault and
        // remove the result notification.
        shown.getChildAt(2).performClick();
        assertTrue(result.isFinishing());
        assertNull(TransientResultVault.global().peek());
        assertNull(result(generation));

        // The same launch again finds the result gone.
        result = Robolectric.buildActivity(ForegroundResultActivity.class, review).setup().get();
        shown = (LinearLayout) ((android.view.ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("This result is no longer available.", ((TextView) shown.getChildAt(0)).getText().toString());
    }

    @Test
    public void cancelStartStopAndDiscardAndDiscardWhileTranscribingLeaveNoResult() throws Exception {
        open(new Intent(app, ForegroundRecordingActivity.class));
        // Holding the session lock keeps the recording thread from leaving STARTING.
        synchronized (service.coordinator) {
            start();
            press(1, "Cancel start");
        }
        // Releasing the lock lets the recording thread observe the cancellation and settle in
        // IDLE.
        await(State.IDLE, READY);

        start();
        await(State.RECORDING, "Recording speech");
        press(1, "Stop and discard");
        await(State.IDLE, READY);

        start();
        await(State.RECORDING, "Recording speech");
        press(2, "Stop and transcribe");
        await(State.TRANSCRIBING, "Transcribing — microphone off");
        press(1, "Discard");
        await(State.IDLE, READY);
        // Waits past any late transcription so the asserts show a discarded run never posts a
        // result afterwards.
        Thread.sleep(3000);
        idle();
        assertEquals(State.IDLE, service.coordinator.state());
        assertNull(TransientResultVault.global().peek());
        // Zero posted notifications means neither the ongoing nor a result notification survived
        // the discard.
        assertEquals(0, Shadows.shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void notificationActionsReachTheSessionThroughTheReceiver() throws Exception {
        open(new Intent(app, ForegroundRecordingActivity.class));
        start();
        await(State.RECORDING, "Recording speech");
        // The foreground notification is rebuilt from a post, so its title may lag behind the
        // coordinator state.
        until(() -> "Recording speech".equals(Shadows.shadowOf(
                Shadows.shadowOf(service).getLastForegroundNotification()).getContentTitle().toString()));
        Notification ongoing = Shadows.shadowOf(service).getLastForegroundNotification();
        // The saved intent is the exact intent the receiver gets when the Stop and discard action
        // fires.
        Intent stopDiscard = Shadows.shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        assertEquals("Stop and discard", ongoing.actions[0].title.toString());

        // Same action with a wrong nonce; the receiver must ignore it, so recording continues.
        Intent forged = new Intent(stopDiscard).putExtra("notification_nonce", "forged");
        new ForegroundRecordingActionReceiver().onReceive(app, forged);
        assertEquals(State.RECORDING, service.coordinator.state());

        // Action 1 fires through the real PendingIntent and leads to a transcription.
        ongoing.actions[1].actionIntent.send();
        idle();
        awaitHeard();
        await(State.RESULT_READY, "A private transcription is ready.");
        long generation = service.coordinator.generation();
        until(() -> result(generation) != null);
        // The result notification's first action discards the result straight from the
        // notification.
        result(generation).actions[0].actionIntent.send();
        idle();
        assertNull(TransientResultVault.global().peek());
        assertNull(result(generation));

        // A launch whose session token does not match closes the screen.
        open(new Intent(app, ForegroundRecordingActivity.class)
                .putExtra("session_token", "stale").putExtra("session_generation", generation)
                .putExtra("notification_nonce", "stale"));
        // A launch carrying a token, generation and nonce that do not match the session closes the
        // screen at once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionBlocksStartAndAFailedStartIsReported() throws Exception {
        // With RECORD_AUDIO denied the screen shows the permission message and disables Start.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        open(new Intent(app, ForegroundRecordingActivity.class));
        assertEquals("Microphone permission is required. Grant it from the main app.", status());
        assertFalse(button(1).isEnabled());
        // Granted, but the record-audio app op is ignored.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Sets the record-audio app op to ignored for this uid and package, so a granted
        // permission alone does not enable Start.
        AppOpsManager operations = app.getSystemService(AppOpsManager.class);
        Shadows.shadowOf(operations).setMode(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // onResume is called directly to make the screen recheck permission and app op.
        activity.onResume();
        assertEquals("Microphone permission is required. Grant it from the main app.", status());
        Shadows.shadowOf(operations).setMode(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        // Granted when Start is pressed, revoked before the service checks it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onResume();
        press(1, "Start recording");
        // Revoked between the click and the service receiving the intent, so the service's own
        // check moves the session to FAILED.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        service.onStartCommand(startIntent(), 0, 1);
        idle();
        assertEquals(State.FAILED, service.coordinator.state());
        // Regranted so the screen shows the start-failure message rather than the permission
        // message.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onResume();
        assertEquals("Recording could not start. Check permissions and try again.", status());
        // After a failed start the Start button reads "Try again" and stays enabled.
        press(1, "Try again");
    }

    @Test
    public void aScreenStoppedAfterTheServiceDisconnectsStillUnbinds() {
        ActivityController<ForegroundRecordingActivity> screen =
                Robolectric.buildActivity(ForegroundRecordingActivity.class).setup();
        idle();
        // The only bound connection is the one the activity made during setup.
        ServiceConnection connection = Shadows.shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(new ComponentName(app, ForegroundRecordingService.class));
        screen.pause().stop();
        // Stopping after a disconnect must still hand the same connection to unbindService.
        assertTrue(Shadows.shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void sessionRefusesStaleAndUnofferedActions() {
        // A bare coordinator, with no service or threads, to test its transition rules directly.
        ForegroundRecordingCoordinator session = new ForegroundRecordingCoordinator();
        // accept(action, generation) yields the next state or null; with no session every action
        // is refused.
        assertNull("no session", session.accept(1, 0));
        assertTrue(session.begin());
        assertFalse("one session at a time", session.begin());
        long generation = session.generation();
        assertNull("transcribe is not offered while starting", session.accept(2, generation));
        // While STARTING, actionFor gives 0 for STOP_TRANSCRIBE, matching accept's refusal of
        // action 2.
        assertEquals(0, session.actionFor(NotificationContract.STOP_TRANSCRIBE));
        assertTrue(session.move(State.STARTING,
                State.RECORDING, generation));
        assertNull("stale generation", session.accept(2, generation - 1));
        assertNull("unknown action", session.accept(3, generation));
        // matches needs token, generation and nonce to agree; a wrong nonce alone is enough to
        // refuse.
        assertFalse(session.matches(session.token(), generation, "other"));
        assertTrue(session.matches(session.token(), generation, session.nonce()));
        assertEquals(State.STOPPING_FOR_TRANSCRIPTION,
                session.accept(2, generation));
        // Once stopping for transcription, action 1 is no longer accepted.
        assertNull("already stopping", session.accept(1, generation));
        assertTrue(session.move(State.STOPPING_FOR_TRANSCRIPTION,
                State.RESULT_READY, generation));
        assertTrue("a result does not block the next session", session.begin());
        // After a new begin, the previous generation no longer matches even with the current token
        // and nonce.
        assertFalse("old token", session.matches(session.token(), generation, session.nonce()));
    }

    @Test
    public void vaultClearsOnlyTheMatchingEntry() {
        TransientResultVault vault = new TransientResultVault();
        // One entry under token "t", generation 2 and nonce "n".
        vault.put(new TransientResultVault.Entry("t", 2, "n", "text"));
        // Clearing demands token, generation and nonce all equal; each mismatch, including a null
        // token, leaves the text in place.
        assertFalse(vault.clear("t", 1, "n"));
        assertFalse(vault.clear("t", 2, "x"));
        assertFalse(vault.clear(null, 2, "n"));
        assertEquals("text", vault.peek().text);
        assertTrue(vault.clear("t", 2, "n"));
        assertNull(vault.peek());
        // A second clear of the same entry finds nothing and returns false.
        assertFalse(vault.clear("t", 2, "n"));
    }
}
