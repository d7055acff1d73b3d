/*
 * Plays the free article's chapters through MusicService on Robolectric's MediaPlayer shadow, with
 * every chapter registered as 8000 ms of audio. Playback is driven from the reader's Listen
 * button, the player screen, the headset button, phone call states and the notification's actions.
 * Robolectric does not run started services by itself, so deliver() takes each start intent the
 * app issued and passes it to one ServiceController. Tests act, then call deliver() or advance()
 * so the looper and the service catch up, and check the newest MediaPlayer recorded by the
 * shadow's create listener. setUp resets shared playback state, and tearDown stops the service and
 * destroys the reader.
 */
package com.alvonor.alvonor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.SpeedMediaPlayer;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.broadCastReciver.MediaButtonIntentReceiver;
import com.alvonor.alvonor.fragments.PlayerFragment;
import com.alvonor.alvonor.images.ArticleApi;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.ArticleState;
import com.alvonor.alvonor.utils.MusicService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's Listen button, MusicService on Robolectric's MediaPlayer, the player screen,
 * the headset button, phone calls and the notification's controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayer.class)
public class PlayerTest {
    /**
     * The duration given to every chapter's audio; advancing by more than this lets a chapter
     * reach its end.
     */
    private static final int CHAPTER_MS = 8000;

    private Application app;
    private List<Chapter> chapters;
    /**
     * Filled by the create listener in setUp with each MediaPlayer as it is made; the last one is
     * the player in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<MusicService> service;
    private ActivityController<ReaderNPlayerActivity> reader;
    /**
     * The startCommand id, raised by one for each intent delivered.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // The EventBus default instance, ArticleState's fields and PlayerFragment's speed are
        // static or singletons that outlive a test, so each is reset before the activity reads
        // them.
        EventBus.getDefault().removeAllStickyEvents();
        ArticleState.getInstance().chapters = null;
        ArticleState.getInstance().chapterIndex = 0;
        PlayerFragment.playbackSpeed = 1f;
        ArticleApi api = RetrofitClient.getInstance().api;
        User user = api.login("free.reader@example.com", AppUtils.md5("secret123"), "t", "android")
                .execute().body().getData();
        AccountPrefs.saveUser(app, user);
        // Article 1 is free; its chapters' audio URLs are files of the stand-in server.
        chapters = api.getArticleChapters(String.valueOf(user.getId()), user.getSessionId(), "1", 1)
                .execute().body().getData();
        for (Chapter c : chapters) {
            // MediaInfo(CHAPTER_MS, 0) gives each chapter URL an 8000 ms duration and no
            // preparation delay, so players set to those URLs can prepare and play under the
            // shadow.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getAudioFile()),
                    new ShadowMediaPlayer.MediaInfo(CHAPTER_MS, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The service is only set once deliver() has handed a start to MusicService; the STOP
        // start goes through the same path, so the service handles its own stop before it is
        // destroyed.
        if (service != null) {
            AppUtils.startMusicService(app, "com.alvonor.alvonor.STOP");
            deliver();
            service.destroy();
        }
        if (reader != null) reader.pause().stop().destroy();
    }

    /** Hands the service starts the app made to MusicService, as the system would. */
    private void deliver() {
        // Each round runs the main looper, then takes one pending service start, dropping intents
        // meant for other services. Setting round back to 0 after a delivery keeps the loop going
        // while starts keep arriving, so the bound of 10 only limits a run of other intents.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            if (!MusicService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // The first MusicService intent creates the service; later ones go to the same
            // instance, as repeated starts do on a device.
            if (service == null) service = Robolectric.buildService(MusicService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            round = 0;
        }
    }

    private void advance(long ms) {
        // idleFor moves the looper clock forward and runs everything due in that span, including
        // the shadow player's progress and completion; deliver then passes on any starts those
        // callbacks made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        deliver();
    }

    private MediaPlayer player() {
        // Takes the newest player, since moving to another chapter can create a fresh one.
        return players.get(players.size() - 1);
    }

    /** Asserts the player was last given this chapter's audio URL. */
    private void assertPlayerOn(int chapter) {
        // Compares the newest player's DataSource with one built from that chapter's audio URL, so
        // it checks which chapter was loaded, not whether it plays.
        assertEquals(DataSource.toDataSource(chapters.get(chapter).getAudioFile()), shadowOf(player()).getDataSource());
    }

    private ReaderNPlayerActivity listen() {
        Intent intent = new Intent(app, ReaderNPlayerActivity.class);
        intent.putExtra("article_extra", article());
        reader = Robolectric.buildActivity(ReaderNPlayerActivity.class, intent).setup();
        ReaderNPlayerActivity activity = reader.get();
        // The Listen button starts MusicService; the wait covers the work done before the start
        // appears, and deliver then runs it and sets the service field.
        activity.findViewById(R.id.fragment_reader_article_detail_listen).performClick();
        TestServer.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        deliver();
        return activity;
    }

    private Article article() {
        User user = AccountPrefs.getUser(app);
        try {
            return RetrofitClient.getInstance().api.getArticleWithId(String.valueOf(user.getId()),
                    user.getSessionId(), "1").execute().body().getData();
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets the helper be used inside expressions while still
            // failing the test.
            throw new AssertionError(e);
        }
    }

    private String label(ReaderNPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Notification mediaNotification() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The media notification is found by its four actions; tests use action 0 ("Pre"), 2
            // (next chapter) and 3 ("Close"). The result is null when none is posted, which the
            // stop test checks.
            if (n.actions != null && n.actions.length == 4) return n;
        }
        return null;
    }

    @Test
    public void listenPlaysFirstChapterAndShowsMediaNotification() {
        ReaderNPlayerActivity activity = listen();

        assertPlayerOn(0);
        assertTrue(player().isPlaying());
        // The position label reads index + 1 over the chapter count, so chapter 0 shows "1/"
        // followed by the size.
        assertEquals("1/" + chapters.size(), label(activity, R.id.fragment_player_article_pos));
        assertEquals(chapters.get(0).getTitle(), label(activity, R.id.fragment_player_article_title));
        Notification n = mediaNotification();
        assertNotNull(n);
        assertEquals(chapters.get(0).getTitle(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pre", n.actions[0].title.toString());
        assertEquals("Close", n.actions[3].title.toString());
    }

    @Test
    public void playPauseNextPreviousChangeChapterAndLabel() {
        ReaderNPlayerActivity activity = listen();

        ImageView playPause = activity.findViewById(R.id.fragment_player_play_pause);
        playPause.performClick();
        deliver();
        assertFalse(player().isPlaying());
        // While paused, the play/pause button shows ic_play_btn.
        assertEquals(R.drawable.ic_play_btn, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.fragment_player_play_pause).performClick();
        deliver();
        assertTrue(player().isPlaying());

        activity.findViewById(R.id.fragment_play_next).performClick();
        deliver();
        assertPlayerOn(1);
        assertTrue(player().isPlaying());
        assertEquals("2/" + chapters.size(), label(activity, R.id.fragment_player_article_pos));
        assertEquals(chapters.get(1).getTitle(), label(activity, R.id.fragment_player_article_title));

        activity.findViewById(R.id.fragment_play_prev).performClick();
        deliver();
        assertPlayerOn(0);
        assertEquals("1/" + chapters.size(), label(activity, R.id.fragment_player_article_pos));
    }

    @Test
    public void seekAndSpeedReachThePlayer() {
        ReaderNPlayerActivity activity = listen();

        SeekBar seekBar = activity.findViewById(R.id.fragment_player_seekbar);
        // The user drags the bar to 5 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        deliver();
        assertTrue(player().getCurrentPosition() >= 5000);
        // Lets the screen's updates run, so the bar picks up the player's duration and position.
        advance(600);
        assertEquals(CHAPTER_MS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 5000);

        activity.findViewById(R.id.fragment_player_fast).performClick();
        deliver();
        // One press of fast raises the speed from 1.0 to 1.25, and one press of slow brings it
        // back to 1.0.
        assertEquals(1.25f, player().getPlaybackParams().getSpeed(), 0.001f);
        assertEquals(String.format("%.2fx", 1.25f), label(activity, R.id.fragment_player_playback_speed));
        activity.findViewById(R.id.fragment_player_slow).performClick();
        deliver();
        assertEquals(1f, player().getPlaybackParams().getSpeed(), 0.001f);
    }

    @Test
    public void playIfNeededGoesOnWithTheChapterPlaying() {
        listen();
        // Two seconds in, the position is at least 2000 ms, so a restart from zero would fail the
        // last assertion.
        advance(2000);
        Bundle pos = new Bundle();
        pos.putInt("KEY_POS", 0);
        // KEY_POS 0 names the chapter already playing; the service is expected to go on playing
        // from where it is.
        AppUtils.startMusicServiceWithExtras(app, "com.alvonor.alvonor.action_play_if_needed", pos);
        deliver();
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 2000);
    }

    @Test
    public void playerWithoutAnArticleClosesTheScreen() {
        reader = Robolectric.buildActivity(ReaderNPlayerActivity.class,
                new Intent(app, ReaderNPlayerActivity.class).putExtra("article_extra", article())).setup();
        // Listen is never pressed, so ArticleState.chapters is still null from setUp when the
        // fragment is added straight into the activity.
        reader.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PlayerFragment()).commitNow();
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void endOfChapterMovesToNext() {
        ReaderNPlayerActivity activity = listen();

        // 8000 + 500 ms puts the clock past the end of chapter 0, and its completion moves
        // playback on to chapter 1.
        advance(CHAPTER_MS + 500);

        assertPlayerOn(1);
        assertTrue(player().isPlaying());
        assertEquals("2/" + chapters.size(), label(activity, R.id.fragment_player_article_pos));

        // The last chapter's end stops there and shows play.
        for (int i = 2; i <= chapters.size(); i++) advance(CHAPTER_MS + 500);
        // The loop runs size − 1 more chapter lengths. With 3 chapters, the first ends chapter 1
        // and starts chapter 2, and the second ends chapter 2, after which nothing follows.
        assertPlayerOn(chapters.size() - 1);
        assertFalse(player().isPlaying());
        ImageView playPause = activity.findViewById(R.id.fragment_player_play_pause);
        assertEquals(R.drawable.ic_play_btn, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failingStreamSkipsToNextChapter() {
        // Schedules a server-died error 1000 ms into chapter 0, before listen() builds its player.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(chapters.get(0).getAudioFile()))
                .scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        listen();

        // 1500 ms passes the 1000 ms error offset, and the error handling moves on to chapter 1.
        advance(1500);

        assertPlayerOn(1);
        assertTrue(player().isPlaying());
    }

    private void pressHeadset() {
        // An ACTION_DOWN of the headset hook key, sent as an ordered broadcast straight to
        // MediaButtonIntentReceiver, the way the system sends media buttons.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MediaButtonIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        app.sendOrderedBroadcast(press, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetOnePressPausesTwoPressesSkip() {
        listen();

        pressHeadset();
        // The 1000 ms advance lets any delayed handling of the press run before the check, so a
        // single press ends up pausing.
        advance(1000);
        assertFalse(player().isPlaying());

        pressHeadset();
        // Two presses close together count as a skip to the next chapter.
        pressHeadset();
        advance(1000);
        assertPlayerOn(1);
        assertTrue(player().isPlaying());
    }

    @Test
    public void ringingCallPausesAndItsEndResumes() {
        listen();
        // The TelephonyManager is taken from the service's context.
        TelephonyManager telephony = service.get().getSystemService(TelephonyManager.class);

        // Setting the call state on the shadow notifies the listeners registered with this
        // manager.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        deliver();
        assertFalse(player().isPlaying());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        deliver();
        assertTrue(player().isPlaying());
    }

    @Test
    public void notificationActionsControlPlayback() throws Exception {
        listen();

        // Action 2 moves to the next chapter, so the player ends on chapter 1.
        mediaNotification().actions[2].actionIntent.send();
        deliver();
        assertPlayerOn(1);

        // The notification receiver's own action.
        app.sendBroadcast(new Intent("com.alvonor.alvonor.notification_playPause").setPackage(app.getPackageName()));
        deliver();
        // The notification receiver's play/pause broadcast pauses the chapter 1 player.
        assertFalse(player().isPlaying());
    }

    @Test
    public void stopEndsPlaybackAndRemovesNotification() throws Exception {
        listen();
        // The player is kept so its state can be checked after the stop, when no newer player may
        // exist.
        MediaPlayer playing = player();

        mediaNotification().actions[3].actionIntent.send();
        deliver();

        // Action 3 ("Close") stops the service: isRunning is cleared, the notification is
        // cancelled, foreground is left and the player is released into END.
        assertFalse(MusicService.isRunning);
        assertEquals(null, mediaNotification());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }
}
