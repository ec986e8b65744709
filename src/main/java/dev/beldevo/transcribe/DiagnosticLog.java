package dev.beldevo.transcribe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Line-based diagnostic log in the app files directory. It keeps at most MAX_LINES lines, the
 * newest last. Troubleshooting events are written only while troubleshooting is enabled.
 */
final class DiagnosticLog {
    static final String FILE_NAME = "diagnostic_log";
    static final String TROUBLESHOOTING_FILE = "troubleshooting_enabled";
    static final int MAX_LINES = 500;
    private static final String TAG = "DiagnosticLog";

    private DiagnosticLog() {}

    /** Appends one line. Failures are only logged, so diagnostics never stop the caller. */
    public static synchronized void event(File filesDir, String name, String details) {
        File file = new File(filesDir, FILE_NAME);
        try {
            List<String> lines = file.isFile()
                    ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
                    : new ArrayList<>();
            // Line breaks inside a value would split one event over several lines.
            lines.add(System.currentTimeMillis() + " " + name + " "
                    + String.valueOf(details).replaceAll("[\\r\\n]+", " "));
            int from = Math.max(0, lines.size() - MAX_LINES);
            DictionaryFiles.write(filesDir, FILE_NAME,
                    String.join("\n", lines.subList(from, lines.size())) + "\n");
        } catch (IOException | RuntimeException e) {
            android.util.Log.w(TAG, "Could not write diagnostic event " + name, e);
        }
    }

    public static boolean isTroubleshootingEnabled(File filesDir) {
        return new File(filesDir, TROUBLESHOOTING_FILE).isFile();
    }

    public static void troubleshootingEvent(File filesDir, String name, String details) {
        if (isTroubleshootingEnabled(filesDir)) event(filesDir, "troubleshooting_" + name, details);
    }
}
