/*
 * Keeps the prompt timing in the "AccountDialog" preferences and shows both dialogs through
 * DialogHelper.showTwoButtonDialog. showAccountDialog records the current time as the last prompt,
 * and its button code 1 opens showFeedbackDialog. In that dialog, code 1 writes the feedback
 * status and opens the app's store page. Any other code only closes the dialog.
 */
package com.alvonor.alvonor.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.DialogHelper;

/**
 * The account prompt that MainActivity shows on back press every two days, and the feedback
 * dialog it leads to (also opened from Settings). Feedback given stores "Feedback"/"status" =
 * "done", which ends the prompts.
 */
public final class DialogHelpers {

    public static final AccountDialog accountDialog = new AccountDialog();

    public static final class AccountDialog {
        private static final String PREFS = "AccountDialog";

        private static SharedPreferences prefs(Context context) {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        public static long getFirstLaunchTime(Context context) {
            // 0 when no first launch time has been stored.
            return prefs(context).getLong("first_launch", 0);
        }

        public static void setFirstLaunchTime(Context context, long time) {
            prefs(context).edit().putLong("first_launch", time).apply();
        }

        /**
         * The time the prompt was last shown; before the first prompt, the first launch time.
         */
        public static long getLastPromptTime(Context context) {
            // Falls back to the first launch time, so before the first prompt, time since the last
            // prompt is time since first launch; it is 0 if neither time is stored.
            return prefs(context).getLong("last_prompt", getFirstLaunchTime(context));
        }

        private static void setLastPromptTime(Context context, long time) {
            prefs(context).edit().putLong("last_prompt", time).apply();
        }

        public static void showAccountDialog(final Activity activity, final User user) {
            // Stored before the dialog shows, so the prompt counts as shown even if it is closed
            // without a choice.
            setLastPromptTime(activity, System.currentTimeMillis());
            DialogHelper.showTwoButtonDialog(activity,
                    activity.getString(R.string.account_dialog_title, user.getUserName()),
                    activity.getString(R.string.account_dialog_msg),
                    activity.getString(R.string.feedback), activity.getString(R.string.later),
                    (code, dialog) -> {
                        dialog.dismiss();
                        if (code == 1) showFeedbackDialog(activity, user);
                    });
        }

        public static void showFeedbackDialog(final Activity activity, final User user) {
            DialogHelper.showTwoButtonDialog(activity,
                    activity.getString(R.string.feedback),
                    activity.getString(R.string.feedback_dialog_msg),
                    activity.getString(R.string.rate_now), activity.getString(R.string.later),
                    (code, dialog) -> {
                        dialog.dismiss();
                        if (code != 1) return;
                        // Written before the store intent, so the status is kept even when no app
                        // can open that intent.
                        activity.getSharedPreferences("Feedback", Context.MODE_PRIVATE).edit()
                                .putString("status", "done").apply();
                        try {
                            // A market: URI with this app's package; if no app handles it,
                            // ActivityNotFoundException is caught and nothing more happens.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    });
        }
    }
}
