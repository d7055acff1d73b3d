/*
 * Plays a list of audio chapters in an Android service that is controlled entirely by intent
 * actions. onStartCommand maps each action string to play, toggle, skip, seek, speed, stop or
 * phone-call handling. Every chapter load goes through prepareChapter, which resets or creates the
 * shared static MediaPlayer, posts UI events on EventBus and prepares the chapter's audio URL
 * asynchronously. onPrepared then starts playback unless a call is active, rebuilds the media
 * notification, turns on call-state listening and starts the run() loop that posts progress. The
 * current chapter index lives in ArticleState, and onCompletion and onError move it forward
 * through playNextChapter.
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

import com.crashlytics.android.Crashlytics;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.broadCastReciver.CallStateReceiver;
import com.alvonor.alvonor.broadCastReciver.MediaButtonIntentReceiver;
import com.alvonor.alvonor.fragments.PlayerFragment;
import com.alvonor.alvonor.models.Enums;
import com.alvonor.alvonor.models.StopModel;
import com.alvonor.alvonor.models.UpdatePager;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.events.OnChapterChange;
import com.alvonor.alvonor.models.events.OnSeekBarChange;
import com.alvonor.alvonor.models.events.PlaybackSpeedEvent;
import com.alvonor.alvonor.models.events.UpdatePlayPauseBtn;
import com.alvonor.alvonor.models.events.UpdatePlayer;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

/**
 * The service is its own Runnable, so the progress loop in run() reposts this same object to
 * progressHandler.
 */
public class MusicService extends Service
		implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, Runnable {

	/**
	 * The {@link MediaPlayer} used as the media player
	 */
	private static MediaPlayer mediaPlayer;

	/**
	 * The {@link AudioManager} used to control volume and output
	 */
	private static AudioManager audioManager;

	/**
	 * The {@link PhoneStateListener} used to listen to when the phone state has changed
	 */
	private CallStateReceiver phoneStateListener;

	/**
	 *  The {@link MediaSessionCompat} used to provide the remote controls in the notification
	 */
	private MediaSessionCompat mediaSession;

	/**
	 * The {@link IBinder} returned to clients that bind to this service
	 */
	private final IBinder mBinder = new MusicBinder();

	/**
	 * Flag used to check if the service is already running on not.
	 */
	public static boolean isRunning;

	// Flag used to determine whether the current chapter was paused
	private boolean wasPaused = false;

	// Flag used to determine whether the current chapter is prepared
	private boolean isPrepared = false;

	// Flag used to determine whether the current chapter was paused due to a phone call.
	private boolean pausedByCall = false;

	// Flag used to determine whether we are currently in a phone call
	private boolean inCall = false;

	private boolean placeholderFlag = false;

	/**
	 * Both the placeholder notification from startForegroundNotification and the media
	 * notification from updateNotification post to this channel.
	 */
	private String channelId = "Music_service";
	/**
	 * Both notifications use this one id, so each updateNotification call replaces the placeholder
	 * instead of adding a second entry.
	 */
	private int NOTIFICATION_ID = 101;
	private NotificationManager mNotificationManager;
	/**
	 * Created in onPrepared. run() keeps rescheduling itself on it.
	 */
	private Handler progressHandler;

	/**
	 * The loop keeps running while the player is paused and only skips the post. Progress
	 * therefore resumes after start() without restarting the loop. It ends only once mediaPlayer
	 * or the handler is null, for example after STOP sets mediaPlayer to null.
	 */
	@Override
	public void run() {
		if (mediaPlayer == null) {
			return;
		}
		if (progressHandler == null) {
			return;
		}
		int totalDuration;
		int currentDuration = mediaPlayer.getCurrentPosition();
		if (mediaPlayer.isPlaying()) {
			totalDuration = mediaPlayer.getDuration();
			EventBus.getDefault().post(new OnSeekBarChange(currentDuration, totalDuration));
		}
		// A 500 ms delay gives about two seek-bar updates per second.
		progressHandler.postDelayed(this, 500);
	}

	/**
	 * Class used for the client Binder.
	 */
	public final class MusicBinder extends Binder {
	}

	/**
	 * The binder has no methods, so a bound client gets no API from it. All control goes through
	 * intents to onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		// On O and later, a service started as a foreground service must call startForeground soon
		// after starting. At this point mNotificationManager is still null, so
		// createNotificationChannel fetches the manager itself.
		startForegroundNotification("Playing audio");
		Timber.d("MusicService: Playing audio start");

		// The listener is only registered with TelephonyManager later, in onPrepared or when a
		// paused chapter resumes, and it is removed on a user pause and in onDestroy.
		phoneStateListener = new CallStateReceiver(this); // Creates a new PhoneListener

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); // Gets the AudioManager

		if (audioManager != null) {
			audioManager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class)); // Registers the MediaIntentReceiver with the AudioManager
		}

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The session is used only for its token in the MediaStyle notification, and it is
		// released in onDestroy.
		mediaSession = new MediaSessionCompat(this, "YBook"); // Creates new MediaSession
	}

	/**
	 * Below O this only sets isRunning. On O and later it posts a minimal, low-priority
	 * notification titled with the argument, under NOTIFICATION_ID, which updateNotification later
	 * replaces.
	 */
	private void startForegroundNotification(String playing) {
		isRunning = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
			builder.setOngoing(true);
			Notification notification = builder.setSmallIcon(R.mipmap.ic_ye_launcher)
					.setPriority(Notification.PRIORITY_MIN)
					.setContentTitle(playing)
					.setCategory("service")
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setAutoCancel(true)
					.build();
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private void createNotificationChannel() {
		// Creating a channel with an id that already exists does not add a second channel, so
		// calling this on every foreground start does no harm.
		NotificationChannel notificationChannel = new NotificationChannel(channelId, "AlvoNor",
				NotificationManager.IMPORTANCE_DEFAULT);
		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(notificationChannel);
		} else {
			mNotificationManager = getNotificationManager();
			mNotificationManager.createNotificationChannel(notificationChannel);
		}
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;
		// Unknown actions, and intents without an action, fall through and change nothing.
		final String action = intent.getAction();
		if (action != null) {
			int chapterIndex;
			Timber.d("Action:%s",action);
			switch (action) {
				case "com.alvonor.alvonor.action_play":

					// The notification is refreshed from the current index before the check, so a
					// play request while already playing ignores its KEY_POS position.
					updateNotification(null,true);

					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						return START_NOT_STICKY;
					}

					ArticleState.getInstance().chapterIndex = getPositionFromIntent(intent);
					prepareChapter(ArticleState.getInstance().chapterIndex);
					break;
				case "com.alvonor.alvonor.action_pp":

					updateNotification(null,true);
					// While inCall is set, a play/pause tap only refreshes the notification. This
					// keeps the user from resuming audio over a call.
					if (!inCall) {

						// With no player there is nothing to resume, so the current chapter is
						// loaded from the start.
						if (mediaPlayer == null) {
							createMediaPlayer();
							prepareChapter(ArticleState.getInstance().chapterIndex);
							return START_NOT_STICKY;
						}

						// if currently playing, pause
						else if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							// wasPaused tells the next toggle that the player holds a prepared,
							// paused chapter, which can be resumed with start() instead of
							// reloaded. prepareChapter clears it.
							wasPaused = true;
							TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // Gets the TelephonyManager
							// Call-state listening is off while the user has paused, and it is
							// turned back on when the chapter resumes.
							phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
							updateNotification(ArticleState.getInstance().getChapters().get(ArticleState.getInstance().chapterIndex),false);
							EventBus.getDefault().post(new UpdatePlayPauseBtn(
									Enums.PlayPauseBtnStatus.IS_PAUSE));
						} else {
							if (AppUtils.isNetworkAvailable(this)) {
								if (wasPaused) {
									TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // Gets the TelephonyManager
									phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
									mediaPlayer.start();
									updateNotification(ArticleState.getInstance().getChapters().get(ArticleState.getInstance().chapterIndex),true);
									EventBus.getDefault().post(new UpdatePlayPauseBtn(
											Enums.PlayPauseBtnStatus.IS_PLAYING));
								} else {
									// Reached when the player is neither playing nor paused by the
									// user, for example while preparing or after the last chapter
									// completed. The chapter is then loaded again from the
									// beginning.
									prepareChapter(ArticleState.getInstance().chapterIndex);
								}
							} else {
								Toast.makeText(this, "No Internet Connection Found.", Toast.LENGTH_SHORT).show();
							}
						}

					}
					break;
				case "com.alvonor.alvonor.STOP":
					// The service is promoted to foreground before teardown, so a stop that
					// arrives through a foreground-service PendingIntent still calls
					// startForeground.
					startForegroundNotification("Stopping service");
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = null;
					if (mNotificationManager != null) {
						mNotificationManager.cancelAll();
					}
					isRunning = false;
					// The event is posted sticky, so subscribers that register after the stop
					// still receive it.
					EventBus.getDefault().postSticky(new StopModel("com.alvonor.alvonor.STOP"));
					// On O and later this only leaves foreground. Below O it also calls stopSelf.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						stopForeground(true);
					}else{
						try {
							if (mNotificationManager != null) {
								mNotificationManager.cancelAll();
							}
						} catch (Exception ex) {
							Timber.e(ex);
						}
						stopSelf();
					}
					break;

				case "com.alvonor.alvonor.next":
					playNextChapter();
					break;

				case "com.alvonor.alvonor.previous":
					updateNotification(null,mediaPlayer != null && mediaPlayer.isPlaying());
					// At the first chapter, previous does nothing beyond the notification refresh
					// above.
					if (ArticleState.getInstance().chapterIndex == 0) {
						return START_NOT_STICKY;
					}
					ArticleState.getInstance().chapterIndex -= 1;
					prepareChapter(ArticleState.getInstance().chapterIndex);

					// Update the ViewPager
					chapterIndex = ArticleState.getInstance().chapterIndex;
					// The event carries the current, previous and next indices. For example,
					// moving from 3 to 2 posts (2, 1, 3), and moving from 1 to 0 posts (0, -1, 1).
					EventBus.getDefault().postSticky(
							new UpdatePager(chapterIndex, chapterIndex - 1, chapterIndex + 1));
					break;

				case "com.alvonor.alvonor.action_play_if_needed":
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundNotification("");
					}
					// This makes the same choices as action_play_needed, except that a matching
					// chapter that is already playing gets no notification refresh here.
					int playIfNotId = getPositionFromIntent(intent);
					if (mediaPlayer == null) {
						ArticleState.getInstance().chapterIndex = playIfNotId;
						EventBus.getDefault().post(
								new OnChapterChange(
										ArticleState.getInstance().getChapters().get(
												ArticleState.getInstance().chapterIndex),
										ArticleState.getInstance().chapterIndex + 1,
										ArticleState.getInstance().getChapters().size()));
						prepareChapter(ArticleState.getInstance().chapterIndex);
					} else if (!mediaPlayer.isPlaying() || ArticleState.getInstance().chapterIndex != playIfNotId) {
						// The chapter already playing goes on; any other is loaded.
						ArticleState.getInstance().chapterIndex = playIfNotId;
						prepareChapter(ArticleState.getInstance().chapterIndex);
					}
					break;

				case "com.alvonor.alvonor.action_play_needed":
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundNotification("");
					}
					int isNeededChapterId = getPositionFromIntent(intent);
					if (mediaPlayer == null) {
						ArticleState.getInstance().chapterIndex = isNeededChapterId;
						// The lookup throws when the position is at or past the list size. The
						// catch lets prepareChapter still run, and prepareChapter returns early
						// for such an index.
						try {
							EventBus.getDefault().post(
									new OnChapterChange(
											ArticleState.getInstance().getChapters().get(
													ArticleState.getInstance().chapterIndex),
											ArticleState.getInstance().chapterIndex + 1,
											ArticleState.getInstance().getChapters().size()));
						} catch (Exception exc) {
							Timber.e(exc);
						}
						prepareChapter(ArticleState.getInstance().chapterIndex);
					} else if (!mediaPlayer.isPlaying()) {
						ArticleState.getInstance().chapterIndex = isNeededChapterId;
						prepareChapter(ArticleState.getInstance().chapterIndex);
					} else if (mediaPlayer.isPlaying()) {
						final int currentId = ArticleState.getInstance().chapterIndex;
						Timber.d("Playing: is needed: %s", isNeededChapterId);
						if (currentId == isNeededChapterId) {
							Timber.d("Playing: is needed: Id is save as previous");
							updateNotification(null,mediaPlayer.isPlaying());
						} else {
							Timber.d("Playing: is needed: playing new track");
							ArticleState.getInstance().chapterIndex = isNeededChapterId;
							prepareChapter(ArticleState.getInstance().chapterIndex);
						}
					}
					break;

				case "com.alvonor.alvonor.seekIt":
					updateNotification(null,mediaPlayer != null && mediaPlayer.isPlaying());
					// The seekTo extra is a position in milliseconds and defaults to 0.
					int playPosition = intent.getIntExtra("seekTo", 0);

					if (mediaPlayer != null) {
						// Before onPrepared the seek is not applied. Instead, progress 0 is posted
						// so the UI seek bar snaps back to the start.
						if (isPrepared) {
							mediaPlayer.seekTo(playPosition);
						} else {
							EventBus.getDefault().post(
									new OnSeekBarChange(0, mediaPlayer.getDuration()));
						}
					}

					break;

				case "com.alvonor.alvonor.playbackSpeed_inc":
					updateNotification(null,mediaPlayer != null && mediaPlayer.isPlaying());
					Timber.d("increasePlayBackSpeed");

					// Make sure we have the correct Android OS version
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						return START_NOT_STICKY;
					}
					if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
						return START_NOT_STICKY;
					}
					float pS = mediaPlayer.getPlaybackParams().getSpeed();
					// The speed steps up by 0.25 and is capped at 2. For example, 1.0 becomes
					// 1.25, 1.75 becomes 2, 1.9 becomes 2, and 2 stays 2.
					if (pS >= 1.75)
						pS = 2;
					else
						pS += 0.25F;
					try {
						mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
								.setSpeed(pS));
						postPlaybackSpeed(pS);
					} catch (Exception e) {
						Crashlytics.logException(e);
						Timber.e(e);
					}
					break;

				case "com.alvonor.alvonor.playbackSpeed_dec":
					updateNotification(null,mediaPlayer != null && mediaPlayer.isPlaying());
					Timber.d("decreasePlayBackSpeed");

					// Make sure we have the correct android OS version
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						return START_NOT_STICKY;
					}
					if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
						return START_NOT_STICKY;
					}
					float p = mediaPlayer.getPlaybackParams().getSpeed();

					// The speed steps down by 0.25 only while it is above 1. On the 0.25 grid,
					// 1.25 becomes 1.0, and at 1.0 nothing changes.
					if (p > 1) {
						p -= 0.25F;
						mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams()
								.setSpeed(p));
						postPlaybackSpeed(p);
					}
					break;

				case "com.alvonor.alvonor.call_start":
					// pausedByCall is set only if audio was actually playing. call_end then
					// resumes only what the call interrupted. inCall also makes onPrepared skip
					// start() and makes action_pp ignore taps.
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							pausedByCall = true;
						}
						updateNotification(null,false);
					}else{
						startForegroundNotification("");
					}

					inCall = true;
					break;
				case "com.alvonor.alvonor.call_end":
					if (mediaPlayer != null) {
						// A chapter that finished preparing during the call is not started here,
						// because pausedByCall was set only for a chapter that was playing.
						if (pausedByCall) {
							pausedByCall = false;
							mediaPlayer.start();
							updateNotification(null,true);
						}
					}else{
						startForegroundNotification("");
					}
					inCall = false;
					break;
			}
		}
		// Every exit returns START_NOT_STICKY, so all exits behave
		// alike; the system does not recreate this service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * The position comes from the KEY_POS extra. A missing bundle or key gives 0, which is the
	 * first chapter.
	 */
	private static int getPositionFromIntent(Intent playIfNotIntent) {
		int playIfNotId = 0;
		Bundle playIfNotBundle = playIfNotIntent.getExtras();
		if (playIfNotBundle != null) {
			playIfNotId = playIfNotBundle.getInt("KEY_POS", 0);
		} else {
			Timber.d("Bundle is null");
		}
		return playIfNotId;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Timber.d("Service Destroyed");
		isRunning = false;
		// Nothing may play or listen on once the service is gone; with no player the progress loop
		// in run() ends too.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		mediaSession.release();
		// This is the same foreground teardown as the STOP action.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}else{
			try {
				if (mNotificationManager != null) {
					mNotificationManager.cancelAll();
				}
			} catch (Exception ex) {
				Timber.e(ex);
			}
			stopSelf();
		}
	}

	/**
	 * Prepare a new chapter for playback.
	 *
	 * @param chapterId The chapter ID to load
	 */
	private void prepareChapter(int chapterId) {
		// Until onPrepared sets isPrepared again, seeks are replaced by a reset to 0, and
		// wasPaused being false makes a toggle reload the chapter instead of resuming.
		isPrepared = false;
		wasPaused = false;

		// reset() returns an existing player to the idle state, which setDataSource requires.
		if (mediaPlayer == null) { createMediaPlayer(); } else { mediaPlayer.reset(); }

		final List<Chapter> list = ArticleState.getInstance().getChapters();

		if (list != null && !list.isEmpty()) {
			// An out-of-range index returns with the player already reset and left idle. For
			// example, with 5 chapters and id 5, nothing is loaded.
			if (list.size() <= chapterId) {
				return;
			}
		} else {
			Toast.makeText(getApplicationContext(), "No Chapter found.", Toast.LENGTH_SHORT).show();
			return;
		}

		// These UI events are posted before the network check, so they still go out when the toast
		// reports no internet.
		EventBus.getDefault().post(new UpdatePlayer(list.get(chapterId)));
		EventBus.getDefault().post(new UpdatePlayPauseBtn(
				Enums.PlayPauseBtnStatus.IN_PROGRESS));
		// This reads ArticleState's index rather than chapterId. Every caller passes that same
		// index, so both name the same chapter.
		EventBus.getDefault().post(
				new OnChapterChange(list.get(ArticleState.getInstance().chapterIndex),
						ArticleState.getInstance().chapterIndex + 1,
						ArticleState.getInstance().getChapters().size()));

		try {
			if (AppUtils.isNetworkAvailable(this)) {
				mediaPlayer.setDataSource(list.get(chapterId).getAudioFile());
				// Preparation finishes later in onPrepared, which starts playback.
				mediaPlayer.prepareAsync(); // prepare async to not block main thread
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// The speed stored in PlayerFragment.playbackSpeed is applied to every newly
					// loaded chapter, so a chosen speed carries over between chapters.
					mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(PlayerFragment.playbackSpeed));
					postPlaybackSpeed(PlayerFragment.playbackSpeed);
				}
			}else {
				Toast.makeText(getApplicationContext(), "No Internet Access.", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			Crashlytics.logException(e);
		}catch (Exception ex){
			Crashlytics.logException(ex);
		}
	}

	/**
	 * Creates a new instance of the {@link MediaPlayer} and initializes the listeners attached to the MediaPlayer
	 */
	private void createMediaPlayer() {
		// This service is registered for all four callbacks, so the onPrepared, onCompletion,
		// onError and onInfo methods below receive events from whichever player is current.
		mediaPlayer = new MediaPlayer();
		// The player plays on the music stream, which the device's media volume controls.
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
	}

	/**
	 * Used to increment to the next chapter and load it into the MediaPlayer
	 */
	private void playNextChapter() {
		// At the last chapter this only refreshes the notification. With 5 chapters, index 3
		// advances to 4, and index 4 stays.
		updateNotification(null, mediaPlayer != null && mediaPlayer.isPlaying());
		if (ArticleState.getInstance().chapterIndex < ArticleState.getInstance().getChapters()
				.size() - 1) {
			ArticleState.getInstance().chapterIndex += 1;
			prepareChapter(ArticleState.getInstance().chapterIndex);

			final int chapterIndex = ArticleState.getInstance().chapterIndex;

			// The pager event is posted sticky with the current, previous and next indices. Moving
			// to 4 posts (4, 3, 5).
			EventBus.getDefault().postSticky(new UpdatePager(chapterIndex, chapterIndex - 1, chapterIndex + 1));
		}
	}

	@Override
	public void onCompletion(MediaPlayer mPlayer) {
		// At the last chapter, playback stops in a paused UI state. Otherwise the next chapter
		// loads automatically.
		if (ArticleState.getInstance().chapterIndex == ArticleState.getInstance().getChapters()
				.size() - 1) {
			EventBus.getDefault().post(new UpdatePlayPauseBtn(
					Enums.PlayPauseBtnStatus.IS_PAUSE));
			updateNotification(null,false);
		} else {
			playNextChapter();
		}
	}

	@Override
	public boolean onError(MediaPlayer mPlayer, int what, int extra) {
		isPrepared = false;
		// After an error the player must be reset before it can take a new data source. Returning
		// true marks the error as handled, so MediaPlayer does not also call onCompletion.
		mPlayer.reset();

		// At the last chapter, playNextChapter does nothing, so the player stays reset and idle.
		playNextChapter();
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mPlayer, int what, int extra) {
		// Returning false means no info event is handled here.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mPlayer) {
		isPrepared = true;

		// During a call the chapter stays prepared but silent. isPrepared is already true, so
		// seeks still work.
		if (inCall) return;

		mPlayer.start();

		EventBus.getDefault().post(new UpdatePlayPauseBtn(
				Enums.PlayPauseBtnStatus.IS_PLAYING));

		updateNotification(ArticleState.getInstance().getChapters().get(ArticleState.getInstance().chapterIndex), true);

		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // Gets the TelephonyManager
		// Call-state listening is switched on only once audio is actually playing.
		phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// The Handler binds to the calling thread's Looper, and run() reposts itself to it every
		// 500 ms.
		progressHandler = new Handler();
		progressHandler.post(this);
	}

	/**
	 * Used to create a new notification and display it on the phone
	 *
	 * @param chapter The {@link Chapter} that will be displayed in the notification
	 * @param play to check for play or pause
	 */
	private void updateNotification(Chapter chapter, boolean play) {

		// A null chapter is looked up from the shared index. If that index is out of range, no
		// notification is posted at all.
		if (chapter == null) {
			final int chapterIndex = ArticleState.getInstance().chapterIndex;
			final List<Chapter> list = ArticleState.getInstance().getChapters();
			if (list.size() <= chapterIndex) {
				return;
			} else {
				chapter = list.get(chapterIndex);
			}
		}

		Intent nextIntent = new Intent(this, MusicService.class);
		nextIntent.setAction("com.alvonor.alvonor.next");
		// All four PendingIntents share request code 121, but their actions differ. The intents
		// are therefore not equal, and FLAG_UPDATE_CURRENT does not merge them into one.
		PendingIntent pendingNextIntent = PendingIntent.getService(this, 121, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent previousIntent = new Intent(this, MusicService.class);
		previousIntent.setAction("com.alvonor.alvonor.previous");
		PendingIntent pendingPreviousIntent = PendingIntent.getService(this, 121, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent playPauseIntent = new Intent(this, MusicService.class);
		playPauseIntent.setAction("com.alvonor.alvonor.action_pp");
		PendingIntent pendingPlayPauseIntent = PendingIntent.getService(this, 121, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent stopIntent = new Intent(this, MusicService.class);
		stopIntent.setAction("com.alvonor.alvonor.STOP");
		PendingIntent pendingStopIntent = PendingIntent.getService(this, 121, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later, getForegroundService lets a notification tap start the service from
			// the background, and the service must then call startForeground, which the action
			// handlers reach through this method or startForegroundNotification.
			pendingStopIntent = PendingIntent.getForegroundService(this, 121, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingPlayPauseIntent = PendingIntent.getForegroundService(this, 121, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingPreviousIntent = PendingIntent.getForegroundService(this, 121, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingNextIntent = PendingIntent.getForegroundService(this, 121, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		int icon = R.drawable.ic_play_arrow_black_24dp;
		// The button shows pause while playing and play otherwise.
		if (play) icon = R.drawable.ic_pause_icon;

		String title = ArticleState.getInstance().currentArticle.getTitle();
		if(!title.isEmpty()) {
			// Long titles are cut to 23 characters plus "...". A 30-character title becomes 26
			// characters, and an empty title becomes "Playing".
			if(title.length() > 23){
					title = title.substring(0,23) + "...";
			}
		}else {
			title = "Playing";
		}

		// The compact view shows actions 0, 1 and 2 (previous, play/pause, next). Close appears
		// only in the expanded view.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(R.mipmap.ic_notification)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_ye_launcher))
				.setContentTitle(title)
				.setContentText(chapter.getTitle())
				.setAutoCancel(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.addAction(R.drawable.ic_skip_previous_black_24dp, "Pre", pendingPreviousIntent)
				.addAction(icon,"Play", pendingPlayPauseIntent)
				.addAction(R.drawable.ic_skip_next_black_24dp, "Next", pendingNextIntent)
				.addAction(R.drawable.ic_close_black_24dp, "Close", pendingStopIntent)
				.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
						.setShowActionsInCompactView(0, 1, 2)
						.setMediaSession(mediaSession.getSessionToken()));

		mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		mBuilder.setAutoCancel(true);
		Notification notification = mBuilder.build();

		// While playing, FLAG_NO_CLEAR keeps the notification from being cleared by the user.
		// Otherwise it can be dismissed.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		} else {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// Clearing defaults removes default sound, vibration and lights from each update.
		notification.defaults = 0;
		try {
			if (mNotificationManager == null) {
				mNotificationManager = getNotificationManager();
			}
				// On O and later, startForeground with the same id both re-posts the notification
				// and keeps the service in the foreground. Below O it is only posted with notify.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForeground(NOTIFICATION_ID, notification);
				}else{
					mNotificationManager.notify(NOTIFICATION_ID, notification);
				}
		} catch (Exception ex) {
			Timber.e(ex);
		}
	}

	/**
	 * This posts only on M and later, the same API level where playback speed can be set.
	 */
	private static void postPlaybackSpeed(float playbackSpeed) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			EventBus.getDefault().post(new PlaybackSpeedEvent(playbackSpeed));
		}
	}

}
