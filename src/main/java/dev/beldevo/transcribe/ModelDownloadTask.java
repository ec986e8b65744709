/*
 * start spawns one thread per call, which reports onStarted, runs download, and turns any
 * IOException or RuntimeException into an onFailure message. download reuses a .part file only
 * when a .part.validator holding the stored ETag sits beside it. ModelDownloadPolicy judges the
 * server's reply to the Range request before any bytes are appended. The finished file is hashed,
 * and only a match is moved over the target name and recorded by VerifiedModelProvenance. The
 * Handle's volatile flag is shared with the thread and checked before connecting, after each read
 * and after the stream ends.
 */
package dev.beldevo.transcribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a verified descriptor's file on a background thread into models (aux-models for
 * auxiliary artifacts) under the base directory. A partial file is resumed only when
 * ModelDownloadPolicy allows it, the result is accepted only when its size and SHA-256 match, and
 * the installed file is marked verified. Every download ends in exactly one of onComplete or
 * onFailure.
 */
final class ModelDownloadTask {
    private ModelDownloadTask() {}

    public interface Listener {
        void onStarted(Handle handle);
        void onProgress(long downloaded, long total);
        void onComplete(String installedName);
        void onFailure(String message);
    }

    public static final class Handle {
        private volatile boolean canceled;

        /**
         * Ends the download with onFailure at its next read; the partial file is kept for a later
         * resume.
         */
        public void cancel() {
            canceled = true;
        }
    }

    public static Handle start(File baseDir, ModelDescriptor descriptor, Listener listener) {
        Handle handle = new Handle();
        Thread thread = new Thread(() -> {
            // Listener callbacks run on this download thread, not on the caller's.
            listener.onStarted(handle);
            String installed;
            try {
                installed = download(baseDir, descriptor, listener, handle);
            } catch (IOException | RuntimeException e) {
                // Once cancelled, the message is always Download canceled, whatever the exception
                // was. Otherwise it is the exception's message, or its simple class name when
                // there is none.
                listener.onFailure(handle.canceled ? "Download canceled." : e.getMessage() == null
                        ? e.getClass().getSimpleName() : e.getMessage());
                return;
            }
            listener.onComplete(installed);
        }, "model-download");
        thread.start();
        return handle;
    }

    private static String download(File baseDir, ModelDescriptor descriptor, Listener listener,
            Handle handle) throws IOException {
        // Descriptors without a verified download are refused before any file or network access.
        if (descriptor == null || !descriptor.isVerifiedDownload()) {
            throw new IOException("This model is not a verified download.");
        }
        if (!ModelInstaller.isSafeModelName(descriptor.fileName)) {
            throw new IOException("The model file name is not safe.");
        }
        File directory = new File(baseDir, descriptor.auxiliary ? "aux-models" : "models");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("The model folder is unavailable.");
        }
        File partial = new File(directory, descriptor.fileName + ".part");
        File validator = new File(directory, descriptor.fileName + ".part.validator");
        // Resumes only when both the partial file and its validator exist. A partial without a
        // validator, as left when the server sent no ETag, starts again from byte 0.
        long offset = partial.isFile() && validator.isFile() ? partial.length() : 0;
        String expectedValidator = offset > 0
                ? new String(Files.readAllBytes(validator.toPath()), StandardCharsets.UTF_8) : null;

        HttpURLConnection connection = open(descriptor, offset, handle);
        // ModelDownloadPolicy decides APPEND from the offset, response code, Content-Range, ETag
        // and stored validator; any other answer means writing from scratch.
        boolean append = ModelDownloadPolicy.resumeAction(offset, connection.getResponseCode(),
                connection.getHeaderField("Content-Range"), connection.getHeaderField("ETag"),
                expectedValidator) == ModelDownloadPolicy.ResumeAction.APPEND;
        // A plain 200 to a Range request is kept and written from the start, because it carries
        // the whole file; only other non-append codes trigger a reconnect without Range.
        if (!append && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            // A refused or mismatched resume starts over from the first byte.
            connection = open(descriptor, 0, handle);
        }
        // After a reconnect the code comes from the new connection, and anything but 200 ends the
        // download.
        if (!append && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("The server answered " + connection.getResponseCode() + ".");
        }
        long downloaded = append ? offset : 0;
        if (!append) {
            // A fresh download stores the new ETag as the validator for a later resume, or deletes
            // any old validator when the server sends none, so a stale ETag cannot approve
            // appending to different bytes.
            String etag = connection.getHeaderField("ETag");
            if (etag == null) Files.deleteIfExists(validator.toPath());
            else Files.write(validator.toPath(), etag.getBytes(StandardCharsets.UTF_8));
        }
        // Opening with append false truncates any older partial file.
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(partial, append)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (handle.canceled) throw new IOException("Download canceled.");
                downloaded += count;
                // Stops before writing once the running total passes the pinned size. Example:
                // with byteSize 1000, a total of 960 plus 64 read gives 1024, and the download
                // aborts.
                if (downloaded > descriptor.byteSize) throw new IOException("The download is larger than expected.");
                output.write(buffer, 0, count);
                listener.onProgress(downloaded, descriptor.byteSize);
            }
            // Forces the bytes to storage before the file is hashed and moved.
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }
        // Catches a cancel that came during the last read, after which the loop ended without
        // another check.
        if (handle.canceled) throw new IOException("Download canceled.");
        // On a mismatch both files are deleted, so the next attempt starts from zero instead of
        // resuming bad bytes.
        if (!ModelDownloadPolicy.acceptArtifact(partial.length(), sha256(partial), descriptor)) {
            Files.deleteIfExists(partial.toPath());
            Files.deleteIfExists(validator.toPath());
            throw new IOException("The downloaded file does not match the expected size and SHA-256.");
        }
        File target = new File(directory, descriptor.fileName);
        // An atomic move within the same directory means the target name shows either the old file
        // or the complete verified one.
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(validator.toPath());
        VerifiedModelProvenance.markVerified(baseDir, target, descriptor);
        return descriptor.fileName;
    }

    private static HttpURLConnection open(ModelDescriptor descriptor, long offset, Handle handle)
            throws IOException {
        // Checked before each connection, including the reconnect from byte 0.
        if (handle.canceled) throw new IOException("Download canceled.");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(descriptor.downloadUrl).openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        // Requests the bytes from offset onward; for example, bytes=1048576- after 1 MiB was kept.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        return connection;
    }

    private static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, giving a 64-character string.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException("SHA-256 unavailable", impossible);
        }
    }
}
