/*
 * Runs the app's download, offline list, offline player and first-launch copy flows end to end
 * under Robolectric, against the test server and with SpeedMediaPlayer as the MediaPlayer shadow.
 * setUp returns static app state to a fresh process's values and binds FileDownloader's services
 * to binders built once and reused by later tests. Helpers log in or subscribe through the API,
 * open the reader on the article and poll with waitFor, which moves the main looper's clock so
 * downloader callbacks and delayed posts run. Database reads go through one worker thread, and
 * results are checked against the server's chapter count, the notification with id 1280 and the
 * files on disk.
 */
package com.alvonor.alvonor.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.SpeedMediaPlayer;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.OfflineActivity;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.activities.SplashActivity;
import com.alvonor.alvonor.database.ArticleTable;
import com.alvonor.alvonor.database.ChapterTable;
import com.alvonor.alvonor.database.DatabaseHolder;
import com.alvonor.alvonor.images.ArticleApi;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.AudioFileUtils;
import com.alvonor.alvonor.utils.OfflineMusicService;
import com.alvonor.alvonor.utils.PrefsUtils;
import com.alvonor.alvonor.utils.RecordState;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloading an article, the offline list, the offline player and the first-launch copy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedMediaPlayer.class)
public class OfflineTest {
    /**
     * Article id used for the subscribed user's article, for every chapter and article query, and
     * in the blocked file name of the failure test.
     */
    private static final int ARTICLE = 3;
    /**
     * Duration given to each saved file in ShadowMediaPlayer; idling 4100 ms is then enough to end
     * the first chapter.
     */
    private static final int CHAPTER_MS = 4000;

    /**
     * Static and keyed by service class, so computeIfAbsent builds each FileDownloader service
     * only in the first test and every later test binds the same binder.
     */
    private static final Map<Class<?>, IBinder> DOWNLOADER = new HashMap<>();
    /**
     * One thread for Room reads and the copy task, so they run off the main thread one at a time,
     * in the order submitted; it is shut down in tearDown.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every MediaPlayer the app creates once the create listener is set, in creation order;
     * player() reads the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private ArticleApi api;
    private User user;
    private Article article;
    /**
     * Controller of the reader from the latest openReader, kept so the cancel test can hand the
     * notification's intent to that same reader.
     */
    private ActivityController<ReaderNPlayerActivity> reader;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        api = RetrofitClient.getInstance().api;
        // Process-wide state of the app, as a fresh process has it.
        Field db = DatabaseHolder.class.getDeclaredField("database");
        db.setAccessible(true);
        db.set(null, null);
        RecordState.getInstance().records = null;
        RecordState.getInstance().recordIndex = 0;
        MainActivity.shouldShowAds = true;
        MainActivity.isSessionRefreshing = false;
        // Sticky events left by an earlier test would otherwise reach subscribers registered here.
        EventBus.getDefault().removeAllStickyEvents();
        // FileDownloader's download services, bound as a device would bind them. They live in their
        // own process, which outlives the app's: one instance each for the whole run.
        for (Class<? extends Service> type : List.of(FileDownloadService.SharedMainProcessService.class,
                FileDownloadService.SeparateProcessService.class)) {
            // Creates each service and takes its binder from onBind, using an intent that names
            // that service.
            IBinder binder = DOWNLOADER.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()
                    .onBind(new Intent(app, type)));
            // Registers the binder so the app's bindService to that component receives it.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        }
        // Granted up front so the app's check for storage write permission passes without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // FileDownloader hands over its last messages before the next test's app starts.
        FileDownloader.getImpl().pauseAll();
        // Twenty rounds of idle(50) move the looper clock 1000 ms and give background threads
        // about 200 ms of real time.
        for (int i = 0; i < 20; i++) idle(50);
        // Each test instance has its own worker, which is stopped here.
        worker.shutdownNow();
    }

    // ---- download ----

    @Test
    public void subscriberDownloadsArticleAndCompletionOpensOfflineList() throws Exception {
        subscribe();
        download();

        List<ChapterTable> rows = chapterRows();
        // One stored row for each chapter the server lists.
        assertEquals(serverChapterCount(), rows.size());
        String folder = app.getExternalFilesDir(null).getAbsolutePath();
        for (ChapterTable row : rows) {
            assertEquals(ARTICLE, row.articleId);
            // Each file sits under the app's external files folder and is not empty; the path is
            // the failure message.
            assertTrue(row.fileUrl, row.fileUrl.startsWith(folder) && new File(row.fileUrl).length() > 0);
        }
        ArticleTable saved = savedArticle();
        assertEquals(article.getTitle(), saved.title);
        assertTrue(new File(saved.image).exists());
        // The download flag is cleared once the download completes.
        assertFalse(PrefsUtils.Companion.getDownload(app));

        // "Download Complete" opens the offline list of the running main screen.
        Notification done = notification();
        assertEquals("Click to see the playlist", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(open);
        waitFor(() -> offlineTitles(main.get()).contains(article.getTitle()));
        // The pager ends on page 2, the same page offlinePage opens.
        assertEquals(2, ((ViewPager) main.get().findViewById(R.id.fragment_profile_pager)).getCurrentItem());

        // The reader now marks the article as saved.
        ReaderNPlayerActivity again = openReader();
        // For an article already stored, the reader's button text changes to Saved.
        waitFor(() -> "Saved".equals(text(again.findViewById(R.id.reader_download_btn_txt))));
    }

    @Test
    public void freeUserIsStoppedByThePremiumGate() throws Exception {
        // Login only, with no subscription, so the user stays free; the article with id "1" is
        // fetched with that session.
        login();
        article = api.getArticleWithId(String.valueOf(user.getId()), user.getSessionId(), "1")
                .execute().body().getData();
        ReaderNPlayerActivity activity = openReader();
        activity.findViewById(R.id.fragment_reader_article_detail_download).performClick();
        // Runs the main looper's pending work so the dialog the tap posts is shown.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Download option is only available for premium users.",
                text(dialog.findViewById(R.id.dialog_two_btn_des)));
        // No notification and the flag still false: no download began.
        assertNull(notification());
        assertFalse(PrefsUtils.Companion.getDownload(app));

        // The offline page offers the upgrade instead of a list.
        MainActivity main = offlinePage();
        // The page is the list's parent, and the premium button is found inside that same page.
        View page = (View) main.findViewById(R.id.offline_list).getParent();
        assertEquals(View.GONE, page.findViewById(R.id.offline_list).getVisibility());
        page.findViewById(R.id.activity_highlights_premium).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesWhatWasFetched() throws Exception {
        subscribe();
        ReaderNPlayerActivity activity = openReader();
        activity.findViewById(R.id.fragment_reader_article_detail_download).performClick();
        // The progress notification carries Cancel; keep it once it shows.
        PendingIntent[] cancel = new PendingIntent[1];
        // Each poll keeps the Cancel action once the progress notification carries it, in a
        // one-slot array because the lambda can only capture effectively final variables. The wait
        // ends only when the action has been seen and the article row is stored, so cancel lands
        // on a download that has already stored something.
        waitFor(() -> {
            Notification n = notification();
            if (n != null && n.actions != null && "Cancel".contentEquals(n.actions[0].title)) {
                cancel[0] = n.actions[0].actionIntent;
            }
            return cancel[0] != null && savedArticle() != null;
        });
        // Rows stored before cancel, kept so their files can be checked afterwards.
        List<ChapterTable> fetched = chapterRows();

        // The action's saved intent has the action download_cancel; passing it to the reader
        // through newIntent stands for the tap on Cancel.
        Intent intent = shadowOf(cancel[0]).getSavedIntent();
        assertEquals("download_cancel", intent.getAction());
        reader.newIntent(intent);
        // Ends when every row is gone and the notification title reads Download cancel.
        waitFor(() -> chapterRows().isEmpty() && "Download cancel".equals(title(notification())));
        for (ChapterTable row : fetched) assertFalse(row.fileUrl, new File(row.fileUrl).exists());
        // Another 2000 ms of looper time shows that no late callback brings the rows or the
        // article back.
        idle(2000);
        assertTrue(chapterRows().isEmpty());
        assertNull(savedArticle());
        assertFalse(PrefsUtils.Companion.getDownload(app));
        assertEquals("Download Canceled", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btn_des)));
    }

    @Test
    public void failedDownloadIsNotCompletedAndCanBeTriedAgain() throws Exception {
        subscribe();
        // The reader opens with the subscribed session; login() then makes a new session, so the
        // reader's request runs with the old one.
        ReaderNPlayerActivity expired = openReader();
        login(); // a new session: the reader's has expired
        expired.findViewById(R.id.fragment_reader_article_detail_download).performClick();
        // The failure shows only as a toast: no notification is posted and the flag stays cleared.
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(notification());
        assertFalse(PrefsUtils.Companion.getDownload(app));

        // Again, where the first chapter's file cannot be written: its place links to no folder.
        File place = new File(app.getExternalFilesDir(null), ".Alvonor/article-3-chapter-1.wav.temp");
        place.getParentFile().mkdirs();
        // The temp file's path is a symbolic link into a folder that does not exist, so writing
        // the first chapter fails.
        Files.createSymbolicLink(place.toPath(), new File("/missing/folder").toPath());
        ShadowToast.reset();
        openReader().findViewById(R.id.fragment_reader_article_detail_download).performClick();
        int count = serverChapterCount();
        // All rows but one are stored: with 5 chapters on the server, the wait ends at 4 rows.
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()) && chapterRows().size() == count - 1);
        // After 2000 ms more, the failed download has saved no article and left no notification.
        idle(2000);
        assertNull(savedArticle());
        assertNull(notification());
        assertFalse(PrefsUtils.Companion.getDownload(app));
    }

    // ---- offline list and delete ----

    @Test
    public void offlineListShowsSavedArticleAndDeleteRemovesIt() throws Exception {
        subscribe();
        download();
        // Rows kept so their files can be checked once the article is deleted.
        List<ChapterTable> rows = chapterRows();

        MainActivity main = offlineList();
        RecyclerView list = main.findViewById(R.id.offline_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row's icon opens the confirm dialog, and its positive button confirms the delete.
        list.getChildAt(0).findViewById(R.id.offline_icon).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The toast and the empty table show that the delete ran.
        waitFor(() -> "Delete from offline".equals(ShadowToast.getTextOfLatestToast()) && chapterRows().isEmpty());
        assertNull(savedArticle());
        for (ChapterTable row : rows) assertFalse(new File(row.fileUrl).exists());
        // With no rows left, the list hides and the overlay shows.
        waitFor(() -> list.getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_highlight_overlay).getVisibility());
    }

    // ---- offline player ----

    @Test
    public void offlinePlayerPlaysSavedFilesInOrder() throws Exception {
        subscribe();
        download();
        List<ChapterTable> rows = chapterRows();
        for (ChapterTable row : rows) {
            // Gives each saved file a 4000 ms duration and no preparation delay, so
            // ShadowMediaPlayer can play it.
            ShadowMediaPlayer.addMediaInfo(saved(row),
                    new ShadowMediaPlayer.MediaInfo(CHAPTER_MS, 0));
        }
        // Records each player as it is created, so the newest one is the app's current player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        MainActivity main = offlineList();
        RecyclerView list = main.findViewById(R.id.offline_list);
        // Tapping the row starts OfflineActivity; building the activity with that intent passes
        // along whatever the list put in it.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        ActivityController<OfflineActivity> screen = Robolectric.buildActivity(OfflineActivity.class, play).setup();
        OfflineActivity activity = screen.get();
        // deliver(null) builds the service from the first start the activity made and runs it.
        ServiceController<OfflineMusicService> service = deliver(null);

        int total = rows.size();
        assertEquals(saved(rows.get(0)), dataSource());
        assertTrue(player().isPlaying());
        assertEquals("1/" + total, text(activity.findViewById(R.id.fragment_player_article_pos)));
        assertEquals(rows.get(0).title, text(activity.findViewById(R.id.fragment_player_article_title)));
        // The foreground notification names the playing chapter, and its fourth action is Close.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(rows.get(0).title, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Close", n.actions[3].title.toString());

        // The chapter ends: the next saved file plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CHAPTER_MS + 100));
        // Delivers the starts that the completion caused, after which the next file is loaded.
        deliver(service);
        assertEquals(saved(rows.get(1)), dataSource());
        assertEquals("2/" + total, text(activity.findViewById(R.id.fragment_player_article_pos)));
        assertEquals(rows.get(1).title,
                shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Pause, then play with no network: the saved file goes on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, the first click pauses (isPlaying is false at i 0) and the
        // second resumes (true at i 1).
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.fragment_player_play_pause).performClick();
            deliver(service);
            assertEquals(i == 1, player().isPlaying());
        }

        // Leaving and coming back keeps the label.
        ShadowToast.reset();
        // Pausing and resuming the screen leaves the label at the second chapter and shows no
        // toast.
        screen.pause().resume();
        assertEquals("2/" + total, text(activity.findViewById(R.id.fragment_player_article_pos)));
        assertNull(ShadowToast.getLatestToast());

        // The service ends with the chapter loaded: its player is released.
        MediaPlayer loaded = player();
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loaded).getState());

        // Destroying the screen and delivering any starts it made leaves isRunning false.
        screen.pause().stop().destroy();
        deliver(service);
        assertFalse(OfflineMusicService.isRunning);
    }

    // ---- first-launch copy ----

    @Test
    public void firstLaunchCopiesSavedFilesAndUpdatesRows() throws Exception {
        subscribe();
        download();
        List<ChapterTable> before = chapterRows();

        // SplashActivity starts the copy; the wait ends when every row points into the .Bookshelf
        // folder.
        Robolectric.buildActivity(SplashActivity.class).setup();
        String folder = new File(app.getExternalFilesDir(null), ".Bookshelf").getAbsolutePath();
        waitFor(() -> chapterRows().stream().allMatch(r -> r.fileUrl.startsWith(folder)));
        List<ChapterTable> after = chapterRows();
        // A second run, with each copy now its own target, keeps the copies whole.
        onWorker(() -> { new AudioFileUtils.Companion.CopyAudioTask(app).run(); return null; });
        // Compares by index, so it relies on getChaptersByArticle returning rows in the same order
        // both times; names and lengths must match the originals.
        for (int i = 0; i < before.size(); i++) {
            File copy = new File(after.get(i).fileUrl);
            assertEquals(new File(before.get(i).fileUrl).getName(), copy.getName());
            assertEquals(new File(before.get(i).fileUrl).length(), copy.length());
        }
    }

    // ---- helpers ----

    private void login() throws Exception {
        // Each call makes a new session on the server and stores the user with it, replacing the
        // user saved before.
        user = api.login("free.reader@example.com", AppUtils.md5("secret123"), "t", "android")
                .execute().body().getData();
        AccountPrefs.saveUser(app, user);
    }

    private void subscribe() throws Exception {
        login();
        // Stores the user the subscribe call returns, then fetches ARTICLE with that session.
        user = api.subscribeUser(String.valueOf(user.getId()), user.getSessionId(), "2", "receipt", "test")
                .execute().body().getData();
        AccountPrefs.saveUser(app, user);
        article = api.getArticleWithId(String.valueOf(user.getId()), user.getSessionId(), String.valueOf(ARTICLE))
                .execute().body().getData();
    }

    private int serverChapterCount() throws Exception {
        // Asks the server for the article's chapters with the current user's session and counts
        // them.
        return api.getArticleChapters(String.valueOf(user.getId()), user.getSessionId(), String.valueOf(ARTICLE), 0)
                .execute().body().getData().size();
    }

    private ReaderNPlayerActivity openReader() {
        // The article goes in as the article_extra extra, so subscribe or the test must set it
        // first.
        Intent intent = new Intent(app, ReaderNPlayerActivity.class).putExtra("article_extra", article);
        reader = Robolectric.buildActivity(ReaderNPlayerActivity.class, intent).setup();
        return reader.get();
    }

    /** The reader's download button, until "Download Complete" shows and the rows are stored. */
    private void download() throws Exception {
        // The wait needs all three: the notification title, one row for each server chapter and
        // the stored article row.
        openReader().findViewById(R.id.fragment_reader_article_detail_download).performClick();
        int count = serverChapterCount();
        waitFor(() -> title(notification()).startsWith("Download Complete: ")
                && chapterRows().size() == count
                && savedArticle() != null);
    }

    /** The main screen's Profile tab on its Offline page, once the list shows a row. */
    private MainActivity offlineList() {
        MainActivity main = offlinePage();
        waitFor(() -> offlineTitles(main).contains(article.getTitle()));
        return main;
    }

    private MainActivity offlinePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after the tab click and after setCurrentItem runs the posted work that builds the
        // Profile page and its offline page.
        main.findViewById(R.id.activity_main_profile).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewPager) main.findViewById(R.id.fragment_profile_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static List<String> offlineTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = main.findViewById(R.id.offline_list);
        // A missing or hidden list gives an empty result, so waitFor keeps polling rather than
        // failing.
        if (list == null || list.getVisibility() != View.VISIBLE) return titles;
        // Only the rows currently laid out as children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i).findViewById(R.id.offline_title)));
        }
        return titles;
    }

    /** Hands the app's starts of OfflineMusicService to the service, as the system would. */
    private ServiceController<OfflineMusicService> deliver(ServiceController<OfflineMusicService> service) {
        // Drains the shadow's queue of started services. Each OfflineMusicService start resets the
        // counter to 0, so the loop stops at an empty queue or once the counter reaches 10. For
        // example, two player starts followed by nothing are both delivered, and the loop ends at
        // the null.
        for (int round = 0; round < 10; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) break;
            if (!OfflineMusicService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // The first delivery builds and creates the service; later deliveries reuse the
            // controller passed in.
            if (service == null) service = Robolectric.buildService(OfflineMusicService.class, intent).create();
            // Each start is run with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
            round = 0;
        }
        return service;
    }

    private MediaPlayer player() {
        // The newest player created; throws when none has been created yet.
        return players.get(players.size() - 1);
    }

    private DataSource dataSource() {
        return shadowOf(player()).getDataSource();
    }

    private DataSource saved(ChapterTable row) {
        // Built from the row's file path, so it can equal the source set on a player for that
        // file.
        return DataSource.toDataSource(app, Uri.parse(row.fileUrl));
    }

    private List<ChapterTable> chapterRows() {
        return onWorker(() -> DatabaseHolder.Companion.chapterDao(app).getChaptersByArticle(ARTICLE));
    }

    private ArticleTable savedArticle() {
        return onWorker(() -> DatabaseHolder.Companion.articleDao(app).getArticle(ARTICLE));
    }

    private Notification notification() {
        // The download's notification, posted under id 1280; null while none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1280);
    }

    private static String title(Notification n) {
        // A missing notification gives an empty title, so checks on it inside waitFor do not throw
        // on null.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Room refuses the main thread, where Robolectric runs the test. */
    private <T> T onWorker(Callable<T> call) {
        // Blocks until the call finishes on the worker; any failure becomes an AssertionError that
        // fails the test.
        try {
            return worker.submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** FileDownloader's callbacks need the main looper's clock to move. */
    private static void waitFor(BooleanSupplier done) {
        // Gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle(50);
        }
    }

    private static void idle(long ms) {
        // Moves the main looper's clock by ms, running the tasks that fall due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        try {
            // The short real sleep lets download and worker threads make progress between clock
            // steps.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
