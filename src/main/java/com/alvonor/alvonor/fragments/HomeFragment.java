/*
 * Builds the home screen: a featured article of the day plus horizontal rows of new, trending,
 * for-you, category and curated items, all filled from one home-data request. onViewCreated wires
 * views and adapters, then calls loadHomeData, which fetches through Retrofit, stores the result
 * in the homeData field and calls bindHomeData to show or hide each section. Clicks on articles go
 * through openArticle, and for non-subscribed users an interstitial ad may be shown first.
 * onResume shows trial and subscription-end dialogs once per stored flag and resends a locally
 * saved payment that has not yet been confirmed. Session expiry is reported to the hosting
 * activity through the optional UserSessionCallBack.
 */
package com.alvonor.alvonor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.ArticlesActivity;
import com.alvonor.alvonor.activities.CategoriesActivity;
import com.alvonor.alvonor.activities.CuratedItemDetailActivity;
import com.alvonor.alvonor.activities.CuratedListActivity;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.helpers.ExtensionsKt;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.ItemClickCallback;
import com.alvonor.alvonor.interfaces.UserSessionCallBack;
import com.alvonor.alvonor.models.UserPaymentModel;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.ArticleCategory;
import com.alvonor.alvonor.models.api.CuratedItem;
import com.alvonor.alvonor.models.api.HomeData;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.offline.CategoryAdapter;
import com.alvonor.alvonor.offline.CuratedItemAdapter;
import com.alvonor.alvonor.offline.HomeArticleAdapter;
import com.alvonor.alvonor.payment.PaymentDialogs;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DisplayUtils;
import com.alvonor.alvonor.utils.PrefsUtils;

import timber.log.Timber;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class HomeFragment extends BaseFragment implements View.OnClickListener, ItemClickCallback {

    private View newHeader;
    private View topArticleView;

    private View categoryHeader;
    private View trendingHeader;
    private View forYouHeader;
    private View curatedHeader;

    private YeTextView topArticleHeader;
    private YeTextView topArticleTitle;
    private YeTextView topArticleAuthor;
    private YeTextView topArticleDescription;
    private ImageView topArticleImage;

    /**
     * Account loaded from AccountPrefs in onViewCreated; its subscription state decides ads,
     * header text and which reminder dialogs onResume shows.
     */
    private User user;

    /**
     * Stays null until a request succeeds; because it lives on the fragment, not the view, a
     * recreated view can be bound from the last result before the new request returns.
     */
    private HomeData homeData = null;

    private RecyclerView newList;
    private RecyclerView categoryList;

    private RecyclerView trendingList;
    private RecyclerView forYouList;
    private RecyclerView curatedList;

    private HomeArticleAdapter newAdapter;
    private HomeArticleAdapter trendingAdapter;
    private HomeArticleAdapter forYouAdapter;

    private CategoryAdapter categoryAdapter;

    private CuratedItemAdapter curatedAdapter;

    private SwipeRefreshLayout swipeLayout;

    /**
     * Set in onAttach only when the activity implements UserSessionCallBack; every session-out or
     * logout call checks it for null first.
     */
    private UserSessionCallBack sessionCallback;

    /**
     * One interstitial shared by the top-article click and list clicks; it is reloaded after each
     * use so the next gated click can show it.
     */
    InterstitialAd interstitialAd;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflates with attachToRoot false, so the returned view is not added to the container
        // here.
        return inflater.inflate(R.layout.fragment_home_feeds, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        topArticleHeader = view.findViewById(R.id.home_top_article_header);
        topArticleView = view.findViewById(R.id.home_top_article);
        topArticleImage = view.findViewById(R.id.home_top_article_img);

        topArticleDescription = view.findViewById(R.id.home_top_article_des);
        topArticleTitle = view.findViewById(R.id.home_top_article_title);
        topArticleAuthor = view.findViewById(R.id.home_top_article_auth);

        topArticleView.setOnClickListener(this);

        // The user is read before any list is set up, so a missing account can exit early without
        // touching the swipe layout or adapters.
        user = AccountPrefs.getUser(view.getContext());

        // Ad setup runs before the user check, so the first interstitial starts loading even when
        // the session is about to end.
        MobileAds.initialize(getContext(),"YOUR_ADMOB_APP_ID");
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Without a user no list, adapter or swipe listener is created and nothing is requested,
        // so loadHomeData and bindHomeData must not run on this path.
        if (user == null) {
            if (sessionCallback != null) {
                sessionCallback.onSessionOut();
            }
            return;
        }

        swipeLayout = view.findViewById(R.id.main_swipe_layout);

        // A pull-to-refresh repeats the same request as the first load.
        swipeLayout.setOnRefreshListener(this::loadHomeData);

        Typeface typefaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/opensansbold.ttf");

        topArticleTitle.setTypeface(typefaceBold);
        Typeface typefaceRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/opensansregular.ttf");
        topArticleAuthor.setTypeface(typefaceRegular);

        // Ads are offered in the trending row only to users SubscriptionUtils reports as not
        // subscribed; bindHomeData recomputes this on every bind.
        boolean showAds = !SubscriptionUtils.isSubscribed(user);

        newHeader = view.findViewById(R.id.home_new_header);
        newList = view.findViewById(R.id.home_new_list);
        newList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Two cards fit across the screen after a fixed margin, less 20 more pixels; for a 1080 px
        // wide screen where dpToPx(28f) gives 84, (1080 - 84) / 2 = 498, minus 20 gives 478.
        int cardWidth = (DisplayUtils.getScreenWidth(view.getContext()) - DisplayUtils.dpToPx(28f, view.getContext())) / 2;
        cardWidth = cardWidth - 20;
        newAdapter = new HomeArticleAdapter(this, cardWidth, false, getContext());
        newList.setAdapter(newAdapter);

        trendingHeader = view.findViewById(R.id.home_trending_header);
        trendingList = view.findViewById(R.id.home_trending_list);
        trendingList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Only the trending adapter receives the ads flag; the new and for-you adapters are built
        // with false.
        trendingAdapter = new HomeArticleAdapter(this, cardWidth, showAds, getContext());
        trendingList.setAdapter(trendingAdapter);

        forYouHeader = view.findViewById(R.id.home_for_you_header);
        forYouList = view.findViewById(R.id.home_for_you);
        forYouList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        forYouAdapter = new HomeArticleAdapter(this, cardWidth, false, getContext());
        forYouList.setAdapter(forYouAdapter);

        categoryHeader = view.findViewById(R.id.home_category_header);
        categoryList = view.findViewById(R.id.home_category_list);
        categoryList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Category taps open the article list with the tapped category passed as a serializable
        // extra.
        categoryAdapter = new CategoryAdapter(new ItemClickCallback() {
            @Override
            public void onItemClick(int section, int position, Object data) {

                ArticleCategory category = (ArticleCategory) data;

                Bundle extras = new Bundle();
                extras.putSerializable("category_extra", category);

                AppUtils.launchActivityForResultWithExtras(getActivity(), ArticlesActivity.class, extras);
            }

            @Override
            public boolean onItemLongClick(int section, int position, Object data) {
                return false;
            }
        }, cardWidth);
        categoryList.setAdapter(categoryAdapter);

        curatedList = view.findViewById(R.id.home_curated_list);
        curatedList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        curatedHeader = view.findViewById(R.id.home_curated_header);
        view.findViewById(R.id.home_curated_see_all_btn).setOnClickListener(this);

        // Curated taps open the detail screen with the tapped item as a serializable extra.
        curatedAdapter = new CuratedItemAdapter(new ItemClickCallback() {
            @Override
            public void onItemClick(int section, int position, Object data) {

                CuratedItem curatedItem = (CuratedItem) data;

                Bundle extras = new Bundle();
                extras.putSerializable("curated_extra", curatedItem);

                AppUtils.launchActivityForResultWithExtras(getActivity(), CuratedItemDetailActivity.class, extras);
            }

            @Override
            public boolean onItemLongClick(int section, int position, Object data) {
                return false;
            }
        }, (int) (cardWidth * 2 * 0.7f));

        curatedList.setAdapter(curatedAdapter);

        view.findViewById(R.id.home_new_see_all_btn).setOnClickListener(this);
        view.findViewById(R.id.home_category_see_all_btn).setOnClickListener(this);
        view.findViewById(R.id.home_trending_see_all_btn).setOnClickListener(this);
        view.findViewById(R.id.home_for_you_see_all_btn).setOnClickListener(this);

        // The request runs asynchronously, so bindHomeData right after it uses whatever homeData
        // already holds; on a first visit that is null and every section starts hidden.
        loadHomeData();
        bindHomeData();

        // These horizontal rows do not take part in nested scrolling with their parent.
        newList.setNestedScrollingEnabled(false);
        categoryList.setNestedScrollingEnabled(false);
        trendingList.setNestedScrollingEnabled(false);
        forYouList.setNestedScrollingEnabled(false);
        curatedList.setNestedScrollingEnabled(false);
    }

    /**
     * Requests home data for the stored user id and session id, keeps the swipe spinner in step
     * with the request, and on success stores the result and rebinds.
     */
    private void loadHomeData() {

        // The callback can be triggered by the refresh listener, so it bails out once the fragment
        // has no context.
        if (getContext() == null) {
            return;
        }

        // With no network the spinner is stopped and a snackbar shown instead of starting a
        // request.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            swipeLayout.setRefreshing(false);
            super.showSnackbar(getString(R.string.network_error), getString(R.string.network_error));
            return;
        }

        swipeLayout.setRefreshing(true);

        Call<ApiResponse<HomeData>> call = RetrofitClient.getInstance().api.getHomeData(String.valueOf(user.getId()), user.getSessionId());
        call.enqueue(new Callback<ApiResponse<HomeData>>() {
            @Override
            public final void onResponse(Call<ApiResponse<HomeData>> call, Response<ApiResponse<HomeData>> response) {
                swipeLayout.setRefreshing(false);

                // A non-2xx HTTP status or an empty body counts as a generic error before the body
                // is inspected.
                if (!response.raw().isSuccessful() || response.body() == null) {
                    showGenericError();
                    return;
                }

                // ApiUtils.dispatch routes the body to one of four outcomes; only onSuccess
                // changes homeData, the rest report errors or end the session.
                ApiUtils.dispatch(response.body(), new ApiCallback() {
                    @Override
                    public final void onUnauthorized() {
                        if (sessionCallback != null) {
                            sessionCallback.onSessionOut();
                        }
                    }

                    @Override
                    public final void onError() {
                        showGenericError();
                    }

                    @Override
                    public final void onSuccess(Object data) {
                        // The data passed back is the whole ApiResponse, so the payload is taken
                        // with getData before binding.
                        ApiResponse<HomeData> apiResponse = (ApiResponse<HomeData>) data;
                        homeData = apiResponse.getData();
                        bindHomeData();
                    }

                    @Override
                    public final void onClientError(Object data) {
                        ApiResponse<HomeData> apiResponse = (ApiResponse<HomeData>) data;
                        // Client errors show the server's own message in a snackbar.
                        showSnackbar(null, apiResponse.getErrorMessage());
                    }
                });
            }

            @Override
            public void onFailure(Call<ApiResponse<HomeData>> call, Throwable t) {
                // Errors from showing the message or stopping the spinner are caught and only
                // logged here.
                try {
                    showGenericError();
                    swipeLayout.setRefreshing(false);
                } catch (Exception ex) {
                    Timber.e("On Failed");
                }
            }
        });
    }

    /**
     * Reads the field into a local once, then shows or hides each of the six sections
     * independently based on what it holds.
     */
    private void bindHomeData() {

        HomeData homeData = this.homeData;

        // No data yet: every header and list is hidden, and nothing is handed to the adapters.
        if (homeData == null) {

            newHeader.setVisibility(View.GONE);
            newList.setVisibility(View.GONE);

            topArticleView.setVisibility(View.GONE);
            topArticleHeader.setVisibility(View.GONE);

            categoryList.setVisibility(View.GONE);
            categoryHeader.setVisibility(View.GONE);

            forYouList.setVisibility(View.GONE);
            forYouHeader.setVisibility(View.GONE);

            trendingList.setVisibility(View.GONE);
            trendingHeader.setVisibility(View.GONE);

            curatedList.setVisibility(View.GONE);
            curatedHeader.setVisibility(View.GONE);

            return;
        }

        // The featured card is shown only when an article of the day is present; its image URL is
        // built by ApiUtils and loaded by Picasso with a placeholder.
        if (homeData.getArticleOfTheDay() != null) {
            topArticleView.setVisibility(View.VISIBLE);
            String imageUrl = ApiUtils.buildUploadUrl(homeData.getArticleOfTheDay().getImage());
            Picasso.get().load(imageUrl).placeholder(R.drawable.card_placeholder).fit().centerCrop().into(topArticleImage);
            topArticleAuthor.setText(homeData.getArticleOfTheDay().getAuthor());
            topArticleTitle.setText(homeData.getArticleOfTheDay().getTitle());
            topArticleDescription.setText(homeData.getArticleOfTheDay().getSubTitle());
            // The header text differs between subscribed and non-subscribed users.
            if(SubscriptionUtils.isSubscribed(user))
            {
                topArticleHeader.setText("आज की किताब");
            }
            else
            {
                topArticleHeader.setText("आज की फ्री किताब");
            }
            topArticleHeader.setVisibility(View.VISIBLE);
        } else {
            topArticleHeader.setVisibility(View.GONE);
            topArticleView.setVisibility(View.GONE);
        }

        // Each row is hidden when its list is null or empty; otherwise the header and list are
        // shown and the adapter receives the items, with the shared ads list for article rows.
        if (homeData.getNewArticles() == null || homeData.getNewArticles().isEmpty()) {
            newHeader.setVisibility(View.GONE);
            newList.setVisibility(View.GONE);
        } else {
            newHeader.setVisibility(View.VISIBLE);
            newList.setVisibility(View.VISIBLE);
            newAdapter.setData(homeData.getNewArticles(), homeData.getAds());
        }

        if (homeData.getCategories() == null || homeData.getCategories().isEmpty()) {
            categoryList.setVisibility(View.GONE);
            categoryHeader.setVisibility(View.GONE);
        } else {
            categoryList.setVisibility(View.VISIBLE);
            categoryHeader.setVisibility(View.VISIBLE);
            categoryAdapter.setCategories(homeData.getCategories());
        }

        if (homeData.getFor_you() == null || homeData.getFor_you().isEmpty()) {
            forYouList.setVisibility(View.GONE);
            forYouHeader.setVisibility(View.GONE);
        } else {
            forYouList.setVisibility(View.VISIBLE);
            forYouHeader.setVisibility(View.VISIBLE);
            forYouAdapter.setData(homeData.getFor_you(), homeData.getAds());
        }

        if (homeData.getTrending() == null || homeData.getTrending().isEmpty()) {
            trendingList.setVisibility(View.GONE);
            trendingHeader.setVisibility(View.GONE);
        } else {
            trendingList.setVisibility(View.VISIBLE);
            trendingHeader.setVisibility(View.VISIBLE);
            // The ads flag is refreshed before setData so a change in the user's subscription
            // since onViewCreated takes effect on this bind.
            boolean showAds = !SubscriptionUtils.isSubscribed(user);
            trendingAdapter.showAds = showAds;
            trendingAdapter.setData(homeData.getTrending(), homeData.getAds());
        }

        if (homeData.getCuratedList() == null || homeData.getCuratedList().isEmpty()) {
            curatedList.setVisibility(View.GONE);
            curatedHeader.setVisibility(View.GONE);
        } else {
            curatedList.setVisibility(View.VISIBLE);
            curatedHeader.setVisibility(View.VISIBLE);
            curatedAdapter.setItems(homeData.getCuratedList());
        }
    }

    @Override
    public void onClick(View view) {
        Timber.d("#####View Click########");
        switch (view.getId()) {

            case R.id.home_new_see_all_btn: {
                AppUtils.launchActivityForResult(getActivity(), ArticlesActivity.class);
            } break;

            case R.id.home_category_see_all_btn: {
                AppUtils.launchActivityForResult(getActivity(), CategoriesActivity.class);
            } break;

            case R.id.home_trending_see_all_btn: {
            } break;

            case R.id.home_curated_see_all_btn: {
                AppUtils.launchActivityForResult(getActivity(), CuratedListActivity.class);
            } break;

            case R.id.home_top_article: {
                // Users whose isSubscribe is 0 go through the interstitial gate; all other values
                // open the article directly.
                if(user.getIsSubscribe()==0) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // When an ad is shown, the article opens only after the ad is closed, and
                        // a new ad load starts then.
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                openArticle(homeData.getArticleOfTheDay());
                                interstitialAd.loadAd(new AdRequest.Builder().build());

                            }
                        });
                    } else {
                        // No ad ready: the article opens at once and a load is started for the
                        // next click.
                        openArticle(homeData.getArticleOfTheDay());
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
                else {
                    openArticle(homeData.getArticleOfTheDay());
                }
            } break;
        }
    }

    /**
     * Opens the reader with a shared-element transition from the featured image, named imageMain,
     * and the article stored in the same options bundle.
     */
    private void openArticle(Article article) {

        // A null article is ignored, which covers a tap when no article of the day is set.
        if (article == null) {
            return;
        }

        Bundle extras = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), topArticleImage,"imageMain").toBundle();
        // The article is added only when the options bundle exists;
        // launchActivityForResultWithExtras receives whatever bundle results.
        if (extras != null) {
            extras.putSerializable("article_extra", article);
        }

        AppUtils.launchActivityForResultWithExtras(getActivity(), ReaderNPlayerActivity.class, extras);
    }

    @Override
    public void onItemClick(int section, int position, Object data) {

        Article article = (Article) data;
        if (user.getIsSubscribe() == 0 && article.getIsDay() == 1) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        openArticle(article);
                        interstitialAd.loadAd(new AdRequest.Builder().build());

                    }
                });
            } else {
                openArticle(article);
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            openArticle(article);
        }
    }

    @Override
    public boolean onItemLongClick(int section, int position, Object data) {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        // Only an activity that implements UserSessionCallBack is kept; otherwise sessionCallback
        // stays null and session events are dropped.
        super.onAttach(activity);

        if (activity instanceof UserSessionCallBack) {
            sessionCallback = (UserSessionCallBack) activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        // Dialogs depend on the account loaded in onViewCreated, so nothing is shown when it was
        // missing or the fragment is detached.
        if (user != null && getContext() != null) {

            Context context = getContext();

            // Trial users: reminder two days after sign-up, end notice on the third day
            if (user.getIsSubscribe() == 2) {
                // getCreatedDate is treated as seconds and multiplied to milliseconds before
                // building the date.
                long createdMillis = user.getCreatedDate() * 1000L;
                Timber.d("Date: ".concat(String.valueOf(createdMillis)));
                // Both dates are cut to midnight so the count is whole calendar days: created any
                // time on day one and opened on day three gives 2.
                DateTime createdDay = new DateTime(new Date(createdMillis)).withTime(0, 0, 0, 0);
                DateTime today = DateTime.now().withTime(0, 0, 0, 0);
                int daysSinceCreated = Days.daysBetween(createdDay, today).getDays();
                if (daysSinceCreated == 2) {
                    // The dialog is shown only while its stored flag is unset, and PrefsUtils is
                    // then called to mark it shown.
                    if (!context.getSharedPreferences("TrailDialog", Context.MODE_PRIVATE).getBoolean("EndBeforeDialog", false)) {
                        PaymentDialogs.DialogUtils.showSubscriptionEndDialog(context,
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_one_day_text_main),
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_one_day_text_sub),
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_one_day_yes_button),
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_one_day_no_button));
                        PrefsUtils.Companion.setTrailEndBeforeDialog(context, true);
                    }
                } else if (daysSinceCreated == 3) {
                    if (!context.getSharedPreferences("TrailDialog", Context.MODE_PRIVATE).getBoolean("EndDialog", false)) {
                        PaymentDialogs.DialogUtils.showSubscriptionEndDialog(context,
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_end_title),
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_end_des),
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_end_yes_button),
                                PaymentDialogs.DialogUtils.getText(context, R.string.trail_end_no_button));
                        PrefsUtils.Companion.setTrailEndDialog(context, true);
                    }
                }
            }

            // Paid users: reminder one day before the subscription ends, end notice on the last day
            if (user.getIsSubscribe() != 2 && user.getIsSubscribe() != 0) {
                // Applies to any isSubscribe value other than 0 and 2; the count runs from today's
                // midnight to the end date.
                DateTime endDay = ExtensionsKt.toDateTime(user.getSubscribeEndDate());
                int daysLeft = Days.daysBetween(DateTime.now().withTime(0, 0, 0, 0), endDay).getDays();
                // 0 days left shows the end notice and 1 shows the one-day warning; any other
                // count, including negative, shows nothing.
                if (daysLeft == 0) {
                    // Paid-user flags live in the Payment preferences, apart from the trial flags
                    // in TrailDialog.
                    if (!context.getSharedPreferences("Payment", Context.MODE_PRIVATE).getBoolean("EndDialog", false)) {
                        PaymentDialogs.DialogUtils.showSubscriptionEndDialog(context,
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_end_title),
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_end_des),
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_end_yes_button),
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_end_no_button));
                        PrefsUtils.Companion.setPaymentEndDialog(context, true);
                    }
                } else if (daysLeft == 1) {
                    if (!context.getSharedPreferences("Payment", Context.MODE_PRIVATE).getBoolean("EndBeforeDialog", false)) {
                        PaymentDialogs.DialogUtils.showSubscriptionEndDialog(context,
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_one_day_title),
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_one_day_des),
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_one_day_yes_button),
                                PaymentDialogs.DialogUtils.getText(context, R.string.premium_one_day_no_button));
                        PrefsUtils.Companion.setPaymentEndBeforeDialog(context, true);
                    }
                }
            }

        }



        // Captured as final because the Retrofit callbacks below use it after onResume has
        // returned.
        final Context context = getContext();

        // Resend a saved payment that has not been confirmed by the server yet
        if (context != null) {
            // The PaymentSave flag marks a payment stored on the device that still has to be sent
            // to the server.
            if(context.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE).getBoolean("PaymentSave", false)) {
                // This flag stops a second upload when onResume runs again before the server has
                // replied. In both branches both callbacks clear it, so a failed attempt is
                // retried on a later resume.
                if (!context.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE).getBoolean("isRequestProgress", false)) {
                    PrefsUtils.Companion.setRequestProgress(context,true);

                    SharedPreferences paymentPrefs = context.getSharedPreferences("PaymentSave", Context.MODE_PRIVATE);
                    // Each stored field falls back to an empty string so the model is built from
                    // non-null values.
                    String id = paymentPrefs.getString("ID", "");
                    if (id == null) {
                        id = "";
                    }
                    String sessionId = paymentPrefs.getString("SessionID", "");
                    if (sessionId == null) {
                        sessionId = "";
                    }
                    String couponId = paymentPrefs.getString("CouponID", "");
                    if (couponId == null) {
                        couponId = "";
                    }
                    String premiumId = paymentPrefs.getString("PremiumID", "");
                    if (premiumId == null) {
                        premiumId = "";
                    }
                    String recipient = paymentPrefs.getString("Recipient", "");
                    if (recipient == null) {
                        recipient = "";
                    }
                    String token = paymentPrefs.getString("Token", "");
                    if (token == null) {
                        token = "";
                    }
                    UserPaymentModel data = new UserPaymentModel(id, sessionId, premiumId, couponId, recipient, token);

                    // A non-empty coupon id selects the coupon endpoint; an empty one uses the
                    // plain subscribe endpoint with the same other fields.
                    if(!data.getCouponID().isEmpty())
                    {
                        RetrofitClient.getInstance().api.subscribeUserWithCoupon(data.getId(),data.getSessionID(),data.getPremiumID(),data.getCouponID(), data.getReceipt(), data.getTransactionMethod()).enqueue(new Callback<ApiResponse<User>>() {

                            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {

                                // Only a 2xx response with a body clears the saved-payment flag
                                // and replaces the stored account with the user the server
                                // returns.
                                if (response.raw().isSuccessful() && response.body() != null) {

                                    User data = response.body().getData();

                                    PrefsUtils.Companion.setPaymentSave(context, false);
                                    AccountPrefs.saveUser(context, data);

                                }
                                PrefsUtils.Companion.setRequestProgress(context,false);
                            }

                            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                                // Network failures are reported to Crashlytics and leave the saved
                                // payment in place.
                                Crashlytics.logException(t);
                                PrefsUtils.Companion.setRequestProgress(context,false);

                            }
                        });
                    }
                    else
                    {
                        RetrofitClient.getInstance().api.subscribeUser(data.getId(),data.getSessionID(),data.getPremiumID(), data.getReceipt(), data.getTransactionMethod()).enqueue(new Callback<ApiResponse<User>>() {

                            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {

                                // Same handling as the coupon branch: success clears the saved
                                // flag and stores the returned user.
                                if (response.raw().isSuccessful() && response.body() != null) {

                                    User data = response.body().getData();

                                    PrefsUtils.Companion.setPaymentSave(context, false);
                                    AccountPrefs.saveUser(context, data);

                                }
                                PrefsUtils.Companion.setRequestProgress(context,false);
                            }

                            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                                // Failures are logged to Crashlytics and the saved payment stays
                                // for a later resume.
                                Crashlytics.logException(t);
                                PrefsUtils.Companion.setRequestProgress(context,false);

                            }
                        });
                    }
                }
            }
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 401 && sessionCallback != null) {
            sessionCallback.onSessionOut();
        }
        if (resultCode == 402 && sessionCallback != null) {
            sessionCallback.onLogOut();
        }
    }
}
