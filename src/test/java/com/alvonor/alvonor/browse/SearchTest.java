/*
 * Runs a single search flow from the main screen's search button into SearchActivity. It then runs
 * three searches in a row on the same screen: one title word with a single result that opens the
 * reader, an unknown word that must empty the list, and a word whose 21 matches arrive over two
 * pages. Both the keyboard's search action and the search button are exercised.
 */
package com.alvonor.alvonor.browse;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.TestServer;
import com.alvonor.alvonor.activities.MainActivity;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.activities.SearchActivity;
import com.alvonor.alvonor.models.api.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search, started from the main screen's search button. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void findsByATitleWordNothingForAnUnknownWordAndPagesOnScroll() throws Exception {
        Browse.start();
        Browse.logIn(RuntimeEnvironment.getApplication(), Browse.FREE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.activity_main_search_btn).performClick();
        Intent request = Browse.started(main);
        assertEquals(SearchActivity.class.getName(), request.getComponent().getClassName());
        SearchActivity search = Browse.open(request);
        EditText field = search.findViewById(R.id.activity_search_field);
        RecyclerView results = Browse.list(search, R.id.activity_search_result);

        // Starts this search through the keyboard's search action; the later ones use the button.
        field.setText("habits");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for any result, then demands exactly one, so a wrong match would still fail.
        TestServer.waitUntil(() -> Browse.count(results) > 0);
        assertEquals(1, Browse.count(results));
        assertEquals("The Small Habits Book", ((TextView) Browse.row(results, 0)
                .findViewById(R.id.vh_curated_article_title)).getText().toString());
        Browse.row(results, 0).performClick();
        Intent reader = Browse.started(search);
        assertEquals(ReaderNPlayerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, ((Article) reader.getSerializableExtra("article_extra")).getId());

        field.setText("qwertyzz");
        search.findViewById(R.id.activity_search_btn).performClick();
        // The earlier result has to be cleared, not kept, when a search finds nothing.
        TestServer.waitUntil(() -> Browse.count(results) == 0);

        // "notes" matches 21 articles: the first page shows 20, the bottom of the list loads the rest.
        field.setText("notes");
        // Entered after the empty search, so the first page of 20 is the first thing shown.
        search.findViewById(R.id.activity_search_btn).performClick();
        TestServer.waitUntil(() -> Browse.count(results) > 0);
        assertEquals(20, Browse.count(results));
        Browse.scrollToBottom(results);
        TestServer.waitUntil(() -> Browse.count(results) == 21);
    }
}
