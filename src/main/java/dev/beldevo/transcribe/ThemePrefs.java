package dev.beldevo.transcribe;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.io.IOException;

/** Applies the theme choice stored in the app files directory: system, light or dark. */
final class ThemePrefs {
    static final String FILE_NAME = "theme";

    private ThemePrefs() {}

    public static void apply(Context context) {
        String choice = "";
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            if (file.isFile()) choice = DictionaryFiles.read(file, 16).trim();
        } catch (IOException e) {
            // An unreadable choice follows the system.
        }
        AppCompatDelegate.setDefaultNightMode("light".equals(choice)
                ? AppCompatDelegate.MODE_NIGHT_NO
                : "dark".equals(choice)
                        ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
