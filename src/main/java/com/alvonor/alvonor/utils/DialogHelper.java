/*
 * Builds the app's dialogs: loading dialogs through LoadingDialog, a completion dialog after an
 * article is read, and one- or two-button message dialogs that share the dialog_two_btn layout.
 * Button taps are reported through ButtonClickListener as an integer code plus the dialog, and the
 * caller decides whether to dismiss it. Only the single-button dialog dismisses itself. The
 * article dialog checks the stored user's subscription before the favourite action and sends
 * unsubscribed users to PaymentActivity instead.
 */
package com.alvonor.alvonor.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.LoadingDialog;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;

public final class DialogHelper {
    /**
     * Refreshed from AccountPrefs on each favourite tap. Nothing else in this class reads it.
     */
    private static User user;

    /**
     * resId is a string resource id passed to Dialog.setTitle.
     */
    public static Dialog createTitledDialog(Context context, final int resId) {
        final Dialog dialog = new LoadingDialog(context);
        dialog.setTitle(resId);

        return dialog;
    }

    public static Dialog createDialog(Context context) {
        return new LoadingDialog(context);
    }

    public static void showArticleDoneDialog(final Context context, final Article article, final ButtonClickListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_article_done);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((YeTextView) dialog.findViewById(R.id.dialog_article_done_title)).setText(article.getTitle());

        // codes: 1 = favourite, -1 = finish, 0 = open url
        final View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.dialog_done_book_fav_btn:
                    // The user is read at tap time, not when the dialog opens, so the check uses
                    // whatever user is stored at that moment. When the user is not subscribed, the
                    // listener is not called and the dialog stays open beneath the payment screen.
                    user = AccountPrefs.getUser(context);
                    if(SubscriptionUtils.isSubscribed(user)) {
                        listener.onBtnClick(1, dialog);
                    } else {
                        Intent intent = new Intent(context, PaymentActivity.class);
                        context.startActivity(intent);
                    }
                    break;
                case R.id.dialog_done_book_finish:
                    listener.onBtnClick(-1, dialog);
                    break;
                case R.id.dialog_done_book_url_btn:
                    listener.onBtnClick(0, dialog);
                    break;
            }
        };
        final View urlParent = dialog.findViewById(R.id.dialog_done_url_parent);
        dialog.findViewById(R.id.dialog_done_book_url_btn).setOnClickListener(clickListener);
        dialog.findViewById(R.id.dialog_done_book_fav_btn).setOnClickListener(clickListener);
        dialog.findViewById(R.id.dialog_done_book_finish).setOnClickListener(clickListener);
        // The link row is hidden when the article has no URL or only whitespace, so code 0 can
        // only be sent when a link exists.
        if (article.getAmazonUrl() == null || article.getAmazonUrl().trim().isEmpty()) {
            urlParent.setVisibility(View.GONE);
        } else {
            urlParent.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }

    /**
     * The dialog is not cancelable, so it closes only when the listener dismisses it after code 1
     * or 2. If the listener never does, the dialog stays on screen.
     */
    public static void showTwoButtonDialog(final Context context, final String title,
                                           final String des, final String btn1Txt, final String btn2Txt,
                                           final ButtonClickListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_two_btn);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final YeTextView titleTv = dialog.findViewById(R.id.dialog_two_btn_title);
        final YeTextView desTv = dialog.findViewById(R.id.dialog_two_btn_des);
        final YeTextView tv1 = dialog.findViewById(R.id.dialog_two_btn_1);
        final YeTextView tv2 = dialog.findViewById(R.id.dialog_two_btn_2);
        tv1.setText(btn1Txt);
        tv2.setText(btn2Txt);
        desTv.setText(des);
        titleTv.setText(title);

        final View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.dialog_two_btn_1:
                    listener.onBtnClick(1, dialog);
                    break;
                case R.id.dialog_two_btn_2:
                    listener.onBtnClick(2, dialog);
                    break;
            }
        };
        tv1.setOnClickListener(clickListener);
        tv2.setOnClickListener(clickListener);

        dialog.show();
    }

    /**
     * Reuses the two-button layout with the second button hidden. The dialog is not cancelable and
     * closes only through its own button, which dismisses it directly with no callback.
     */
    public static void showSingleButtonDialog(final Context context, final String title,
                                              final String des, final String btn1Txt) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_two_btn);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final YeTextView titleTv = dialog.findViewById(R.id.dialog_two_btn_title);
        final YeTextView desTv = dialog.findViewById(R.id.dialog_two_btn_des);
        final YeTextView tv1 = dialog.findViewById(R.id.dialog_two_btn_1);
        final YeTextView tv2 = dialog.findViewById(R.id.dialog_two_btn_2);
        tv2.setVisibility(View.GONE);
        tv1.setText(btn1Txt);
        desTv.setText(des);
        titleTv.setText(title);

        final View.OnClickListener clickListener = v -> {
            switch (v.getId()) {
                case R.id.dialog_two_btn_1:
                case R.id.dialog_two_btn_2:
                    if (dialog.isShowing())
                        dialog.dismiss();
                    break;
            }
        };
        tv1.setOnClickListener(clickListener);
        tv2.setOnClickListener(clickListener);

        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Codes in this class are 1, -1 and 0 from the article dialog, and 1 and 2 from the two-button
     * dialog. Code 1 appears in both, so an implementation must know which dialog it was given to.
     */
    public interface ButtonClickListener {
        void onBtnClick(int code, DialogInterface dialog);
    }
}
