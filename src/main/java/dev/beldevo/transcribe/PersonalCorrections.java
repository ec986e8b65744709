/*
 * Stores and applies personal corrections, which are rules that turn a heard word or phrase into a
 * written one. Text from the editor and lists of pairs both go through fromPairs, which builds the
 * rule list and the normalized file text together; store then writes that text, so invalid input
 * throws before anything reaches disk. The enabled flag is a separate file. apply calls
 * reconcileEnabled before each use, which switches the flag off when the rules are empty or
 * unreadable, so in those cases, and on any error, the transcript comes back unchanged.
 */
package dev.beldevo.transcribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Heard/written correction rules, one "heard TAB written" rule per line in the app files
 * directory, checked the way CustomTerms checks terms. An enabled flag file sits beside them.
 */
final class PersonalCorrections {
    static final String FILE_NAME = "personal_corrections";
    static final String ENABLED_FILE_NAME = "personal_corrections_enabled";
    /**
     * Counts distinct heard texts: fromPairs accepts 32 and throws on the 33rd.
     */
    static final int MAX_RULES = 32;
    /**
     * Counted in code points after normalization, so a character outside the Basic Multilingual
     * Plane counts once even though it takes two chars.
     */
    static final int MAX_SIDE_CODE_POINTS = 80;
    /**
     * Size cap handed to DictionaryFiles.read when the rules file is loaded.
     */
    private static final int MAX_FILE_BYTES = 64 * 1024;
    private PersonalCorrections() {}

    public enum Problem {
        TOO_MANY_RULES, MISSING_SEPARATOR, EMPTY_SIDE, SIDE_TOO_LONG, INVALID_CONTROL, AMBIGUOUS_SOURCE
    }
    public static final class InvalidCorrectionsException extends Exception {
        final Problem problem;
        public InvalidCorrectionsException(Problem problem) { super(problem.name()); this.problem = problem; }
    }
    public static final class Rule {
        final String heard;
        final String written;

        public Rule(String heard, String written) { this.heard = heard; this.written = written; }
    }
    public static final class Parsed {
        final List<Rule> rules;
        /**
         * The normalized file content, one "heard TAB written" line with a trailing newline per
         * kept rule, ready for store.
         */
        final String storedText;

        public Parsed(List<Rule> rules, String storedText) {
            this.rules = Collections.unmodifiableList(rules); this.storedText = storedText;
        }
    }

    /**
     * A missing file is not an error: parsing the empty string gives no rules and empty stored
     * text.
     */
    public static Parsed read(File filesDir) throws InvalidCorrectionsException, IOException {
        File file = new File(filesDir, FILE_NAME);
        if (!file.isFile()) return parse("");
        return parse(DictionaryFiles.read(file, MAX_FILE_BYTES));
    }

    /**
     * Parsing comes first, so text that fails validation throws before anything is written.
     */
    public static Parsed write(File filesDir, String text) throws InvalidCorrectionsException, IOException {
        return store(filesDir, parse(text));
    }

    public static Parsed writePairs(File filesDir, List<Rule> pairs) throws InvalidCorrectionsException, IOException {
        return store(filesDir, fromPairs(pairs));
    }

    private static Parsed store(File filesDir, Parsed parsed) throws IOException {
        DictionaryFiles.write(filesDir, FILE_NAME, parsed.storedText);
        return parsed;
    }

    public static Parsed parse(String text) throws InvalidCorrectionsException {
        List<Rule> pairs = new ArrayList<>();
        // Splits on CRLF, LF or a lone CR; the -1 limit keeps trailing empty pieces, which the
        // blank-line check then skips.
        for (String line : (text == null ? "" : text).split("\\r\\n|\\n|\\r", -1)) {
            if (line.trim().isEmpty()) continue;
            // Only the first tab separates the sides; everything after it, including any further
            // tab, goes to the written side.
            int separator = line.indexOf('\t');
            if (separator < 0) throw new InvalidCorrectionsException(Problem.MISSING_SEPARATOR);
            pairs.add(new Rule(line.substring(0, separator), line.substring(separator + 1)));
        }
        return fromPairs(pairs);
    }

    /**
     * Normalizes both sides of every rule. A repeated heard text (compared case-insensitively)
     * with the same written text is dropped; with another written text it is AMBIGUOUS_SOURCE.
     */
    public static Parsed fromPairs(List<Rule> pairs) throws InvalidCorrectionsException {
        Map<String, Rule> rules = new LinkedHashMap<>();
        StringBuilder stored = new StringBuilder();
        for (Rule pair : pairs) {
            Rule rule = new Rule(side(pair.heard), side(pair.written));
            // The key is the heard text lower-cased with Locale.ROOT, so "Open AI" and "open ai"
            // collide; putIfAbsent keeps the first rule and its position in insertion order.
            Rule earlier = rules.putIfAbsent(rule.heard.toLowerCase(Locale.ROOT), rule);
            if (earlier != null) {
                if (!earlier.written.equals(rule.written)) throw new InvalidCorrectionsException(Problem.AMBIGUOUS_SOURCE);
                continue;
            }
            // Checked after insertion, so a size of 33 means one rule too many; skipped duplicates
            // never reach this check.
            if (rules.size() > MAX_RULES) throw new InvalidCorrectionsException(Problem.TOO_MANY_RULES);
            stored.append(rule.heard).append('\t').append(rule.written).append('\n');
        }
        // Copying the map values gives Parsed a list of its own, which its constructor then wraps
        // read-only.
        return new Parsed(new ArrayList<>(rules.values()), stored.toString());
    }

    private static String side(String text) throws InvalidCorrectionsException {
        String normalized = DictionaryText.normalize(text == null ? "" : text);
        if (normalized.isEmpty()) throw new InvalidCorrectionsException(Problem.EMPTY_SIDE);
        for (int i = 0; i < normalized.length();) {
            int cp = normalized.codePointAt(i);
            // codePointAt returns an unpaired surrogate as its own value, so this rejects lone
            // surrogate halves as well as control characters such as tab or newline.
            if (Character.isISOControl(cp) || (cp >= 0xD800 && cp <= 0xDFFF)) throw new InvalidCorrectionsException(Problem.INVALID_CONTROL);
            i += Character.charCount(cp);
        }
        if (normalized.codePointCount(0, normalized.length()) > MAX_SIDE_CODE_POINTS) throw new InvalidCorrectionsException(Problem.SIDE_TOO_LONG);
        return normalized;
    }

    public static void setEnabled(File filesDir, boolean enabled) throws IOException {
        DictionaryFiles.write(filesDir, ENABLED_FILE_NAME, enabled ? "1" : "");
    }

    /** The flag stays on only while readable rules exist; otherwise it is switched off. */
    public static boolean reconcileEnabled(File filesDir) throws IOException {
        // Only whether the flag file exists matters here, not its content.
        if (!new File(filesDir, ENABLED_FILE_NAME).isFile()) return false;
        try {
            if (!read(filesDir).rules.isEmpty()) return true;
        } catch (InvalidCorrectionsException | IOException unreadable) {
            // Falls through and switches the flag off.
        }
        // Reached when the rules are empty or could not be read or parsed.
        setEnabled(filesDir, false);
        return false;
    }

    /**
     * Applies the rules when enabled: each heard text, as a whole word or phrase in any case, is
     * replaced by its written text in one pass, longer heard texts first.
     */
    public static String apply(File filesDir, String transcript) {
        try {
            if (transcript == null || !reconcileEnabled(filesDir)) return transcript;
            List<Rule> rules = new ArrayList<>(read(filesDir).rules);
            // Longest heard text first, so in the alternation "open ai" is tried before "open" and
            // wins wherever both would fit.
            rules.sort((a, b) -> b.heard.length() - a.heard.length());
            Map<String, String> written = new LinkedHashMap<>();
            StringBuilder pattern = new StringBuilder();
            for (Rule rule : rules) {
                written.put(rule.heard.toLowerCase(Locale.ROOT), rule.written);
                // Pattern.quote makes dots, brackets and other regex characters in the heard text
                // match literally.
                pattern.append(pattern.length() == 0 ? "" : "|").append(Pattern.quote(rule.heard));
            }
            // The lookarounds require that no letter or digit sits on either side, so a rule for
            // "ai" leaves "said" alone. Example: with the rule "open ai" to "Open A.I.", the
            // transcript "OPEN AI said hi" matches "OPEN AI".
            Matcher matcher = Pattern.compile("(?<![\\p{L}\\p{N}])(?:" + pattern + ")(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(transcript);
            StringBuilder output = new StringBuilder();
            while (matcher.find()) {
                // The matched text is looked up lower-cased; if no key fits, it is kept as it was.
                // quoteReplacement keeps "$" and backslashes in the written text from being read
                // as group references.
                matcher.appendReplacement(output, Matcher.quoteReplacement(
                        written.getOrDefault(matcher.group().toLowerCase(Locale.ROOT), matcher.group())));
            }
            matcher.appendTail(output);
            return output.toString();
        } catch (InvalidCorrectionsException | IOException | RuntimeException unreadable) {
            // Any read, parse or regex failure returns the transcript untouched.
            return transcript;
        }
    }
}
