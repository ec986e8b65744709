/*
 * Validates custom terms and stores them through DictionaryFiles. parse splits text on any newline
 * style, normalizes each line, and skips empty lines and case-insensitive duplicates. It rejects
 * special-token markers, control characters, lone surrogates, terms over 80 code points and more
 * than 128 terms. It returns the kept terms, newline-joined stored text and a comma-separated
 * prompt capped at 200 UTF-8 bytes.
 */
package dev.beldevo.transcribe;

import java.nio.charset.StandardCharsets;

/** Parses the custom terms text, one term per line, into stored text and a short comma-separated prompt. */
final class CustomTerms {
    static final String FILE_NAME = "custom_terms";
    static final int MAX_TERMS = 128;
    static final int MAX_TERM_CODE_POINTS = 80;
    static final int MAX_PROMPT_UTF8_BYTES = 200;
    private static final int MAX_FILE_BYTES = 64 * 1024;
    private CustomTerms() {}

    public enum Problem { TOO_MANY_TERMS, TERM_TOO_LONG, INVALID_CONTROL, SPECIAL_TOKEN, PROMPT_TOO_LONG }
    public static final class InvalidTermsException extends Exception {
        final Problem problem;
        public InvalidTermsException(Problem problem) { super(problem.name()); this.problem = problem; }
    }
    public static final class Parsed {
        final java.util.List<String> terms;
        final String storedText;
        final String prompt;

        public Parsed(java.util.List<String> terms, String storedText, String prompt) {
            this.terms = java.util.Collections.unmodifiableList(terms); this.storedText = storedText; this.prompt = prompt;
        }
    }

    public static Parsed read(java.io.File filesDir) throws InvalidTermsException, java.io.IOException {
        java.io.File file = new java.io.File(filesDir, FILE_NAME);
        if (!file.isFile()) return parse("");
        // An oversized file is rejected by its length alone, before it is read, and is reported as
        // PROMPT_TOO_LONG.
        if (file.length() > MAX_FILE_BYTES) throw new InvalidTermsException(Problem.PROMPT_TOO_LONG);
        return parse(DictionaryFiles.read(file, MAX_FILE_BYTES));
    }

    public static Parsed write(java.io.File filesDir, String text) throws InvalidTermsException, java.io.IOException {
        // Parsing comes first, so rejected text never reaches the file, and the file gets the
        // normalized, deduplicated form.
        Parsed parsed = parse(text);
        DictionaryFiles.write(filesDir, FILE_NAME, parsed.storedText);
        return parsed;
    }

    public static Parsed parse(String text) throws InvalidTermsException {
        String safeText = text == null ? "" : text;
        java.util.ArrayList<String> terms = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        // Limit -1 keeps trailing empty pieces, which the empty check then skips.
        for (String term : safeText.split("\\r\\n|\\n|\\r", -1)) {
            String normalized = DictionaryText.normalize(term);
            if (normalized.isEmpty()) continue;
            if (normalized.contains("<|") || normalized.contains("|>")) throw new InvalidTermsException(Problem.SPECIAL_TOKEN);
            for (int i = 0; i < normalized.length();) {
                int cp = normalized.codePointAt(i);
                // An unpaired surrogate comes back from codePointAt as itself and is rejected; a
                // valid pair forms one code point above 0xFFFF and passes.
                if (Character.isISOControl(cp) || (cp >= 0xD800 && cp <= 0xDFFF)) throw new InvalidTermsException(Problem.INVALID_CONTROL);
                i += Character.charCount(cp);
            }
            if (normalized.codePointCount(0, normalized.length()) > MAX_TERM_CODE_POINTS) throw new InvalidTermsException(Problem.TERM_TOO_LONG);
            // Duplicates are matched on the Locale.ROOT lowercase form, and the first spelling
            // wins: with Foo then foo, only Foo is kept.
            if (seen.add(normalized.toLowerCase(java.util.Locale.ROOT))) {
                terms.add(normalized);
                // Only distinct terms count, and the check runs after adding, so the 129th
                // distinct term throws.
                if (terms.size() > MAX_TERMS) throw new InvalidTermsException(Problem.TOO_MANY_TERMS);
            }
        }
        String storedText = String.join("\n", terms);
        // Adds a trailing newline only when there are terms, so no terms gives an empty string.
        if (!storedText.isEmpty()) storedText += "\n";
        if (storedText.getBytes(StandardCharsets.UTF_8).length > MAX_FILE_BYTES) {
            throw new InvalidTermsException(Problem.PROMPT_TOO_LONG);
        }
        StringBuilder prompt = new StringBuilder();
        int byteLength = 0;
        for (String term : terms) {
            int separatorBytes = prompt.length() == 0 ? 0 : 2;
            byteLength += separatorBytes + term.getBytes(StandardCharsets.UTF_8).length;
            // Stops at the first term that would overflow, and later shorter terms are not tried.
            // With terms of 150 and 60 bytes, 150+2+60=212 is over 200, so the prompt holds only
            // the first; a first term over 200 bytes leaves the prompt empty.
            if (byteLength > MAX_PROMPT_UTF8_BYTES) break;
            if (separatorBytes == 2) prompt.append(", ");
            prompt.append(term);
        }
        return new Parsed(terms, storedText, prompt.toString());
    }
}
