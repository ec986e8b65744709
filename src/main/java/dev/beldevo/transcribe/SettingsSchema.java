package dev.beldevo.transcribe;

import java.io.File;
import java.io.IOException;

/**
 * Brings the settings files in the app files directory to the current schema and records the
 * schema version there, so a second run changes nothing.
 */
final class SettingsSchema {
    static final String FILE_NAME = "settings_schema_version";
    static final int CURRENT_VERSION = 1;

    private SettingsSchema() {}

    public static void migrate(File filesDir) throws IOException {
        File file = new File(filesDir, FILE_NAME);
        // A version from a newer app is left as it is.
        if (file.isFile() && version(file) >= CURRENT_VERSION) return;
        DictionaryFiles.write(filesDir, FILE_NAME, Integer.toString(CURRENT_VERSION));
    }

    private static int version(File file) throws IOException {
        try {
            return Integer.parseInt(DictionaryFiles.read(file, 16).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
