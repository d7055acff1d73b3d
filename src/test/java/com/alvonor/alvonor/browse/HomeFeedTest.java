package com.alvonor.alvonor.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.ArticlesActivity;
import com.alvonor.alvonor.activities.LoginActivity;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.HomeData;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.offline.HomeArticleAdapter;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The home feed, opening an article from it, ads, and a 401 in a screen Home started. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    private Application app;

    @Before
    public void setUp() {
        // Restarts the server so each test begins from seed data that no earlier sign-up or
        // subscription has changed.
        Browse.start();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() returns before the server answers, so the top article turning VISIBLE is the
        // sign that the home data has been applied; assertions made before this would race the
        // network.
        TestServer.waitUntil(() -> main.findViewById(R.id.home_top_article).getVisibility() == View.VISIBLE);
        return main;
    }

    /** A row is shown with the server's items, or hidden with its header when the server's list is empty. */
    private static void assertRow(MainActivity main, int header, int list, List<?> items) {
        // A null list and an empty list both count as not shown. Then both views must be other
        // than VISIBLE and the count must be 0, which Browse.count also gives when no adapter is
        // set. For example, 5 trending items need both views VISIBLE and an adapter holding 5.
        boolean shown = items != null && !items.isEmpty();
        assertEquals(shown, main.findViewById(header).getVisibility() == View.VISIBLE);
        assertEquals(shown, main.findViewById(list).getVisibility() == View.VISIBLE);
        assertEquals(shown ? items.size() : 0, Browse.count(Browse.list(main, list)));
    }

    @Test
    public void rowsComeFromTheServer() throws Exception {
        User user = Browse.logIn(app, Browse.FREE);
        // This answer is the expected value for every row below, so the test follows whatever the
        // seed data holds.
        HomeData data = Browse.api().getHomeData(String.valueOf(user.getId()), user.getSessionId()).execute().body().getData();
        MainActivity main = home();

        assertEquals(data.getArticleOfTheDay().getTitle(),
                ((TextView) main.findViewById(R.id.home_top_article_title)).getText().toString());
        // Unlike the rows, the header text is checked against a fixed string rather than against
        // the server's answer.
        assertEquals("आज की फ्री किताब", ((TextView) main.findViewById(R.id.home_top_article_header)).getText().toString());
        assertRow(main, R.id.home_new_header, R.id.home_new_list, data.getNewArticles());
        assertRow(main, R.id.home_category_header, R.id.home_category_list, data.getCategories());
        assertRow(main, R.id.home_for_you_header, R.id.home_for_you, data.getFor_you());
        assertRow(main, R.id.home_trending_header, R.id.home_trending_list, data.getTrending());
        assertRow(main, R.id.home_curated_header, R.id.home_curated_list, data.getCuratedList());
    }

    @Test
    public void aNewUsersEmptyForYouRowIsHidden() throws Exception {
        // The assertTrue below confirms the precondition that this new account's for-you list is
        // empty, so the hide branch is really what gets checked.
        Browse.api().signUp("New Reader", "new.reader@example.com", AppUtils.md5("secret123"), "t", "android", 1).execute();
        User user = Browse.logIn(app, "new.reader@example.com");
        HomeData data = Browse.api().getHomeData(String.valueOf(user.getId()), user.getSessionId()).execute().body().getData();
        assertTrue(data.getFor_you().isEmpty());
        MainActivity main = home();
        assertRow(main, R.id.home_for_you_header, R.id.home_for_you, data.getFor_you());
    }

    @Test
    public void offlineHidesEveryRowAndSaysSo() throws Exception {
        Browse.logIn(app, Browse.FREE);
        // With no active network info the connectivity check sees no connection. The activity is
        // built directly rather than through home(), because the top article never becomes visible
        // here.
        Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The message view exists only once the error has been shown, so its presence is the wait
        // condition.
        TestServer.waitUntil(() -> main.findViewById(R.id.snack_bar_msg) != null);
        assertEquals(app.getString(R.string.network_error),
                ((TextView) main.findViewById(R.id.snack_bar_msg)).getText().toString());
        // Each of the six content views must be GONE, not merely INVISIBLE.
        for (int id : new int[]{R.id.home_top_article, R.id.home_new_list, R.id.home_category_list,
                R.id.home_for_you, R.id.home_trending_list, R.id.home_curated_list}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void articleCardsOpenTheReaderWithoutAnAdLoaded() throws Exception {
        Browse.logIn(app, Browse.FREE);
        MainActivity main = home();
        // A free user and a free article (isDay 1) go through the ad gate; no ad is loaded.
        RecyclerView newList = Browse.list(main, R.id.home_new_list);
        List<Article> articles = ((HomeArticleAdapter) newList.getAdapter()).articles;
        // Walks to the first article whose isDay is 1; if the seed list held none, get() would
        // throw IndexOutOfBoundsException.
        int position = 0;
        while (articles.get(position).getIsDay() != 1) position++;
        // Browse.row scrolls and lays the list out first, so a view holder for that position
        // exists to be clicked.
        Browse.row(newList, position).performClick();
        assertOpens(main, articles.get(position).getId());

        // The top card is expected to open article 1, the seed data's article of the day.
        main.findViewById(R.id.home_top_article).performClick();
        assertOpens(main, 1);
    }

    private static void assertOpens(MainActivity main, int articleId) {
        // Waits for the queued intent, then checks both the target screen and the serialized
        // article's id.
        Intent next = Browse.started(main);
        assertEquals(ReaderNPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(articleId, ((Article) next.getSerializableExtra("article_extra")).getId());
    }

    @Test
    public void trendingAdCardOpensPaymentForAFreeUserOnly() throws Exception {
        User user = Browse.logIn(app, Browse.FREE);
        MainActivity main = home();
        // For a free user the first trending card is an ad: its button is shown, its title hidden,
        // and a tap leads to payment.
        View card = Browse.row(Browse.list(main, R.id.home_trending_list), 0);
        View button = card.findViewById(R.id.vh_new_article_ad_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.vh_new_article_title).getVisibility());
        button.performClick();
        assertEquals(PaymentActivity.class.getName(), Browse.started(main).getComponent().getClassName());

        // The stored user now carries the subscription, so a new MainActivity is built to read it;
        // the same first card must then be a plain article card.
        Browse.subscribe(app, user);
        MainActivity paid = home();
        View first = Browse.row(Browse.list(paid, R.id.home_trending_list), 0);
        assertEquals(View.GONE, first.findViewById(R.id.vh_new_article_ad_button).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.vh_new_article_title).getVisibility());
    }

    @Test
    public void unauthorizedInAScreenHomeStartedEndsAtLogin() throws Exception {
        Browse.logIn(app, Browse.FREE);
        MainActivity main = home();
        // The intent is kept rather than only opened, so its result can be delivered back to main
        // later.
        main.findViewById(R.id.home_new_see_all_btn).performClick();
        Intent request = Browse.started(main);
        assertEquals(ArticlesActivity.class.getName(), request.getComponent().getClassName());

        // A login elsewhere makes the stored session stale: the list call gets a 401.
        Browse.api().login(Browse.FREE, AppUtils.md5("secret123"), "t2", "android").execute();
        // Opened only after the second login, so the screen's first list request carries the stale
        // session.
        ArticlesActivity articles = Browse.open(request);
        // The screen reacts to the 401 by finishing itself with result code 401.
        TestServer.waitUntil(articles::isFinishing);
        assertEquals(401, Shadows.shadowOf(articles).getResultCode());

        // Robolectric does not route results back by itself; receiveResult hands main the 401 as
        // the system would.
        Shadows.shadowOf(main).receiveResult(request, 401, new Intent());
        Intent login = Browse.started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_session_expire", false));
        assertNull(AccountPrefs.getUser(app));
        // A second queued start would mean Login was opened twice for one expired session.
        assertNull("Login is opened once", Shadows.shadowOf(main).getNextStartedActivity());
    }
}
