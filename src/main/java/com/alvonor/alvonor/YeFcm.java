/*
 * Receives Firebase Cloud Messaging messages and turns each usable one into a system notification
 * that opens ReaderNPlayerActivity. Data messages supply the article id under "id" and the text
 * under "body". Notification-only messages use their body and a fixed id of "1000".
 * showNotification derives a notification id from the article id and puts it, with the parsed
 * article id, into the intent extras. It posts to the channel id shared with the app class and
 * re-creates that channel on Android O with a custom sound.
 */
package com.alvonor.alvonor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;

import timber.log.Timber;

public class YeFcm extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Timber.d("From: %s", message.getFrom());
        Log.e("Firebase %s", message.getFrom());
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Timber.d("Message data payload: %s", message.getData());
            // A missing "id" gives null, so both parses in showNotification fail; the identity
            // stays 123 and no article extra is added.
            String articleId = message.getData().get("id");
            String title = message.getData().get("body");
            Log.e("Firebase %s", "send for notification");
            showNotification(title, articleId);
        }else if(message.getNotification() != null) {
            // "1000" yields identity 1000 % 1000 + 1 = 1 and an article id extra of 1000.
            showNotification(message.getNotification().getBody(), "1000");
            Log.e("Firebase ", "Message Notification Body: " + message.getNotification().getBody());
        }else{
            Log.e("Firebase %s", "data is empty");
        }

    }

    @Override
    public final void onNewToken(String token) {
        // The refreshed token is only logged here.
        Timber.d("Refreshed token: %s", token);
        Log.e("Firebase", "Firebase Token: ".concat(String.valueOf(token)));
    }

    private void showNotification(String title, String articleId) {

        Intent intent = new Intent(this, ReaderNPlayerActivity.class);
        // Fallback notification id, used when articleId is null or not a number.
        int identity = 123;
        try {
            // Example: id 4521 gives 4521 % 1000 = 521, so identity is 522. Non-negative ids map
            // into 1..1000, so articles 521 and 1521 share an identity and the later notification
            // replaces the earlier one.
            Long iden = Long.parseLong(articleId) % 1000;
            identity = Integer.parseInt(String.valueOf(iden)) + 1;
        }catch (Exception ignored){
        }

        final Bundle bundle = new Bundle();
        bundle.putInt("notif_id", identity);
        bundle.putBoolean("from_notification", true);
        try {
            // If parsing fails, the extra is simply absent from the bundle.
            bundle.putLong("article_id_extra", Long.parseLong(articleId));
        }catch (Exception ignored){
        }

        intent.putExtras(bundle);

        // You need this if starting
        //  the activity from a service
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using identity as the request code keeps PendingIntents for different identities apart
        // instead of merging their extras. FLAG_ONE_SHOT lets each one fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, identity, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This resource sound is the one actually used; defaultSoundUri is only logged.
        Uri bell_sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound);
        Log.e("Firebase %s", defaultSoundUri.toString());

        AudioAttributes attributes = null;
        // AudioAttributes needs API 21; below that it stays null, and it is read only inside the
        // Android O branch.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
        }

        // Sound and priority on the builder apply only before Android O; from O on, the channel's
        // sound and importance govern.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_read_article)
                        .setContentTitle("आज की किताब है")
                        .setContentText(title)
                        .setAutoCancel(true)
                        .setSound(bell_sound)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The app class registers this id at startup without a sound. Re-creating an existing
        // channel updates only its name and description, so the sound, lights and vibration set
        // here apply only when the channel does not exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            String description = getString(R.string.default_notification_channel_name);
            channel.setDescription(description);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(bell_sound, attributes);
            channel.setLightColor(Color.BLUE);
            Log.e("Firebase %s", channel.getDescription());
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // Posting with an identity that is already showing replaces that notification.
            notificationManager.notify(identity, notificationBuilder.build());
        }
    }
}
