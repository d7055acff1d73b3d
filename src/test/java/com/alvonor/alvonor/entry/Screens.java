package com.alvonor.alvonor.entry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Small helpers shared by the entry tests. */
final class Screens {

    /** Logs in through the app's own API and stores the user as the app does. */
    static User logIn(Context app, String email) throws Exception {
        User user = RetrofitClient.getInstance().api.login(email, AppUtils.md5("secret123"), "t", "android")
                .execute().body().getData();
        AccountPrefs.saveUser(app, user);
        return user;
    }

    /** Like TestServer.waitUntil, but the main looper's clock moves on too (delayed posts run). */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the snack shown on the screen, waiting until one is there. */
    static String snack(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.snack_bar_msg) != null);
        return ((TextView) activity.findViewById(R.id.snack_bar_msg)).getText().toString();
    }

    /** Waits until the activity started another one and returns that intent. */
    static Intent started(Activity activity) {
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen an intent (from the app) names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
