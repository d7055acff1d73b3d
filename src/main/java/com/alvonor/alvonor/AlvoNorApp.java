/*
 * Sets up process-wide services when the app process starts: Firebase, the file downloader, and an
 * encrypted Realm database. That Realm configuration becomes the default for every later
 * Realm.getDefaultInstance call. On Android O and above it registers the high-importance
 * notification channel that the messaging service posts to. It then subscribes the device to the
 * "articleOfTheDay" topic, or unsubscribes it, according to the stored account preference, and
 * logs the result. On termination and memory trimming it clears a stored download flag.
 */
package com.alvonor.alvonor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.liulishuo.filedownloader.FileDownloader;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.PrefsUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import timber.log.Timber;

public class AlvoNorApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(getApplicationContext());
        FileDownloader.setup(this);
        // Realm.init must run before any RealmConfiguration is built or set as the default.
        Realm.init(this);

        // initialize the RealmConfiguration for your app.
        RealmConfiguration configuration =
                new RealmConfiguration.Builder()
                        .name("AlvoNor.realm")
                        .schemaVersion(1)
                        .deleteRealmIfMigrationNeeded()
                        .encryptionKey((AppUtils.md5("owner@mail.example") + AppUtils.md5("http://site.example/library")).getBytes())
                        .build();

        // Because deleteRealmIfMigrationNeeded is set, raising schemaVersion or changing the
        // models wipes the stored file instead of migrating it. The highlights, articles and
        // chapters read elsewhere through the default instance are then lost.
        Realm.setDefaultConfiguration(configuration);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // If the manager is unavailable, no channel is registered here, and posting waits
            // until YeFcm creates the same channel id.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH));
            }
        }

        // The topic subscription is re-applied from the preference on every process start.
        if (AccountPrefs.isNotificationEnabled(getApplicationContext())) {
            //Subscribe to articleOfTheDay notifications
            FirebaseMessaging.getInstance()
                    .subscribeToTopic("articleOfTheDay")
                    .addOnCompleteListener(task -> onSubscribeComplete(task));

        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("articleOfTheDay").addOnCompleteListener(task -> onUnsubscribeComplete(task));
        }

    }

    /**
     * Only logs the outcome; a failed subscription is not retried here.
     */
    private static void onSubscribeComplete(Task<Void> task) {
        String msg = "Done";
        if (!task.isSuccessful()) {
            msg = "fail";
        }
        Timber.d("fcm_topic%s", msg);
    }
    private static void onUnsubscribeComplete(Task<Void> task) {
        String msg = "UnSubscribe Done";
        if (!task.isSuccessful()) {
            msg = "UnSubscribe fail";
        }
        Timber.d("fcm_topic%s", msg);
    }

    @Override
    public void onTerminate() {
        // Resets the download flag so a stale true value does not survive the process.
        PrefsUtils.Companion.setDownload(this, false);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // This runs at every trim level, so the flag is reset even when the process keeps running.
        PrefsUtils.Companion.setDownload(this, false);
        super.onTrimMemory(level);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing in attachBaseContext loads the secondary dex files before onCreate touches
        // any class that lives in them.
        MultiDex.install(this);
    }
}
