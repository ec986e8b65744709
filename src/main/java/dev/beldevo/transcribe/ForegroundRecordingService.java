/*
 * Runs one recording session at a time as a foreground service. onStartCommand opens a session in
 * the coordinator and starts a capture thread, and binder calls or notification actions end the
 * capture through performAction. The capture thread owns the rest of the session: once the loop
 * stops it releases the recorder and moves the coordinator on to transcription, a result, FAILED
 * or IDLE. Every successful state change is followed by changed(), which informs registered
 * observers, and settle() then retypes the ongoing notification or removes it and stops the
 * service. The coordinator's generation, token and nonce travel in intent extras, so intents from
 * an older session are refused.
 */
package dev.beldevo.transcribe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Records 16 kHz mono audio in the foreground, driven by actions that arrive through the binder
 * (from ForegroundRecordingActivity) or from notification actions (through
 * ForegroundRecordingActionReceiver), then transcribes it on request. The text is kept only in
 * TransientResultVault and announced by a result notification.
 */
public final class ForegroundRecordingService extends Service {
    /**
     * Only intents with this action open a session; onStartCommand ignores any other.
     */
    static final String ACTION_START = "dev.beldevo.transcribe.m4.START";
    /**
     * Action of the Delete button on the result notification; it is broadcast to
     * ForegroundRecordingActionReceiver with the session extras attached.
     */
    static final String ACTION_DELETE_RESULT = "dev.beldevo.transcribe.m4.DELETE_RESULT";
    static final String CHANNEL_ID = "active_recording";
    /**
     * Every startForegroundAs call reuses this id, so each state replaces the single ongoing
     * notification instead of adding another.
     */
    static final int ONGOING_ID = 4101;
    /**
     * Result notifications share this id but carry resultTag(generation), so each session's result
     * is its own notification and can be cancelled by tag and id.
     */
    static final int RESULT_ID = 4102;
    private static final String TAG = "ForegroundRecording";
    /**
     * Samples per second, which also sizes the buffers in record: an initial 160000 samples (10
     * s), reads of 1600 samples (100 ms), and a recorder buffer of at least 16000 bytes, which is
     * 8000 16-bit samples or half a second.
     */
    private static final int RATE = 16000;
    /** The running instance, so notification actions can reach it. */
    private static volatile ForegroundRecordingService active;

    /**
     * Package-private so the static dispatchActiveAction can reach it through active; all of its
     * accessors are synchronized.
     */
    final ForegroundRecordingCoordinator coordinator = new ForegroundRecordingCoordinator();
    private final RemoteCallbackList<IForegroundRecordingObserver> observers =
            new RemoteCallbackList<>();
    private final AudioFocusPauser focus = new AudioFocusPauser();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read by the capture loop on its own thread. It is set true only in onStartCommand and
     * cleared by performAction, onDestroy and the failure path, so clearing it ends the loop after
     * the current read.
     */
    private volatile boolean capturing;

    private final IForegroundRecordingService.Stub binder = new IForegroundRecordingService.Stub() {
        // Returns the enum ordinal, so the client must decode it with the same State order.
        @Override public int getState() { return coordinator.state().ordinal(); }
        @Override public long getGeneration() { return coordinator.generation(); }
        @Override public boolean matchesSession(String token, long generation, String nonce) {
            return coordinator.matches(token, generation, nonce);
        }
        @Override public boolean performAction(int action, long generation) {
            return ForegroundRecordingService.this.performAction(action, generation);
        }
        @Override public void registerObserver(IForegroundRecordingObserver observer)
                throws RemoteException {
            if (observer == null) return;
            observers.register(observer);
            // A new observer learns the current state at once.
            observer.onStateChanged(coordinator.state().ordinal(), coordinator.generation());
        }
        @Override public void unregisterObserver(IForegroundRecordingObserver observer) {
            if (observer != null) observers.unregister(observer);
        }
    };

    public static void ensureChannel(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Active recording", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Generation 3 gives the tag result-3; postResult and ForegroundResultActivity both use it, so
     * a discard cancels only that session's result notification.
     */
    public static String resultTag(long generation) {
        return "result-" + generation;
    }

    /** Runs a notification action on the running session when its token, generation and nonce match. */
    public static boolean dispatchActiveAction(Intent intent) {
        // Reads the volatile field once, so an onDestroy that clears it concurrently cannot null
        // the reference mid-call.
        ForegroundRecordingService service = active;
        if (service == null) return false;
        // A missing extra yields -1, which never equals a session generation, because begin raises
        // it from 0 before any notification exists.
        long generation = intent.getLongExtra("session_generation", -1L);
        if (!service.coordinator.matches(intent.getStringExtra("session_token"), generation,
                intent.getStringExtra("notification_nonce"))) {
            return false;
        }
        // actionFor returns a nonzero action only when the current state offers it. accept in
        // performAction re-checks state and generation atomically, so a state change between the
        // two calls still refuses the action.
        int action = service.coordinator.actionFor(intent.getAction());
        return action != 0 && service.performAction(action, generation);
    }

    /** Main-thread work posted after every state change. */
    static void settleOnMain(ForegroundRecordingService service) {
        service.settle();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
        ensureChannel(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // begin refuses while a session is in STARTING through DISCARDING, so a second start
        // request is dropped. START_NOT_STICKY on every path means the system does not restart the
        // service on its own after killing it.
        if (intent == null || !ACTION_START.equals(intent.getAction()) || !coordinator.begin()) {
            return START_NOT_STICKY;
        }
        // Captured once so every later move on this path names this session and does nothing if a
        // newer one has begun.
        long generation = coordinator.generation();
        // The ongoing notification is shown before the permission and model checks, so even a
        // refused start runs in the foreground until the FAILED settle removes it.
        startForegroundAs(ForegroundTypePolicy.captureType(Build.VERSION.SDK_INT),
                ongoing(ForegroundRecordingCoordinator.State.STARTING));
        changed();
        // If either check fails, the session moves from STARTING to FAILED, which settle treats
        // like a finished session.
        if (!ForegroundRecordingActivity.hasVisibleMicrophonePermission(this)
                || !ForegroundRecordingActivity.hasUsableModel(this)) {
            ForegroundRecordingActivity.reportStartFailure();
            coordinator.move(ForegroundRecordingCoordinator.State.STARTING,
                    ForegroundRecordingCoordinator.State.FAILED, generation);
            changed();
            return START_NOT_STICKY;
        }
        // Set before the thread starts so its first loop check sees true.
        capturing = true;
        new Thread(() -> record(generation), "foreground-recording").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends a running capture loop; the thread still stops and releases the recorder and
        // abandons focus in its finally block.
        capturing = false;
        // Compared first so that destroying an older instance does not clear a newer one
        // registered by its own onCreate.
        if (active == this) active = null;
        observers.kill();
        super.onDestroy();
    }

    /**
     * A cancel in STARTING, RECORDING or TRANSCRIBING goes to DISCARDING, and a transcribe in
     * RECORDING goes to STOPPING_FOR_TRANSCRIPTION. Any other pair, or an old generation, returns
     * false and leaves capture untouched.
     */
    boolean performAction(int action, long generation) {
        ForegroundRecordingCoordinator.State next = coordinator.accept(action, generation);
        if (next == null) return false;
        // Both exits end the capture; the recording thread finishes the session.
        capturing = false;
        changed();
        return true;
    }

    private void record(long generation) {
        // Grows by doubling. One doubling always fits a read, because a read is at most 1600
        // samples and the array starts at 160000.
        short[] audio = new short[RATE * 10];
        int count = 0;
        AudioRecord recorder = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Math.max keeps the internal buffer at 16000 bytes or more even when the platform
            // minimum is smaller.
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum, RATE));
            // A recorder that was constructed but not initialized is turned into an IOException so
            // it takes the failure path.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("microphone unavailable");
            }
            focus.request(this);
            recorder.startRecording();
            // Succeeds only while still STARTING in this generation; if a cancel already moved the
            // state to DISCARDING, no RECORDING change is announced.
            if (coordinator.move(ForegroundRecordingCoordinator.State.STARTING,
                    ForegroundRecordingCoordinator.State.RECORDING, generation)) {
                changed();
            }
            short[] buffer = new short[RATE / 10];
            while (capturing) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A negative return is an AudioRecord error code and ends the session as a
                // failure.
                if (read < 0) throw new IOException("microphone read failed: " + read);
                // Example: with 159000 samples held and 1600 read, 160600 exceeds 160000, so the
                // array doubles to 320000 before the copy.
                if (count + read > audio.length) audio = Arrays.copyOf(audio, audio.length * 2);
                System.arraycopy(buffer, 0, audio, count, read);
                count += read;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Recording failed", e);
            // Clears the flag so no further read follows, then marks the session FAILED if it is
            // still in an in-progress state.
            capturing = false;
            fail(generation);
        } finally {
            if (recorder != null) {
                // stop is called only when recording actually started; a recorder that failed
                // earlier is just released.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) recorder.stop();
                recorder.release();
            }
            focus.abandon(this);
        }
        // The state left behind decides what follows. STOPPING_FOR_TRANSCRIPTION goes on to
        // transcription and DISCARDING ends in IDLE. After a failure the state is FAILED, so
        // neither move matches.
        if (coordinator.move(ForegroundRecordingCoordinator.State.STOPPING_FOR_TRANSCRIPTION,
                ForegroundRecordingCoordinator.State.TRANSCRIBING, generation)) {
            changed();
            transcribe(generation, audio, count);
        }
        // This also runs after transcribe, so a cancel during TRANSCRIBING, which leaves
        // DISCARDING, returns the coordinator to IDLE here.
        if (coordinator.move(ForegroundRecordingCoordinator.State.DISCARDING,
                ForegroundRecordingCoordinator.State.IDLE, generation)) {
            changed();
        }
    }

    private void transcribe(long generation, short[] audio, int count) {
        String text;
        try {
            // activeModel is called inside the try, so a missing or unreadable active_model file
            // fails the session like a transcription error.
            text = PersonalCorrections.apply(getFilesDir(),
                    SpeechEngine.transcribe(activeModel(), audio, count));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Transcription failed", e);
            fail(generation);
            return;
        }
        // The result activity must present this same token, generation and nonce to see the text.
        String token = coordinator.token();
        String nonce = coordinator.nonce();
        // The entry is stored before RESULT_READY is published, so anything reacting to that state
        // finds the text already present.
        TransientResultVault.global().put(
                new TransientResultVault.Entry(token, generation, nonce, text));
        if (coordinator.move(ForegroundRecordingCoordinator.State.TRANSCRIBING,
                ForegroundRecordingCoordinator.State.RESULT_READY, generation)) {
            changed();
        } else {
            // Discarded while transcribing: the text is dropped.
            TransientResultVault.global().clear(token, generation, nonce);
        }
    }

    /**
     * Tries each in-progress state in turn and stops at the first move that succeeds. DISCARDING,
     * IDLE and RESULT_READY are absent, so a failure after a cancel leaves the discard path to
     * finish, and a stale generation changes nothing.
     */
    private void fail(long generation) {
        for (ForegroundRecordingCoordinator.State state : new ForegroundRecordingCoordinator.State[] {
                ForegroundRecordingCoordinator.State.STARTING,
                ForegroundRecordingCoordinator.State.RECORDING,
                ForegroundRecordingCoordinator.State.STOPPING_FOR_TRANSCRIPTION,
                ForegroundRecordingCoordinator.State.TRANSCRIBING}) {
            if (coordinator.move(state, ForegroundRecordingCoordinator.State.FAILED, generation)) {
                changed();
                return;
            }
        }
    }

    private File activeModel() throws IOException {
        // Throws IOException when the file is missing; surrounding whitespace such as a trailing
        // newline is trimmed from the stored name.
        String name = new String(Files.readAllBytes(
                new File(getFilesDir(), "active_model").toPath()), StandardCharsets.UTF_8).trim();
        return new File(new File(getFilesDir(), "models"), name);
    }

    /** Tells observers at once and posts the notification work to the main thread. */
    private void changed() {
        // State and generation are read once, so every observer in this broadcast gets the same
        // pair even if the state moves meanwhile.
        int state = coordinator.state().ordinal();
        long generation = coordinator.generation();
        // changed runs on the capture thread and on binder threads, and RemoteCallbackList allows
        // only one broadcast at a time, so this lock keeps broadcasts from overlapping.
        synchronized (observers) {
            int count = observers.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    observers.getBroadcastItem(i).onStateChanged(state, generation);
                } catch (RemoteException gone) {
                    // A dead observer is dropped by the callback list.
                }
            }
            observers.finishBroadcast();
        }
        main.post(new App$$ExternalSyntheticLambda0(3, this));
    }

    /**
     * IDLE, FAILED and RESULT_READY end the service. TRANSCRIBING and the remaining states keep it
     * in the foreground with a refreshed notification, using the type ForegroundTypePolicy gives
     * for inference or for capture.
     */
    private void settle() {
        ForegroundRecordingCoordinator.State state = coordinator.state();
        switch (state) {
            case IDLE:
            case FAILED:
            case RESULT_READY:
                stopForeground(STOP_FOREGROUND_REMOVE);
                // The result is posted through NotificationManager under its own tag and id, so
                // removing the ongoing notification and stopping the service leave it in place.
                if (state == ForegroundRecordingCoordinator.State.RESULT_READY) postResult();
                stopSelf();
                break;
            case TRANSCRIBING:
                startForegroundAs(ForegroundTypePolicy.inferenceType(Build.VERSION.SDK_INT),
                        ongoing(state));
                break;
            default:
                startForegroundAs(ForegroundTypePolicy.captureType(Build.VERSION.SDK_INT),
                        ongoing(state));
                break;
        }
    }

    /**
     * UNTYPED uses the two-argument startForeground. MICROPHONE and SHORT_SERVICE map to their
     * ServiceInfo types, and any other policy value maps to FOREGROUND_SERVICE_TYPE_NONE.
     */
    private void startForegroundAs(int policyType, Notification notification) {
        if (policyType == ForegroundTypePolicy.UNTYPED) {
            startForeground(ONGOING_ID, notification);
            return;
        }
        startForeground(ONGOING_ID, notification, policyType == ForegroundTypePolicy.MICROPHONE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : policyType == ForegroundTypePolicy.SHORT_SERVICE
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
    }

    /**
     * Uses the extra keys that dispatchActiveAction and ForegroundResultActivity read. Token and
     * nonce are always the coordinator's current ones, while the generation is passed in.
     */
    private Intent withSession(Intent intent, long generation) {
        return intent.putExtra("session_token", coordinator.token())
                .putExtra("session_generation", generation)
                .putExtra("notification_nonce", coordinator.nonce());
    }

    private Notification ongoing(ForegroundRecordingCoordinator.State state) {
        NotificationContract.Form form = NotificationContract.forState(state);
        long generation = coordinator.generation();
        // FLAG_IMMUTABLE stops whoever fires the intent from changing its extras.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // session's values.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(form.title)
                .setContentText(form.text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, withSession(
                        new Intent(this, ForegroundRecordingActivity.class), generation),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Each action's broadcast request code is its index, so two actions in one notification
        // never resolve to the same PendingIntent.
        for (int i = 0; i < form.actions.length; i++) {
            builder.addAction(new Notification.Action.Builder(null,
                    NotificationContract.labelFor(form.actions[i]), receiver(form.actions[i], i,
                    generation)).build());
        }
        return builder.build();
    }

    private PendingIntent receiver(String action, int requestCode, long generation) {
        return PendingIntent.getBroadcast(this, requestCode, withSession(
                new Intent(this, ForegroundRecordingActionReceiver.class).setAction(action),
                generation), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void postResult() {
        long generation = coordinator.generation();
        // This notification is not ongoing, so the user can dismiss it. Tapping opens
        // ForegroundResultActivity with the session extras, and Delete broadcasts
        // ACTION_DELETE_RESULT with request code 10.
        Notification result = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Transcription ready")
                .setContentText("Tap to review the private result")
                .setContentIntent(PendingIntent.getActivity(this, 1, withSession(
                        new Intent(this, ForegroundResultActivity.class), generation),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(new Notification.Action.Builder(null, "Delete",
                        receiver(ACTION_DELETE_RESULT, 10, generation)).build())
                .build();
        // Tagged by generation, matching the cancel in ForegroundResultActivity.
        getSystemService(NotificationManager.class).notify(resultTag(generation), RESULT_ID, result);
    }
}
