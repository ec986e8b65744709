/*
 * Writes and checks marker files under model_provenance, each holding a model's id, file name,
 * byte size and lowercase SHA-256 on separate lines. markVerified first requires that the file
 * matches the descriptor by name and size and lives directly in models or aux-models by canonical
 * path, and then writes the marker through a temporary file and a move. isVerified repeats those
 * checks and compares the marker line for line with a record built from the current descriptor, so
 * a change to any recorded field makes it false. forget deletes a marker, but only for names that
 * ModelInstaller.isSafeModelName accepts.
 */
package dev.beldevo.transcribe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Local verification markers for installed models. */
final class VerifiedModelProvenance {
    private static final String DIRECTORY = "model_provenance";

    private VerifiedModelProvenance() {
    }

    /**
     * Throws rather than writing a marker when the file fails the descriptor checks or the
     * directory cannot be created.
     */
    public static void markVerified(
            File baseDir,
            File modelFile,
            ModelDescriptor descriptor) throws IOException {
        if (!isExpectedModel(baseDir, modelFile, descriptor)) {
            throw new IOException("verified model provenance is invalid");
        }
        File directory = new File(baseDir, DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("verified model provenance directory is unavailable");
        }
        File marker = marker(baseDir, descriptor.fileName);
        // The temporary file sits in the marker's own directory, so the move is a rename in one
        // place and readers see either the old marker or the complete new one.
        File temporary = new File(directory,
                descriptor.fileName + ".verified.tmp");
        // Each list element is written as its own line, matching what readAllLines returns.
        Files.write(temporary.toPath(), record(descriptor), StandardCharsets.UTF_8);
        try {
            Files.move(temporary.toPath(), marker.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Falls back to a plain replace where the file system cannot move atomically.
            Files.move(temporary.toPath(), marker.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static boolean isVerified(
            File baseDir,
            File modelFile,
            ModelDescriptor descriptor) {
        // Same checks as isExpectedModel, but any failure, including an I/O error, yields false
        // instead of an exception.
        if (baseDir == null
                || modelFile == null
                || descriptor == null
                || !descriptor.isVerifiedDownload()
                || !modelFile.isFile()
                || modelFile.length() != descriptor.byteSize
                || !descriptor.fileName.equals(modelFile.getName())) {
            return false;
        }
        try {
            // Canonical paths resolve symlinks and "..", so a file that only appears to sit in
            // models or aux-models is rejected.
            File expectedParent = new File(baseDir,
                    descriptor.auxiliary ? "aux-models" : "models"
            ).getCanonicalFile();
            if (!expectedParent.equals(modelFile.getCanonicalFile().getParentFile())) {
                return false;
            }
            // A missing marker throws and gives false; a descriptor whose id, size or hash changed
            // no longer matches the stored lines.
            return Files.readAllLines(
                    marker(baseDir, descriptor.fileName).toPath(),
                    StandardCharsets.UTF_8).equals(record(descriptor));
        } catch (IOException ignored) {
            return false;
        }
    }

    public static void forget(File baseDir, String fileName) throws IOException {
        // Names rejected by isSafeModelName are skipped without error, so the marker path is built
        // only from accepted names.
        if (!ModelInstaller.isSafeModelName(fileName)) {
            return;
        }
        // An absent marker is not an error.
        Files.deleteIfExists(marker(baseDir, fileName).toPath());
    }

    private static boolean isExpectedModel(
            File baseDir,
            File modelFile,
            ModelDescriptor descriptor) throws IOException {
        if (baseDir == null
                || modelFile == null
                || descriptor == null
                || !descriptor.isVerifiedDownload()
                || !descriptor.fileName.equals(modelFile.getName())
                || !modelFile.isFile()
                || modelFile.length() != descriptor.byteSize) {
            return false;
        }
        File expectedParent = new File(baseDir,
                descriptor.auxiliary ? "aux-models" : "models"
        ).getCanonicalFile();
        return expectedParent.equals(modelFile.getCanonicalFile().getParentFile());
    }

    private static File marker(File baseDir, String fileName) {
        // For example, "x.bin" maps to baseDir/model_provenance/x.bin.verified.
        return new File(new File(baseDir, DIRECTORY), fileName + ".verified");
    }

    private static List<String> record(ModelDescriptor descriptor) {
        return Arrays.asList(
                descriptor.id,
                descriptor.fileName,
                Long.toString(descriptor.byteSize),
                descriptor.sha256.toLowerCase(Locale.ROOT));
    }
}
