/*
 * Drives the reader activity under Robolectric against the server that login() starts, checking
 * what a user sees when opening, reading, styling, highlighting, finishing and sharing an article.
 * Each test logs in, sometimes subscribes, takes an article from the server's list through the
 * same Retrofit API, and opens ReaderNPlayerActivity with that article or with an id from a push.
 * Helpers find the chapter ViewPager, each page fragment by the tag FragmentPagerAdapter gives it,
 * and the HtmlTextView on that page, then synthesize touches at text offsets. Highlights and
 * favourites are checked in the default Realm, and login() must run first because it sets app and
 * api.
 */
package com.alvonor.alvonor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.customUi.Reader.HtmlTextView;
import com.alvonor.alvonor.customUi.Reader.RemoveHighlightSpan;
import com.alvonor.alvonor.fragments.ReaderPagerFragment;
import com.alvonor.alvonor.images.ArticleApi;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.models.Reader.Highlight;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DisplayUtils;

import io.realm.Realm;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The reader screen against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The account every test logs into; subscribed() upgrades this same account rather than using
     * a second one.
     */
    private static final String FREE = "free.reader@example.com";
    /**
     * Assigned in login(); open() builds its Intent with it, so a test must log in before opening
     * the reader.
     */
    private Application app;
    /**
     * Retrofit API from the shared RetrofitClient, taken in login() after the server starts;
     * listed() and subscribed() call it.
     */
    private ArticleApi api;

    // ---- open an article ----

    @Test
    public void articleFromListShowsItsDetailAndLockedOneOpensPayment() throws IOException {
        // Article 1 opened by this account shows its title, author and description, with the Read
        // button visible and no lock.
        User user = login(FREE);
        Article free = listed(user, 1);
        ReaderNPlayerActivity reader = open(free);
        assertEquals("The Small Habits Book", text(reader, R.id.bookname));
        assertEquals("Mira Kapoor", text(reader, R.id.auhtorname));
        assertEquals("Why small, repeated actions beat big plans.", text(reader, R.id.fragment_reader_article_detail_des));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.fragment_reader_article_detail_read).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.lock).getVisibility());

        // Article 2 is locked for the same account: Read is gone, the lock shows, and tapping the
        // lock must start PaymentActivity.
        ReaderNPlayerActivity locked = open(listed(user, 2));
        assertEquals(View.GONE, locked.findViewById(R.id.fragment_reader_article_detail_read).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
        locked.findViewById(R.id.lock).performClick();
        assertStarted(locked, PaymentActivity.class);
    }

    @Test
    public void articleOpenedByIdFromAPushIsFetchedFromTheServer() throws IOException {
        // Only the id comes with the push, so the screen has to fetch the article itself;
        // waitUntil polls until the fetched title appears because that request finishes later.
        login(FREE);
        Bundle extras = new Bundle();
        extras.putInt("notif_id", 3);
        extras.putBoolean("from_notification", true);
        extras.putLong("article_id_extra", 2);
        // Built directly from the push extras instead of through open(), so no article object is
        // handed over.
        ReaderNPlayerActivity reader = Robolectric.buildActivity(ReaderNPlayerActivity.class,
                new Intent(app, ReaderNPlayerActivity.class).putExtras(extras)).setup().get();
        TestServer.waitUntil(() -> "Start With the Customer".equals(text(reader, R.id.bookname)));
        assertFalse(reader.isFinishing());
        assertEquals("Arjun Mehta", text(reader, R.id.auhtorname));
        // Article 2 keeps its lock when reached this way too.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lock).getVisibility());
        ViewPager pages = reader.findViewById(R.id.activity_reader_parent_pager);
        // The outer pager holds two pages, and the chapter pager inside it must exist as well.
        assertEquals(2, pages.getAdapter().getCount());
        assertNotNull(chapters(reader));
    }

    // ---- read ----

    @Test
    public void readingShowsTheChaptersAndSwipingMovesToTheNext() throws IOException {
        // read() leaves the chapter pager on item 1, whose text is the first chapter.
        ReaderNPlayerActivity reader = read(listed(login(FREE), 1));
        assertTrue(page(reader, 1).getText().toString().startsWith("Big goals fail"));
        View progress = reader.findViewById(R.id.reader_progress);
        int screen = DisplayUtils.getScreenWidth(reader);
        // The progress bar width follows screen * item / 3 in these checks: on a 1080 px screen,
        // item 1 gives 360 and item 2 gives 720.
        assertEquals(screen / 3, progress.getLayoutParams().width);

        chapters(reader).setCurrentItem(2);
        // setCurrentItem posts work to the main looper; idling runs it so the fragment for item 2
        // exists before its text is read.
        ShadowLooper.idleMainLooper();
        assertTrue(page(reader, 2).getText().toString().startsWith("Put the cue"));
        assertEquals(screen * 2 / 3, progress.getLayoutParams().width);

        // A tap on the text hides the toolbar (full screen).
        page(reader, 2).performClick();
        assertEquals(View.GONE, reader.findViewById(R.id.fragment_reader_pager_toolbar).getVisibility());
    }

    // ---- font size, day/night ----

    @Test
    public void fontSizeAndNightModeChangeThePage() throws IOException {
        ReaderNPlayerActivity reader = read(listed(login(FREE), 1));
        // The font button shows a popup, and the latest popup window's content is the style menu.
        reader.findViewById(R.id.fragment_reader_pager_font_style_btn).performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        ((SeekBar) menu.findViewById(R.id.reader_font_style_dropdown_font_seek)).setProgress(8);
        // Converted with the activity's display metrics so the check holds at any density; the
        // 0.01 tolerance absorbs float rounding.
        float sp20 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, reader.getResources().getDisplayMetrics());
        assertEquals(sp20, page(reader, 1).getTextSize(), 0.01);

        // Night mode must turn the text white and the page background to the bcg colour.
        menu.findViewById(R.id.reader_font_style_dropdown_night_btn).performClick();
        HtmlTextView text = page(reader, 1);
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(reader, R.color.bcg),
                ((ColorDrawable) pageFragment(reader, 1).getView().getBackground()).getColor());
        // The next chapter already has the new style.
        assertEquals(Color.WHITE, page(reader, 2).getCurrentTextColor());
        assertEquals(sp20, page(reader, 2).getTextSize(), 0.01);
    }

    // ---- highlights ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text offsets under a touch need real glyph widths
    public void subscriberSavesAHighlightAndRemovesIt() throws IOException {
        // A subscribed account reads article 2, so a highlight is saved instead of leading to
        // payment.
        ReaderNPlayerActivity reader = read(listed(subscribed(), 2));
        HtmlTextView text = page(reader, 1);
        // The long press at (30, 10) selects text near the top left of the page, which the
        // highlighter button then saves.
        longPress(text);
        reader.findViewById(R.id.fragment_reader_pager_highlighter).performClick();
        // Saving finishes later; once it has, the text carries one RemoveHighlightSpan and Realm
        // holds one Highlight row.
        TestServer.waitUntil(() -> spans(text).length == 1);
        assertEquals(1, highlights().size());
        Highlight saved = highlights().get(0);
        assertEquals(2, saved.getArticleId());
        // The saved start and end are offsets into the page text, so the substring between them
        // equals the saved text, and the span starts at the same offset.
        assertEquals(text.getText().toString().substring(saved.getStart(), saved.getEnd()), saved.getHighlight());
        assertEquals(saved.getStart(), ((Spanned) text.getText()).getSpanStart(spans(text)[0]));

        // A short tap, held 0 ms, one character inside the highlight shows a popup; clicking its
        // content removes the highlight, shown by the toast, the empty Realm and the span going.
        tap(text, saved.getStart() + 1, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        TestServer.waitUntil(() -> "Highlight removed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(highlights().isEmpty());
        TestServer.waitUntil(() -> spans(text).length == 0);

        // A long press removes the highlight pressed, though its text also stands before it.
        String all = text.getText().toString();
        // The search starts one past the first match, so this is the second occurrence; matches at
        // 12 and 40 would give 40 and a range of 40 to 45 for the five letters.
        int second = all.indexOf("about", all.indexOf("about") + 1);
        text.selectRange(second, second + 5);
        reader.findViewById(R.id.fragment_reader_pager_highlighter).performClick();
        TestServer.waitUntil(() -> spans(text).length == 1);
        // Held 100 ms past the long-press timeout so it counts as a long press, which opens a
        // dialog whose positive button deletes that highlight.
        tap(text, second + 1, ViewConfiguration.getLongPressTimeout() + 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil(() -> highlights().isEmpty());
    }

    @Test
    public void freeUserGetsThePremiumPromptInsteadOfAHighlight() throws IOException {
        // A free account on article 1, moved to chapter item 3.
        ReaderNPlayerActivity reader = read(listed(login(FREE), 1));
        chapters(reader).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        HtmlTextView text = page(reader, 3);
        // The long press shows the end selection handle as the latest popup; its window y is kept
        // to compare after Select all.
        longPress(text);
        PopupWindow endHandle = shadowOf(app).getLatestPopupWindow();
        int endY = windowY(endHandle);
        // More > Select all selects the whole chapter on the page shown (here the last one).
        reader.findViewById(R.id.fragment_reader_pager_more_btn).performClick();
        // The More menu's popup content is the Select all action.
        shadowOf(app).getLatestPopupWindow().getContentView().performClick();
        assertEquals(0, text.getCursorSelection().start);
        assertEquals(text.length() - 1, text.getCursorSelection().end);
        // The end handle, already showing, moves down to the chapter's end.
        assertTrue(windowY(endHandle) > endY);
        // An empty range leaves no highlight, and the handles keep its offsets.
        text.selectRange(4, 4);
        assertEquals(4, text.getCursorSelection().start);
        // No BackgroundColorSpan anywhere in the text means nothing is highlighted.
        assertEquals(0, ((Spanned) text.getText()).getSpans(0, text.length(), BackgroundColorSpan.class).length);
        // For this free account the highlighter starts PaymentActivity instead of saving anything.
        reader.findViewById(R.id.fragment_reader_pager_highlighter).performClick();
        assertStarted(reader, PaymentActivity.class);
        // Pending work is flushed first so the empty Realm check cannot pass only because a save
        // had not run yet.
        ShadowLooper.idleMainLooper();
        assertTrue(highlights().isEmpty());
    }

    // ---- done dialog, favourite, share ----

    @Test
    public void favouriteFromTheDoneDialogGoesToTheFavouritesStore() throws IOException {
        // A subscribed account on article 1; doneDialog moves to its last chapter and opens the
        // dialog.
        ReaderNPlayerActivity reader = read(listed(subscribed(), 1));
        Dialog done = doneDialog(reader);
        done.findViewById(R.id.dialog_done_book_fav_btn).performClick();
        // The toast marks that the favourite was written, after which Realm holds exactly one
        // favourite Article, the one with id 1.
        TestServer.waitUntil(() -> "Book added as favourite.".equals(ShadowToast.getTextOfLatestToast()));
        List<Article> favourites = Realm.getDefaultInstance().where(Article.class).equalTo("favourite", Boolean.TRUE).findAll();
        assertEquals(1, favourites.size());
        assertEquals(1, favourites.get(0).getId());
    }

    @Test
    public void doneDialogOnTheLastChapterOffersTheShopLinkAndFinish() throws IOException {
        ReaderNPlayerActivity reader = read(listed(login(FREE), 1));
        Dialog done = doneDialog(reader);
        assertEquals("The Small Habits Book", ((TextView) done.findViewById(R.id.dialog_article_done_title)).getText().toString());

        // The shop button must start an ACTION_VIEW intent carrying the article's shop link.
        done.findViewById(R.id.dialog_done_book_url_btn).performClick();
        Intent shop = nextStarted(reader);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/small-habits", shop.getDataString());

        // Finish closes the reader itself.
        done.findViewById(R.id.dialog_done_book_finish).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void shareSendsTheCoverWithAText() throws IOException {
        ReaderNPlayerActivity reader = read(listed(login(FREE), 1));
        reader.findViewById(R.id.fragment_reader_pager_share_btn).performClick();
        Intent chooser = nextStarted(reader);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("The Small Habits Book"));
        android.net.Uri cover = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The cover is served through the app's content provider authority; reading a byte (not
        // -1) shows the file behind it exists and is readable.
        assertEquals("com.alvonor.alvonor.provider", cover.getAuthority());
        assertTrue(reader.getContentResolver().openInputStream(cover).read() >= 0);
    }

    // ---- helpers ----

    private User login(String email) throws IOException {
        // The server starts before the API is taken, so the login request below has a server to
        // answer it.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        api = RetrofitClient.getInstance().api;
        // The password goes as its MD5 hash; the returned user carries the id and session id that
        // later requests pass along. A missing body ends the test with a NullPointerException
        // here.
        User user = api.login(email, AppUtils.md5("secret123"), "t", "android").execute().body().getData();
        // Stored in AccountPrefs, where the activity looks up the logged-in user.
        AccountPrefs.saveUser(app, user);
        return user;
    }

    private User subscribed() throws IOException {
        User user = login(FREE);
        // Subscribes the same account; the returned user replaces the stored one so the reader
        // sees the paid state.
        User paid = api.subscribeUser(String.valueOf(user.getId()), user.getSessionId(), "2", "receipt", "test")
                .execute().body().getData();
        AccountPrefs.saveUser(app, paid);
        return paid;
    }

    /** The article as the lists get it from the server. */
    private Article listed(User user, int id) throws IOException {
        // One request with the arguments 0, 20 and an empty string; an id not in the result fails
        // the test with an AssertionError instead of returning null.
        List<Article> articles = api.getArticles(user.getId(), user.getSessionId(), 0, 20, "").execute().body().getData();
        for (Article article : articles) {
            if (article.getId() == id) return article;
        }
        throw new AssertionError("article " + id + " not listed");
    }

    /** Opens the reader as the lists do: the article in "article_extra". */
    private ReaderNPlayerActivity open(Article article) {
        Bundle extras = new Bundle();
        // setup() below runs create, start and resume, so the views exist when the activity is
        // returned.
        extras.putSerializable("article_extra", article);
        return Robolectric.buildActivity(ReaderNPlayerActivity.class,
                new Intent(app, ReaderNPlayerActivity.class).putExtras(extras)).setup().get();
    }

    /** Opens the article and taps Read until the first chapter shows. */
    private ReaderNPlayerActivity read(Article article) {
        ReaderNPlayerActivity reader = open(article);
        reader.findViewById(R.id.fragment_reader_article_detail_read).performClick();
        // Waits until the chapter pager sits on item 1 and that item's fragment has a view, then
        // idles once more so posted work finishes.
        TestServer.waitUntil(() -> chapters(reader).getCurrentItem() == 1 && pageFragment(reader, 1) != null
                && pageFragment(reader, 1).getView() != null);
        ShadowLooper.idleMainLooper();
        return reader;
    }

    private Dialog doneDialog(ReaderNPlayerActivity reader) {
        ViewPager pager = chapters(reader);
        // The last chapter item is count - 1, for example 3 when the adapter has 4 items.
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last);
        ShadowLooper.idleMainLooper();
        // The last page must show the done button, and clicking it must leave a dialog showing.
        View doneButton = pageFragment(reader, last).getView().findViewById(R.id.fragment_reader_done_btn);
        assertEquals(View.VISIBLE, doneButton.getVisibility());
        doneButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ViewPager chapters(ReaderNPlayerActivity reader) {
        return reader.findViewById(R.id.fragment_reader_pager);
    }

    /**
     * Finds the ReaderPagerFragment among the activity's fragments and looks the page up in its
     * child manager by FragmentPagerAdapter's tag, android:switcher:<pager id>:<position>.
     */
    private static Fragment pageFragment(ReaderNPlayerActivity reader, int page) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReaderPagerFragment) {
                return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_reader_pager + ":" + page);
            }
        }
        // Null when no ReaderPagerFragment exists yet, or when the page at that position is not
        // created, which read() polls for.
        return null;
    }

    private static HtmlTextView page(ReaderNPlayerActivity reader, int page) {
        // Throws NullPointerException if the page is not created, so callers idle the looper
        // first.
        return pageFragment(reader, page).getView().findViewById(R.id.reader_view);
    }

    /** A finger held on the text: the touch position is recorded, then the long press selects. */
    private static void longPress(HtmlTextView text) {
        long now = SystemClock.uptimeMillis();
        // DOWN at (30, 10) records where the finger is; CANCEL ends the touch without a click, and
        // performLongClick then runs the long press and must report it handled.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 10, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 30, 10, 0));
        assertTrue(text.performLongClick());
    }

    private static int windowY(PopupWindow popup) {
        // The popup's screen position, read as the y of its root view's WindowManager layout
        // params.
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y;
    }

    /** A finger on the character at offset, lifted after holdMs. */
    private static void tap(TextView text, int offset, long holdMs) {
        android.text.Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // The left edge of the character plus padding and 1 px, so the touch lands inside that
        // character.
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft() + 1;
        // The vertical middle of the line plus top padding; a line from 40 to 80 with 16 px
        // padding gives y 76.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper by holdMs lets the long-press timer fire when holdMs exceeds the
        // timeout.
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static RemoveHighlightSpan[] spans(TextView text) {
        // Only RemoveHighlightSpan instances across the whole text, the spans that mark saved
        // highlights.
        return ((Spanned) text.getText()).getSpans(0, text.length(), RemoveHighlightSpan.class);
    }

    private static List<Highlight> highlights() {
        // Every Highlight row in the default Realm, for any article.
        return Realm.getDefaultInstance().where(Highlight.class).findAll();
    }

    private static String text(ReaderNPlayerActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted(ReaderNPlayerActivity reader) {
        // Takes the next started intent off the queue, so each call consumes one; fails when none
        // was started.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void assertStarted(ReaderNPlayerActivity reader, Class<?> activity) {
        assertEquals(activity.getName(), nextStarted(reader).getComponent().getClassName());
    }
}
