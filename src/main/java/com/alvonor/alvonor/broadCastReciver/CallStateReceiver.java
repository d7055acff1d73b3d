/*
 * Forwards phone call state changes to whichever music service is running, so playback can react
 * to calls. Ringing sends a call_start action and a return to idle sends call_end. MusicService is
 * checked before OfflineMusicService, so at most one service gets each action, and none does when
 * neither is running.
 */
package com.alvonor.alvonor.broadCastReciver;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.MusicService;
import com.alvonor.alvonor.utils.OfflineMusicService;

public final class CallStateReceiver extends PhoneStateListener {

    /**
     * Supplied once through the constructor and used on every callback to start the service.
     */
    private Context context;

    public CallStateReceiver(Context context) {
        this.context = context;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {

        super.onCallStateChanged(state, incomingNumber);

        if (state == TelephonyManager.CALL_STATE_RINGING) {

            if (MusicService.isRunning) {

                AppUtils.startMusicService(context, "com.alvonor.alvonor.call_start");

            } else if (OfflineMusicService.isRunning) {

                AppUtils.startOfflineMusicService(context, "com.alvonor.alvonor.call_start");
            }

        } else if (state == TelephonyManager.CALL_STATE_IDLE) {

            if (MusicService.isRunning) {
                AppUtils.startMusicService(context, "com.alvonor.alvonor.call_end");

            } else if (OfflineMusicService.isRunning) {

                AppUtils.startOfflineMusicService(context, "com.alvonor.alvonor.call_end");
            }

        }
    }
}
