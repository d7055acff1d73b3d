/*
 * Searches articles by free text and lists the results page by page, loading the next page when
 * the list can no longer scroll down. The IME search action and the search button both store the
 * trimmed query and reset paging to currentPage -1 and pageCount 1 before calling search. The
 * scroll listener calls search with the stored query to fetch page currentPage + 1. Each request
 * asks for 20 items with the stored user's id and session, and the success handler either replaces
 * or appends the adapter's list, advances currentPage and takes the server's page count. Tapping a
 * result opens it in ReaderNPlayerActivity.
 */
package com.alvonor.alvonor.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.offline.CuratedArticleAdapter;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DialogHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends BaseActivity implements View.OnClickListener, ItemClickCallback {
    /**
     * Read once in onCreate; its id and session id go with every search request.
     */
    private User user;
    private Dialog loadingDialog;
    private CuratedArticleAdapter adapter;
    /**
     * Zero-based index of the last page loaded for the current query. The value -1 means nothing
     * has been loaded yet, so the next request asks for page 0.
     */
    private int currentPage = -1;
    /**
     * Total pages reported by the server. It starts at 1 so that the first request passes the
     * currentPage + 1 < pageCount check (0 < 1).
     */
    private long pageCount = 1;
    /**
     * The last submitted query. Scroll-triggered loads reuse it, so text typed but not submitted
     * does not affect later pages.
     */
    private String query = "";
    private EditText searchField;

    @Override
    public void onItemClick(int position, int actionType, Object data) {
        // The adapter is expected to pass an Article here; any other type would throw
        // ClassCastException at this cast.
        Article article = (Article) data;
        if (!isFinishing() && article != null) {
            Bundle b = new Bundle();
            b.putSerializable("article_extra", article);
            AppUtils.launchActivityForResultWithExtras(SearchActivity.this, ReaderNPlayerActivity.class, b);
        }
    }

    @Override
    public boolean onItemLongClick(int position, int actionType, Object data) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        user = AccountPrefs.getUser(getApplicationContext());
        // A stored user must have a session id and a positive id. Otherwise the screen ends
        // through onSessionOut and nothing below is set up, which leaves loadingDialog, adapter
        // and searchField null.
        if (user == null || user.getSessionId() == null || user.getId() <= 0) {
            onSessionOut();
        } else {
            loadingDialog = DialogHelper.createDialog(SearchActivity.this);
            // Non-cancelable, so only dismissLoadingDialog hides it. The isShowing check in search
            // depends on that to stop overlapping requests.
            loadingDialog.setCancelable(false);
            RecyclerView result = findViewById(R.id.activity_search_result);
            result.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
            adapter = new CuratedArticleAdapter(this);
            result.setAdapter(adapter);
            result.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Hitting the bottom of the results asks for the next page.
                    if (!recyclerView.canScrollVertically(1)) search();
                }
            });
            searchField = findViewById(R.id.activity_search_field);
            searchField.setOnEditorActionListener(this::onEditorAction);
            findViewById(R.id.activity_search_btn).setOnClickListener(this);
            findViewById(R.id.activity_search_back_btn).setOnClickListener(this);
        }
    }

    /**
     * Called when an action is being performed.
     *
     * @param v       The view that was clicked.
     * @param actionId Identifier of the action.  This will be either the
     *                identifier you supplied, or {@link EditorInfo#IME_NULL
     *                EditorInfo.IME_NULL} if being called due to the enter key
     *                being pressed.
     * @param event   If triggered by an enter key, this is the event;
     *                otherwise, this is null.
     * @return Return true if you have consumed the action, else false.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is consumed. The enter key (IME_NULL) and other actions
        // return false and leave the default handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            query = searchField.getText().toString().trim();
            // Resetting to -1 makes search request page 0 and makes the success handler replace
            // the list rather than append to it.
            currentPage = -1;
            pageCount = 1;
            search();
            return true;
        }
        return false;
    }

    private void search() {
        // A blank query does nothing, so scrolling before any search has been submitted sends no
        // request.
        if (!isFinishing() && query != null && query.trim().length() > 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = getCurrentFocus();
            // When nothing has focus, a new View is created only so that getWindowToken has an
            // object to be called on.
            if (currentFocus == null) currentFocus = new View(SearchActivity.this);
            if (imm != null) imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            // no further page is asked for while one is still loading
            if (currentPage + 1 < pageCount && !loadingDialog.isShowing()) {
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    loadingDialog.show();
                    RetrofitClient.getInstance()
                            .api
                            .searchArticles(user.getId(), user.getSessionId(), currentPage + 1, 20, query)
                            .enqueue(new Callback<ApiResponse<List<Article>>>() {
                                @Override
                                public void onResponse(Call<ApiResponse<List<Article>>> call, Response<ApiResponse<List<Article>>> response) {
                                    // Dismissed first on every outcome so that the in-flight guard
                                    // in search is released whatever happens next.
                                    dismissLoadingDialog();
                                    if (response.body() == null || !response.raw().isSuccessful()) {
                                        showErrorSnack(R.string.something_went_wrong);
                                    } else {
                                        ApiUtils.dispatch(response.body(), new ApiCallback<ApiResponse<List<Article>>>() {
                                            @Override
                                            public void onSuccess(ApiResponse<List<Article>> response) {
                                                // Still -1 means this response is page 0 of a new
                                                // query, so it replaces whatever an earlier query
                                                // showed.
                                                if(currentPage == -1) {
                                                    adapter.setArticles(response.getData());
                                                } else {
                                                    // append the next page to the shown results
                                                    List<Article> data = response.getData();
                                                    if (adapter.articles == null) {
                                                        adapter.articles = data;
                                                        adapter.notifyDataSetChanged();
                                                    } else if (!data.isEmpty()) {
                                                        adapter.articles.addAll(data);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                                // currentPage only moves forward on success. After
                                                // an error or failure it stays the same, so the next
                                                // scroll asks for the same page again.
                                                currentPage++;
                                                // Refreshed from each response, so the stopping
                                                // point follows the server's latest count.
                                                pageCount = response.getPageCount();
                                            }

                                            @Override
                                            public void onError() {
                                                showErrorSnack(R.string.something_went_wrong);
                                            }

                                            @Override
                                            public void onClientError(ApiResponse<List<Article>> response) {
                                                showSnack(null, response.getErrorMessage(), false);
                                            }

                                            @Override
                                            public void onUnauthorized() {
                                                onSessionOut();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Call<ApiResponse<List<Article>>> call, Throwable t) {
                                    dismissLoadingDialog();
                                    showErrorSnack(R.string.something_went_wrong);
                                }
                            });
                } else {
                    // Without a network, no request is made and the paging state stays as it was.
                    showNetworkErrorSnack();
                }
            }
        }
    }

    private void dismissLoadingDialog() {
        // isDestroyed is only available from API 17, so older devices check isFinishing before
        // touching the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed() && loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        } else {
            if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_search_back_btn:
                if (!isFinishing()) finish();
                break;
            case R.id.activity_search_btn:
                // A blank box is ignored, leaving the current results and paging untouched.
                if (searchField.getText().toString().trim().length() > 0) {
                    currentPage = -1;
                    pageCount = 1;
                    query = searchField.getText().toString().trim();
                    search();
                }
                break;
        }
    }
}
