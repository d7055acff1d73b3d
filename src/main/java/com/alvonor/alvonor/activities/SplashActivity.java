/*
 * Launch screen that goes fullscreen and, after 500 ms, opens MainActivity if a user is stored or
 * LoginActivity if not. While that delay runs, it records the first launch time once and copies
 * audio files on the first run, which is tracked by the "First" flag in the "FirstTime"
 * preferences.
 */
package com.alvonor.alvonor.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.dialogs.DialogHelpers;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.AudioFileUtils;

import java.util.Date;

/**
 * Splash Activity that either launches the main activity or goes to the login screen
 * depending if the user is logged in or not.
 */
public class SplashActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // setFullscreen replaces all system UI flags with SYSTEM_UI_FLAG_FULLSCREEN.
        setFullscreen(true);

        User user = AccountPrefs.getUser(getApplicationContext());
        Handler h = new Handler();
        if (user != null) {
            // Only the presence of a stored user is checked here; its session is not validated,
            // and the screens opened later handle that.
            h.postDelayed(this::openMainActivity, 500);
        } else {
            h.postDelayed(this::openLoginActivity, 500);
        }

        // A stored 0 means no time has been recorded yet. The first launch saves the current time
        // in milliseconds since the epoch, and later launches leave it unchanged.
        if (DialogHelpers.AccountDialog.getFirstLaunchTime(this) == 0)
            DialogHelpers.AccountDialog.setFirstLaunchTime(this, new Date().getTime());

        // audio files are copied on the first launch only
        if (getSharedPreferences("FirstTime", MODE_PRIVATE).getBoolean("First", true)) {
            // The flag is cleared only after doCopyAudioFiles returns, so a copy that throws
            // leaves it true and the copy runs again on the next launch.
            AudioFileUtils.Companion.doCopyAudioFiles(this);
            SharedPreferences.Editor editor = getSharedPreferences("FirstTime", MODE_PRIVATE).edit();
            editor.putBoolean("First", false);
            editor.apply();
        }
    }

    private void openMainActivity() {
        AppUtils.openActivity(SplashActivity.this, MainActivity.class, true);
    }

    private void openLoginActivity() {
        AppUtils.openActivity(SplashActivity.this, LoginActivity.class, true);

    }

}
