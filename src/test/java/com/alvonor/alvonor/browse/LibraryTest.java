/*
 * Tests for the favourites and highlights pages under the profile tab. setUp restarts the server
 * and logs in a free user, which is enough for the premium-prompt test. The other tests subscribe
 * first, then write articles, chapters and a highlight into the default Realm the way the reader
 * keeps them. Only after that do they build MainActivity and find the page through page(), so the
 * screen reads what was stored.
 */
package com.alvonor.alvonor.browse;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.fragments.FavoritesFragment;
import com.alvonor.alvonor.fragments.HighlightsFragment;
import com.alvonor.alvonor.models.Reader.Highlight;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.realm.Realm;

/** Favourites and highlights: the premium gate, then what the local store holds. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private Application app;
    /**
     * Reassigned by the tests that subscribe, because the server's subscribe answer replaces the
     * stored user and its session.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        Browse.start();
        app = RuntimeEnvironment.getApplication();
        user = Browse.logIn(app, Browse.FREE);
    }

    /** The profile tab's page of the given kind, once its view is there. */
    private static View page(MainActivity main, Class<? extends Fragment> kind) {
        // The pages are child fragments inside the tab fragments, so the search walks two levels
        // of fragment managers. It waits for a non-null view because a fragment can be attached
        // before its view exists. found is a one-element array so the lambda can assign it.
        main.findViewById(R.id.activity_main_profile).performClick();
        Fragment[] found = new Fragment[1];
        TestServer.waitUntil(() -> {
            for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
                for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                    if (kind.isInstance(f) && f.getView() != null) found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0].getView();
    }

    /** The article as the server has it, kept in the local store as the reader keeps it. */
    private Article store(int id, boolean favourite) throws Exception {
        // The article comes from the server, and only its favourite flag is set locally.
        // copyToRealmOrUpdate replaces any stored object with the same primary key, so storing an
        // id twice keeps one row.
        Article article = Browse.api().getArticleWithId(String.valueOf(user.getId()), user.getSessionId(),
                String.valueOf(id)).execute().body().getData();
        article.setFavourite(favourite);
        Realm.getDefaultInstance().executeTransactionAsync(realm -> realm.copyToRealmOrUpdate(article), null);
        return article;
    }

    @Test
    public void freeUserGetsThePremiumPrompt() {
        // A free user gets the premium panel in place of each list, and tapping the favourites
        // panel leads to payment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View favourites = page(main, FavoritesFragment.class);
        View highlights = page(main, HighlightsFragment.class);
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.activity_fav_premium).getVisibility());
        assertEquals(View.GONE, favourites.findViewById(R.id.fav_list).getVisibility());
        assertEquals(View.VISIBLE, highlights.findViewById(R.id.activity_highlights_premium).getVisibility());
        assertEquals(View.GONE, highlights.findViewById(R.id.highlights_list).getVisibility());

        favourites.findViewById(R.id.activity_fav_premium).performClick();
        assertEquals(PaymentActivity.class.getName(), Browse.started(main).getComponent().getClassName());
    }

    @Test
    public void subscriberSeesFavouritesAndUnfavouritesByLongPress() throws Exception {
        // Subscribes first, because the lists appear only for a paid user. Two favourites (1 and
        // 3) and one non-favourite (2) make the expected count 2, which shows that only flagged
        // articles are listed.
        user = Browse.subscribe(app, user);
        store(1, true);
        store(3, true);
        store(2, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View favourites = page(main, FavoritesFragment.class);
        RecyclerView list = favourites.findViewById(R.id.fav_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, favourites.findViewById(R.id.activity_fav_premium).getVisibility());
        assertEquals(2, Browse.count(list));

        // A long press asks for confirmation in an AlertDialog, and its positive button removes
        // the favourite.
        Browse.row(list, 0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil(() -> Browse.count(list) == 1);
        // Querying the store shows the flag was cleared in Realm, not only dropped from the list.
        // Since 3 is left, row 0 held article 1.
        List<Article> left = Realm.getDefaultInstance().where(Article.class).equalTo("favourite", Boolean.TRUE).findAll();
        assertEquals(1, left.size());
        assertEquals(3, left.get(0).getId());
    }

    @Test
    public void subscriberSeesHighlightsAndATapOpensTheArticle() throws Exception {
        user = Browse.subscribe(app, user);
        Article article = store(1, false);
        List<Chapter> chapters = Browse.api().getArticleChapters(String.valueOf(user.getId()), user.getSessionId(),
                "1", 1).execute().body().getData();
        // The chapters are stored as well, because the highlight row's chapter title is expected
        // to match chapters.get(0). The highlight is created with primary key 7 and points at
        // article 1 and that chapter.
        Realm.getDefaultInstance().executeTransactionAsync(realm -> {
            realm.copyToRealmOrUpdate(chapters);
            Highlight highlight = realm.createObject(Highlight.class, 7L);
            highlight.setArticleId(1);
            highlight.setChapterId(chapters.get(0).getId());
            highlight.setHighlight("Big goals fail");
        }, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View highlights = page(main, HighlightsFragment.class);
        RecyclerView list = highlights.findViewById(R.id.highlights_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, Browse.count(list));
        View row = Browse.row(list, 0);
        assertEquals("Big goals fail", ((TextView) row.findViewById(R.id.vh_highlight_txt)).getText().toString());
        assertEquals(article.getTitle(), ((TextView) row.findViewById(R.id.vh_highlight_article_title)).getText().toString());
        assertEquals(chapters.get(0).getTitle(), ((TextView) row.findViewById(R.id.vh_highlight_chapter_title)).getText().toString());

        // Tapping the highlight opens the reader on its article, id 1.
        row.performClick();
        Intent reader = Browse.started(main);
        assertEquals(ReaderNPlayerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, ((Article) reader.getSerializableExtra("article_extra")).getId());
    }
}
