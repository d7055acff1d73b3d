/*
 * Pages through one article. Position 0 is an ArticleDetailFragment, and each later position is a
 * ReaderFragment for the chapter at position - 1. Each ReaderFragment created is also added to
 * callbacks as a ReaderCallBack. saveArticle writes the article and its chapters to Realm in an
 * asynchronous transaction.
 */
package com.alvonor.alvonor.adapters.pager;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.alvonor.alvonor.fragments.ArticleDetailFragment;
import com.alvonor.alvonor.fragments.ReaderFragment;
import com.alvonor.alvonor.interfaces.reader.ReaderCallBack;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public final class ChapterPagerAdapter extends FragmentPagerAdapter {

    /**
     * Stays null until setChapters is called, and until then the pager shows only the detail page.
     */
    public List<Chapter> chapters;
    Article article;
    /**
     * Grows by one each time getItem creates a reader page, and nothing here ever removes entries.
     */
    public List<ReaderCallBack> callbacks;

    public ChapterPagerAdapter(FragmentManager fm, Article article) {
        super(fm);

        this.article = article;
        callbacks = new ArrayList<>();
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, an article with 3 chapters gives 1 + 3 = 4 pages, and a null chapter list
        // gives just the detail page.
        return (article == null ? 0 : 1) + (chapters != null ? chapters.size() : 0);
    }

    @Override
    public Fragment getItem(int position) {
        // The detail page gets no arguments.
        if (position == 0)
            return new ArticleDetailFragment();

        ReaderFragment readerFragment = new ReaderFragment();

        callbacks.add(readerFragment);

        Bundle bundle = new Bundle();

        bundle.putSerializable("chapter_extra", chapters.get(position - 1));

        // Marks the final page; with 4 pages, position 3 holds chapter index 2 and is flagged
        // "Last".
        if (position == getCount() - 1)
            bundle.putBoolean("Last", true);


        readerFragment.setArguments(bundle);

        return readerFragment;
    }

    /**
     * Only sets favourite to true and never clears it. The clickListener runs with a null view
     * after a successful save, and only when favourite is true.
     */
    public void saveArticle(final boolean favourite, final View.OnClickListener clickListener) {
        if (favourite)
            article.setFavourite(true);

        Realm.getDefaultInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // copyToRealmOrUpdate inserts each object or overwrites the stored copy that has
                // the same primary key.
                realm.copyToRealmOrUpdate(article);
                realm.copyToRealmOrUpdate(chapters);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if(clickListener != null && favourite)
                    clickListener.onClick(null);
            }
        });

    }
}
