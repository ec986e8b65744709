/*
 * Stores at most one pending transcript as a file in a given directory, using
 * PendingTranscriptRecord for the byte format. Every operation except hasRecordFast goes through
 * withLock. withLock serializes callers in this process with a synchronized method, and across
 * processes with a lock on a separate lock file. Storage and decoding failures are swallowed and
 * reported as false or null rather than thrown.
 */
package dev.beldevo.transcribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class PendingTranscriptFiles {
    private static final String FILE_NAME = "pending_ime_transcript";
    private static final String LOCK_NAME = FILE_NAME + ".lock";
    private static final String TEMP_NAME = FILE_NAME + ".tmp";

    private PendingTranscriptFiles() {}

    public interface Operation<T> { T run(File dir) throws IOException; }

    private static synchronized <T> T withLock(File directory, Operation<T> operation)
            throws IOException {
        // Fails when there is no directory, or when it does not exist and cannot be created.
        if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("private storage unavailable");
        }
        File lockFile = new File(directory, LOCK_NAME);
        try (RandomAccessFile lockHandle = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = lockHandle.getChannel();
             FileLock ignored = channel.lock()) {
            return operation.run(directory);
        }
    }

    public static boolean saveIfEmpty(File directory, String text) {
        try {
        return withLock(directory, dir -> {
        File file = new File(dir, FILE_NAME);
        // An existing record that decodes is kept and the new text is dropped; one that cannot be
        // decoded is deleted so it can be replaced.
        if (file.isFile()) {
            try {
                PendingTranscriptRecord.decode(Files.readAllBytes(file.toPath()));
                return false;
            } catch (IOException ignored) {
                if (!file.delete()) return false;
            }
        }
        // encode rejects blank or oversized text with an IOException, which ends as a false
        // return.
        byte[] payload = PendingTranscriptRecord.encode(text, System.currentTimeMillis());
        File temp = new File(dir, TEMP_NAME);
        // Write and sync a temporary file first, then move it into place.
        try (FileOutputStream output = new FileOutputStream(temp, false)) {
            output.write(payload);
            output.flush();
            output.getFD().sync();
        }
        try {
            // The temp file is fully written and synced before this move, so the record name never
            // points at a partly written payload.
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnavailable) {
            // The target is absent at this point, either never present or just deleted, so the
            // plain fallback move needs no replace option.
            Files.move(temp.toPath(), file.toPath());
        }
        return true;
        });
        } catch (IOException | RuntimeException failure) { return false; }
    }

    public static PendingTranscriptRecord.Entry read(File directory) {
        try {
            return withLock(directory, dir -> {
                File file = new File(dir, FILE_NAME);
                return file.isFile()
                        ? PendingTranscriptRecord.decode(Files.readAllBytes(file.toPath())) : null;
            });
        } catch (IOException | RuntimeException ignored) {
            return null; // disk and decode failures are indistinguishable from empty
        }
    }

    public static boolean hasRecordFast(File directory) {
        return directory != null && new File(directory, FILE_NAME).isFile();
    }

    public static boolean hasRecord(File directory) {
        try {
            return withLock(directory, dir -> new File(dir, FILE_NAME).isFile());
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static boolean clear(File directory) {
        try {
            return withLock(directory, dir -> {
                File file = new File(dir, FILE_NAME);
                // A missing file counts as cleared, so clearing twice returns true both times.
                return !file.exists() || file.delete();
            });
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static File recordFileForTest(File directory) {
        return new File(directory, FILE_NAME);
    }
}
