/*
 * Screen that gates and drives a foreground recording session. It checks prerequisites (microphone
 * access while resumed, an imported model, notification permission and channel) and starts
 * ForegroundRecordingService with a START action. It also binds to the service and registers an
 * observer whose state callbacks re-render a status line and two action buttons. A result waiting
 * in TransientResultVault takes precedence: it is shown with review and discard buttons, and it
 * stops onStart from binding unless the screen was opened for a specific session. Static flags
 * share the resumed state and a reported start failure with other code.
 */
package dev.beldevo.transcribe;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ForegroundRecordingActivity extends Activity {
    /**
     * Set by reportStartFailure and cleared in startIfReady just before a new start attempt; while
     * true, renderPrerequisites shows the retry text.
     */
    private static volatile boolean startFailurePending;
    /**
     * Static so hasVisibleMicrophonePermission can read it without an instance; true between
     * onResume and onPause.
     */
    private static volatile boolean resumed;

    private IForegroundRecordingService service;
    private boolean bound;
    /**
     * Generation last reported by the observer, -1 until then, which keeps the service action
     * buttons disabled.
     */
    long currentGeneration = -1L;
    private TextView status;
    private Button primary;
    private Button secondary;

    private final IForegroundRecordingObserver observer =
            new IForegroundRecordingObserver.Stub() {
                @Override
                public void onStateChanged(int state, long generation) {
                    // Binder callbacks arrive off the main thread, so only the generation is
                    // stored here and view work is posted with runOnUiThread.
                    currentGeneration = generation;
                    runOnUiThread(() -> renderState(state));
                }
            };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IForegroundRecordingService.Stub.asInterface(binder);
            bound = true;
            try {
                // When launched for a specific session (a token extra is present), the service
                // must confirm token, generation and nonce, and a mismatch closes the screen
                // before any observer is registered. Without a token, whatever session the service
                // holds is shown.
                String token = getIntent().getStringExtra("session_token");
                if (token != null && !service.matchesSession(
                        token,
                        getIntent().getLongExtra("session_generation", -1L),
                        getIntent().getStringExtra("notification_nonce"))) {
                    finish();
                    return;
                }
                service.registerObserver(observer);
                renderState(service.getState());
            } catch (Exception handledAtRuntime) {
                status.setText("Recording status is unavailable. Try again from the app.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true so onStop still unbinds; a null service disables the action buttons
            // on the next render.
            service = null;
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ForegroundRecordingService.ensureChannel(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // 24 dp converted to pixels, so density 2.0 gives 48 px.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        status = new TextView(this);
        status.setTextSize(18);
        root.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        primary = new Button(this);
        root.addView(primary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        secondary = new Button(this);
        secondary.setVisibility(View.GONE);
        root.addView(secondary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button settings = new Button(this);
        settings.setText("Open notification settings");
        settings.setOnClickListener(view -> openNotificationSettings());
        root.addView(settings, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Initial content before any service state arrives; onResume renders again right after.
        renderPrerequisites();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // A stored result outranks the start screen, so it can be reviewed or discarded before
        // recording again.
        TransientResultVault.Entry pending = TransientResultVault.global().peek();
        if (pending != null) {
            renderPendingResult(pending);
        } else {
            renderPrerequisites();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    public static boolean isResumedForStart() {
        return resumed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a result waiting and no session token, the screen does not bind, so service state
        // callbacks cannot replace the pending-result view.
        if (TransientResultVault.global().peek() != null
                && getIntent().getStringExtra("session_token") == null) {
            return;
        }
        bindService(
                new Intent(this, ForegroundRecordingService.class),
                connection,
                BIND_AUTO_CREATE);
        // Set from the request on, so onStop releases a bind whose connection has not arrived or
        // was lost.
        bound = true;
    }

    @Override
    public void onStop() {
        // Unregister failures (also with no service connected) are ignored so the unbind still
        // happens.
        if (bound) {
            try {
                service.unregisterObserver(observer);
            } catch (Exception ignored) {
            }
            unbindService(connection);
            bound = false;
        }
        super.onStop();
    }

    private void startIfReady() {
        // Checked again at click time, since a result may have arrived after the button was drawn.
        TransientResultVault.Entry pending = TransientResultVault.global().peek();
        if (pending != null) {
            renderPendingResult(pending);
            return;
        }
        String failure = prerequisiteFailure();
        if (failure != null) {
            status.setText(failure);
            return;
        }
        // Cleared before each attempt; a later reportStartFailure call sets it again.
        startFailurePending = false;
        status.setText("Preparing recording…");
        Intent intent = new Intent(this, ForegroundRecordingService.class)
                .setAction("dev.beldevo.transcribe.m4.START");
        try {
            // The platform can reject the start with a RuntimeException; the catch replaces the
            // preparing text with a retry hint.
            startForegroundService(intent);
        } catch (RuntimeException couldNotStart) {
            status.setText("Recording could not start. Keep this screen open and try again.");
        }
    }

    public static void reportStartFailure() {
        startFailurePending = true;
    }

    final void renderState(int rawState) {
        // The number is used as an index into values(), so an out-of-range value falls back to the
        // start screen instead of throwing.
        ForegroundRecordingCoordinator.State[] states =
                ForegroundRecordingCoordinator.State.values();
        if (rawState < 0 || rawState >= states.length) {
            renderPrerequisites();
            return;
        }
        switch (states[rawState]) {
            case STARTING:
                status.setText("Preparing recording");
                // Codes go to the service through performAction: 1 backs the cancel or discard
                // label in every state, and 2 backs transcribe.
                showServiceActions("Cancel start", 1, null, 0);
                break;
            case RECORDING:
                status.setText("Recording speech");
                showServiceActions(
                        "Stop and discard", 1,
                        "Stop and transcribe", 2);
                // Only when not opened for a specific session, the task moves behind other apps
                // 250 ms after recording begins.
                if (getIntent().getStringExtra("session_token") == null) {
                    status.postDelayed(() -> moveTaskToBack(true), 250);
                }
                break;
            case STOPPING_FOR_TRANSCRIPTION:
                showTerminalizing("Stopping");
                break;
            case TRANSCRIBING:
                status.setText("Transcribing — microphone off");
                showServiceActions("Discard", 1, null, 0);
                break;
            case RESULT_READY:
                // If the vault is already empty when RESULT_READY arrives, the start screen is
                // shown instead.
                TransientResultVault.Entry pending = TransientResultVault.global().peek();
                if (pending != null) {
                    renderPendingResult(pending);
                } else {
                    renderPrerequisites();
                }
                break;
            case DISCARDING:
                showTerminalizing("Discarding recording…");
                break;
            case FAILED:
                showTerminalizing("Recording stopped. Check permissions and try again.");
                break;
            default:
                renderPrerequisites();
                break;
        }
    }

    private void renderPendingResult(TransientResultVault.Entry pending) {
        status.setText("A private transcription is ready.");
        primary.setText("Review result");
        primary.setEnabled(true);
        primary.setOnClickListener(view -> startActivity(
                new Intent(this, ForegroundResultActivity.class)
                        .putExtra("session_token", pending.token)
                        .putExtra("session_generation", pending.generation)
                        .putExtra("notification_nonce", pending.nonce)));
        secondary.setVisibility(View.VISIBLE);
        secondary.setText("Discard result");
        secondary.setEnabled(true);
        secondary.setOnClickListener(view -> {
            // The notification is cancelled only when clear removes this exact entry; the screen
            // resets either way.
            if (TransientResultVault.global().clear(
                    pending.token, pending.generation, pending.nonce)) {
                NotificationManager notifications =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifications.cancel(
                        ForegroundRecordingService.resultTag(pending.generation),
                        ForegroundRecordingService.RESULT_ID);
            }
            renderPrerequisites();
        });
    }

    private void renderPrerequisites() {
        if (startFailurePending) {
            status.setText("Recording could not start. Check permissions and try again.");
            primary.setText("Try again");
            // Retry stays disabled until every prerequisite passes again.
            primary.setEnabled(prerequisiteFailure() == null);
            primary.setOnClickListener(view -> startIfReady());
            secondary.setVisibility(View.GONE);
            return;
        }
        String failure = prerequisiteFailure();
        status.setText(failure == null
                ? "Ready. Recording stays controlled from a private notification."
                : failure);
        primary.setText("Start recording");
        primary.setEnabled(failure == null);
        primary.setOnClickListener(view -> startIfReady());
        secondary.setVisibility(View.GONE);
    }

    private String prerequisiteFailure() {
        // The order sets which message wins: microphone, then model, then notification permission,
        // app-wide notifications, and finally the channel.
        if (!hasVisibleMicrophonePermission(this)) {
            return "Microphone permission is required. Grant it from the main app.";
        }
        if (!hasUsableModel(this)) {
            return "A speech model is required. Import one from the main app.";
        }
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return "Notification permission is required for recording controls. "
                    + "Allow it in notification settings.";
        }
        NotificationManager notifications =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!notifications.areNotificationsEnabled()) {
            return "Notifications are disabled. Enable them before recording in other apps.";
        }
        NotificationChannel channel =
                notifications.getNotificationChannel("active_recording");
        // A channel not yet created (null) counts as allowed; only a channel explicitly set to no
        // importance fails.
        if (channel != null
                && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return "The Active recording notification channel is blocked. "
                    + "Enable it before recording.";
        }
        return null;
    }

    private void showServiceActions(
            String primaryLabel,
            int primaryAction,
            String secondaryLabel,
            int secondaryAction) {
        primary.setText(primaryLabel);
        // Enabled only once bound and once the observer has supplied a generation, since
        // performAction needs both.
        primary.setEnabled(service != null && currentGeneration >= 0);
        primary.setOnClickListener(view -> performServiceAction(primaryAction));
        if (secondaryLabel == null) {
            secondary.setVisibility(View.GONE);
        } else {
            secondary.setVisibility(View.VISIBLE);
            secondary.setText(secondaryLabel);
            secondary.setEnabled(service != null && currentGeneration >= 0);
            secondary.setOnClickListener(view -> performServiceAction(secondaryAction));
        }
    }

    private void showTerminalizing(String message) {
        status.setText(message);
        primary.setText("Stopping");
        primary.setEnabled(false);
        secondary.setVisibility(View.GONE);
    }

    private void performServiceAction(int action) {
        try {
            // A missing service or any result other than true locks the buttons behind a terminal
            // message.
            if (service != null && service.performAction(action, currentGeneration)) {
                return;
            }
            showTerminalizing("Recording no longer active");
        } catch (Exception handledAtRuntime) {
            showTerminalizing("Recording status is unavailable. Try again from the app.");
        }
    }

    // Click handlers of the service action buttons (CustomTermsActivity$$ExternalSyntheticLambda19).
    static void primaryActionClick(
            ForegroundRecordingActivity activity, int action, View view) {
        activity.performServiceAction(action);
    }

    static void secondaryActionClick(
            ForegroundRecordingActivity activity, int action, View view) {
        activity.performServiceAction(action);
    }

    private void openNotificationSettings() {
        // Opens this app's notification settings page, where the permission and channel failures
        // above can be resolved.
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(settings);
    }

    public static boolean hasVisibleMicrophonePermission(Context context) {
        // Requires both the runtime grant and a resumed screen, so it returns false off-screen
        // even when permission is granted.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED || !isResumedForStart()) {
            return false;
        }
        try {
            AppOpsManager operations = context.getSystemService(AppOpsManager.class);
            if (operations == null) {
                return false;
            }
            // checkOpNoThrow is deprecated from API 29, where unsafeCheckOpNoThrow replaces it;
            // both return the app-op mode for this uid and package.
            int mode = Build.VERSION.SDK_INT >= 29
                    ? operations.unsafeCheckOpNoThrow(
                            AppOpsManager.OPSTR_RECORD_AUDIO,
                            Process.myUid(),
                            context.getPackageName())
                    : operations.checkOpNoThrow(
                            AppOpsManager.OPSTR_RECORD_AUDIO,
                            Process.myUid(),
                            context.getPackageName());
            // true is passed for the runtime grant, which was verified above; the policy decides
            // from the app-op mode and the resumed flag.
            return MicrophonePermissionPolicy.allowsVisibleStart(
                    true, mode, isResumedForStart());
        } catch (RuntimeException appOpUnavailable) {
            return false;
        }
    }

    public static boolean hasUsableModel(Context context) {
        // active_model holds the selected file name as UTF-8 text, trimmed of surrounding
        // whitespace; a missing, blank or unreadable file means no model.
        File active = new File(context.getFilesDir(), "active_model");
        if (!active.isFile()) return false;
        try {
            String selected = new String(
                    Files.readAllBytes(active.toPath()), StandardCharsets.UTF_8).trim();
            if (selected.isEmpty()) return false;
            // Only existence as a regular file under files/models is checked, not size or digest.
            File model = new File(new File(context.getFilesDir(), "models"), selected);
            return model.isFile();
        } catch (IOException unreadable) {
            return false;
        }
    }
}
