package com.alvonor.alvonor.customUi.Reader;

import android.text.Spannable;
import android.text.style.BackgroundColorSpan;

/**
 * A selected range of a text and the background span that paints it. start and end may be in
 * either order; the span covers the range between them.
 */
public final class TextSelection {
    CharSequence text;
    public BackgroundColorSpan span;
    public int start;
    public int end;

    public TextSelection() {
    }

    public TextSelection(CharSequence text, BackgroundColorSpan span, int start, int end) {
        this.text = text;
        this.span = span;
        this.start = start;
        this.end = end;
    }

    /** Paints (or moves) the span over the current range. */
    public void apply() {
        if (text instanceof Spannable && span != null) {
            ((Spannable) text).setSpan(span, Math.min(start, end), Math.max(start, end),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Removes the span from the text. */
    public void clear() {
        if (text instanceof Spannable && span != null) {
            ((Spannable) text).removeSpan(span);
        }
    }
}
