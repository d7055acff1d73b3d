/*
 * Creates the YeFcm service and hands it a data message with an article id and text. It then reads
 * what the service posted from the shadow NotificationManager: the text, the tap intent and the
 * channel's importance.
 */
package com.alvonor.alvonor.entry;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvonor.alvonor.YeFcm;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** An article-of-the-day push shows a notification whose tap opens that article. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushOpensArticleInReader() {
        YeFcm fcm = Robolectric.buildService(YeFcm.class).create().get();
        // The data map carries "id" as the string "3", and the reader intent below must hold it as
        // the long 3.
        fcm.onMessageReceived(new RemoteMessage.Builder("x").addData("id", "3").addData("body", "Deep Work").build());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 4; any other id would give null and the next line
        // would throw.
        Notification notification = Shadows.shadowOf(nm).getNotification(4);
        assertEquals("Deep Work", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ReaderNPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(3L, tap.getLongExtra("article_id_extra", -1));
        // the channel made at app start rings like the one the push sets up
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(
                fcm.getString(com.alvonor.alvonor.R.string.default_notification_channel_id)).getImportance());
    }
}
