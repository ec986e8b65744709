package dev.beldevo.transcribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The languages the user speaks, one language code a line in a small file of the app files
 * directory. Choosing more than one language needs the auxiliary language detector.
 */
final class SpokenLanguages {
    static final String FILE_NAME = "spoken_languages";
    private static final int MAX_FILE_BYTES = 4096;

    private SpokenLanguages() {}

    /** A missing or unreadable file reads as no selection. */
    public static List<String> read(File file) {
        List<String> languages = new ArrayList<>();
        try {
            if (!file.isFile()) return languages;
            for (String line : DictionaryFiles.read(file, MAX_FILE_BYTES).split("\n")) {
                String code = line.trim();
                if (!code.isEmpty() && !languages.contains(code)) languages.add(code);
            }
        } catch (IOException unreadable) {
            languages.clear();
        }
        return languages;
    }

    /** Written atomically; an empty selection removes the file. */
    public static void write(File file, List<String> languages) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String code : languages) text.append(code).append('\n');
        DictionaryFiles.write(file.getParentFile(), file.getName(), text.toString());
    }

    public static boolean needsDetector(List<String> languages) {
        return languages.size() > 1;
    }

    /** The detector counts only when its file under aux-models beside the selection verifies. */
    public static boolean detectorInstalled(File file) {
        ModelDescriptor detector = ModelCatalog.languageId();
        File baseDir = file.getParentFile();
        return VerifiedModelProvenance.isVerified(baseDir,
                new File(new File(baseDir, "aux-models"), detector.fileName), detector);
    }
}
