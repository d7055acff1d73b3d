/*
 * Maps the notification's play/pause, previous and next button actions onto the matching service
 * action strings and forwards them to the running music service. Intents with no action, or an
 * action not listed, are ignored.
 */
package com.alvonor.alvonor.broadCastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.MusicService;
import com.alvonor.alvonor.utils.OfflineMusicService;

public class NotificationBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {

            case "com.alvonor.alvonor.notification_playPause":

                sendServiceAction(context, "com.alvonor.alvonor.action_pp");
                break;

            case "com.alvonor.alvonor.notification_playPrev":

                sendServiceAction(context, "com.alvonor.alvonor.previous");
                break;

            case "com.alvonor.alvonor.notification_playNext":

                sendServiceAction(context, "com.alvonor.alvonor.next");
                break;

            default:
                break;
        }

    }


    /**
     * Prefers MusicService when both running flags are set; when neither service is running the
     * action is dropped and no service is started.
     */
    private static void sendServiceAction(Context context, String action) {

        if (MusicService.isRunning) {

            AppUtils.startMusicService(context, action);

        } else if (OfflineMusicService.isRunning) {

            AppUtils.startOfflineMusicService(context, action);
        }
    }
}
