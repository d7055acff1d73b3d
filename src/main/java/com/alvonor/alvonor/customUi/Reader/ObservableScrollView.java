/*
 * A ScrollView that calls every registered OnScrollListener after each scroll change, once super
 * has handled it. The listener list is package-visible and is filled from outside, for example by
 * HtmlTextView when it attaches.
 */
package com.alvonor.alvonor.customUi.Reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ObservableScrollView extends ScrollView {
    /**
     * Created in every constructor and appended to from outside; nothing in this class removes
     * entries.
     */
    ArrayList<OnScrollListener> scrollListeners;
    
    public ObservableScrollView(final Context context) {
        super(context);
        this.initListeners();
    }
    
    public ObservableScrollView(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);
        this.initListeners();
    }
    
    public ObservableScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initListeners();
    }
    
    private void initListeners() {
        this.scrollListeners = new ArrayList<>(2);
    }
    
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners run in the order they were added, on the same call as the scroll change.
        for (final OnScrollListener scrollListener : this.scrollListeners) {
            scrollListener.onScrolled();
        }
    }
}
