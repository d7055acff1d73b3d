/*
 * Shows the user's stored highlights from the default Realm. Each row shows the highlight text and
 * the titles of its article and chapter, looked up by id when the row is bound. setFilter reloads
 * the list: a blank query shows every highlight, and any other query shows exact matches on the
 * highlight text or the creation date. A tap hands the callback a detached copy of the highlight.
 */
package com.alvonor.alvonor.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.Reader.Highlight;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;

import io.realm.Realm;

import java.util.List;

public final class HighlightAdapter extends RecyclerView.Adapter {
    /**
     * Holds live Realm results. They reflect database changes, but the adapter only calls
     * notifyDataSetChanged from setFilter.
     */
    List<Highlight> highlights;
    ItemClickCallback<Highlight> callback;

    public HighlightAdapter(ItemClickCallback<Highlight> callback) {
        this.callback = callback;
        // Loads all highlights at once, so the adapter has data before it is attached. This needs
        // the default Realm configuration set by the app class.
        setFilter(null);
    }

    public final void setFilter(String query) {
        if (query == null || query.trim().isEmpty()) {
            highlights = Realm.getDefaultInstance().where(Highlight.class).findAll();
        } else {
            // equalTo is an exact match, so "note" does not find "my note". The query string is
            // compared as a String against both fields.
            highlights = Realm.getDefaultInstance().where(Highlight.class)
                    .equalTo("highlight", query)
                    .or()
                    .equalTo("createdDate", query)
                    .findAll();
        }
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        if (highlights == null) return 0;
        return highlights.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_highlights, viewGroup, false);
        return new HighlightViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        HighlightViewHolder highlightViewHolder = (HighlightViewHolder)holder;
        Highlight highlight = highlights.get(position);

        highlightViewHolder.text.setText(highlight.getHighlight());

        // These lookups run on every bind. A missing article or chapter shows a fixed placeholder
        // title instead of failing.
        Article article = Realm.getDefaultInstance()
                .where(Article.class)
                .equalTo("id", highlight.getArticleId())
                .findFirst();

        if (article == null) {
            highlightViewHolder.articleTitle.setText("unknown Article");
        } else {
            highlightViewHolder.articleTitle.setText(article.getTitle());
        }

        Chapter chapter = Realm.getDefaultInstance()
                .where(Chapter.class)
                .equalTo("id", highlight.getChapterId())
                .findFirst();

        if (chapter == null) {
            highlightViewHolder.chapterTitle.setText("unknown Chapter");
        } else {
            highlightViewHolder.chapterTitle.setText(chapter.getTitle());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (callback != null)
                    callback.onItemClick(0, 0, Realm.getDefaultInstance().copyFromRealm(highlights.get(position)));
            }
        });
    }

    final class HighlightViewHolder extends RecyclerView.ViewHolder {

        YeTextView articleTitle;
        YeTextView chapterTitle;
        YeTextView text;

        /**
         * Looks up the three text views once per holder.
         */
        HighlightViewHolder(View pV) {
            super(pV);
            articleTitle = pV.findViewById(R.id.vh_highlight_article_title);
            chapterTitle = pV.findViewById(R.id.vh_highlight_chapter_title);
            text = pV.findViewById(R.id.vh_highlight_txt);
        }
    }
}
