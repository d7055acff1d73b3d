/*
 * Turns media-button presses into music service commands by counting key-down events over a
 * one-second window. The first press schedules dispatchMediaCommand on a Handler, later presses in
 * the window only raise the shared static pressCount, and the dispatch resets it to zero. The
 * command goes to MusicService if it is running, otherwise to OfflineMusicService.
 */
package com.alvonor.alvonor.broadCastReciver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.MusicService;
import com.alvonor.alvonor.utils.OfflineMusicService;

public class MediaButtonIntentReceiver extends androidx.legacy.content.WakefulBroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance; zero means no counting window is open.
     */
    private static int pressCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {


        String intentAction = intent.getAction();

        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event == null) {
            return;
        }

        int action = event.getAction();

        if (action == KeyEvent.ACTION_DOWN) {

            // Collect presses for one second: a single press toggles play/pause, more skip to next
            if (pressCount == 0) {
                new Handler().postDelayed(() -> dispatchMediaCommand(context), 1000);
            }

            pressCount++;

        }

        // Reached for key-up events too, so every media-button intent stops here and is not passed
        // on to later receivers of the broadcast.
        abortBroadcast();

    }

    private void dispatchMediaCommand(Context context) {

        // Example: three presses within the second leave pressCount at 3, so next is sent; a
        // single press leaves 1, so play/pause is sent.
        if (pressCount > 1) {

            if (MusicService.isRunning) {
                AppUtils.startMusicService(context, "com.alvonor.alvonor.next");

            } else if (OfflineMusicService.isRunning) {

                AppUtils.startOfflineMusicService(context, "com.alvonor.alvonor.next");
            }

        } else {

            if (MusicService.isRunning) {
                AppUtils.startMusicService(context, "com.alvonor.alvonor.action_pp");

            } else if (OfflineMusicService.isRunning) {
                AppUtils.startOfflineMusicService(context, "com.alvonor.alvonor.action_pp");
            }

        }

        pressCount = 0;
    }

}
