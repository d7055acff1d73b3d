/*
 * Persists the signed-in User as Gson JSON encrypted with AesCipher in a private preference file,
 * and keeps a notification flag in the same file that is tied to that session. saveUser, getUser
 * and clearUser all reach the same entry through an MD5-derived key, so they must derive it from
 * the same string. isNotificationEnabled calls getUser first, so it reports false whenever no user
 * is stored. setNotificationEnabled records the flag and then subscribes to or unsubscribes from
 * the Firebase messaging topic to match.
 */
package com.alvonor.alvonor.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.alvonor.alvonor.models.api.User;

public final class AccountPrefs {

    public static void saveUser(Context context, User user) {
        Gson gson = new Gson();
        String input = gson.toJson(user);
        // the preference key is the MD5 of a fixed string; the value is encrypted
        String property = AppUtils.md5("uSeR_SeSsiOn");
        String password = AppUtils.md5("UsEr_SeSsIoN");
        // property is the preference key and password the cipher key, as in getUser, which must derive
        // both from the same strings, or the entry cannot be found or decrypted.
        String result = AesCipher.encrypt(input, password);
        context.getSharedPreferences("com.sampleauthor.app.pref", Context.MODE_PRIVATE)
                .edit()
                .putString(property, result)
                .apply();
    }

    /**
     * Returns null only when no entry exists. A stored value is decrypted with the key derived the
     * same way as in saveUser and then parsed back into a User with Gson.
     */
    public static User getUser(Context context) {
        User user;
        String property = AppUtils.md5("uSeR_SeSsiOn");
        String obscured = context.getSharedPreferences("com.sampleauthor.app.pref", Context.MODE_PRIVATE)
                .getString(property, null);
        if (obscured == null) {
            return null;
        }
        String password = AppUtils.md5("UsEr_SeSsIoN");
        String result = AesCipher.decrypt(obscured, password);
        Gson gson = new Gson();
        user = gson.fromJson(result, User.class);
        return user;
    }

    /**
     * Only the session entry is removed. The notification flag stays stored, but
     * isNotificationEnabled reports false until a user is saved again.
     */
    public static void clearUser(Context context) {
        context.getSharedPreferences("com.sampleauthor.app.pref", Context.MODE_PRIVATE)
                .edit()
                .remove(AppUtils.md5("uSeR_SeSsiOn")).apply();
    }

    /**
     * The default of true applies to a signed-in user who has never toggled the flag. With no
     * stored user the answer is false whatever flag is saved.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (getUser(context) == null) {
            return false;
        }
        return context.getSharedPreferences("com.sampleauthor.app.pref", Context.MODE_PRIVATE)
                .getBoolean("notification", true);
    }

    /**
     * The flag is written first. The topic request completes asynchronously and its outcome is
     * only logged under the fcm_topic tag, so the saved flag does not depend on it.
     */
    public static void setNotificationEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("com.sampleauthor.app.pref", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("notification", enabled)
                .apply();
        if (!enabled) {
            FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic("articleOfTheDay")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            Log.d("fcm_topic", !task.isSuccessful() ? "UnSubscribe fail" : "UnSubscribe Done");
                        }
                    });
        } else FirebaseMessaging.getInstance()
                .subscribeToTopic("articleOfTheDay")
                .addOnCompleteListener(t -> AccountPrefs.logTopicResult(t));
    }

    /**
     * Completion logger for the subscribe path. The unsubscribe path logs inline with its own
     * messages.
     */
    private static void logTopicResult(Task<Void> task) {
        Log.d("fcm_topic", !task.isSuccessful() ? "fail" : "Done");
    }

}
