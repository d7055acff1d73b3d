/*
 * Shows a two-column grid of articles for the category passed in the launching intent or, when
 * there is none, under the title "Newly Added". loadArticles asks the API for 20 articles at page
 * index pageOffset + 1. Its success handler replaces the adapter's data for the first page and
 * appends later pages, then moves pageOffset on and stores the server's page count. Scrolling to
 * the bottom of the grid asks for the next page, and pull-to-refresh resets both counters so the
 * next load starts again from page zero. Tapping an article opens the reader directly for
 * subscribed users; for other users it first shows the interstitial ad when one is loaded.
 */
package com.alvonor.alvonor.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.offline.HomeArticleAdapter;
import com.alvonor.alvonor.customUi.YeAutoFitTextView;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.ArticleCategory;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArticlesActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, ItemClickCallback {

    /**
     * Each API call sends this user's id and session id; onItemClick reads it again from
     * AccountPrefs on every tap.
     */
    private User user;

    private YeAutoFitTextView titleView;
    private SwipeRefreshLayout refreshLayout;
    private HomeArticleAdapter adapter;

    /**
     * Stays null when the intent carries no category, and then a null category id is sent, so the
     * list is not filtered.
     */
    private ArticleCategory category = null;
    /**
     * pageOffset -1 means no page has loaded yet, and pageCount 1 lets the first load pass the
     * guard in loadArticles (-1 + 1 = 0, and 0 < 1).
     */
    private long pageOffset = -1, pageCount = 1;
    /**
     * Loaded once in onCreate, then loaded again after each tap by a user who is not subscribed.
     */
    InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_articles);

        // These ad calls run before the user check below, so they happen even when the activity
        // then goes to onSessionOut.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);




        // The category extra is optional; without extras the screen lists newly added articles.
        if (getIntent().getExtras() != null)
            category = (ArticleCategory) getIntent().getExtras().getSerializable("category_extra");

        user = AccountPrefs.getUser(getApplicationContext());

        // Returning early skips all view setup, so refreshLayout and adapter are never assigned on
        // this path.
        if (user == null) {
            onSessionOut();
            return;
        }

        titleView = findViewById(R.id.activity_articles_title);

        if (category == null)
            titleView.setText("Newly Added");
        else titleView.setText(category.getName());

        findViewById(R.id.activity_articles_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isFinishing check stops finish from being called again on an activity that
                // is already closing.
                if (!isFinishing())
                    finish();
            }
        });

        refreshLayout = findViewById(R.id.activity_articles_refresh);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView articleList = findViewById(R.id.activity_articles_list);
        articleList.setLayoutManager(new GridLayoutManager(this, 2));

        adapter = new HomeArticleAdapter(this, this);
        articleList.setAdapter(adapter);

        articleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the grid cannot move further down, so each
                // scroll state change at the bottom asks for the next page. The guard in
                // loadArticles drops calls made after the last page or while a request is still
                // running.
                if (!recyclerView.canScrollVertically(1))
                    loadArticles();
                else if (!recyclerView.canScrollVertically(-1));
            }
        });

        // pageOffset is still -1 here, so this first call fetches page 0.
        loadArticles();
    }

    @Override
    public void onItemClick(int columnPosition, int rowPosition, Object clicked) {
        // A null item passes the cast and is then ignored by the check below.
        final Article article = (Article) clicked;

        if (article != null) {


            // Reading the user again on every tap means a subscription saved to AccountPrefs after
            // onCreate takes effect without restarting the screen.
            user = AccountPrefs.getUser(getBaseContext());
            if (SubscriptionUtils.isSubscribed(user)) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("article_extra", article);

                AppUtils.launchActivityForResultWithExtras(this, ReaderNPlayerActivity.class, bundle);

            } else {


                // When no ad is ready, the reader opens at once and a new ad is requested so a
                // later tap may get one.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();

                    // The listener opens the reader only when the ad is dismissed, then asks for a
                    // fresh ad for the next tap by a user who is not subscribed.
                    interstitialAd.setAdListener(new AdListener() {

                        @Override
                        public void onAdClosed() {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("article_extra", article);
                            super.onAdClosed();
                            AppUtils.launchActivityForResultWithExtras(ArticlesActivity.this, ReaderNPlayerActivity.class, bundle);
                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);

                        }
                    });

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("article_extra", article);
                    AppUtils.launchActivityForResultWithExtras(this, ReaderNPlayerActivity.class, bundle);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);



                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(int section, int position, Object item) {
        // Long presses are not handled here.
        return false;
    }

    /**
     * The network check comes before the paging guard, so the offline message appears even when
     * there would be nothing left to load.
     */
    final void loadArticles() {
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            showTitledMessage(R.string.network_error, R.string.network_error_msg);
            return;
        }

        // Stops once the last page has been fetched, or while a page is still loading. For
        // example, pageCount 3 and pageOffset 2 gives 3 >= 3, so it returns.
        if (pageOffset + 1 >= pageCount || refreshLayout.isRefreshing())
            return;

        // The spinner also marks a request in flight. Setting it before enqueueing makes any
        // scroll events during the request hit the isRefreshing guard.
        refreshLayout.setRefreshing(true);

        // Sends the page index, a page size of 20 and the category id as a string, or null for no
        // filter; for example, after page 0 has loaded, pageOffset is 0 and page 1 is requested.
        RetrofitClient.getInstance().api
                .getArticles(user.getId(), user.getSessionId(), pageOffset + 1,
                        20, category == null ? null : String.valueOf(category.getId()))
                .enqueue(new Callback<ApiResponse<List<Article>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<Article>>> call, Response<ApiResponse<List<Article>>> response) {
                        // The spinner is cleared first on every response, including error paths,
                        // so the next call to loadArticles is not blocked by the in-flight guard.
                        refreshLayout.setRefreshing(false);

                        if (response == null || !response.isSuccessful() || response.body() == null) {
                            showErrorMessage(R.string.something_went_wrong);
                            return;
                        }

                        // ApiUtils.dispatch is given the body along with handlers for error,
                        // client error, success and unauthorized outcomes.
                        ApiUtils.dispatch(response.body(), new ApiCallback() {
                            @Override
                            public void onError() {
                                showErrorMessage(R.string.something_went_wrong);
                            }

                            @Override
                            public void onClientError(Object o) {
                                ApiResponse<Void> error = (ApiResponse<Void>) o;
                                showSnack(null, error.getErrorMessage(), false);
                            }

                            @Override
                            public void onSuccess(Object o) {
                                ApiResponse<List<Article>> data = (ApiResponse<List<Article>>) o;

                                // pageOffset is -1 on the first load and after onRefresh, so the
                                // new page replaces whatever the grid showed.
                                if (pageOffset == -1)
                                    adapter.setData(data.getData(), null);
                                else {
                                    // append the next page to the articles already shown
                                    List<Article> newArticles = data.getData();
                                    // A null list means the adapter holds nothing yet, so it takes
                                    // the new list as it is; an empty later page leaves the grid
                                    // untouched.
                                    if (adapter.articles == null) {
                                        adapter.articles = newArticles;
                                        adapter.notifyDataSetChanged();
                                    } else if (!newArticles.isEmpty()) {
                                        adapter.articles.addAll(newArticles);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // pageOffset advances only on success, so a page that failed is
                                // asked for again with the same index on the next scroll to the
                                // bottom. For example, with a pageCount of 3, pages 0, 1 and 2
                                // load and then the guard stops further requests.
                                pageOffset++;
                                pageCount = data.getPageCount();
                            }

                            @Override
                            public void onUnauthorized() {
                                onSessionOut();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<Article>>> call, Throwable t) {
                        // A transport failure clears the spinner as well, so the same page can be
                        // requested again.
                        refreshLayout.setRefreshing(false);
                        showErrorMessage(R.string.something_went_wrong);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // The swipe gesture leaves the spinner on; clearing it here is needed, or isRefreshing()
        // would make loadArticles return without loading anything.
        refreshLayout.setRefreshing(false);

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            showTitledMessage(R.string.network_error,
                    R.string.network_error_msg);
            return;
        }

        // Resetting both counters makes the next load fetch page 0 and replace the list rather
        // than append to it.
        pageOffset = -1;
        pageCount = 1;
        loadArticles();
    }
}
