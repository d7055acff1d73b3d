/*
 * A TextView subclass that adds no behaviour of its own; its three constructors pass straight to
 * TextView, so it can be built in code or inflated from layout XML.
 */
package com.alvonor.alvonor.customUi.Reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView that HtmlTextView builds its own text selection on.
 */
public class SelectableTextView extends TextView {

    public SelectableTextView(Context context) {
        super(context);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
