/*
 * Runs the settings schema migration on a background thread named settings-migration, then applies
 * the theme and logs an app_start event with the version code.
 */
package dev.beldevo.transcribe;

import android.app.Application;
import android.util.Log;

import java.io.IOException;

public class App extends Application {
    private static final String TAG = "App";

    @Override
    public void onCreate() {
        super.onCreate();
        // Migration runs off the main thread, so the theme and start event may come before it
        // ends, and its failures are only logged.
        new Thread(() -> {
            try {
                SettingsSchema.migrate(getFilesDir());
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not migrate settings schema", e);
            }
        }, "settings-migration").start();
        ThemePrefs.apply(this);
        DiagnosticLog.event(getFilesDir(), "app_start",
                "process=app,version_code=" + BuildConfig.VERSION_CODE);
    }
}
