/*
 * Shows the signed-in user's curated items in a two-column grid, fetched from the API in pages of
 * 20. A page is requested on start, when the list is scrolled to its bottom edge, and after a
 * pull-to-refresh, which resets paging first. The refresh spinner doubles as the flag for a
 * request in flight. pageIndex and pageCount hold the paging state that these paths share. Tapping
 * an item opens its detail screen with the item passed as a serialized extra.
 */
package com.alvonor.alvonor.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.offline.CuratedItemAdapter;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.CuratedItem;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CuratedListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, ItemClickCallback {

    private SwipeRefreshLayout refreshLayout;
    private CuratedItemAdapter adapter;
    private User user;
    /**
     * pageIndex is the last page shown, with -1 meaning none yet. pageCount is the total the
     * server last reported, and it starts at 1 so the first loadItems passes its guard, since 1 <=
     * -1 + 1 is false.
     */
    private long pageIndex = -1, pageCount = 1;

    @Override
    public void onItemClick(int section, int position, Object item) {
        CuratedItem curatedItem = (CuratedItem) item;
        Bundle bundle = new Bundle();
        bundle.putSerializable("curated_extra", curatedItem);

        AppUtils.launchActivityForResultWithExtras(this, CuratedItemDetailActivity.class, bundle);
    }

    @Override
    public boolean onItemLongClick(int section, int position, Object item) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curated);
        user = AccountPrefs.getUser(getApplicationContext());

        // Without a user id above zero and a session id no API call can be made, so the screen
        // hands off to onSessionOut and returns before any views or listeners are set up.
        if (user == null || user.getId() <= 0 || user.getSessionId() == null) {
            onSessionOut();
            return;
        }

        refreshLayout = findViewById(R.id.activity_curated_refresh);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView list = findViewById(R.id.activity_curated_list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // reaching the bottom loads the next page
                if (!recyclerView.canScrollVertically(1))
                    loadItems();
                else if (!recyclerView.canScrollVertically(-1)) {

                }
            }
        });

        adapter = new CuratedItemAdapter(this);
        list.setAdapter(adapter);

        findViewById(R.id.activity_curated_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishing())
                    finish();
            }
        });

        loadItems();
    }

    @Override
    public void onRefresh() {
        // The swipe gesture turns the spinner on by itself, and loadItems treats a spinning
        // indicator as a request in flight, so it must be cleared first or the reload would be
        // skipped.
        refreshLayout.setRefreshing(false);
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            // Back to the starting state, so the next response replaces the list instead of
            // appending to it.
            pageIndex = -1;
            pageCount = 1;
            loadItems();
        } else
            showNetworkErrorSnack();
    }

    final void loadItems() {
        if (isFinishing())
            return;

        if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
            refreshLayout.setRefreshing(false);
            showRetrySnack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadItems();
                }
            });
            return;
        }

        // every page has already been loaded, or a page is still loading
        if (pageCount <= pageIndex + 1 || refreshLayout.isRefreshing())
            return;

        // Turning the spinner on blocks overlapping calls from further scroll events. For example,
        // with pageCount 3 the pages 0, 1 and 2 are requested in turn; after page 2 pageIndex is
        // 2, and 3 <= 2 + 1 stops further requests.
        refreshLayout.setRefreshing(true);

        // Requests page pageIndex + 1 with a page size of 20, sending the stored user id as a
        // string and the session id.
        RetrofitClient.getInstance().api.getAllCuratedList(String.valueOf(user.getId()), user.getSessionId(), pageIndex + 1, 20).enqueue(new Callback<ApiResponse<List<CuratedItem>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<CuratedItem>>> call, Response<ApiResponse<List<CuratedItem>>> response) {
                // Cleared before any branch, so a later scroll or refresh can load again whatever
                // this outcome was.
                refreshLayout.setRefreshing(false);
                if (response != null && response.raw().isSuccessful() && response.body() != null) {
                    ApiUtils.dispatch(response.body(), new ApiCallback() {
                        @Override
                        public void onError() {
                            showErrorSnack(R.string.something_went_wrong);
                        }

                        @Override
                        public void onUnauthorized() {
                            onSessionOut();
                        }

                        @Override
                        public final void onSuccess(Object data) {
                            ApiResponse<List<CuratedItem>> listApiResponse = (ApiResponse<List<CuratedItem>>) data;
                            // the first page replaces the list, later pages are appended
                            if (pageIndex == -1) adapter.setItems(listApiResponse.getData());
                            else adapter.addItems(listApiResponse.getData());
                            // pageIndex is advanced only after the replace-or-append choice above
                            // has read it, and only on success, so a failed page is requested
                            // again on the next scroll.
                            pageCount = listApiResponse.getPageCount();
                            pageIndex++;
                        }

                        @Override
                        public void onClientError(Object data) {
                            ApiResponse<List<CuratedItem>> listApiResponse = (ApiResponse<List<CuratedItem>>) data;
                            showSnack(null, listApiResponse.getErrorMessage(), true);
                        }
                    });
                } else
                    showErrorSnack(R.string.something_went_wrong);
            }

            @Override
            public void onFailure(Call<ApiResponse<List<CuratedItem>>> call, Throwable t) {
                // Paging state is left untouched here, so scrolling or refreshing retries the same
                // page.
                refreshLayout.setRefreshing(false);
                showErrorSnack(R.string.something_went_wrong);
            }
        });
    }
}
