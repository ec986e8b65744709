/*
 * Canonicalizes dictionary text: it trims the text, applies NFC so composed and decomposed accents
 * become identical, and collapses every run of whitespace into one ASCII space.
 */
package dev.beldevo.transcribe;

import java.text.Normalizer;

final class DictionaryText {

    private DictionaryText() {}

    public static String normalize(String text) {
        String normalized = Normalizer.normalize(text.trim(), Normalizer.Form.NFC);
        StringBuilder output = new StringBuilder(normalized.length());
        boolean pendingSpace = false;
        for (int index = 0; index < normalized.length(); ) {
            int codePoint = normalized.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint)) {
                // A space is remembered only after some output exists and is emitted only before
                // the next non-whitespace code point, so leading and trailing runs vanish: "a", a
                // tab, two spaces, then "b" becomes "a b".
                pendingSpace = output.length() > 0;
            } else {
                if (pendingSpace) {
                    output.append(' ');
                }
                output.appendCodePoint(codePoint);
                pendingSpace = false;
            }
        }
        return output.toString();
    }
}
