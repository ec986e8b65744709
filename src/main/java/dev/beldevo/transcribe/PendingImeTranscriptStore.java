/*
 * Context-based front end to PendingTranscriptFiles: each call resolves the app's private storage
 * directory and passes it to the matching file operation.
 */
package dev.beldevo.transcribe;

import android.content.Context;

import java.io.File;

final class PendingImeTranscriptStore {
    private PendingImeTranscriptStore() {}

    private static File privateDirectory(Context context) {
        // The no-backup directory is preferred; the regular files directory is used when that call
        // returns null.
        File directory = context.getNoBackupFilesDir();
        return directory != null ? directory : context.getFilesDir();
    }

    public static boolean saveIfEmpty(Context context, String text) {
        // Returns false when a record is already stored or on any storage failure.
        return PendingTranscriptFiles.saveIfEmpty(privateDirectory(context), text);
    }

    public static PendingTranscriptRecord.Entry read(Context context) {
        return PendingTranscriptFiles.read(privateDirectory(context));
    }

    /** Lightweight persisted-record check; complete checksum verification
     *  remains authoritative in read(). */
    public static boolean hasRecordFast(Context context) {
        return PendingTranscriptFiles.hasRecordFast(privateDirectory(context));
    }

    public static boolean clear(Context context) {
        return PendingTranscriptFiles.clear(privateDirectory(context));
    }
}
