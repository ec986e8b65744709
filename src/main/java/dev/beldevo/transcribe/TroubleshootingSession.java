/*
 * Records diagnostics for one troubleshooting session, and only while troubleshooting is enabled
 * at start, since start returns null otherwise. The constructor picks a random id, records
 * wall-time and CPU baselines, logs a capture start and takes a resource snapshot that reschedules
 * itself every 15 seconds on the main looper. Each line written by event, pipeline and windowPlan
 * is prefixed with the process, session id, route and version code. finish logs delivery and a
 * last snapshot, then marks the session ended, after which every logging method does nothing.
 */
package dev.beldevo.transcribe;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.security.SecureRandom;

// Best-effort diagnostics for one active troubleshooting session.
final class TroubleshootingSession {
    /**
     * Delay between periodic resource snapshots.
     */
    private static final long SAMPLE_INTERVAL_MS = 15_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private final File filesDir;
    private final String process;
    private final String route;
    private final long id;
    private final long started;
    private final long startedCpu;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling sampler that keeps a single chain of posts going; it stops once the
     * session ends or troubleshooting is switched off, and it does not restart if troubleshooting
     * is later re-enabled.
     */
    private final Runnable sample = new Runnable() {
        @Override
        public void run() {
            if (ended || !DiagnosticLog.isTroubleshootingEnabled(filesDir)) return;
            resourceSnapshot();
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };
    /**
     * Set only by finish; once true, the logging methods return early and id() reports 0.
     */
    private volatile boolean ended;

    private TroubleshootingSession(Context context, String process, String route) {
        this.context = context.getApplicationContext();
        this.filesDir = context.getFilesDir();
        this.process = process;
        this.route = route;
        // floorMod keeps the id in 0 to 999,999,999,998 even for negative random values; for
        // example, -5 maps to 999,999,999,994.
        id = Math.floorMod(RANDOM.nextLong(), 999_999_999_999L);
        // elapsedRealtime is monotonic and includes deep sleep, so elapsed_ms is not affected by
        // wall-clock changes.
        started = SystemClock.elapsedRealtime();
        startedCpu = android.os.Process.getElapsedCpuTime();
        // Runs after all fields are assigned, because both this call and the first snapshot read
        // them through prefix().
        event("capture", "start");
        sample.run();
    }

    public static TroubleshootingSession start(
            Context context,
            String process,
            String route) {
        // Callers must handle the null returned when troubleshooting is off.
        if (!DiagnosticLog.isTroubleshootingEnabled(context.getFilesDir())) {
            return null;
        }
        return new TroubleshootingSession(context, process, route);
    }

    public long id() {
        return ended ? 0L : id;
    }

    public void event(String phase, String reason) {
        if (ended) return;
        DiagnosticLog.troubleshootingEvent(filesDir, "session",
                prefix()
                        + ",phase=" + phase
                        + ",reason=" + reason
                        + ",elapsed_ms=" + Math.max(0L, SystemClock.elapsedRealtime() - started));
    }

    public void pipeline(
            long preparationMs,
            long decodingMs,
            long postProcessingMs,
            long stopToDeliveryMs,
            int preparedWindows,
            int family,
            int loadedFromMemory) {
        if (ended) return;
        // Indexed by the family code; any code outside 0 to 5 is logged as unknown.
        String[] names = {
                "unknown", "whisper", "parakeet", "moonshine", "gigaam", "medasr"};
        DiagnosticLog.troubleshootingEvent(filesDir, "pipeline",
                prefix()
                        + ",prepare_ms=" + Math.max(0L, preparationMs)
                        + ",decode_ms=" + Math.max(0L, decodingMs)
                        + ",postprocess_ms=" + Math.max(0L, postProcessingMs)
                        + ",stop_wait_ms=" + Math.max(0L, stopToDeliveryMs)
                        + ",prepared_windows=" + Math.max(0, preparedWindows)
                        + ",model_family=" + ((family >= 0
                                && family < names.length) ? names[family] : "unknown")
                        + ",model_warm=" + (loadedFromMemory == 1 ? 1 : 0));
    }

    public void windowPlan(long rawWindowLimitMs, int plannedWindowCount) {
        if (ended) return;
        DiagnosticLog.troubleshootingEvent(filesDir, "window_plan",
                prefix()
                        + ",raw_window_limit_ms=" + Math.max(0L, rawWindowLimitMs)
                        + ",planned_windows=" + Math.max(0, plannedWindowCount));
    }

    public void finish(String reason) {
        if (ended) return;
        // Must run before ended is set, because event returns early once the session has ended.
        event("delivery", reason);
        resourceSnapshot();
        ended = true;
        // Cancels the pending post; a run that already started also exits through the ended check.
        handler.removeCallbacks(sample);
    }

    private String prefix() {
        return "process=" + process
                + ",session_id=" + id
                + ",route=" + route
                + ",version_code=" + BuildConfig.VERSION_CODE;
    }

    private void resourceSnapshot() {
        try {
            // A null receiver just returns the current sticky battery intent without registering
            // anything.
            Intent battery = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null
                    ? -1
                    : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null
                    ? -1
                    : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percent is level*100/scale, clamped to 0 to 100; for example, level 45 with scale 50
            // gives 90. A negative level or a non-positive scale gives unknown.
            String batteryPercent = level < 0 || scale <= 0
                    ? "unknown"
                    : Integer.toString((int) Math.max(0L, Math.min(100L,
                    (level * 100L) / scale)));
            String power = battery == null ? "unknown"
                    : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0
                            ? "battery"
                            : "external";
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // getCurrentThermalStatus exists only from API 29, and the raw status number is
            // logged.
            String thermal = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || powerManager == null
                    ? "unknown"
                    : Integer.toString(powerManager.getCurrentThermalStatus());
            DiagnosticLog.troubleshootingEvent(filesDir, "resource",
                    prefix()
                            + ",cpu_ms=" + Math.max(0L,
                            android.os.Process.getElapsedCpuTime() - startedCpu)
                            + ",battery_pct=" + batteryPercent
                            + ",power=" + power
                            + ",thermal=" + thermal);
        } catch (RuntimeException ignored) {
            // Resource diagnostics must never affect recording or delivery.
        }
    }
}
