/*
 * Shows one curated item passed in the intent under "curated_extra", with its cover in a
 * collapsing toolbar, its name as the title and its description. Below these comes its list of
 * articles, fetched in one request with no paging. The activity finishes at once when the extra is
 * missing. It goes to onSessionOut when the stored user has no positive id or no session id.
 * Pull-to-refresh and the offline retry snack both rerun loadArticles, and each response replaces
 * the adapter's article list. Tapping an article opens the reader with it.
 */
package com.alvonor.alvonor.activities;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.offline.CuratedArticleAdapter;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.CuratedItem;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DisplayUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CuratedItemDetailActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, ItemClickCallback {

    private CuratedItem curatedItem;

    private User user = null;

    private ImageView coverImage;
    private YeTextView descriptionView;

    private SwipeRefreshLayout refreshLayout;
    private CuratedArticleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curated_item_detail);

        // With no extras there is no item to show, so the screen closes before any view setup.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }

        curatedItem = (CuratedItem) getIntent().getExtras().getSerializable("curated_extra");

        if (curatedItem == null) {
            finish();
            return;
        }

        user = AccountPrefs.getUser(getApplicationContext());
        // A stricter check than the other list screens: the id must be positive and the session id
        // non-empty, since both go into the request.
        if(user == null || user.getId() <= 0 || TextUtils.isEmpty(user.getSessionId())) {
            onSessionOut();
            return;
        }

        Toolbar actionBar = findViewById(R.id.activity_curated_detail_toolbar);
        getDelegate().setSupportActionBar(actionBar);

        // adjust cover to fit action bar
        coverImage = findViewById(R.id.activity_curated_detail_img);
        // The cast requires the cover image's parent to be a CollapsingToolbarLayout.
        CollapsingToolbarLayout.LayoutParams params =(CollapsingToolbarLayout.LayoutParams) coverImage.getLayoutParams();


        // Resolves the theme's actionBarSize attribute in pixels, giving -1 when it is not set.
        // The TypedArray must be recycled after use.
        TypedArray styledAttributes = this.obtainStyledAttributes(
                new int[] { R.attr.actionBarSize });
        int actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();

        // The cover's bottom margin is the action bar height plus 15dp, so the toolbar does not
        // cover the lower part of the image. For example, an actionBarSize of 168 px gives 168
        // plus the pixel value that dpToPx returns for 15.
        params.bottomMargin = actionBarSize + DisplayUtils.dpToPx(15, this);
        coverImage.setLayoutParams(params);

        descriptionView = findViewById(R.id.activity_curated_detail_desc);

        RecyclerView articleList = findViewById(R.id.activity_curated_detail_articles);
        articleList.setLayoutManager(new LinearLayoutManager(this));
        articleList.setNestedScrollingEnabled(false);

        adapter = new CuratedArticleAdapter(this);
        articleList.setAdapter(adapter);

        refreshLayout = findViewById(R.id.activity_curated_detail_refresh);
        refreshLayout.setOnRefreshListener(this);

        // The up arrow enabled here is handled in onOptionsItemSelected, which closes the screen.
        if (getDelegate().getSupportActionBar() != null) {
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
            getDelegate().getSupportActionBar().setTitle(curatedItem.getName());
        }

        // The cover is fetched from the item's upload URL and resized to 800 by 600. The
        // placeholder shows until the image loads, and no completion callback is passed.
        Picasso.get().load(ApiUtils.buildUploadUrl(curatedItem.getImage()))
                .resize(800, 600).placeholder(R.drawable.i_placeholder).into(coverImage, null);

        // The description is set once from the intent extra and is not reloaded on refresh.
        descriptionView.setText(curatedItem.getDescription());

        loadArticles();
    }

    /**
     * Fetches the curated item's articles in one request, with no paging or in-flight guard.
     */
    private void loadArticles() {
        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            // The spinner may have been started by a pull gesture, so it is stopped before
            // offering a retry that calls this method again.
            refreshLayout.setRefreshing(false);

            showRetrySnack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadArticles();
                }
            });
            return;
        }

        refreshLayout.setRefreshing(true);

        // Both the user id and the curated item id are sent as strings.
        RetrofitClient.getInstance().api
                .getArticlesOfCuratedList(String.valueOf(user.getId()), user.getSessionId(), String.valueOf(curatedItem.getId()))
                .enqueue(new Callback<ApiResponse<List<Article>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<Article>>> call, Response<ApiResponse<List<Article>>> response) {
                        // The spinner is cleared before the response is checked, so every outcome
                        // ends with it stopped.
                        refreshLayout.setRefreshing(false);

                        if (!response.isSuccessful() || response.body() == null) {
                            showErrorSnack(R.string.something_went_wrong);
                            return;
                        }

                        ApiUtils.dispatch(response.body(), new ApiCallback() {
                            @Override
                            public void onError() {
                                showErrorSnack(R.string.something_went_wrong);
                            }

                            @Override
                            public void onClientError(Object o) {
                                ApiResponse<Void> error = (ApiResponse<Void>) o;
                                showSnack(null, error.getErrorMessage(), true);
                            }

                            @Override
                            public void onSuccess(Object o) {
                                ApiResponse<List<Article>> data = (ApiResponse<List<Article>>) o;
                                // Every successful load replaces the whole list, so a refresh
                                // shows the server's current set.
                                adapter.setArticles(data.getData());
                            }

                            @Override
                            public void onUnauthorized() {
                                onSessionOut();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<List<Article>>> call, Throwable t) {
                        refreshLayout.setRefreshing(false);
                        showErrorSnack(R.string.something_went_wrong);
                    }
                });
    }


    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate.
        if (!isFinishing() && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int groupPos, int position, Object clicked) {
        // Opens ReaderNPlayerActivity with the tapped article under "article_extra", the same key
        // the articles grid uses.
        Article article = (Article) clicked;

        Bundle bundle = new Bundle();
        bundle.putSerializable("article_extra", article);

        AppUtils.launchActivityForResultWithExtras(this, ReaderNPlayerActivity.class, bundle);
    }

    @Override
    public boolean onItemLongClick(int section, int position, Object item) {
        return false;
    }

    /**
     * A refresh simply reruns the full fetch.
     */
    @Override
    public void onRefresh() {
        loadArticles();
    }
}
