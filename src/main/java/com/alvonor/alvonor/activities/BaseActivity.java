/*
 * Base for the app's screens: it wraps every content view in a full-size CoordinatorLayout, which
 * serves as the Snackbar anchor, and offers helpers that show Snackbars at the top of the screen
 * using custom inflated layouts. All three setContentView overloads end in the View variant, which
 * builds the wrapper and stores it in snackBarParent. The snack helpers read that field, so they
 * only work after a content view has been set. Timed messages go through showSnack and button
 * messages through buildActionSnack, and both return early once the activity is finishing.
 */
package com.alvonor.alvonor.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.interfaces.UserSessionCallBack;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DisplayUtils;

public abstract class BaseActivity extends AppCompatActivity implements UserSessionCallBack {
    /**
     * Set by setContentView(View) and null until then. Snackbar.make anchors to it, so any snack
     * helper called before a content view exists has nothing to attach to.
     */
    private CoordinatorLayout snackBarParent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added. The subclasses here call
        // setContentView only after super.onCreate returns, which keeps that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the layout's own root params. The wrapper then gives
        // the view MATCH_PARENT in both directions instead.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // Each call builds a fresh wrapper, which replaces the previous anchor.
        snackBarParent = new CoordinatorLayout(this);
        snackBarParent.setLayoutParams(new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));
        snackBarParent.addView(view, CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
        super.setContentView(snackBarParent);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The given params are ignored, so the view is always stretched to fill the wrapper.
        setContentView(view);
    }

    /**
     * Shows a timed snack with no extra top offset; the null title makes showSnack fall back to
     * R.string.error.
     */
    protected final void showErrorMessage(int resId) {
        showSnack(null, getString(resId), false);
    }

    protected final void showTitledMessage(int titleResId, int msgResId) {
        if (isFinishing()) return;
        String title = getString(titleResId);
        String msg = getString(msgResId);
        showSnack(title, msg, false);
    }

    /**
     * Both action variants sit at the top of the screen. This one adds no offset, while
     * showActionSnackAtTop adds 45 dp below the top.
     */
    protected final void showActionSnack(String title, String msg, String btnTxt, final View.OnClickListener onClick) {
        buildActionSnack(title, msg, btnTxt, onClick, false);
    }

    /**
     * Unlike showErrorMessage, this passes keepInTop = true, so the timed snack is pushed 45 dp
     * down.
     */
    protected final void showErrorSnack(int msgResId) {
        if (isFinishing()) return;
        String msg = getString(msgResId);
        showSnack(null, msg, true);
    }

    protected final void showNetworkErrorSnack() {
        if (isFinishing()) return;
        String title = getString(R.string.network_error);
        String msg = getString(R.string.network_error_msg);
        showSnack(title, msg, true);
    }

    protected final void showActionSnackAtTop(String title, String msg, String btnTxt, final View.OnClickListener onClick) {
        buildActionSnack(title, msg, btnTxt, onClick, true);
    }

    /**
     * Uses the network error texts with a retry button. The snack stays up until the button is
     * tapped, which runs onClick and then dismisses it.
     */
    protected final void showRetrySnack(final View.OnClickListener onClick) {
        if (isFinishing()) return;
        String title = getString(R.string.network_error);
        String msg = getString(R.string.network_error_msg);
        String btnTxt = getString(R.string.retry);
        buildActionSnack(title, msg, btnTxt, onClick, true);
    }

    /**
     * Restyles the stock Snackbar view: it pins it to the top, clears its padding, background and
     * default children, and adds the error-with-button layout in their place.
     */
    private void buildActionSnack(String title, String msg, String btnTxt, final View.OnClickListener onClick, boolean keepInTop) {
        if (isFinishing()) return;
        // LENGTH_INDEFINITE keeps the snack on screen until runSnackAction dismisses it from the
        // button.
        Snackbar snackbar = Snackbar.make(snackBarParent, msg, Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        CoordinatorLayout.LayoutParams snackViewParam = (CoordinatorLayout.LayoutParams) snackbarLayout.getLayoutParams();
        snackViewParam.gravity = Gravity.TOP;
        int topMargin = keepInTop ? DisplayUtils.dpToPx(45, this) : 0;
        int deviceVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // The check is an exact equality, so the status bar height is added only when
        // LAYOUT_FULLSCREEN is the sole visibility flag set; any other combination takes the else
        // branch with topMargin alone.
        if (deviceVisibility == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
            snackViewParam.setMargins(0, topMargin + DisplayUtils.getStatusBarHeight(this), 0, 0);
        } else {
            snackViewParam.setMargins(0, topMargin, 0, 0);
        }
        snackbarLayout.setLayoutParams(snackViewParam);
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.setBackgroundColor(Color.TRANSPARENT);
        // Without removing the stock children, the built-in message view would show next to the
        // custom layout.
        snackbarLayout.removeAllViewsInLayout();
        View customSnackView = LayoutInflater.from(this).inflate(R.layout.snack_bar_error_with_btn, null, false);
        YeTextView titleView = customSnackView.findViewById(R.id.snack_bar_title);
        YeTextView msgView = customSnackView.findViewById(R.id.snack_bar_msg);
        TextView btnView = customSnackView.findViewById(R.id.snack_bar_btn);
        // A null button text falls back to R.string.retry, and further down a null title falls
        // back to R.string.error.
        btnView.setText(btnTxt == null ? getString(R.string.retry) : btnTxt);
        btnView.setOnClickListener(v -> runSnackAction(onClick, snackbar, v));
        titleView.setText(title == null ? getString(R.string.error) : title);
        msgView.setText(msg);
        snackbarLayout.addView(customSnackView);
        snackbar.show();
    }

    /**
     * The caller's listener runs first and the snack is dismissed after it, so if onClick throws,
     * the dismiss is skipped.
     */
    private static void runSnackAction(View.OnClickListener onClick, Snackbar snackbar, View v) {
        onClick.onClick(v);
        snackbar.dismiss();
    }

    /**
     * Performs the same top placement and restyling as buildActionSnack, but with a timed duration
     * and a layout that has no button.
     */
    final void showSnack(String title, String msg, boolean keepInTop) {
        if (isFinishing()) return;
        // shown for 3000 ms
        Snackbar snackbar = Snackbar.make(snackBarParent, msg, 3000);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        CoordinatorLayout.LayoutParams snackViewParam = (CoordinatorLayout.LayoutParams) snackbarLayout.getLayoutParams();
        snackViewParam.gravity = Gravity.TOP;
        int topMargin = keepInTop ? DisplayUtils.dpToPx(45, this) : 0;
        int deviceVisibility = getWindow().getDecorView().getSystemUiVisibility();
        if (deviceVisibility == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) {
            snackViewParam.setMargins(0, topMargin + DisplayUtils.getStatusBarHeight(this), 0, 0);
        } else {
            snackViewParam.setMargins(0, topMargin, 0, 0);
        }
        snackbarLayout.setLayoutParams(snackViewParam);
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.setBackgroundColor(Color.TRANSPARENT);
        snackbarLayout.removeAllViewsInLayout();
        // Inflated with the two-argument call; with a null root, the result has no parent, like
        // the button variant.
        View customSnackView = LayoutInflater.from(this).inflate(R.layout.snack_bar_layout, null);
        YeTextView titleView = customSnackView.findViewById(R.id.snack_bar_title);
        YeTextView msgView = customSnackView.findViewById(R.id.snack_bar_msg);
        titleView.setText(title == null ? getString(R.string.error) : title);
        msgView.setText(msg);
        snackbarLayout.addView(customSnackView);
        snackbar.show();
    }

    /**
     * Replaces every system UI visibility flag with a single value. Any LAYOUT_FULLSCREEN set
     * earlier is cleared, which changes how the snack helpers compute their top margin.
     */
    protected final void setFullscreen(boolean fullscreen) {
        if (!isFinishing()) {
            if (fullscreen) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    @Override
    public void onLogOut() {

    }

    @Override
    public void onSessionOut() {
        // Guarded by isFinishing so a screen that is already closing is not finished a second
        // time.
        if (!isFinishing()) AppUtils.finishWithUnauthorized(this);
    }
}
