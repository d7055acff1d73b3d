/*
 * Renders HTML through Html.fromHtml with an HtmlTagHandler and shows a text selection as a
 * BackgroundColorSpan with two draggable handles, each in its own PopupWindow. selectRange turns
 * offsets into layout coordinates, shows both handles and installs a fresh TextSelection.
 * CursorController records whether handles are active, moves them when an ObservableScrollView
 * parent scrolls, and hides them when the view leaves touch mode. Dragging a handle maps the touch
 * to an offset through getOffsetForTouch, writes it into the current selection's start or end, and
 * reapplies the selection. locationBuffer is one shared two-int scratch array, so a value read
 * from it holds only until the next position call.
 */
package com.alvonor.alvonor.customUi.Reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.alvonor.alvonor.R;

import java.io.InputStream;
import java.util.Scanner;

@SuppressWarnings("deprecation")
public class HtmlTextView extends SelectableTextView {
    /**
     * Handed to HtmlTagHandler before every parse, so a change takes effect on the next setHtml.
     */
    private float listIndentPx = 24;
    private boolean removeTrailingWhiteSpace = true;
    /**
     * Scratch output for every position computation and for getLocationInWindow. Callers read it
     * right after filling it.
     */
    private final int[] locationBuffer = new int[2];
    private OnCursorStateChangedListener cursorStateListener;
    public HtmlTextView.CursorController cursorController;
    /**
     * Replaced by each selectRange; handle drags change its start and end in place.
     */
    public TextSelection cursorSelection;
    /**
     * Stays 0 until setDefaultSelectionColor is called, and is read only when a selection is
     * built.
     */
    private int defaultSelectionColor;
    
    public HtmlTextView(final Context context) {
        super(context);
        init();
    }
    
    public HtmlTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Called from every constructor, so the selection and controller exist before any touch-mode
     * callback can reach the controller.
     */
    private void init() {
        this.cursorSelection = new TextSelection();
        this.cursorController = new CursorController();
        final ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            observer.addOnTouchModeChangeListener(this.cursorController);
        }
        // Outside the layout editor preview only, the typeface is loaded from the app's font
        // asset.
        if (!isInEditMode())
            setTypeface(
                    Typeface.createFromAsset(getContext().getAssets(), "fonts/Regular.ttf"));
    }
    
    public void setHtml(final String html) {
        applyHtml(html);
    }
    
    private void applyHtml(final String html) {
        final HtmlTagHandler tagHandler = new HtmlTagHandler(this.getPaint());
        // The indent is set on the class rather than on the handler instance, so it is shared
        // state that the parse below reads.
        HtmlTagHandler.setListIndent(this.listIndentPx);
        String html_text = HtmlTagHandler.prepareHtml(html);
        // Defaults to true; the false branch keeps the fromHtml output unchanged.
        if (this.removeTrailingWhiteSpace) {
            CharSequence text = Html.fromHtml(html_text, null, tagHandler);
            if(text != null) {
                // Strip the trailing line breaks that Html.fromHtml appends
            	while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
                    text = text.subSequence(0, text.length() - 1);
                }
            }
            this.setText(text);
        } else {
        	this.setText(Html.fromHtml(html_text, null, tagHandler));
        }
    }
    
    public void setRemoveTrailingWhiteSpace(final boolean remove) {
        this.removeTrailingWhiteSpace = remove;
    }
    
    /**
     * Kept as a second name for setRemoveTrailingWhiteSpace; it writes the same field.
     */
    @Deprecated
    public void setRemoveFromHtmlSpace(final boolean remove) {
        this.removeTrailingWhiteSpace = remove;
    }
    
    public void setListIndentPx(final float px) {
        this.listIndentPx = px;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a direct ObservableScrollView parent is hooked, and each attach adds one more
        // listener.
        if (getParent() instanceof ObservableScrollView) {
            final ObservableScrollView scrollView = (ObservableScrollView) getParent();
            scrollView.scrollListeners.add(new OnScrollListener() {
                @Override
                public final void onScrolled() {
                    cursorController.updatePositions();
                }
            });
        }
    }
    
    public void setDefaultSelectionColor(final int defaultSelectionColor) {
        this.defaultSelectionColor = defaultSelectionColor;
    }
    
    /**
     * A negative delay posts nothing. Otherwise the selection captured at call time is cleared
     * after the delay, even if cursorSelection has been replaced by then.
     */
    public final void showCursorAfterDelay(final int delay) {
        final TextSelection selection = this.cursorSelection;
        if (delay >= 0) {
            postDelayed(new Runnable() {
                @Override
                public final void run() {
                    selection.clear();
                }
            }, delay);
        }
    }
    
    /**
     * The offsets are swapped if needed so start <= end. The asserts run only when Java assertions
     * are enabled, so out-of-range offsets are not rejected otherwise.
     */
    public final void selectRange(int start, int end) {
        if (start > end) {
            final int tmp = start;
            start = end;
            end = tmp;
        }
        assert start >= 0;
        assert end >= 0;
        assert start < getText().length();
        assert end < getText().length();
        
        final CursorController ctrl = cursorController;
        final int startOffset = Math.min(start, end);
        final int endOffset = Math.max(start, end);
        final int[] mBufferForPos = locationBuffer;
        // Plain view scroll is used here, while updatePositions uses the internal variants that
        // also count a ScrollView parent.
        final int mOffsetY = getScrollY();
        final int mOffsetX = getScrollX();
        computeStartPosition(startOffset, mOffsetX, mOffsetY, mBufferForPos);
        // The handles are positioned before it is known whether a highlight will be applied, so
        // they appear even for an empty range.
        ctrl.startHandle.show(mBufferForPos[0], mBufferForPos[1]);
        computeEndPosition(endOffset, mOffsetX, mOffsetY, mBufferForPos);
        ctrl.endHandle.show(mBufferForPos[0], mBufferForPos[1]);
        // Marks the handles as live, so scroll updates, drags and hideHandles act on them.
        ctrl.active = true;
        
        // After the swap above, selStart equals startOffset and maxValue equals endOffset.
        final int selStart = Math.min(startOffset, endOffset);
        final int absSel = Math.abs(endOffset - startOffset);
        final int selectionBackgroundColor = this.defaultSelectionColor;
        final int maxValue = selStart + absSel;
        // The span end is clamped to the last index. With start 3, end 8 and a length of 20 the
        // span covers 3..8; with a length of 8 it covers 3..7. start == end gives offset <=
        // selStart, so no highlight is applied.
        int offset = (maxValue >= this.getText().length()) ? (this.getText().length() - 1) : maxValue;
        boolean selectionSuccess = true;
        // An end beyond the text length rejects the highlight.
        if (maxValue > this.getText().length()) {
            selectionSuccess = false;
        }
        if (offset <= selStart) {
            selectionSuccess = false;
        }
        if (selectionSuccess) {
            final TextSelection selection = this.cursorSelection;
            if (selection != null) {
                // The cast requires the text to be Spannable, which holds for text set through
                // fromHtml.
                final Spannable span = (Spannable) this.getText();
                // The previous highlight span is removed before a new one is made, so only one
                // highlight span from this view stays in the text.
                if(selection.span != null)
                	span.removeSpan(selection.span);
            }
            final CharSequence text = this.getText();
            final BackgroundColorSpan selectionSpan = new BackgroundColorSpan(
                    selectionBackgroundColor);
            this.cursorSelection = new TextSelection(text,
                    selectionSpan, selStart, offset);
            this.cursorSelection.apply();
            // With -1 nothing is scheduled, so the new selection stays until hidden.
            this.showCursorAfterDelay(-1);
        } else {
            // No highlight for an empty range, but the old one goes and the handles keep the
            // requested offsets.
            this.cursorSelection.clear();
            this.cursorSelection = new TextSelection(this.getText(),
                    new BackgroundColorSpan(selectionBackgroundColor), startOffset, endOffset);
        }
        // The listener is told in both branches, whether or not a highlight was applied.
        if (this.cursorStateListener != null) {
            this.cursorStateListener.onCursorShown();
        }
    }
    
    public TextSelection getCursorSelection() {
        return cursorSelection;
    }
    
    /**
     * Owns the two handles and their active flag. Scroll callbacks and touch-mode changes route
     * through it.
     */
    public final class CursorController implements ViewTreeObserver.OnTouchModeChangeListener {
        
        CursorHandle startHandle = new CursorHandle(this);
        CursorHandle endHandle = new CursorHandle(this);
        boolean active;
        
        /**
         * Each handle follows its own selection end even after the ends cross. With start 10 and
         * end 5, the end handle is placed at 5 by the start-position rules, and the start handle
         * at 10 by the end-position rules.
         */
        public final void updatePositions() {
            if (!this.active) {
                return;
            }
            final int start = getCursorSelection().start;
            final int end = getCursorSelection().end;
            final int minOffset = Math.min(start, end);
            final int maxOffset = Math.max(start, end);
            final CursorHandle startHandle = (minOffset == start) ? this.startHandle : this.endHandle;
            final CursorHandle endHandle = (maxOffset == end) ? this.endHandle : this.startHandle;
            final int[] mBufferForPos = locationBuffer;
            // The scroll values are read before computeStartPosition, because both fill
            // locationBuffer.
            final int mOffsetY = getScrollYInternal();
            final int mOffsetX = getScrollXInternal();
            computeStartPosition(minOffset, mOffsetX, mOffsetY, mBufferForPos);
            startHandle.updatePosition(mBufferForPos[0], mBufferForPos[1]);
            computeEndPosition(maxOffset, mOffsetX, mOffsetY, mBufferForPos);
            endHandle.updatePosition(mBufferForPos[0], mBufferForPos[1]);
        }
        
        /**
         * Does nothing when already inactive, so repeated calls notify the listener once.
         */
        public final void hideHandles() {
            if (this.active) {
                final TextSelection selection = cursorSelection;
                selection.clear();
                this.startHandle.hide();
                this.endHandle.hide();
                this.active = false;
                if (cursorStateListener != null) {
                    cursorStateListener.onCursorHidden();
                }
            }
        }
        
        @Override
        public final void onTouchModeChanged(final boolean isInTouchMode) {
            // Leaving touch mode, for example through key navigation, removes the highlight and
            // the handles.
            if (!isInTouchMode)
                this.hideHandles();
        }
    }
    
    /**
     * A view whose whole window is a PopupWindow sized to the handle drawable. Its anchor point is
     * the horizontal centre of its top edge.
     */
    final class CursorHandle extends View {
        
        private final PopupWindow popupWindow;
        private Drawable handleDrawable;
        private int handleHeight;
        private int handleWidth;
        private int handleHalfWidth;
        /**
         * Kept at 0, so the handle's top edge sits on the line bottom passed in.
         */
        private int verticalOffset;
        private int lastX;
        private int lastY;
        private CursorController controller;
        /**
         * Distance from the finger to the anchor point, so the handle does not jump to centre
         * under the finger while dragged.
         */
        private int touchOffsetX;
        private int touchOffsetY;
        private boolean dragging;
        
        /**
         * Passes the coordinates straight to update, with -1 keeping the current size. A handle
         * that is not showing is left alone.
         */
        private void updatePosition(final int x, final int y) {
            if (this.popupWindow.isShowing()) {
                this.popupWindow.update(x - this.handleHalfWidth, y - this.verticalOffset, -1, -1);
            }
        }
        
        /**
         * Converts view-relative coordinates to window coordinates by adding this view's window
         * location, then centres the handle horizontally on x.
         */
        public final void show(final int x, final int y) {
            final int[] mBufferForPos = (HtmlTextView.this.locationBuffer);
            HtmlTextView.this.getLocationInWindow(mBufferForPos);
            mBufferForPos[0] += x - this.handleHalfWidth;
            mBufferForPos[1] += y - this.verticalOffset;
            // Gravity 0 makes the coordinates absolute within the window. showAtLocation ignores a
            // popup that is already showing, so a shown handle is moved instead.
            if (this.popupWindow.isShowing())
                this.popupWindow.update(mBufferForPos[0], mBufferForPos[1], -1, -1);
            else
                this.popupWindow.showAtLocation(HtmlTextView.this, 0,
                        mBufferForPos[0], mBufferForPos[1]);
        }
        
        /**
         * Always the drawable's intrinsic size, whatever the parent asks.
         */
        protected final void onMeasure(final int widthMeasureSpec,
                                       final int heightMeasureSpec) {
            this.setMeasuredDimension(this.handleWidth, this.handleHeight);
        }
        
        protected final void onDraw(final Canvas c) {
            this.handleDrawable.setBounds(0, 0, this.handleWidth, this.handleHeight);
            this.handleDrawable.draw(c);
        }
        
        /**
         * Every action is consumed, so the popup keeps receiving the gesture.
         */
        public final boolean onTouchEvent(final MotionEvent ev) {
            final int rawX = (int) ev.getRawX();
            final int rawY = (int) ev.getRawY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With a 40 px wide handle touched at local x 10, the offset is 10, so a raw x
                    // of 300 maps to an anchor at 310.
                    this.touchOffsetX = this.handleHalfWidth - (int) ev.getX();
                    this.touchOffsetY = this.verticalOffset - (int) ev.getY();
                    this.lastX = rawX + this.touchOffsetX;
                    this.lastY = rawY + this.touchOffsetY;
                    this.dragging = true;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    final int x = rawX + this.touchOffsetX;
                    final int y = rawY + this.touchOffsetY;
                    final CursorController controller = this.controller;
                    // Moves after hideHandles still update lastX and lastY, but change no
                    // selection.
                    if (controller.active) {
                        int previousOffset;
                        if (this == controller.startHandle) {
                            previousOffset = HtmlTextView.this.getCursorSelection().start;
                        } else {
                            previousOffset = HtmlTextView.this.getCursorSelection().end;
                        }
                        // The handle's current offset is passed so that small vertical jitter
                        // keeps it on its line.
                        final int currentOffset = HtmlTextView.this.getOffsetForTouch(x, y, previousOffset);
                        if (currentOffset != previousOffset) {
                            if (this == controller.startHandle) {
                                final TextSelection selection = HtmlTextView.this.getCursorSelection();
                                final int min = currentOffset;
                                assert min >= 0;
                                // Start and end are written independently and may cross;
                                // updatePositions and TextSelection deal with the order.
                                selection.start = min;
                            } else {
                                final TextSelection selection = HtmlTextView.this.getCursorSelection();
                                final int max = currentOffset;
                                assert max >= 0;
                                selection.end = max;
                            }
                            HtmlTextView.this.getCursorSelection().apply();
                        }
                        // During the drag the popup follows the finger, not the text layout.
                        updatePosition(x, y);
                    }
                    this.lastX = x;
                    this.lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On release the handles snap back to their text positions through
                    // updatePositions.
                    this.dragging = false;
                    this.controller.updatePositions();
                    return true;
            }
            return true;
        }
        
        public final void hide() {
            this.dragging = false;
            this.popupWindow.dismiss();
        }
        
        /**
         * Clipping is disabled on the popup so that a handle near an edge can be placed partly
         * outside the screen bounds.
         */
        public CursorHandle(final CursorController controller) {
            super(HtmlTextView.this.getContext());
            this.controller = controller;
            this.handleDrawable = getResources().getDrawable(
                    R.drawable.cursor_handle);
            this.popupWindow = new PopupWindow(this);
            this.popupWindow.setClippingEnabled(false);
            this.handleHeight = this.handleDrawable.getIntrinsicHeight();
            this.handleWidth = this.handleDrawable.getIntrinsicWidth();
            this.popupWindow.setWidth(this.handleWidth);
            this.popupWindow.setHeight(this.handleHeight);
            this.handleHalfWidth = this.handleWidth / 2;
            this.verticalOffset = 0;
            this.invalidate();
        }
    }
    
    public interface OnCursorStateChangedListener {
        void onCursorHidden();
        
        void onCursorShown();
    }
    
    public void setOnCursorStateChangedListener(final OnCursorStateChangedListener listener) {
        this.cursorStateListener = listener;
    }
    
    /**
     * Adds the parent ScrollView's scroll and subtracts the parent's window top. With own scroll
     * 0, parent scroll 200 and the parent at window y 80, the result is 120. This overwrites
     * locationBuffer.
     */
    private int getScrollYInternal() {
        int scrollY = getScrollY();
        if (getParent() instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) getParent();
            scrollY += scrollView.getScrollY();
            final int[] mBufferForPos = this.locationBuffer;
            scrollView.getLocationInWindow(mBufferForPos);
            scrollY -= mBufferForPos[1];
        }
        return scrollY;
    }
    
    /**
     * Works like the vertical case and also subtracts the parent's left padding.
     */
    private int getScrollXInternal() {
        int scrollX = getScrollX();
        if (getParent() instanceof ScrollView) {
            final ScrollView scrollView = (ScrollView) getParent();
            scrollX += scrollView.getScrollX();
            final int[] mBufferForPos = this.locationBuffer;
            scrollView.getLocationInWindow(mBufferForPos);
            scrollX -= mBufferForPos[0];
            scrollX -= scrollView.getPaddingLeft();
        }
        return scrollX;
    }
    
    /**
     * True when offset begins a line directly after the line that holds offset - 1, meaning it
     * sits at a line break. Offsets of 0 or below give false. It calls getLayout without a null
     * check, so it needs a laid-out view.
     */
    private boolean isWrappedOffset(final int offset) {
        if (offset <= 0) {
            return false;
        }
        final Layout layout = getLayout();
        return layout.getLineForOffset(offset) == layout.getLineForOffset(offset - 1) + 1;
    }
    
    /**
     * The x value comes from the primary horizontal position and the y value from the line bottom,
     * both shifted by the scroll offsets. Without a layout the buffer holds -1, -1.
     */
    private void computeCursorPosition(final int offset, final int mOffsetX, final int mOffsetY, final int[] mBufferForPos) {
        assert mBufferForPos.length >= 2;
        mBufferForPos[1] = -1;
        mBufferForPos[0] = -1;
        final Layout layout = getLayout();
        if (layout != null) {
            final int line = layout.getLineForOffset(offset);
            final int bottom = layout.getLineBottom(line);
            final int x = (int) layout.getPrimaryHorizontal(offset);
            mBufferForPos[0] = x - mOffsetX;
            mBufferForPos[1] = bottom - mOffsetY;
        }
    }
    
    /**
     * If the offset sits at the right end of a line and the next offset wraps, the start handle
     * moves to the beginning of the following line, where the selected text actually starts.
     */
    private void computeStartPosition(int offset, final int mOffsetX, final int mOffsetY,
                                      final int[] mBufferForPos) {
        if (offset < this.getText().length()) {
            final Layout layout = this.getLayout();
            if ((layout != null) && this.isWrappedOffset(offset + 1)
                    && layout.getPrimaryHorizontal(offset) == layout.getLineRight(layout.getLineForOffset(offset))) {
                ++offset;
            }
        }
        this.computeCursorPosition(offset, mOffsetX, mOffsetY, mBufferForPos);
    }
    
    /**
     * For an offset at the start of a wrapped line, the end handle is placed at the right edge of
     * the previous line, after the last selected character, instead of at the next line's start.
     */
    private void computeEndPosition(final int offset, final int mOffsetX, final int mOffsetY, final int[] mBufferForPos) {
        if (offset > 0) {
            final Layout layout = this.getLayout();
            if ((layout != null) && this.isWrappedOffset(offset)) {
                final int line = layout.getLineForOffset(offset - 1);
                final float right = layout.getLineRight(line);
                final int bottom = layout.getLineBottom(line);
                mBufferForPos[0] = (int) right - mOffsetX;
                mBufferForPos[1] = bottom - mOffsetY;
                return;
            }
        }
        this.computeCursorPosition(offset, mOffsetX, mOffsetY, mBufferForPos);
    }
    
    public void setHtml(final int resourceId) {
        final InputStream inputStream = getContext().getResources().openRawResource(resourceId);
        // The "\\A" delimiter makes the whole stream a single token; an empty resource yields "".
        final Scanner s = new Scanner(inputStream).useDelimiter("\\A");
        this.applyHtml(s.hasNext() ? s.next() : "");
        s.close();
    }
    
    // Maps a touch position to a text offset, staying on the handle's current line while the touch is within half a line of it
    private int getOffsetForTouch(final int x, final int y, int previousOffset) {
        // Returns -1 when there is no layout yet, which callers treat as a change from the
        // previous offset.
        final Layout layout = getLayout();
        if (layout == null) {
            return -1;
        }
        final int scrollYInternal = getScrollYInternal();
        final int scrollXInternal = getScrollXInternal();
        // The line under the finger, in content coordinates.
        int line = getLayout().getLineForVertical(scrollYInternal + y);
        // If the handle sits at the start of a wrapped line and the finger is past the midpoint
        // between the previous character and the line's right edge, the handle counts as being on
        // the previous line.
        if (this.isWrappedOffset(previousOffset)) {
            final int min = (int) layout.getPrimaryHorizontal(previousOffset - 1);
            final int max = (int) layout.getLineRight(line);
            if (scrollXInternal + x > max - (max - min) / 2) {
                --previousOffset;
            }
        }
        int targetLine = layout.getLineForOffset(previousOffset);
        final int lineTop = layout.getLineTop(targetLine);
        final int lineBottom = layout.getLineBottom(targetLine);
        final int lineHeight = lineBottom - lineTop;
        final int lineHalfHeight = lineHeight / 2;
        // The handle stays on its line while the finger is on an adjacent line but within half a
        // line height. With top 100 and bottom 140 (half 20), a touch at 155 stays, and one at 165
        // moves to the next line.
        if ((line != targetLine + 1 || (scrollYInternal + y - lineBottom >= lineHalfHeight)) && (line != targetLine - 1 || (lineTop - (scrollYInternal + y) >= lineHalfHeight))) {
            targetLine = line;
        }
        int offset = layout.getOffsetForHorizontal(targetLine, scrollXInternal + x);
        // Past the midpoint between this character and the line end, with the next offset
        // wrapping, the result steps to the start of the next line.
        if (offset < this.getText().length() - 1 && this.isWrappedOffset(offset + 1)) {
            final int min = (int) layout.getPrimaryHorizontal(offset);
            final int max = (int) layout.getLineRight(targetLine);
            if (scrollXInternal + x > max - (max - min) / 2) {
                ++offset;
            }
        }
        return offset;
    }
}
