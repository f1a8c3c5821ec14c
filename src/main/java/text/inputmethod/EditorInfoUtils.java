package text.inputmethod;

import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_MASK_CLASS;
import static android.text.InputType.TYPE_MASK_VARIATION;
import static android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
import static android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;

import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import androidx.core.util.Preconditions;

public abstract class EditorInfoUtils {

    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * The array is stored by reference, so later changes to it show up in the EditorInfo.
     */
    public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Sets the text around the current cursor position.
     *
     * <p>On API 30 and above this delegates to
     * {@link EditorInfo#setInitialSurroundingSubText(CharSequence, int)}. Below that, the text and
     * the selection offsets are stored in {@link EditorInfo#extras}; texts longer than 2048
     * characters are truncated around the selection. Password input types and selections outside
     * the text store no text.</p>
     *
     * @param editorInfo {@link EditorInfo} to be filled.
     * @param surroundingText Text around the cursor.
     * @param cursorOffsetInSurroundingText Zero base character index from the start of {@code
     *                                      surroundingText} to the text cursor position.
     * @throws NullPointerException if {@code surroundingText} is {@code null}
     */
    public static void setSurroundingText(EditorInfo editorInfo,
            CharSequence surroundingText, int cursorOffsetInSurroundingText) {
        Preconditions.checkNotNull(surroundingText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Impl.setSurroundingSubText(
                    editorInfo, surroundingText, cursorOffsetInSurroundingText);
            return;
        }
        final int initialSelStart = editorInfo.initialSelStart;
        final int initialSelEnd = editorInfo.initialSelEnd;
        // Converts the selection to offsets within surroundingText, ordered so head <= end
        // whichever way the selection runs. For example, selStart 10, selEnd 4 and offset 2 give
        // head 2 and end 8.
        int selection_head = initialSelStart > initialSelEnd
                ? initialSelEnd - cursorOffsetInSurroundingText
                : initialSelStart - cursorOffsetInSurroundingText;
        int selection_end = initialSelStart > initialSelEnd
                ? initialSelStart - cursorOffsetInSurroundingText
                : initialSelEnd - cursorOffsetInSurroundingText;
        final int surroundingTextLength = surroundingText.length();
        // A selection reaching outside the text still writes extras, but with null text and zero
        // offsets.
        if (cursorOffsetInSurroundingText < 0
                || selection_head < 0
                || selection_end > surroundingTextLength) {
            surroundingText = null;
            selection_head = 0;
            selection_end = 0;
        }
        // Password types never store text, even when the selection is in range.
        if (isPasswordInputType(editorInfo.inputType)) {
            surroundingText = null;
            selection_head = 0;
            selection_end = 0;
        }
        // Extras are written even for null text, so any earlier surrounding text in the bundle is
        // replaced.
        if (surroundingText == null || surroundingTextLength <= 2048) {
            putSurroundingTextExtras(
                    editorInfo, surroundingText, selection_head, selection_end);
            return;
        }
        putTruncatedSurroundingText(
                editorInfo, surroundingText, selection_head, selection_end);
    }

    /**
     * Sets the text from the start of the input content until the cursor position.
     *
     * @param editorInfo {@link EditorInfo} to be filled.
     * @param textBeforeCursor Text before the text cursor from the start of the input content.
     * @see #setSurroundingText(EditorInfo, CharSequence, int)
     */
    public static void setSurroundingTextFromStart(EditorInfo editorInfo,
            CharSequence textBeforeCursor) {
        // Below API 30 this goes through setSurroundingText. The null, range and password checks
        // apply there, with the selection read as indices into textBeforeCursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Api30Impl.setSurroundingSubText(editorInfo, textBeforeCursor, 0);
            return;
        }
        setSurroundingText(editorInfo, textBeforeCursor, 0);
    }

    private static void putSurroundingTextExtras(EditorInfo editorInfo,
            CharSequence surroundingText, int selection_head, int selection_end) {
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        SpannableStringBuilder value =
                surroundingText != null ? new SpannableStringBuilder(surroundingText) : null;
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", value);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selection_head);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selection_end);
    }

    /**
     * Offset 0 tests the first kept char for a low surrogate, and 1 tests the last for a high one.
     * Either would split a pair. Other offsets return false.
     */
    private static boolean isSurrogateAt(CharSequence cs, int index, int offset) {
        switch (offset) {
            case 0: // start
                return Character.isLowSurrogate(cs.charAt(index));
            case 1: // end
                return Character.isHighSurrogate(cs.charAt(index));
        }
        return false;
    }

    private static void putTruncatedSurroundingText(EditorInfo editorInfo,
            CharSequence surroundingText, int selection_head, int selection_end) {
        final int fullSelectionLength = selection_end - selection_head;
        int selectionLength = fullSelectionLength;
        // An overly long selection is left out of the stored text
        if (selectionLength > 1024) {
            selectionLength = 0;
        }

        // Worked example: length 5000, head 3000, end 3010. That gives selection 10 and quota
        // 2038. The after part is min(1990, 2038 - 1630) = 408. The before part is min(3000, 1630)
        // = 1630, for 2048 in total.
        int availableUnselectedTextLength = 2048 - selectionLength;
        // Allocate content after the cursor first, reserving up to 80% of the quota for the
        // content before the cursor.
        int contentAfterCursorLength = Math.min(surroundingText.length() - selection_end,
                availableUnselectedTextLength - Math.min(selection_head,
                        (int) (availableUnselectedTextLength * 0.8)));
        // Allocate content before cursor with remaining quota to fill quota
        int contentBeforeCursorLength = Math.min(
                selection_head, availableUnselectedTextLength - contentAfterCursorLength);
        // selection_head now marks where the kept text starts in surroundingText.
        selection_head -= contentBeforeCursorLength;
        if (isSurrogateAt(surroundingText, selection_head, 0)) {
            ++selection_head;
            --contentBeforeCursorLength;
        }
        if (isSurrogateAt(surroundingText, selection_end + contentAfterCursorLength - 1, 1)) {
            --contentAfterCursorLength;
        }
        final int textLengthToUse =
                contentBeforeCursorLength + selectionLength + contentAfterCursorLength;
        // When the selection was dropped, the before and after parts are joined and the cursor
        // collapses between them. Otherwise one contiguous slice is taken.
        CharSequence toUse = selectionLength != fullSelectionLength
                ? TextUtils.concat(
                surroundingText.subSequence(
                        selection_head, selection_head + contentBeforeCursorLength),
                surroundingText.subSequence(
                        selection_end, selection_end + contentAfterCursorLength))
                : surroundingText.subSequence(
                        selection_head, selection_head + textLengthToUse);
        // Offsets are now relative to the kept text. When the selection was dropped, head equals
        // end.
        putSurroundingTextExtras(editorInfo, toUse,
                contentBeforeCursorLength,
                contentBeforeCursorLength + selectionLength);
    }

    /**
     * Only the class and variation bits are compared, so flag bits don't affect the match.
     */
    private static boolean isPasswordInputType(int inputType) {
        final int variation =
                inputType & (TYPE_MASK_CLASS | TYPE_MASK_VARIATION);
        return variation
                == (TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD)
                || variation
                == (TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation
                == (TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD);
    }

    // Only used on API 30 and above
    private abstract static class Api30Impl {

        private Api30Impl() {
        }

        /**
         * Kept in its own class so the API 30 method is only reached behind the SDK check.
         */
        static void setSurroundingSubText(EditorInfo editorInfo,
                CharSequence surroundingText, int cursorOffsetInSurroundingText) {
            editorInfo.setInitialSurroundingSubText(
                    surroundingText, cursorOffsetInSurroundingText);
        }
    }
}
