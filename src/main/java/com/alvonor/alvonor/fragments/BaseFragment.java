/*
 * Base for fragments that wraps each subclass's content in a CoordinatorLayout so messages can
 * appear as a custom snackbar pinned to the top of the screen. Subclasses supply their view
 * through createContentView, which the final onCreateView calls. It also keeps the host activity
 * as a UserSessionCallBack and forwards session-out and log-out signals to it, including ones
 * triggered by activity results.
 */
package com.alvonor.alvonor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.BaseActivity;
import com.alvonor.alvonor.interfaces.UserSessionCallBack;

import timber.log.Timber;

public abstract class BaseFragment extends Fragment {

    /**
     * Set in onAttach only when the host qualifies; when it stays null the notify methods do
     * nothing.
     */
    private UserSessionCallBack sessionCallback;

    /**
     * Created in onCreateView and used as the snackbar anchor, so showSnackbar can only work once
     * the view has been created.
     */
    private CoordinatorLayout rootLayout;


    /**
     * Final so every subclass gets the wrapper; the content view is inflated with rootLayout as
     * its parent so it receives CoordinatorLayout layout params.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootLayout = new CoordinatorLayout(inflater.getContext());
        rootLayout.setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(createContentView(inflater, rootLayout));

        return rootLayout;

    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected final void showGenericError() {

        try {
            // A null title makes showSnackbar use the generic error title. An
            // IllegalStateException falls back to a toast, or to nothing when getContext() is null.
            showSnackbar(null, getString(R.string.something_went_wrong));
        } catch (IllegalStateException e) {
            if (getContext() != null) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }

    }

    final void showSnackbar(String title, String msg) {

        if (getContext() == null) {
            return;
        }
        try {

            // The snackbar's own view is restyled to the top with no margin, padding or background
            // and emptied, then filled with the custom layout, so only the inflated title and
            // message show.
            Snackbar snackbar = Snackbar.make(rootLayout, msg, Snackbar.LENGTH_LONG);

            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
            params.gravity = Gravity.TOP;
            params.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(params);
            layout.setPadding(0, 0, 0, 0);
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.removeAllViewsInLayout();

            View snackView = LayoutInflater.from(getContext()).inflate(R.layout.snack_bar_layout, null);

            TextView titleView = snackView.findViewById(R.id.snack_bar_title);
            TextView contentView = snackView.findViewById(R.id.snack_bar_msg);
            titleView.setText(title == null ? getString(R.string.error) : title);
            contentView.setText(msg);

            layout.addView(snackView);
            snackbar.show();

        } catch (Exception e) {
            // Any failure while building or showing the snackbar is only logged, so callers never
            // get an exception from this method.
            Timber.e("Something went wrong...");
        }

    }

    protected final void notifySessionOut() {

        if (sessionCallback != null) {
            sessionCallback.onSessionOut();
        }
    }

    protected final void notifyLogOut() {

        if (sessionCallback != null) {
            sessionCallback.onLogOut();
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // A BaseActivity host is cast as well, so it has to implement UserSessionCallBack for the
        // cast to succeed.
        if (activity instanceof BaseActivity || activity instanceof UserSessionCallBack) {

            sessionCallback = (UserSessionCallBack) activity;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 401 sends session-out whatever the request code; only when it is not
        // 401 does a request code of 402 send log-out.
        if (resultCode == 401) {
            notifySessionOut();
        } else if (requestCode == 402) {
            notifyLogOut();
        }

    }
}
