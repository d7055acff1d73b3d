/*
 * Shows a modal, untitled loading popup whose message sits in a text view of its own layout,
 * starting with the loading string; the setTitle overrides send any title to that view.
 */
package com.alvonor.alvonor.customUi;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.alvonor.alvonor.R;

public final class LoadingDialog extends Dialog {
    private YeTextView titleView;

    public LoadingDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog_2);
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.titleView = findViewById(R.id.progress_title);
        this.titleView.setText(R.string.loading);
    }

    @Override
    public final void setTitle(int titleId) {
        this.titleView.setText(titleId);
    }

    @Override
    public final void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }
}
