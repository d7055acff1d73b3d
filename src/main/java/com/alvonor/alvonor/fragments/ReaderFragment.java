/*
 * Shows one chapter's HTML in a custom text view and lets the reader mark and remove highlights,
 * working for a parent fragment that supplies the reader settings and receives selection, click
 * and done events. Highlights matching the chapter's article and chapter ids are read from the
 * default Realm, copied out and drawn as spans each time the HTML is set again. When the parent
 * calls captureHighlight, the current selection is saved as a new Highlight. Long-pressing a
 * highlight span asks for confirmation and deletes the stored record. The touch listener keeps the
 * last touch position, which both the long-press selection and the removal lookup read.
 */
package com.alvonor.alvonor.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.Reader.HtmlTextView;
import com.alvonor.alvonor.customUi.Reader.RemoveHighlightSpan;
import com.alvonor.alvonor.interfaces.reader.ReaderCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderPagerFragmentCallBack;
import com.alvonor.alvonor.models.Reader.Highlight;
import com.alvonor.alvonor.models.Reader.ReaderConfig;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DisplayUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.Calendar;
import java.util.List;

/**
 * Highlights are reloaded through onChange, which receives the object passed to loadHighlights.
 */
public final class ReaderFragment extends Fragment implements View.OnClickListener, ReaderCallBack, RealmChangeListener<Realm> {
    private Chapter chapter;
    private ReaderPagerFragmentCallBack callBack;
    private View rootView;
    private boolean lastChapter = false;
    private HtmlTextView readerView;
    /**
     * Holds detached copies when the query found rows; an empty result is kept as the query
     * returned it.
     */
    private List<Highlight> highlights;
    /**
     * Last touch coordinates in view pixels, overwritten on every touch event.
     */
    private int touchX, touchY;

    @Override
    public final void onChange(Realm realm) {
        loadHighlights(realm);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the parent fragment does not implement the interface, the cast exception is
            // caught and callBack stays null.
            callBack = (ReaderPagerFragmentCallBack) getParentFragment();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        Bundle args = getArguments();
        // Without arguments there is no chapter to show, so the activity is closed.
        if (args == null) {
            if (callBack != null) {
                callBack.closeActivity();
            }
            return;
        }

        chapter = (Chapter) args.getSerializable("chapter_extra");
        if (chapter == null) {
            callBack.closeActivity();
            return;
        }
        // Marks the final chapter, which decides whether the done button is shown.
        lastChapter = args.getBoolean("Last", false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        rootView = view;
        View doneBtn = view.findViewById(R.id.fragment_reader_done_btn);
        doneBtn.setVisibility(lastChapter ? View.VISIBLE : View.GONE);
        doneBtn.setOnClickListener(this);

        readerView = view.findViewById(R.id.reader_view);
        readerView.setDefaultSelectionColor(0x60018EC3);
        // The long press selects text at the position last recorded by the touch listener below.
        readerView.setOnLongClickListener((v) -> this.onReaderLongPress(v));
        // The touch listener returns false, so the text view still handles the event itself,
        // including long-click detection.
        readerView.setOnTouchListener((v, event) -> this.recordTouchPosition(v, event));
        readerView.setListIndentPx(DisplayUtils.dpToPx(7.0F, readerView.getContext()));
        readerView.setHtml(chapter.getLongDescription());
        readerView.setOnClickListener(this);
        readerView.setAutoLinkMask(Linkify.ALL);
        Linkify.addLinks(readerView, Linkify.ALL);

        // Long-pressing a link span offers to remove the highlight.
        BetterLinkMovementMethod movementMethod = BetterLinkMovementMethod.linkifyHtml(readerView);
        BetterLinkMovementMethod.OnLinkLongClickListener linkLongClickListener = (v, s) -> this.showRemoveHighlightDialog(v, s);
        movementMethod.setOnLinkLongClickListener(linkLongClickListener);

        readerView.setOnCursorStateChangedListener(new HtmlTextView.OnCursorStateChangedListener() {
            @Override
            public final void onCursorShown() {
                if (callBack != null) {
                    callBack.onTextSelected();
                }
            }

            @Override
            public final void onCursorHidden() {
                if (callBack != null) {
                    callBack.onTextSelectionClose();
                }
            }
        });
        // At this point highlights is still null, so this applies colours and size and only sets
        // the plain HTML.
        onUpdateReaderConfig(callBack.getReaderConfig());

        highlights = Realm.getDefaultInstance().where(Highlight.class)
                .equalTo("articleId", chapter.getArticleID())
                .and()
                .equalTo("chapterId", chapter.getId())
                .findAll();

        // copyFromRealm yields unmanaged objects that stay readable without an open Realm query.
        if (highlights != null && !highlights.isEmpty()) {
            highlights = Realm.getDefaultInstance().copyFromRealm(highlights);
        }

        renderHighlights();
    }


    /**
     * Finds the character offset under the last touch. If that character's left edge lies right of
     * the touch, the previous offset is used instead. It then selects five characters from there,
     * clipped to one before the text length. For example, offset 100 in a 103-character text gives
     * end 105, clipped to 102. Returns true to consume the long click.
     */
    private boolean onReaderLongPress(View view) {
        int offset = -1, x = touchX, y = touchY;
        boolean leftOf = false;
        Layout layout = readerView.getLayout();
        if(layout != null) {
            final int line = layout.getLineForVertical(y), off = layout.getOffsetForHorizontal(line, x);
            if ((int) layout.getPrimaryHorizontal(off) > x) {
                offset = layout.getOffsetToLeftOf(off);
                leftOf = true;
            }
        }
        if (!leftOf) {
            Layout layout1 = readerView.getLayout();
            if(layout1 != null) {
                final int line = layout1.getLineForVertical(y), off = layout1.getOffsetForHorizontal(line, x);
                offset = off;
            }
        }
        if (offset >= 0) {
            int endOffset = offset + 5;
            if (endOffset >= readerView.getText().length()) {
                endOffset = readerView.getText().length() - 1;
            }
            readerView.selectRange(offset, endOffset);
        }
        return true;
    }

    private boolean recordTouchPosition(View view, MotionEvent event) {
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        // Returning false leaves the touch for the text view's own handling.
        return false;
    }



    /**
     * word is the span text passed by the link movement method. The selection and handles are
     * cleared as soon as the dialog opens, whatever the answer. Returns true so the long click is
     * consumed.
     */
    private boolean showRemoveHighlightDialog(TextView widget, String word) {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle("Remove Highlight")
                .setMessage("Are you sure you want to remove this highlight?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> this.removeHighlight(widget, word, dialog, which))
                .setNegativeButton(android.R.string.no, (dialog, which) -> dismissDialog(dialog, which))
                .create()
                .show();
        readerView.cursorSelection.clear();
        readerView.cursorController.hideHandles();
        return true;
    }

    private void removeHighlight(TextView widget, String word, DialogInterface dialog, int which) {
        dialog.dismiss();
        // The pressed highlight is the last occurrence of its text that starts at or before the
        // touched character, as the same text may also stand earlier in the chapter.
        int start = widget.getText().toString().lastIndexOf(word, widget.getOffsetForPosition(touchX, touchY));
        // Only a record whose stored start and end equal this text range is found, so nothing is
        // removed when they differ.
        Highlight storedHighlight = Realm.getDefaultInstance().where(Highlight.class).equalTo("articleId", chapter.getArticleID()).and()
                .equalTo("chapterId", chapter.getId()).and()
                .equalTo("start", start).and()
                .equalTo("end", (start + word.length())).findFirst();

        if (storedHighlight != null) {
            // Realm objects are bound to the thread that loaded them, so a detached copy is passed
            // to the background transaction.
            final Highlight highlight = Realm.getDefaultInstance().copyFromRealm(storedHighlight);
            // The delete runs on a background thread, and the success callback reloads and redraws
            // the highlights.
            Realm.getDefaultInstance().executeTransactionAsync(realm ->
                    deleteHighlight(highlight, realm), this::reloadHighlights
            );
        }
    }

    /**
     * Looks up the record through the copy's id and position fields and deletes the first match,
     * doing nothing when none is found.
     */
    private static void deleteHighlight(Highlight highlight, Realm realm) {
        Highlight result = realm.where(Highlight.class)
                .equalTo("id", highlight.getId()).or()
                .equalTo("articleId", highlight.getArticleId()).and()
                .equalTo("chapterId", highlight.getChapterId()).and()
                .equalTo("start", highlight.getStart()).and()
                .equalTo("end", highlight.getEnd()).findFirst();

        if (result != null) {
            result.deleteFromRealm();
        }
    }


    private void reloadHighlights() {
        loadHighlights(Realm.getDefaultInstance());
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    @Override
    public final void onUpdateReaderConfig(ReaderConfig readerConfig) {
        if (readerConfig.isNightMode()) {
            readerView.setTextColor(Color.WHITE);
            rootView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.bcg));
        } else {
            rootView.setBackgroundColor(Color.parseColor("#f2f2f2"));
            readerView.setTextColor(Color.BLACK);
        }
        readerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, readerConfig.getFontSize());
        renderHighlights();
    }

    @Override
    public final void captureHighlight() {
        // Saves only when the cursor is visible, both selection ends lie in [0, length) and they
        // differ. For example, with 200 characters, a selection of 150 to 200 is rejected because
        // its end equals the length.
        if (!(!readerView.isCursorVisible() || readerView.getCursorSelection().start < 0 ||
                readerView.getCursorSelection().end < 0 ||
                readerView.getCursorSelection().end >= readerView.getText().toString().length() ||
                readerView.getCursorSelection().start >= readerView.getText().toString().length() ||
                readerView.getCursorSelection().start == readerView.getCursorSelection().end)) {
            // After a successful save, clearSelection hides the handles; the Realm change listener
            // then redraws the new highlight.
            Realm.getDefaultInstance().executeTransactionAsync(this::saveHighlight, this::clearSelection);
        }
    }

    private void saveHighlight(Realm realm) {
        int s;
        int e;
        // The selection ends can be in either order; they are sorted so that s < e. For example,
        // start=20 and end=8 give s=8, e=20.
        if (readerView.getCursorSelection().start < readerView.getCursorSelection().end) {
            s = readerView.getCursorSelection().start;
            e = readerView.getCursorSelection().end;
        } else {
            s = readerView.getCursorSelection().end;
            e = readerView.getCursorSelection().start;
        }
        // The primary key is the current time in milliseconds.
        Highlight highlight = realm.createObject(Highlight.class, Calendar.getInstance().getTime().getTime());

        highlight.setArticleId(chapter.getArticleID());
        highlight.setChapterId(chapter.getId());
        highlight.setStart(s);
        // substring excludes e, matching the [start, end) span range used in renderHighlights.
        highlight.setHighlight(readerView.getText().toString().substring(s, e));
        highlight.setEnd(e);
    }

    private void clearSelection() {
        // Same steps as hideSelection: the cursor comes back after 500 ms and the handles are
        // hidden at once.
        readerView.showCursorAfterDelay(500);
        readerView.cursorController.hideHandles();
    }

    @Override
    public final void selectAllText() {
        // Selects from 0 to one before the last index, the same limit onReaderLongPress uses.
        readerView.selectRange(0, (readerView.getText().length() - 1));
    }


    @Override
    public final boolean isTextSelected() {
        // A selection counts as active while the custom cursor is visible.
        return readerView.isCursorVisible();
    }

    @Override
    public final void hideSelection() {
        readerView.showCursorAfterDelay(500);
        readerView.cursorController.hideHandles();
    }

    /**
     * Setting the HTML again first drops spans from the last pass, so stored offsets always apply
     * to freshly parsed text. Each highlight covers [start, end) and reads night mode from the
     * parent at drawing time.
     */
    private void renderHighlights() {
        if (highlights != null && !highlights.isEmpty()) {
            readerView.setHtml(chapter.getLongDescription());
            Spannable spannable = (Spannable) readerView.getText();
            for (Highlight highlight : highlights) {
                spannable.setSpan(
                        new RemoveHighlightSpan(
                                callBack.getReaderConfig().isNightMode(),
                                highlight.getId()
                        ),
                        highlight.getStart(), highlight.getEnd(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                );
            }
        } else {
            readerView.setHtml(chapter.getLongDescription());
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            // The parent is notified and the music service gets the stop action, both only when
            // callBack is set.
            case R.id.fragment_reader_done_btn:
                if (callBack != null) {
                    callBack.onDoneBtnClick();
                    AppUtils.startMusicService(getContext(),"com.alvonor.alvonor.STOP");
                }
                break;
            case R.id.reader_view:
                // A tap hides the handles and is passed on to the parent only when no text is
                // selected.
                this.readerView.cursorController.hideHandles();
                if (!this.readerView.hasSelection()) {
                    if (callBack != null) {
                        callBack.onReaderViewClicked();
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Same query as in onViewCreated, but run on the given Realm, the one that reported the change
     * or the default instance.
     */
    private void loadHighlights(Realm realm) {
        highlights = realm.where(Highlight.class)
                .equalTo("articleId", chapter.getArticleID())
                .and()
                .equalTo("chapterId", chapter.getId())
                .findAll();

        if (highlights != null && !highlights.isEmpty()) {
            highlights = realm.copyFromRealm(highlights);
        }

        renderHighlights();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Removed in onStop to pair with onStart, so a stopped fragment no longer redraws on Realm
        // changes.
        Realm.getDefaultInstance().removeChangeListener(this);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registered on each start; Realm commits after this point reload the highlights through
        // onChange.
        Realm.getDefaultInstance().addChangeListener(this);
    }
}
