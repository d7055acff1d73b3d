/*
 * Turns list markup into spans while Html.fromHtml builds its text. prepareHtml renames ul, ol and
 * li, because fromHtml passes a TagHandler only the tags it does not handle itself. After
 * renaming, fromHtml hands these tags to handleTag. Each ul or ol opening pushes an entry on the
 * stack. Each li opening writes its number (for ol) and drops a zero-length mark. Each li closing
 * turns everything from that mark into an indented span, plus a bullet inside a ul.
 */
package com.alvonor.alvonor.customUi.Reader;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws HTML lists (ul, ol, li) for Html.fromHtml: bullets or numbers, indented by the list
 * indent per level. prepareHtml renames the list tags so that they reach this handler.
 */
public final class HtmlTagHandler implements Html.TagHandler {
    private static final String UL = "alvonor-ul";
    private static final String OL = "alvonor-ol";
    private static final String LI = "alvonor-li";
    /**
     * Static, so setListIndent changes the indent for every handler from then on.
     */
    private static float listIndent = 24;

    private final TextPaint paint;
    /** One entry per open list: 0 for ul, else the next number of an ol. */
    private final Deque<Integer> lists = new ArrayDeque<>();

    public HtmlTagHandler(TextPaint paint) {
        this.paint = paint;
    }

    public static void setListIndent(float indentPx) {
        listIndent = indentPx;
    }

    public static String prepareHtml(String html) {
        if (html == null) {
            return "";
        }
        // Case-insensitive, and \b keeps e.g. <link from matching <li. $1 keeps the slash, so
        // </LI> becomes </alvonor-li>.
        return html.replaceAll("(?i)<(/?)ul\\b", "<$1" + UL)
                .replaceAll("(?i)<(/?)ol\\b", "<$1" + OL)
                .replaceAll("(?i)<(/?)li\\b", "<$1" + LI);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(UL) || tag.equalsIgnoreCase(OL)) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase(UL) ? 0 : 1);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase(LI)) {
            if (opening) {
                newLine(output);
                // An li with no open list counts as 0, so it gets no number and, below, no bullet.
                int number = lists.isEmpty() ? 0 : lists.peek();
                if (number > 0) {
                    lists.pop();
                    // The top of an ol entry holds the next number: the first item writes "1. "
                    // and leaves 2.
                    lists.push(number + 1);
                    output.append(String.valueOf(number)).append(". ");
                }
                // A zero-length mark at the item's start, read back when the li closes; nested
                // items each leave their own mark.
                output.setSpan(new ItemStart(), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            } else {
                newLine(output);
                ItemStart[] marks = output.getSpans(0, output.length(), ItemStart.class);
                if (marks.length == 0) {
                    return;
                }
                // The last mark returned is taken as the innermost open item.
                ItemStart mark = marks[marks.length - 1];
                int start = output.getSpanStart(mark);
                output.removeSpan(mark);
                // Depth times the indent, at least one level: with 24 px, a list nested in another
                // gets 48 and a stray li gets 24.
                int indent = (int) (listIndent * Math.max(1, lists.size()));
                output.setSpan(new LeadingMarginSpan.Standard(indent), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!lists.isEmpty() && lists.peek() == 0) {
                    // About an eighth of the text size, at least 2: 40 px text gives 5, and 12 px
                    // text (1.5, rounded) gives 2.
                    int radius = Math.max(2, Math.round(paint.getTextSize() / 8));
                    output.setSpan(new CircleBulletSpan(radius, radius * 2), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private static void newLine(Editable output) {
        // Adds a break only after existing text that does not already end with one, so
        // neighbouring tags make no blank lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    private static final class ItemStart {
    }
}
