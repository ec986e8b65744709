/*
 * Reads and writes dictionary text as UTF-8 files. read caps how many bytes it accepts and rejects
 * invalid UTF-8 instead of substituting characters. write replaces the target through a synced
 * temporary file and an atomic move, and treats empty text as a request to delete the file.
 */
package dev.beldevo.transcribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class DictionaryFiles {

    private DictionaryFiles() {}

    public static String read(File file, int maxBytes) throws IOException {
        // One byte past the limit lets the loop detect an oversized file without reading all of
        // it: with maxBytes 4, a 10-byte file fills 5 bytes and then fails the check below.
        byte[] bytes = new byte[maxBytes + 1];
        int read = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (read < bytes.length) {
                int count = input.read(bytes, read, bytes.length - read);
                if (count == -1) break;
                read += count;
            }
        }
        if (read > maxBytes) {
            throw new IOException("dictionary exceeds limit");
        }
        // REPORT makes malformed or unmappable bytes throw a CharacterCodingException, which is an
        // IOException, instead of turning them into replacement characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, 0, read))
                .toString();
    }

    public static void write(File filesDirectory, String fileName, String text) throws IOException {
        File file = new File(filesDirectory, fileName);
        if (text.isEmpty()) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        // The temporary file lives in the target directory, so the atomic move stays within one
        // file system.
        File temporary = File.createTempFile(".dictionary-", ".tmp", filesDirectory);
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
                // Syncing before the rename pushes the bytes to storage first, so a crash leaves
                // either the old file or the complete new one.
                output.getFD().sync();
            }
            Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone, so this only removes what a
            // failed write or move left behind.
            Files.deleteIfExists(temporary.toPath());
        }
    }
}
