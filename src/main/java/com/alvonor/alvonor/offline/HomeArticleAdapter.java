/*
 * Shows article cards on the home screen and can turn the first card into an advertisement that
 * opens the payment screen. setData supplies articles and ads together. The ad appears only at
 * position 0, only when showAds is on and at least one ad exists. It takes the place of the first
 * article rather than being added before it, so that article is not shown. Because holders are
 * recycled, bind sets the visibility of both the ad views and the article views on every call.
 */
package com.alvonor.alvonor.offline;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.Advertise;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.payment.PaymentActivity;

import java.util.List;

public final class HomeArticleAdapter extends RecyclerView.Adapter {

    ItemClickCallback<Article> callback;
    int itemWidth;
    List<Advertise> ads;
    /**
     * Assigning this field directly skips notifyDataSetChanged; setData refreshes the rows.
     */
    public List<Article> articles = null;
    Context context;
    /**
     * Changing this after binding takes effect only when rows are rebound.
     */
    public boolean showAds = false;

    /**
     * width is a card width in pixels; 0 means match the parent.
     */
    public HomeArticleAdapter(ItemClickCallback<Article> callback, int width, boolean showAds, Context context) {
        this.callback = callback;
        itemWidth = width;
        this.showAds = showAds;
        this.context = context;
    }

    public HomeArticleAdapter(ItemClickCallback<Article> callback, Context context) {
        this.callback = callback;
        itemWidth = 0;
        showAds = false;
        this.context = context;
    }

    /**
     * Ads may be null or empty; row 0 then shows its article like every other row.
     */
    public final void setData(List<Article> articles, List<Advertise> ads) {
        this.articles = articles;
        this.ads = ads;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        if (articles == null) return 0;
        return articles.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vh_new_article_home, viewGroup, false);
        return new HomeArticleViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((HomeArticleViewHolder)holder).bind(articles.get(position), position);
    }

    final class HomeArticleViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;

        private YeTextView descView;
        private YeTextView titleView;
        private YeTextView authorView;

        private MaterialButton adButton;
        private YeTextView adTitleView;

        HomeArticleViewHolder(View pV) {
            super(pV);
            if (itemWidth != 0)
                pV.getLayoutParams().width = itemWidth;
            else
                pV.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            image = pV.findViewById(R.id.vh_new_article_img);
            descView = pV.findViewById(R.id.vh_new_article_desc);
            titleView = pV.findViewById(R.id.vh_new_article_title);
            authorView = pV.findViewById(R.id.vh_new_article_author_name);

            adButton = pV.findViewById(R.id.vh_new_article_ad_button);
            adTitleView = pV.findViewById(R.id.vh_new_article_ad_title);
        }

        final void bind(final Article article, final int position) {
            // Only the first ad is used. Example: with showAds on, 3 ads and 5 articles, there are
            // 5 rows; row 0 shows ads.get(0), and rows 1 to 4 show articles 1 to 4.
            if (position == 0 && showAds) {
                if (ads != null && ads.size() > 0) {
                    Advertise advertise = ads.get(0);
                    String url = ApiUtils.buildUploadUrl(advertise.getFilePath());
                    Picasso.get()
                            .load(url)
                            .placeholder(R.drawable.ic_placeholder)
                            .fit()
                            .centerCrop()
                            .into(image, null);

                    // The article views are hidden because this holder may have shown an article
                    // before.
                    titleView.setVisibility(View.GONE);
                    authorView.setVisibility(View.GONE);
                    descView.setVisibility(View.GONE);

                    adTitleView.setVisibility(View.VISIBLE);
                    // Renders the ad description as HTML markup rather than plain text.
                    adTitleView.setText(Html.fromHtml(advertise.getDes()));
                    adButton.setVisibility(View.VISIBLE);
                    adButton.setOnClickListener(this::openPayment);
                    // A no-op listener replaces any article listener left from an earlier bind;
                    // without it, tapping the ad card would open that old article.
                    itemView.setOnClickListener(this::ignoreClick);
                    // Returning here skips the article binding below.
                    return;
                }
            }

            String url = ApiUtils.buildUploadUrl(article.getImage());
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.ic_placeholder)
                    .fit()
                    .centerCrop()
                    .into(image, null);

            // The ad views are hidden for recycled holders. The button keeps its old listener, but
            // it is not visible.
            adTitleView.setVisibility(View.GONE);
            adButton.setVisibility(View.GONE);

            titleView.setVisibility(View.VISIBLE);
            authorView.setVisibility(View.VISIBLE);
            descView.setVisibility(View.VISIBLE);

            String authorName = article.getAuthor();
            String mainTitle = article.getTitle();
            String subTitle = article.getSubTitle();

            authorView.setText(authorName);
            titleView.setText(mainTitle);
            descView.setText(subTitle);

            // The listener is re-set on each bind so the click reports this row's article and
            // position.
            itemView.setOnClickListener(view -> onArticleClick(position, article, view));

        }

        // Clicks on the ad card itself are ignored; only the button opens payment.
        private void ignoreClick(View view) {

        }

        private void openPayment(View view) {
            // The constructor's context should be an Activity, because starting an activity from a
            // non-Activity context without FLAG_ACTIVITY_NEW_TASK throws.
            context.startActivity(new Intent(context, PaymentActivity.class));
        }

        private void onArticleClick(int position, Article article, View view) {
            // The view type argument is always 0 here.
            if (callback != null)
                callback.onItemClick(position, 0, article);
        }
    }
}
