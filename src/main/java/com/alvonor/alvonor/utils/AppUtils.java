/*
 * Static Android helpers for launching activities with the shared request code 5319, ending an
 * activity with result 401, checking connectivity, reading the Android ID and validating email
 * format. It also hex-encodes MD5 digests and starts the online or offline music service. Callers
 * waiting for results must look for 5319 in onActivityResult, and 401 is the result
 * finishWithUnauthorized hands back to the activity that started the finishing one. md5 is also
 * the key-derivation step AccountPrefs relies on.
 */
package com.alvonor.alvonor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtils {

    /**
     * All three for-result launchers use request code 5319, so a receiver cannot tell them apart
     * by code alone.
     */
    public static void launchActivityForResult(Activity context, Class<?> clazz) {
        context.startActivityForResult(new Intent(context, clazz),
                5319);
    }

    public static void launchActivityForResultWithExtras(Activity context, Class<?> clazz,
                                                         Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivityForResult(intent, 5319);
    }


    /**
     * Unlike launchActivityForResultWithExtras, bundle goes to putExtras without a null check. The
     * result is delivered to the fragment's onActivityResult rather than to the host activity's.
     */
    public static void launchFragmentActivityForResult(Fragment fragment, Activity context,
                                                       Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 5319);
    }


    /**
     * With callOnBack set, the caller finishes right after starting the new activity, so Back from
     * the new screen does not return to it.
     */
    public static void openActivity(Activity context, Class<?> clazz, boolean callOnBack) {
        Intent intent = new Intent(context, clazz);
        context.startActivity(intent);
        if (callOnBack) {
            context.finish();
        }
    }

    /**
     * getSystemService may return null, and in that case the device is reported offline. Otherwise
     * the answer is whether the active network reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * An empty Intent is sent with result 401 so the caller's onActivityResult receives non-null
     * data.
     */
    public static void finishWithUnauthorized(Activity context) {
        context.setResult(401, new Intent());
        context.finish();
    }


    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static boolean isValidEmail(String email) {
        String emailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+" +
                "(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Each digest byte is masked to 0..255 and left-padded to two hex digits, for example 0x0A
     * becomes "a" and then "0a", giving 32 lowercase hex characters. getBytes uses the platform
     * default charset. If MD5 is unavailable, the stack trace is printed and an empty string is
     * returned.
     */
    public static String md5(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte messageD : messageDigest) {
                String h = Integer.toHexString(0xFF & messageD);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * On API 26 and above the service starts through startForegroundService, which obliges
     * MusicService to call startForeground soon after. Older versions use plain startService. The
     * action string tells the service what to do.
     */
    public static void startMusicService(Context context, String action) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(action);
        Timber.d("Utils Method");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Utils Method android 8");
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same version-dependent start as startMusicService, with bundle copied into the intent's
     * extras first.
     */
    public static void startMusicServiceWithExtras(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        Timber.d("Utils Method");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Utils Method android 8");
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same start logic as startMusicService, aimed at OfflineMusicService instead.
     */
    public static void startOfflineMusicService(Context context, String action) {
        Intent intent = new Intent(context, OfflineMusicService.class);
        intent.setAction(action);
        Timber.d("Utils Method");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Utils Method android 8");
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Offline counterpart of startMusicServiceWithExtras, adding bundle as extras before the
     * version-dependent start.
     */
    public static void startOfflineMusicServiceWithExtras(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(context, OfflineMusicService.class);
        intent.setAction(action);
        intent.putExtras(bundle);
        Timber.d("Utils Method");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Timber.d("Utils Method android 8");
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }


}
