/*
 * Lists article categories in a vertical list, loading 20 at a time as the user scrolls to the
 * bottom. Paging follows the same scheme as the articles grid. pageOffset is -1 before any page
 * loads and advances only after a successful response, and pageCount comes from the server. The
 * refresh spinner doubles as the in-flight flag. The first page goes to setCategories and later
 * pages to addCategories, while pull-to-refresh resets both counters. Tapping a category opens
 * ArticlesActivity with it under "category_extra", which that screen uses to filter its list and
 * set its title.
 */
package com.alvonor.alvonor.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.offline.CategoryAdapter;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.ArticleCategory;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, ItemClickCallback {

    private User user;

    private SwipeRefreshLayout refreshLayout;
    private CategoryAdapter adapter;

    /**
     * pageOffset is an int and pageCount a long, so the guard's comparison widens the int.
     */
    private int pageOffset = -1;
    private long pageCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_catgories);

        // Every request needs the user's id and session id; without a stored user the screen goes
        // to onSessionOut before any views are set up.
        user = AccountPrefs.getUser(getApplicationContext());
        if (user == null) {
            onSessionOut();
            return;
        }

        findViewById(R.id.activity_categories_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing())
                    finish();
            }
        });

        refreshLayout = findViewById(R.id.activity_categories_refresh);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView categoryList = findViewById(R.id.activity_categories_list);
        categoryList.setLayoutManager(new LinearLayoutManager(this));

        adapter = new CategoryAdapter(this);
        categoryList.setAdapter(adapter);

        categoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When the list can no longer scroll down, the next page is requested; the guard
                // in loadCategories drops calls past the last page or during a running request.
                if (!recyclerView.canScrollVertically(1))
                    loadCategories();
                else if (!recyclerView.canScrollVertically(-1));
            }
        });

        loadCategories();
    }

    @Override
    public void onItemClick(int columnPosition, int rowPosition, Object clicked) {
        ArticleCategory category = (ArticleCategory) clicked;

        // Casting null gives null, so this check on the raw item also covers the cast category.
        if (clicked != null) {
            Bundle bundle = new Bundle();
            // ArticlesActivity reads the category back under this same key.
            bundle.putSerializable("category_extra", category);

            AppUtils.launchActivityForResultWithExtras(this, ArticlesActivity.class, bundle);
        }
    }

    @Override
    public boolean onItemLongClick(int section, int position, Object item) {
        return false;
    }

    final void loadCategories() {
        // No request is started for a screen that is already closing.
        if (isFinishing())
            return;

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            // Clearing the spinner when offline keeps the isRefreshing guard from blocking a later
            // attempt.
            refreshLayout.setRefreshing(false);
            showNetworkErrorSnack();
            return;
        }

        // Stops once the last page has been fetched, or while a page is still loading. For
        // example, pageCount 2 and pageOffset 1 gives 2 >= 2, so it returns.
        if (pageOffset + 1 >= pageCount || refreshLayout.isRefreshing())
            return;

        // Set before enqueueing so that scroll events during the request are rejected by the guard
        // above.
        refreshLayout.setRefreshing(true);

        RetrofitClient.getInstance().api
                .getArticleCategories(user.getId(), user.getSessionId(), pageOffset + 1, 20)
                .enqueue(new Callback<ApiResponse<List<ArticleCategory>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<List<ArticleCategory>>> call, Response<ApiResponse<List<ArticleCategory>>> response) {
                        // Cleared on every response so that the next page is not blocked, even
                        // when the body turns out to be an error.
                        refreshLayout.setRefreshing(false);

                        if (response == null || !response.isSuccessful() || response.body() == null) {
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
                                ApiResponse<List<ArticleCategory>> data = (ApiResponse<List<ArticleCategory>>) o;

                                // A pageOffset of -1 means this is the first page, either on start
                                // or after a refresh, so it replaces the list; any later page is
                                // appended.
                                if (pageOffset == -1)
                                    adapter.setCategories(data.getData());
                                else adapter.addCategories(data.getData());

                                // On a failed response this is never reached, so the same page
                                // index is retried later; for example, with a pageCount of 2,
                                // pages 0 and 1 load and then loading stops.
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
                    public void onFailure(Call<ApiResponse<List<ArticleCategory>>> call, Throwable t) {
                        refreshLayout.setRefreshing(false);
                        showErrorSnack(R.string.something_went_wrong);
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Clears the swipe spinner first, because loadCategories returns early while
        // isRefreshing() is true.
        refreshLayout.setRefreshing(false);

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            showNetworkErrorSnack();
            return;
        }

        // Resetting the counters makes the next response replace the list starting from page 0.
        pageOffset = -1;
        pageCount = 1;
        loadCategories();
    }


}
