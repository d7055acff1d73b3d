package com.alvonor.alvonor.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.images.ArticleApi;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Small helpers shared by the browse tests. */
final class Browse {
    static final String FREE = "free.reader@example.com";

    /** Fresh server data. */
    static void start() {
        TestServer.start();
    }

    static ArticleApi api() {
        return RetrofitClient.getInstance().api;
    }

    /** Logs in through the app's own API and stores the user as the app does. */
    static User logIn(Context app, String email) throws Exception {
        User user = api().login(email, AppUtils.md5("secret123"), "t", "android").execute().body().getData();
        AccountPrefs.saveUser(app, user);
        return user;
    }

    /** Subscribes the user to the Yearly plan through the server's subscribe call; stores the answer. */
    static User subscribe(Context app, User user) throws Exception {
        User paid = api().subscribeUser(String.valueOf(user.getId()), user.getSessionId(), "2", "receipt-1", "Razorpay")
                .execute().body().getData();
        AccountPrefs.saveUser(app, paid);
        return paid;
    }

    /** Waits until the activity started another one and returns that intent. */
    static Intent started(Activity activity) {
        TestServer.waitUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the screen an intent (from the app) names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the list out and returns the view of row position (scrolling to it first). */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scrolls to the last row and lets the list's scroll listener see the bottom twice, as a fling
     * that settles and stops there would, then gives the server time to answer every request.
     */
    static void scrollToBottom(RecyclerView list) {
        row(list, count(list) - 1);
        list.smoothScrollBy(0, 1);
        list.stopScroll();
        long answered = System.currentTimeMillis() + 500;
        TestServer.waitUntil(() -> System.currentTimeMillis() > answered);
    }
}
