/*
 * Editing helpers for an input method. They classify an editor as a text or password field,
 * compute the selection after an insertion, move or widen a selection by whole grapheme clusters,
 * and space dictated text from what precedes it. Cluster moves use a root-locale character
 * BreakIterator and then skip any boundary that shouldSuppressBoundary places inside a cluster.
 * Offsets are first clamped into the text and moved off the middle of surrogate pairs.
 */
package dev.beldevo.transcribe;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Objects;

final class ImeTextEdit {
    private static final int ZERO_WIDTH_JOINER = 0x200d;

    private ImeTextEdit() {}

    /** Treats an editor as a text field when it has an input type or a selection. */
    public static boolean isTextEditor(int inputType, int selectionStart, int selectionEnd) {
        return inputType != EditorInfo.TYPE_NULL
            || selectionStart >= 0
            || selectionEnd != 0;
    }

    /** Covers the text, visible, web and number password variations. */
    public static boolean isSensitiveEditor(int inputType, int imeOptions) {
        // Class and variation are separate bit fields of inputType, so each is masked out before
        // comparing, and a variation is only tested within its class.
        int typeClass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if (typeClass == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        return typeClass == InputType.TYPE_CLASS_NUMBER
            && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    public static final class Range {
        final int start;
        final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Range)) return false;
            Range range = (Range) other;
            return start == range.start && end == range.end;
        }

        @Override
        public int hashCode() { return Objects.hash(start, end); }

        @Override
        public String toString() { return "Range{" + start + ", " + end + "}"; }
    }

    /**
     * Returns the range ending after the inserted text and starting
     * selectionStartDelta chars before it, or null on negative or overflowing input.
     */
    public static Range insertedSelection(int replacementStart, int textLength, int selectionStartDelta) {
        if (replacementStart < 0 || textLength < 0 || selectionStartDelta < 0) return null;
        // Sums in long so that an end past Integer.MAX_VALUE is caught. For example, (5, 3, 2)
        // gives end 8 and start 6, so Range(6, 8), while a delta of 9 gives start -1 and returns
        // null.
        long end = (long) replacementStart + textLength;
        long start = end - selectionStartDelta;
        if (start < 0 || end > Integer.MAX_VALUE) return null;
        return new Range((int) start, (int) end);
    }

    /**
     * Returns the range between the cluster boundary at the offset and the
     * boundary reached by moving deltaClusters grapheme clusters from it.
     */
    public static Range selectionForClusterDelta(
        String text,
        int utf16Offset,
        int deltaClusters
    ) {
        // Null text counts as empty, so every offset clamps to 0 and the result is Range(0, 0).
        String safeText = text != null ? text : "";
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(safeText);
        // Snaps the offset back to a cluster start first. For example, in "ab" at offset 2 with
        // delta -1, cursor 2 steps to 1 and the result is Range(1, 2).
        int cursor = clusterBoundaryAtOrBefore(safeText, utf16Offset, iterator);
        int magnitude = Math.abs(deltaClusters);
        int target = cursor;
        for (int count = 0; count < magnitude; count++) {
            int next = deltaClusters < 0
                ? previousClusterBoundary(safeText, target, iterator)
                : nextClusterBoundary(safeText, target, iterator);
            // A step that does not move means a text edge was reached, so any remaining delta is
            // ignored.
            if (next == target) break;
            target = next;
        }
        return new Range(Math.min(cursor, target), Math.max(cursor, target));
    }

    /**
     * Widens the selection to cluster boundaries, then extends its start
     * (negative delta) or its end (positive delta) by deltaClusters clusters.
     */
    public static Range selectionForClusterDelta(
        String text,
        int anchor,
        int focus,
        int deltaClusters
    ) {
        String safeText = text != null ? text : "";
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(safeText);
        // Anchor and focus may arrive in either order. The start snaps down and the end snaps up
        // so a partial cluster at either edge is fully covered. For example, anchor 3, focus 1 and
        // delta 2 covers 1 to 3, then moves the end forward two clusters.
        int start = clusterBoundaryAtOrBefore(safeText, Math.min(anchor, focus), iterator);
        int end = clusterBoundaryAtOrAfter(safeText, Math.max(anchor, focus), iterator);
        if (deltaClusters == 0) return new Range(start, end);

        int edge = deltaClusters < 0 ? start : end;
        int target = edge;
        for (int count = 0; count < Math.abs(deltaClusters); count++) {
            int next = deltaClusters < 0
                ? previousClusterBoundary(safeText, target, iterator)
                : nextClusterBoundary(safeText, target, iterator);
            if (next == target) break;
            target = next;
        }
        return deltaClusters < 0 ? new Range(target, end) : new Range(start, target);
    }

    /** Prefixes a space when the dictated text would otherwise join the preceding text. */
    public static String separateDictation(CharSequence before, String text) {
        // For example, before "Hello" with text "world" gives " world". Null or empty text is
        // returned as is.
        if (text != null
            && !text.isEmpty()
            && !Character.isWhitespace(text.charAt(0))
            && before != null
            && before.length() > 0
            && !Character.isWhitespace(before.charAt(before.length() - 1))) {
            return " ".concat(text);
        }
        return text;
    }

    private static int clusterBoundaryAtOrAfter(
        String text,
        int offset,
        BreakIterator iterator
    ) {
        int safe = clampToCodePointBoundary(text, offset);
        // The end of the text always counts as a boundary. A boundary the iterator reports but
        // shouldSuppressBoundary rejects is passed over in favour of the next real one.
        if (safe == text.length()
            || iterator.isBoundary(safe) && !shouldSuppressBoundary(text, safe)) {
            return safe;
        }
        return nextClusterBoundary(text, safe, iterator);
    }

    private static int clusterBoundaryAtOrBefore(
        String text,
        int offset,
        BreakIterator iterator
    ) {
        int safe = clampToCodePointBoundary(text, offset);
        if (safe == 0) return 0;
        if (iterator.isBoundary(safe) && !shouldSuppressBoundary(text, safe)) return safe;
        int previous = iterator.preceding(safe);
        // Steps back over suppressed boundaries until a real one is found or 0 is reached.
        while (previous > 0 && shouldSuppressBoundary(text, previous)) {
            previous = iterator.preceding(previous);
        }
        return Math.max(0, previous);
    }

    private static int nextClusterBoundary(
        String text,
        int offset,
        BreakIterator iterator
    ) {
        if (offset >= text.length()) return text.length();
        int next = iterator.following(offset);
        // following returns DONE, which is -1, when no boundary follows. The next > 0 test stops
        // the loop in that case, and the return maps it to the text length.
        while (next > 0 && next < text.length() && shouldSuppressBoundary(text, next)) {
            next = iterator.following(next);
        }
        return next == BreakIterator.DONE ? text.length() : next;
    }

    private static int previousClusterBoundary(
        String text,
        int offset,
        BreakIterator iterator
    ) {
        if (offset <= 0) return 0;
        int previous = iterator.preceding(offset);
        while (previous > 0 && shouldSuppressBoundary(text, previous)) {
            previous = iterator.preceding(previous);
        }
        return Math.max(0, previous);
    }

    private static boolean shouldSuppressBoundary(String text, int offset) {
        // The ends of the text are never suppressed, so the cluster helpers can always stop at 0
        // or at the length.
        if (offset <= 0 || offset >= text.length()) return false;
        int before = text.codePointBefore(offset);
        int after = text.codePointAt(offset);
        if (before == '\r' && after == '\n') return true;
        // A following joiner or extender always attaches. A preceding joiner or virama joins the
        // next code point unless that code point is whitespace, control, format, separator or
        // punctuation.
        if (after == ZERO_WIDTH_JOINER || isExtender(after)) return true;
        if ((before == ZERO_WIDTH_JOINER || isVirama(before)) && !isClusterTerminator(after)) {
            return true;
        }
        // Regional indicators pair into flags, so the run of indicators before the offset is
        // counted, and an odd count means the offset lies inside a pair. For example, with four
        // indicators the offset after the first counts 1 and is suppressed, while the offset after
        // the second counts 2 and stays a boundary.
        if (isRegionalIndicator(before) && isRegionalIndicator(after)) {
            int pairElements = 0;
            int index = offset;
            while (index > 0 && isRegionalIndicator(text.codePointBefore(index))) {
                index = text.offsetByCodePoints(index, -1);
                pairElements++;
            }
            return pairElements % 2 == 1;
        }
        int beforeHangul = hangulClass(before);
        int afterHangul = hangulClass(after);
        // Joins leading jamo (1) to a following leading, vowel or syllable. Joins a vowel or open
        // syllable (2, 4) to a following vowel or trailing jamo. Joins a trailing jamo or closed
        // syllable (3, 5) to a following trailing jamo.
        return beforeHangul == 1 && (afterHangul == 1 || afterHangul == 2 || afterHangul == 4 || afterHangul == 5)
            || (beforeHangul == 2 || beforeHangul == 4) && (afterHangul == 2 || afterHangul == 3)
            || (beforeHangul == 3 || beforeHangul == 5) && afterHangul == 3;
    }

    private static int clampToCodePointBoundary(String text, int offset) {
        // Clamps into 0..length and moves back one step if the offset falls between a high and a
        // low surrogate. For example, in "a" followed by an emoji (length 3), offset 2 becomes 1.
        int safe = Math.max(0, Math.min(offset, text.length()));
        if (safe > 0
            && safe < text.length()
            && Character.isLowSurrogate(text.charAt(safe))
            && Character.isHighSurrogate(text.charAt(safe - 1))) {
            return safe - 1;
        }
        return safe;
    }

    private static boolean isClusterTerminator(int codePoint) {
        int type = Character.getType(codePoint);
        return Character.isWhitespace(codePoint)
            || type == Character.CONTROL
            || type == Character.FORMAT
            || type == Character.LINE_SEPARATOR
            || type == Character.PARAGRAPH_SEPARATOR
            || type == Character.CONNECTOR_PUNCTUATION
            || type == Character.DASH_PUNCTUATION
            || type == Character.START_PUNCTUATION
            || type == Character.END_PUNCTUATION
            || type == Character.INITIAL_QUOTE_PUNCTUATION
            || type == Character.FINAL_QUOTE_PUNCTUATION
            || type == Character.OTHER_PUNCTUATION;
    }

    private static boolean isExtender(int codePoint) {
        int type = Character.getType(codePoint);
        // Besides the mark categories, the ranges cover variation selectors, their supplement, tag
        // characters and emoji skin-tone modifiers, all of which attach to the code point before
        // them.
        return type == Character.NON_SPACING_MARK
            || type == Character.COMBINING_SPACING_MARK
            || type == Character.ENCLOSING_MARK
            || (codePoint >= 0xfe00 && codePoint <= 0xfe0f)
            || (codePoint >= 0xe0100 && codePoint <= 0xe01ef)
            || (codePoint >= 0xe0020 && codePoint <= 0xe007f)
            || (codePoint >= 0x1f3fb && codePoint <= 0x1f3ff);
    }

    private static boolean isRegionalIndicator(int codePoint) {
        return codePoint >= 0x1f1e6 && codePoint <= 0x1f1ff;
    }

    private static boolean isVirama(int codePoint) {
        // Matches on the Unicode character name. getName returns null for unassigned code points.
        String name = Character.getName(codePoint);
        return name != null
            && (name.contains("VIRAMA") || name.contains("HALANT") || name.contains("COENG"));
    }

    private static int hangulClass(int codePoint) {
        if (codePoint >= 0x1100 && codePoint <= 0x115f || codePoint >= 0xa960 && codePoint <= 0xa97c) {
            return 1;
        }
        if (codePoint >= 0x1160 && codePoint <= 0x11a7 || codePoint >= 0xd7b0 && codePoint <= 0xd7c6) {
            return 2;
        }
        if (codePoint >= 0x11a8 && codePoint <= 0x11ff || codePoint >= 0xd7cb && codePoint <= 0xd7fb) {
            return 3;
        }
        if (codePoint >= 0xac00 && codePoint <= 0xd7a3) {
            // Precomposed syllables come in runs of 28, one per leading-vowel pair. Position 0 in
            // a run has no trailing consonant (4) and the rest have one (5). For example, 0xac00
            // gives 4 and 0xac01 gives 5.
            return (codePoint - 0xac00) % 28 == 0 ? 4 : 5;
        }
        return 0;
    }
}
