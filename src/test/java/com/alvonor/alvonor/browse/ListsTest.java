/*
 * Tests for the paged list screens: the articles grid (newly added and per category), the
 * categories list, and the curated lists with one list's detail. Each test first gathers the
 * expected items by calling the same paged API directly through allPages. It then waits for the
 * screen's first page, scrolls to the bottom to load the next one, and compares what the adapter
 * holds. setUp restarts the server and logs in a free user whose id and session those direct calls
 * use.
 */
package com.alvonor.alvonor.browse;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.ArticlesActivity;
import com.alvonor.alvonor.activities.CategoriesActivity;
import com.alvonor.alvonor.activities.CuratedItemDetailActivity;
import com.alvonor.alvonor.activities.CuratedListActivity;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.ArticleCategory;
import com.alvonor.alvonor.models.api.CuratedItem;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.offline.HomeArticleAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Article grids, categories, curated lists and a curated list's articles. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private Application app;
    private User user;

    @Before
    public void setUp() throws Exception {
        Browse.start();
        app = RuntimeEnvironment.getApplication();
        user = Browse.logIn(app, Browse.FREE);
    }

    /** Every page of a paged list, as the server gives it 20 at a time. */
    private static <T> List<T> allPages(PageCall<T> call) throws Exception {
        // Always makes at least one call, then continues while the next index is below the last
        // answer's page count. With a page count of 2 it fetches pages 0 and 1 and stops at index
        // 2. The page size is whatever the caller's lambda passes.
        List<T> all = new ArrayList<>();
        ApiResponse<List<T>> page;
        int index = 0;
        do {
            page = call.page(index++);
            all.addAll(page.getData());
        } while (index < page.getPageCount());
        return all;
    }

    /**
     * A functional interface of its own, so the lambdas may throw the checked exceptions that
     * execute() declares, which java.util.function types do not allow.
     */
    interface PageCall<T> {
        ApiResponse<List<T>> page(int index) throws Exception;
    }

    /** The grid shows page 1, then the next page is added after it when the list is scrolled to its end. */
    private void assertGridPages(Intent intent, String title, List<Article> expected) throws Exception {
        // Expects a two-column grid and a first page of exactly 20. Only one scroll is made, so
        // the full comparison holds only when the expected list has 21 to 40 items. Then the ids
        // must match in order, page 2 after page 1.
        ArticlesActivity screen = Browse.open(intent);
        assertEquals(title, ((TextView) screen.findViewById(R.id.activity_articles_title)).getText().toString());
        RecyclerView grid = Browse.list(screen, R.id.activity_articles_list);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        TestServer.waitUntil(() -> Browse.count(grid) == 20);

        Browse.scrollToBottom(grid);
        TestServer.waitUntil(() -> Browse.count(grid) > 20);
        List<Article> shown = ((HomeArticleAdapter) grid.getAdapter()).articles;
        assertEquals(expected.size(), shown.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).getId(), shown.get(i).getId());
        }
    }

    @Test
    public void newlyAddedAndACategoryGridAddPageTwoAfterPageOne() throws Exception {
        // Home's "see all" starts the grid without extras; a category card puts category_extra.
        assertGridPages(new Intent(app, ArticlesActivity.class), "Newly Added",
                allPages(i -> Browse.api().getArticles(user.getId(), user.getSessionId(), i, 20, null).execute().body()));

        // The first category of page 0 is used. Its id, as a string, is the filter for the
        // expected list, and its name must become the grid's title.
        ArticleCategory business = Browse.api().getArticleCategories(user.getId(), user.getSessionId(), 0, 20)
                .execute().body().getData().get(0);
        Bundle extras = new Bundle();
        extras.putSerializable("category_extra", business);
        assertGridPages(new Intent(app, ArticlesActivity.class).putExtras(extras), business.getName(),
                allPages(i -> Browse.api().getArticles(user.getId(), user.getSessionId(), i, 20,
                        String.valueOf(business.getId())).execute().body()));
    }

    @Test
    public void categoriesPageOnScrollAndOpenTheirGrid() throws Exception {
        // The first wait allows for a list that fits on one page (Math.min). After the scroll the
        // test also waits for the refresh spinner to stop, so the counts are not taken while a
        // load is still running.
        List<ArticleCategory> all = allPages(i -> Browse.api()
                .getArticleCategories(user.getId(), user.getSessionId(), i, 20).execute().body());
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        RecyclerView list = Browse.list(screen, R.id.activity_categories_list);
        TestServer.waitUntil(() -> Browse.count(list) == Math.min(20, all.size()));

        Browse.scrollToBottom(list);
        TestServer.waitUntil(() -> Browse.count(list) == all.size());
        TestServer.waitUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                screen.findViewById(R.id.activity_categories_refresh)).isRefreshing());
        assertEquals(all.size(), Browse.count(list));
        assertEquals(all.get(0).getName(), ((TextView) Browse.row(list, 0)
                .findViewById(R.id.vh_home_category_title)).getText().toString());

        // Row 1, not row 0, so the extra's id proves the tapped row's category was passed.
        Browse.row(list, 1).performClick();
        Intent next = Browse.started(screen);
        assertEquals(ArticlesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(all.get(1).getId(), ((ArticleCategory) next.getSerializableExtra("category_extra")).getId());
    }

    @Test
    public void curatedListsPageAndADetailListsItsArticles() throws Exception {
        // The same paging flow as categories, now for curated lists fetched with the user id as a
        // string.
        List<CuratedItem> all = allPages(i -> Browse.api()
                .getAllCuratedList(String.valueOf(user.getId()), user.getSessionId(), i, 20).execute().body());
        CuratedListActivity screen = Robolectric.buildActivity(CuratedListActivity.class).setup().get();
        RecyclerView list = Browse.list(screen, R.id.activity_curated_list);
        TestServer.waitUntil(() -> Browse.count(list) == Math.min(20, all.size()));
        Browse.scrollToBottom(list);
        TestServer.waitUntil(() -> Browse.count(list) == all.size());

        CuratedItem first = all.get(0);
        // The count text is the number of comma-separated ids. For example, "1,4,9" gives "3
        // Titles".
        int titles = first.getArticleIDs().split(",").length;
        assertEquals(titles + " Titles", ((TextView) Browse.row(list, 0)
                .findViewById(R.id.vh_curated_item_count)).getText().toString());
        Browse.row(list, 0).performClick();
        // The detail is opened from the intent the list actually started, so its extras are the
        // ones the app put there.
        CuratedItemDetailActivity detail = Browse.open(Browse.started(screen));

        assertEquals(first.getName(), detail.getSupportActionBar().getTitle().toString());
        assertEquals(first.getDescription(),
                ((TextView) detail.findViewById(R.id.activity_curated_detail_desc)).getText().toString());
        RecyclerView articles = Browse.list(detail, R.id.activity_curated_detail_articles);
        // The detail must load one article per listed id, and its first row must open the first id
        // in the list, so the order of the ids is kept.
        TestServer.waitUntil(() -> Browse.count(articles) == titles);
        Browse.row(articles, 0).performClick();
        Intent reader = Browse.started(detail);
        assertEquals(ReaderNPlayerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(first.getArticleIDs().split(",")[0],
                String.valueOf(((Article) reader.getSerializableExtra("article_extra")).getId()));
    }
}
