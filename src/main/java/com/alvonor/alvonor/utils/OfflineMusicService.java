/*
 * Plays a list of locally stored chapters from RecordState through one static MediaPlayer, steered
 * by action intents that come from the notification buttons and other senders. onStartCommand
 * dispatches each action; playChapter resets or creates the player, posts EventBus updates and
 * prepares asynchronously; onPrepared starts playback, refreshes the notification, begins
 * listening for call state and starts the run loop, which posts seek progress every 500 ms.
 * Completion moves on to the next chapter and errors skip ahead. The flags inCall, pausedByCall,
 * pausedByUser, prepared and pendingStart are shared across these callbacks and decide whether a
 * call, a user toggle or a late prepare resumes playback.
 */
package com.alvonor.alvonor.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.crashlytics.android.Crashlytics;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.OfflineActivity;
import com.alvonor.alvonor.broadCastReciver.CallStateReceiver;
import com.alvonor.alvonor.broadCastReciver.MediaButtonIntentReceiver;
import com.alvonor.alvonor.database.ChapterTable;
import com.alvonor.alvonor.models.Enums;
import com.alvonor.alvonor.models.StopModel;
import com.alvonor.alvonor.models.UpdatePager;
import com.alvonor.alvonor.models.events.OnSeekBarChange;
import com.alvonor.alvonor.models.events.PlaybackSpeedEvent;
import com.alvonor.alvonor.models.events.UpdatePlayPauseBtn;
import com.alvonor.alvonor.models.offline.OnChapterChangeOffline;
import com.alvonor.alvonor.models.offline.UpdatePlayerOffline;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

import java.io.IOException;
import java.util.List;

public class OfflineMusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, Runnable {

    /**
     * Static, so the player and its state outlive a single service instance until STOP or
     * onDestroy releases it and sets it to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Public flag read elsewhere. Nearly every entry point sets it to true, and only STOP and
     * onDestroy clear it.
     */
    public static boolean isRunning;
    private static AudioManager audioManager;
    private Handler handler;
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    private CallStateReceiver phoneStateListener;
    private MediaSessionCompat mediaSession;
    private boolean pausedByUser = false;
    /**
     * Becomes true in onPrepared and false whenever playChapter or onError starts over. The seek
     * action only calls seekTo while it is true.
     */
    private boolean prepared = false;
    private boolean pausedByCall = false;
    private boolean inCall = false;
    /**
     * Set when a chapter finishes preparing during a call, so that call_end can start it later.
     */
    private boolean pendingStart = false;
    private String channelId = "offline_music_service";
    /**
     * updateNotification posts under the same id as the startup notification, so it replaces that
     * notification instead of adding another.
     */
    private int notificationId = 1111;

    /**
     * Reposts itself every 500 ms for as long as the player and handler exist. While paused it
     * keeps looping but posts nothing, and it ends once onDestroy removes the callbacks or the
     * player is set to null.
     */
    @Override
    public void run() {

        if (mediaPlayer == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        int currentPosition = mediaPlayer.getCurrentPosition();
        if (mediaPlayer.isPlaying()) {
            EventBus.getDefault().post(new OnSeekBarChange(currentPosition, mediaPlayer.getDuration()));
        }

        handler.postDelayed(this, 500);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * On Android O and above the service goes into the foreground straight away. The call listener
     * is created here, but it only starts listening from onPrepared or a user resume.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;


        // Runs before the notificationManager field is assigned below, so
        // createNotificationChannel has to fetch the manager itself.
        showServiceNotification("Playing offline audio");

        Timber.d("MusicService: offline Playing audio start");
        phoneStateListener = new CallStateReceiver(this);
        // Register media button receiver

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mediaSession = new MediaSessionCompat(this, "AlvoNor");

    }
    /**
     * Shows the notification only on O and above; below O nothing is shown and no foreground call
     * is made.
     */
    private void showServiceNotification(String notificationMessage){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            createNotificationChannel();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this
                    , channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_ye_launcher)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentTitle(notificationMessage)
                    .setCategory(Notification.CATEGORY_SERVICE);
            Notification notification = builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true).build();
            startForeground(notificationId,notification);
        }
    }

    /**
     * Creating a channel whose id already exists is harmless, so this can run on every
     * showServiceNotification call.
     */
    private void createNotificationChannel()
    {
        NotificationChannel notificationChannel = new NotificationChannel(channelId,"AlvoNor", NotificationManager.IMPORTANCE_DEFAULT);
        if(notificationManager!=null)
            notificationManager.createNotificationChannel(notificationChannel);
        else
        {
            notificationManager = getNotificationManager();
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
    }


    /**
     * START_NOT_STICKY means the system will not recreate the service after killing it. Each case
     * refreshes the notification and then acts on the shared static player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;

        final String action = intent.getAction();

        if (action != null) {
            Timber.d("MyAction:%s", action);
            switch (action) {
                // Posts KEY_POS as the current chapter and plays it. When a player already exists,
                // the else branch runs whether or not it is playing, so the requested chapter
                // always restarts from the beginning.
                case "com.alvonor.alvonor.action_play_if_needed":
                    showServiceNotification("");
                    int requestedPosition = getPositionExtra(intent);
                    if (mediaPlayer == null) {
                        RecordState.getInstance().recordIndex = requestedPosition;
                        EventBus.getDefault().post(new OnChapterChangeOffline(RecordState.getInstance().getRecords().get(RecordState.getInstance().recordIndex), RecordState.getInstance().recordIndex + 1, RecordState.getInstance().getRecords().size()));
                        playChapter(RecordState.getInstance().recordIndex);
                    } else if (mediaPlayer.isPlaying() || !mediaPlayer.isPlaying()) {
                        RecordState.getInstance().recordIndex = requestedPosition;
                        playChapter(RecordState.getInstance().recordIndex);
                    }
                    break;
                // Does nothing beyond refreshing the notification if audio is already playing.
                // Otherwise it plays the chapter at KEY_POS, which is 0 when the extra is missing.
                case "com.alvonor.alvonor.action_play":
                    updateNotification(null, true);
                    if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        int playPos = getPositionExtra(intent);
                        RecordState.getInstance().recordIndex = playPos;
                        playChapter(RecordState.getInstance().recordIndex);
                    }
                    break;
                // A play/pause toggle that is ignored during a call. Pausing stops call-state
                // listening, so a call cannot resume audio the user paused. Resuming turns
                // listening back on. A stopped player that the user did not pause, for example
                // after the last chapter ended, restarts the current chapter instead.
                case "com.alvonor.alvonor.action_pp":
                    updateNotification(null, true);
                    if (!inCall) {

                        if (mediaPlayer == null) {
                            createMediaPlayer();
                            playChapter(RecordState.getInstance().recordIndex);
                        } else {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                pausedByUser = true;

                                final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                                if (telephonyManager != null) {
                                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                                }
                                updateNotification(RecordState.getInstance().getRecords().get(RecordState.getInstance().recordIndex), false);
                                EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PAUSE));
                            } else {
                                // The chapters are local files, so playing needs no network.
                                if (pausedByUser) {
                                    final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                                    if (telephonyManager != null) {
                                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                                    }
                                    mediaPlayer.start();
                                    updateNotification(RecordState.getInstance().getRecords().get(RecordState.getInstance().recordIndex), true);
                                    EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PLAYING));
                                } else {
                                    playChapter(RecordState.getInstance().recordIndex);
                                }
                            }
                        }
                    }

                    break;
                case "com.alvonor.alvonor.next":             // to play next chapter from notification
                    playNext();
                    break;
                case "com.alvonor.alvonor.previous":                 // to play previous chapter from notification
                    updateNotification(null, mediaPlayer != null && mediaPlayer.isPlaying());
                    // Example: at index 3 this moves to 2 and posts UpdatePager(2, 1, 3). The
                    // event is sticky, so a pager that subscribes later still receives it. At
                    // index 0 nothing happens.
                    if (RecordState.getInstance().recordIndex != 0) {                       // if not start of list
                        RecordState.getInstance().recordIndex = RecordState.getInstance().recordIndex - 1;                     // move to previous chapter
                        playChapter(RecordState.getInstance().recordIndex);                                 // play selected chapter
                        int newPosition = RecordState.getInstance().recordIndex;
                        // update pager
                        EventBus.getDefault().postSticky(new UpdatePager(newPosition,newPosition-1,newPosition+1));
                    }
                    break;
                // Before preparation finishes, seeking is skipped and progress 0 is posted, so the
                // seek bar snaps back.
                case "com.alvonor.alvonor.seekIt":                            // to seek _seekBar from service
                    updateNotification(null, mediaPlayer != null && mediaPlayer.isPlaying());
                    int progressNew = intent.getIntExtra("seekTo", 0);
                    isRunning = true;

                    if(mediaPlayer!=null)
                    {
                        if(prepared)
                            mediaPlayer.seekTo(progressNew);
                        else
                            EventBus.getDefault().post(new OnSeekBarChange(0, mediaPlayer.getDuration()));

                    }

                    break;
                // Only works on M and above while audio is playing. It steps by 0.25 with a
                // ceiling of 2.0: 1.0 becomes 1.25, and 1.75 or more becomes 2.0.
                // setPlaybackParams failures go to Crashlytics.
                case "com.alvonor.alvonor.playbackSpeed_inc":
                    updateNotification(null, mediaPlayer != null && mediaPlayer.isPlaying());
                    Timber.d("increasePlayBackSpeed");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            PlaybackParams currentParams = mediaPlayer.getPlaybackParams();
                            float currentSpeed = currentParams.getSpeed();
                            float nextSpeed;

                            if (currentSpeed >= 1.75f) {
                                nextSpeed = 2.0f;
                            } else {
                                nextSpeed = currentSpeed + 0.25f;
                            }

                            try {
                                PlaybackParams newParams = mediaPlayer.getPlaybackParams().setSpeed(nextSpeed);
                                mediaPlayer.setPlaybackParams(newParams);
                                broadcastPlaybackSpeed(nextSpeed);

                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                    break;
                case "com.alvonor.alvonor.playbackSpeed_dec":
                    updateNotification(null, mediaPlayer != null && mediaPlayer.isPlaying());
                    Timber.d("decreasePlayBackSpeed");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            PlaybackParams currentParams = mediaPlayer.getPlaybackParams();
                            float currentSpeed = currentParams.getSpeed();

                            // Starting from speeds on the 0.25 grid, this stops at 1.0: 1.25
                            // becomes 1.0, and at 1.0 nothing changes.
                            if (currentSpeed > 1) {
                                float nextSpeed = currentSpeed - 0.25f;

                                PlaybackParams newParams = mediaPlayer.getPlaybackParams().setSpeed(nextSpeed);
                                mediaPlayer.setPlaybackParams(newParams);
                                broadcastPlaybackSpeed(nextSpeed);
                            }
                        }
                    }
                    break;
                // Only a player that was actually playing is marked pausedByCall, so call_end does
                // not resume audio the user had paused. inCall also blocks the play/pause toggle
                // and defers onPrepared.
                case "com.alvonor.alvonor.call_start":
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            pausedByCall = true;
                        }
                        updateNotification(null, false);
                    } else {
                        showServiceNotification("");
                    }
                    inCall = true;

                    break;
                case "com.alvonor.alvonor.call_end":
                    if (mediaPlayer != null) {
                        // inCall is cleared before onPrepared runs, because otherwise onPrepared
                        // would defer again and set pendingStart once more.
                        if (pendingStart) {
                            // A chapter got ready during the call: start it as onPrepared would.
                            pendingStart = false;
                            pausedByCall = false;
                            inCall = false;
                            onPrepared(mediaPlayer);
                        } else if (pausedByCall) {
                            pausedByCall = false;
                            mediaPlayer.start();
                            updateNotification(null, true);
                        } else {
                            if (mediaPlayer.isPlaying()) {
                                updateNotification(null, true);
                            }
                        }
                    } else {
                        showServiceNotification("");
                    }
                    inCall = false;
                    break;
                // The notification is shown first so that the service is in the foreground before
                // being stopped. The sticky StopModel reaches UI screens even if they subscribe
                // later.
                case "com.alvonor.alvonor.STOP":
                    showServiceNotification("Stopping service");
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = null;

                    if (notificationManager != null) {
                        notificationManager.cancelAll();
                    }
                    isRunning = false;
                    EventBus.getDefault().postSticky(new StopModel("com.alvonor.alvonor.STOP"));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    stopForeground(true); // Stop foreground service and remove the notification.
                    stopSelf();
                } else
                {
                    try
                    {
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                    }catch (Exception ex)
                    {
                        Timber.e(ex);
                    }
                    stopSelf();
                }

                    break;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns 0 when there are no extras or no KEY_POS, which means the first chapter.
     */
    private static int getPositionExtra(Intent intent) {
        Bundle bundle = intent.getExtras();
        int newPosition = 0;
        if (bundle != null) {
            newPosition = bundle.getInt("KEY_POS", 0);
        } else {
            Timber.d("Bundle is null");
        }

        return newPosition;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Service Destroyed");
        isRunning = false;
        // Releases what onCreate and playback set up: player, seek loop, call listener, session
        // and media button receiver.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mediaSession.release();
        if (audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            stopForeground(true); // Stop foreground service and remove the notification.
        } else
        {
            try
            {
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }catch (Exception ex)
            {
                Timber.e(ex);
            }
            stopSelf();
        }
    }

    /**
     * All state flags are cleared first, because a new chapter starts unprepared and not
     * user-paused. reset() returns an existing player to its idle state, which setDataSource
     * requires. With no records the method shows a toast and returns before preparing, leaving the
     * player idle.
     */
    private void playChapter(int position) {
        isRunning = true;
        this.prepared = false;
        pendingStart = false;
        pausedByUser = false;

        if (mediaPlayer == null) {
            createMediaPlayer();
        } else {
            mediaPlayer.reset();
        }

        if (RecordState.getInstance().getRecords() == null || RecordState.getInstance().getRecords().isEmpty()) {
            Toast.makeText(getApplicationContext(), "No Chapter found.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The UI is told about the new chapter and shown IN_PROGRESS before preparation. The
            // IS_PLAYING update arrives later from onPrepared.
            EventBus.getDefault().post(new UpdatePlayerOffline(RecordState.getInstance().getRecords().get(position)));

            EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IN_PROGRESS));
            EventBus.getDefault().post(new OnChapterChangeOffline(RecordState.getInstance().getRecords().get(RecordState.getInstance().recordIndex), RecordState.getInstance().recordIndex + 1, RecordState.getInstance().getRecords().size()));

            Uri uri = Uri.parse(RecordState.getInstance().getRecords().get(position).fileUrl);
            mediaPlayer.setDataSource(OfflineMusicService.this, uri);
            mediaPlayer.prepareAsync();

            // Applies the speed stored by OfflineActivity, so a new chapter keeps the speed the
            // user chose.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(params.setSpeed(OfflineActivity.Companion.getPlaybackSpeed()));

                broadcastPlaybackSpeed(OfflineActivity.Companion.getPlaybackSpeed());
            }

        } catch (IOException e) {
            Crashlytics.logException(e);
            Timber.d(e, "Music player error");
        }catch (IndexOutOfBoundsException ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Registers this service for prepare, completion, error and info callbacks, which drive the
     * chapter flow.
     */
    private void createMediaPlayer() {
        isRunning = true;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(OfflineMusicService.this);
        mediaPlayer.setOnCompletionListener(OfflineMusicService.this);
        mediaPlayer.setOnErrorListener(OfflineMusicService.this);
        mediaPlayer.setOnInfoListener(OfflineMusicService.this);

    }

    /**
     * Has no members, so binding to the service gives clients no methods to call.
     */
    public final class LocalBinder extends Binder {

    }

    /**
     * At the last chapter this only refreshes the notification; it does not wrap around.
     */
    private void playNext() {
        isRunning = true;
        updateNotification(null, mediaPlayer != null && mediaPlayer.isPlaying());

        if (RecordState.getInstance().recordIndex < RecordState.getInstance().getRecords().size() - 1) {
            RecordState.getInstance().recordIndex = RecordState.getInstance().recordIndex + 1;
            playChapter(RecordState.getInstance().recordIndex);
        }
    }

    /**
     * At the last chapter the UI and notification show paused. Otherwise playback moves on to the
     * next chapter.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (RecordState.getInstance().recordIndex == RecordState.getInstance().getRecords().size() - 1) {
            EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PAUSE));
            updateNotification(null, false);
            Timber.d("###### Complete playing audio#####");
            isRunning = true;
        } else {
            isRunning = true;
            playNext();
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
     * The broken chapter is skipped, and at the last chapter playback simply stops.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.prepared = false;
        mp.reset();

        playNext();

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves every info event unhandled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // During a call the chapter stays prepared but does not start, and call_end starts it
        // later.
        if (inCall) {
            pendingStart = true;
            return;
        }

        mp.start();

        EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PLAYING));

        updateNotification(RecordState.getInstance().getRecords().get(RecordState.getInstance().recordIndex), true);

        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // A new Handler on the service's thread starts the run loop that posts seek progress.
        handler = new Handler();
        handler.post(this);
    }

    /**
     * A null chapter is looked up from recordIndex, and an index past the end of the list returns
     * without showing anything.
     */
    private void updateNotification(ChapterTable currentChapter, boolean isPlaying) {
        int currentPlayingIndex = RecordState.getInstance().recordIndex;

        if (currentChapter == null) {
            List<ChapterTable> playList = RecordState.getInstance().getRecords();
            if (playList.size() <= currentPlayingIndex) {
                return;
            }
            currentChapter = playList.get(currentPlayingIndex);
        }

        Intent nextIntent = new Intent(this, OfflineMusicService.class);
        nextIntent.setAction("com.alvonor.alvonor.next");
        // All four PendingIntents share request code 121 but carry different actions, so each one
        // stays distinct.
        PendingIntent next = PendingIntent.getService(this, 121, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(this, OfflineMusicService.class);
        previousIntent.setAction("com.alvonor.alvonor.previous");
        PendingIntent previous = PendingIntent.getService(this, 121, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playPauseIntent = new Intent(this, OfflineMusicService.class);
        playPauseIntent.setAction("com.alvonor.alvonor.action_pp");
        PendingIntent pause_play = PendingIntent.getService(this, 121, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, OfflineMusicService.class);
        stopIntent.setAction("com.alvonor.alvonor.STOP");
        PendingIntent pendingCancel = PendingIntent.getService(this, 121, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On O and above the buttons start the service with getForegroundService, replacing the
        // plain versions built above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            pendingCancel = PendingIntent.getForegroundService(this, 121, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pause_play = PendingIntent.getForegroundService(this, 121, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            previous = PendingIntent.getForegroundService(this, 121, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            next = PendingIntent.getForegroundService(this, 121, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        int playIcon = R.drawable.ic_play_arrow_black_24dp;

        if (isPlaying) {
            playIcon = R.drawable.ic_pause_icon;
        }

        String dispStr = currentChapter.articleTitle;

        if (!dispStr.isEmpty()) {
            String bookNameTxt = currentChapter.articleTitle;
            // Example: a 30-character title becomes its first 23 characters plus "...", 26
            // characters in all. An empty title shows "Playing".
            if (bookNameTxt.length() > 23) {
                bookNameTxt = bookNameTxt.substring(0, 23) + "...";
            }
            dispStr =bookNameTxt;
        } else {
            dispStr = "Playing";
        }

        String contentText = currentChapter.title;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)

                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_ye_launcher)) // notification icon
                .setContentTitle(dispStr)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                // Add media control buttons that invoke intents in this service
                .addAction(R.drawable.ic_skip_previous_black_24dp, "Pre", previous) // #0
                .addAction(playIcon, "Play", pause_play)  // #1
                .addAction(R.drawable.ic_skip_next_black_24dp, "Next", next) // #2
                .addAction(R.drawable.ic_close_black_24dp, "Close", pendingCancel)
                // Apply the media style template.
                .setStyle(new MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2) /* #1: pause button \
                                                            between previous and next */
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true);
        Notification notification = builder.build();

        // While audio plays, the notification cannot be swiped away; once paused, it can be.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        notification.defaults = 0;
        try {
            if (notificationManager == null) {
                notificationManager = getNotificationManager();
            }
            // On O and above startForeground reposts the notification under the same id and keeps
            // the service in the foreground; below O it is only posted.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(notificationId, notification);
            }else {
                notificationManager.notify(notificationId, notification);
            }

        } catch (Exception ex) {
            Timber.e(ex);
        }

        isRunning = true;
    }

    /**
     * Sends the speed to subscribers such as the speed display, but only on M and above, where
     * speed can be changed.
     */
    private static void broadcastPlaybackSpeed(float speed) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EventBus.getDefault().post(new PlaybackSpeedEvent(speed));
        }
    }
}
