/*
 * Lists the articles of a curated collection; each row shows the title, subtitle, author and a
 * cover image. Taps and long presses go to the ItemClickCallback with the article at that
 * position. setArticles replaces the list and rebinds every row.
 */
package com.alvonor.alvonor.offline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.Article;

import java.util.List;

public final class CuratedArticleAdapter extends RecyclerView.Adapter {

    /**
     * Assigning this field directly skips notifyDataSetChanged, so the rows stay stale until the
     * next refresh.
     */
    public List<Article> articles;
    private ItemClickCallback<Article> callback;

    public CuratedArticleAdapter(ItemClickCallback<Article> callback) {
        this.callback = callback;
    }

    private void onItemClick(int position, View view) {
        if (callback != null) {
            // The position captured at bind time indexes the current list; setArticles rebinds
            // every row, which keeps positions in step.
            callback.onItemClick(position, 0, articles.get(position));
        }
    }

    private boolean onItemLongClick(int position, View view) {
        if (callback != null) {
            // The return value tells the view whether the long press was consumed. Returning false
            // without a callback lets default handling continue.
            return callback.onItemLongClick(position, 0, articles.get(position));
        }
        return false;
    }

    @Override
    public final int getItemCount() {
        if (articles == null) return 0;
        return articles.size();
    }

    public final void setArticles(List<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_curated_article, viewGroup, false);
        return new CuratedArticleViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CuratedArticleViewHolder articleViewHolder = (CuratedArticleViewHolder)holder;
        articleViewHolder.itemView.setOnClickListener(v -> onItemClick(position, v));
        articleViewHolder.itemView.setOnLongClickListener(view -> onItemLongClick(position, view));
        Article article = articles.get(position);
        // A null entry skips this block, so the recycled holder keeps whatever it displayed last.
        if (article != null) {
            articleViewHolder.title.setText(article.getTitle());
            articleViewHolder.desc.setText(article.getSubTitle());
            articleViewHolder.author.setText(article.getAuthor());
            // resize decodes the image at a fixed 440 by 330 pixels, a 4:3 ratio, whatever the
            // view size.
            Picasso.get()
                    .load(ApiUtils.buildUploadUrl(article.getImage()))
                    .placeholder(R.drawable.ic_placeholder)
                    .resize(440, 330)
                    .into(articleViewHolder.image, null);
        }
    }

    final class CuratedArticleViewHolder extends RecyclerView.ViewHolder {

        YeTextView title;
        YeTextView desc;
        YeTextView author;
        ImageView image;

        /**
         * Looks up the four row views once, so binding does no view searches.
         */
        CuratedArticleViewHolder(View pV) {
            super(pV);
            author = pV.findViewById(R.id.vh_curated_article_auther);
            desc = pV.findViewById(R.id.vh_curated_article_desc);
            title = pV.findViewById(R.id.vh_curated_article_title);
            image = pV.findViewById(R.id.vh_curated_article_img);
        }
    }
}
