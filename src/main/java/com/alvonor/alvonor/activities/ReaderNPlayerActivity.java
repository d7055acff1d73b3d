/*
 * Shows the detail screen for one article and hosts a two-page pager with a reader fragment at
 * page 0 and a player fragment at page 1. onCreate finds the article in one of three ways: a
 * server fetch when opened from a notification, a serialized intent extra, or a local Realm
 * record. showArticle then binds the views, builds the pager and gates the read, listen and
 * download actions on the article's day flag and the user's subscription status. The activity
 * passes reader and player callbacks between the two fragments and hides the pager unless page 1
 * is showing or the first fragment reports ready. EventBus events, received only between onStart
 * and onStop, toggle the download button and reset the reader when playback stops.
 */
package com.alvonor.alvonor.activities;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.adapters.pager.FragmentListPagerAdapter;
import com.alvonor.alvonor.customUi.NonSwipeableViewPager;
import com.alvonor.alvonor.customUi.Reader.HtmlTextView;
import com.alvonor.alvonor.database.ChapterDao;
import com.alvonor.alvonor.database.DatabaseHolder;
import com.alvonor.alvonor.fragments.PlayerFragment;
import com.alvonor.alvonor.fragments.ReaderPagerFragment;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.reader.ReaderActivityCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderActivityToPlayerCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderPlayerCallBack;
import com.alvonor.alvonor.models.ONOFModel;
import com.alvonor.alvonor.models.StopModel;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.DialogHelper;
import com.alvonor.alvonor.utils.DisplayUtils;
import com.alvonor.alvonor.utils.DownloadUtils;
import com.alvonor.alvonor.utils.MusicService;
import com.alvonor.alvonor.utils.PrefsUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Response;

public class ReaderNPlayerActivity extends BaseActivity implements ViewPager.OnPageChangeListener, ReaderActivityCallBack, ReaderPlayerCallBack {

    /**
     * Replaced with a new instance on every onCreate and observed for this activity's lifecycle.
     * Because it is static, posting true from elsewhere moves the pager of the most recently
     * created activity back to page 0; posting false does nothing.
     */
    public static MutableLiveData<Boolean> pageResetEvents;

    /**
     * Adapter of pager
     */
    private FragmentListPagerAdapter pagerAdapter;

    /**
     * Reference to the pager
     */
    private NonSwipeableViewPager pager;
    /**
     * To keep track of the current screen
     */
    private boolean fullScreen = false;
    /**
     * Title of the article
     */
    TextView titleText;
    /**
     * Author name
     */
    TextView authorText;
    /**
     * Reference to the data object of the article
     */
    private Article article;

    /**
     * Kept uncancelable and shown only while fetchArticleFromServer waits for a response.
     */
    private Dialog progressDialog;
    private User user;
    /**
     * Stays null except on the notification path, where being set tells onCreate to leave
     * showArticle to the fetch callback.
     */
    private String articleId = null;
    /**
     * Reference to article's cover photo imageview
     */
    private ImageView coverView;
    /**
     * Reference to description view
     */
    private HtmlTextView descriptionView;

    /**
     * showArticle hides either the lock layout or the read, listen and download layouts, depending
     * on whether the user may open the article.
     */
    LinearLayout readLayout;
    LinearLayout lockLayout;
    LinearLayout listenLayout;
    LinearLayout downloadLayout;

    /**
     * Assigned in createPagerFragments to the PlayerFragment, so it is null until bindArticleViews
     * has built the pager; openPlayer and updatePlayerIfNeeded depend on that having happened.
     */
    private ReaderActivityToPlayerCallBack playerCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        // Cleared first so that every path below either assigns it or finishes the activity.
        article = null;

        pageResetEvents = new MutableLiveData<>();

        readLayout = findViewById(R.id.fragment_reader_article_detail_read);
        lockLayout = findViewById(R.id.lock);
        listenLayout = findViewById(R.id.fragment_reader_article_detail_listen);
        downloadLayout = findViewById(R.id.fragment_reader_article_detail_download);

        // Made uncancelable so the user cannot dismiss it while a fetch is still pending.
        progressDialog = DialogHelper.createDialog(this);
        progressDialog.setCancelable(false);

        // With no extras there is nothing to show, so the screen closes at once.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // A value of -1, also the default, means the article comes serialized in the intent. Any
        // other value is treated as an id, either for the server or for Realm.
        long artId = getIntent().getExtras().getLong("article_id_extra", -1);
        // Notification path: cancel the notification that opened the screen, then require a valid
        // session, because the fetch sends the user id and session id.
        if (getIntent().getExtras().getBoolean("from_notification", false)) {
            try {
                // A failure while cancelling is only logged, so it never stops the article from
                // loading.
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null)
                    manager.cancel(getIntent().getExtras().getInt("notif_id"));
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
            // A notification that carries no usable id cannot be resolved, so the screen closes.
            if (artId < 0) {
                finish();
                return;
            }
            user = AccountPrefs.getUser(getApplicationContext());
            // A missing user, a null session id or a blank session id all go to onSessionOut and
            // stop here.
            if (user == null || user.getSessionId() == null || user.getSessionId().trim().isEmpty()) {
                onSessionOut();
                return;
            }
            articleId = String.valueOf(artId);
            fetchArticleFromServer();
        } else if (artId == -1) {
            article = (Article) getIntent().getExtras().getSerializable("article_extra");
            if (article == null) {
                finish();
                return;
            }
        } else {
            // Realm lookup by id. copyFromRealm then detaches the result, so the article is an
            // unmanaged object from here on.
            article = Realm.getDefaultInstance().where(Article.class).equalTo("id", Long.valueOf(artId)).findFirst();
            if (article == null) {
                finish();
                return;
            }
            article = Realm.getDefaultInstance().copyFromRealm(article);
        }

        // Attached after the article has been resolved. The notification path also reaches this
        // line, with the article still null.
        pageResetEvents.observe(this, this::resetPagerToFirst);

        pager = findViewById(R.id.activity_reader_parent_pager);
        pager.setBackgroundColor(Color.TRANSPARENT);
        pager.addOnPageChangeListener(this);

        titleText = findViewById(R.id.bookname);
        authorText = findViewById(R.id.auhtorname);

        //Apply fonts
        Typeface type = Typeface.createFromAsset(this.getAssets(), "fonts/opensansbold.ttf");
        titleText.setTypeface(type);
        authorText.setTypeface(type);

        // Read again on every path, so showArticle and the download code see the current stored
        // user.
        user = AccountPrefs.getUser(getApplicationContext());
        // Opened from a push, the article is shown once fetchArticleFromServer has it.
        if (articleId == null)
            showArticle();
    }

    /**
     * Runs from onCreate for the extra and Realm paths, and from the fetch callback for the
     * notification path. Statuses 1 to 4 count as paid here. For example, status 3 unlocks the
     * article, while status 5 unlocks it only if getIsDay() is 1. The read and listen listeners
     * are attached even when their layouts are hidden. Views are then bound, and a worker thread
     * checks whether chapters for this title are already stored.
     */
    private void showArticle() {
        if (article == null) {
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            finish();
        } else {

            // check  if its paid subscribed user.
            boolean isUserPaid = false;
            if (user != null) {
                int subsStatus = user.getIsSubscribe();
                if (subsStatus == 1 || subsStatus == 2 || subsStatus == 3 || subsStatus == 4)
                    isUserPaid = true;
            }
            if (article.getIsDay() == 1 || isUserPaid) {
                lockLayout.setVisibility(View.GONE);

                downloadLayout.setOnClickListener(this::onDownloadClick);
            } else {
                readLayout.setVisibility(View.GONE);
                listenLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.GONE);
            }

            lockLayout.setOnClickListener(this::onLockClick);

            coverView = findViewById(R.id.fragment_reader_article_detail_img);
            descriptionView = findViewById(R.id.fragment_reader_article_detail_des);

            findViewById(R.id.fragment_reader_article_detail_read).setOnClickListener(this::onReadClick);
            findViewById(R.id.fragment_reader_article_detail_listen).setOnClickListener(this::onListenClick);
        }


        //Bind data to the views
        bindArticleViews();
        if (article != null) {
            ChapterDao chapterDao = DatabaseHolder.Companion.chapterDao(this);
            // A dedicated thread keeps the database query off the main thread. The thread quits
            // either in checkArticleSaved when nothing is stored, or in markDownloadSaved after
            // the label has changed.
            HandlerThread handlerThread = new HandlerThread("BCG");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(() -> checkArticleSaved(chapterDao, handlerThread));
        }
    }

    /**
     * Only a true value moves the pager; false leaves it where it is.
     */
    private void resetPagerToFirst(Boolean resetPager) {
        if (resetPager)
            pager.setCurrentItem(0);
    }

    /**
     * Runs on the worker thread and looks chapters up by article title, not by id. An empty result
     * ends the thread. Otherwise the label update is posted to the main looper, because views may
     * only be changed there. quitSafely, on API 18 and up, lets already queued messages run first.
     */
    private void checkArticleSaved(ChapterDao chapterDao, HandlerThread handlerThread) {
        if (chapterDao.findChapters(article.getTitle()).isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                handlerThread.quitSafely();
            else
                handlerThread.quit();
        } else {
            Handler handler = new Handler(getMainLooper());
            handler.post(() -> markDownloadSaved(handlerThread));
        }
    }

    /**
     * Runs on the main thread. The thread is quit only after the label has been found and set.
     */
    private void markDownloadSaved(HandlerThread handlerThread) {
        TextView textView = findViewById(R.id.reader_download_btn_txt);
        if (textView != null) {
            textView.setText("Saved");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                handlerThread.quitSafely();
            else
                handlerThread.quit();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "download_cancel" action shows the cancel alert and calls startDownload with its last
        // argument set to true. onActivityResult does the same for result code 121.
        if (intent.getAction() != null && intent.getAction().equals("download_cancel")) {
            runOnUiThread(this::showDownloadCanceledAlert);
            DownloadUtils.INSTANCE.startDownload(this, user, article, true);
        }

    }

    /**
     * Relies on user and articleId having been set in onCreate. A retry calls this method again,
     * which shows the progress dialog again. When the network is down, the dialog's handler
     * retries without dismissing the dialog itself.
     */
    private void fetchArticleFromServer() {
        if (progressDialog != null)
            progressDialog.show();

        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            RetrofitClient.getInstance().api.getArticleWithId(String.valueOf(user.getId()), user.getSessionId(), articleId).enqueue(new retrofit2.Callback<ApiResponse<Article>>() {
                @Override
                public final void onResponse(retrofit2.Call<ApiResponse<Article>> call, Response<ApiResponse<Article>> response) {
                    dismissProgressDialog();
                    // A failed response, a missing body or missing data all end in the generic
                    // error dialog. Only a body with data reaches ApiUtils.dispatch.
                    if (response != null && response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        // ApiUtils.dispatch chooses which of these four callbacks receives the
                        // body.
                        ApiUtils.dispatch(response.body(), new ApiCallback() {
                            @Override
                            public final void onSuccess(Object data) {
                                ApiResponse<Article> article = (ApiResponse<Article>) data;
                                // On success the fetched article replaces the field and is shown
                                // with all its views, including the pager.
                                ReaderNPlayerActivity.this.article = article.getData();
                                // The article is known only now, so the views, pager and
                                // saved-check that onCreate skipped for this path are built here.
                                showArticle();
                            }

                            @Override
                            public final void onClientError(Object data) {
                                ApiResponse<Article> article = (ApiResponse<Article>) data;
                                // Error dialogs are posted through runOnUiThread so they are
                                // always created on the main thread.
                                runOnUiThread(() -> showError(article));
                            }

                            @Override
                            public final void onUnauthorized() {
                                onSessionOut();
                            }

                            @Override
                            public final void onError() {
                                runOnUiThread(this::showDefaultError);
                            }

                            private void showError(ApiResponse<Article> article) {
                                DialogHelper.showTwoButtonDialog(ReaderNPlayerActivity.this, getString(R.string.error), article.getErrorMessage(), "Cancel", "Retry", (which, dialog) -> onDefaultClick(which, dialog));
                            }

                            private void showDefaultError() {
                                DialogHelper.showTwoButtonDialog(ReaderNPlayerActivity.this, getString(R.string.error), getString(R.string.something_went_wrong), "Cancel", "Retry", (which, dialog) -> onDefaultClick(which, dialog));
                            }

                            // which 1 dismisses the dialog and closes the screen, and which 2
                            // dismisses it and fetches again. Any other value does nothing, so the
                            // dialog stays open.
                            private void onDefaultClick(int which, DialogInterface dialog) {
                                if (which == 1) {
                                    dismissDialog(dialog);
                                    finish();
                                } else if (which == 2) {
                                    dismissDialog(dialog);
                                    fetchArticleFromServer();
                                }
                            }
                        });
                    } else {
                        runOnUiThread(this::showResponseError);
                    }
                }

                private void showResponseError() {
                    DialogHelper.showTwoButtonDialog(ReaderNPlayerActivity.this, getString(R.string.error), getString(R.string.something_went_wrong), "Cancel", "Retry", (which, dialog) -> onDefaultClick(which, dialog));
                }

                // Same handling as the copy inside the dispatch callback: 1 closes the screen and
                // 2 retries.
                private void onDefaultClick(int which, DialogInterface dialog) {
                    if (which == 1) {
                        dismissDialog(dialog);
                        finish();
                    } else if (which == 2) {
                        dismissDialog(dialog);
                        fetchArticleFromServer();
                    }
                }

                @Override
                public final void onFailure(retrofit2.Call<ApiResponse<Article>> call, Throwable throwable) {
                    // A transport failure gets the same generic dialog and retry handling as a bad
                    // response.
                    dismissProgressDialog();
                    runOnUiThread(this::showFailureError);
                }

                private void showFailureError() {
                    DialogHelper.showTwoButtonDialog(ReaderNPlayerActivity.this, getString(R.string.error), getString(R.string.something_went_wrong), "Cancel", "Retry", (which, dialog) -> onDefaultClick(which, dialog));
                }
            });
        } else {
            DialogHelper.showTwoButtonDialog(this, getString(R.string.network_error), getString(R.string.network_error_msg), "Cancel", "Retry", this::onNetworkErrorClick);
        }
    }

    /**
     * which 1 closes the screen and which 2 retries; the network dialog is not dismissed here.
     */
    private void onNetworkErrorClick(int which, DialogInterface dialog) {
        if (which == 1) {
            finish();
        } else if (which == 2) {
            fetchArticleFromServer();
        }
    }

    /**
     * Hides the progress dialog if the activity is still alive and the dialog is showing
     */
    private void dismissProgressDialog() {
        // isDestroyed exists only from API 17, so older devices fall back to isFinishing. This
        // keeps a late response from touching a dialog whose activity has gone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed()) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        } else if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate on each resume and reloads the cover with centerCrop at 800×600,
        // replacing the uncropped load from bindArticleViews. On the notification path the article
        // is still null here until the fetch succeeds.
        if (article != null)
            Picasso.get().load(ApiUtils.buildUploadUrl(article.getImage())).resize(800, 600).centerCrop().placeholder(R.drawable.ic_default_book_cover_s).into(coverView, null);
        // Re-enables the download button on each resume, even if a "music" event disabled it
        // earlier.
        downloadLayout.setClickable(true);
    }

    /**
     * Binds the title text, description and cover view
     */
    private void bindArticleViews() {
        // Returning early leaves pagerAdapter and playerCallback null, so methods that use them
        // must not run before an article is bound.
        if (article == null) {
            return;
        }

        titleText.setText(article.getTitle());
        authorText.setText(article.getAuthor());

        //Set adapter to pager
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), createPagerFragments());
        pager.setAdapter(pagerAdapter);

        //Bind description
        if (descriptionView != null) {

            // 7 dp is converted to pixels for this screen's density before being used as the list
            // indent.
            descriptionView.setListIndentPx(DisplayUtils.dpToPx(7.0F, descriptionView.getContext()));

            String introduction = article.getIntroduction();
            descriptionView.setHtml("" + introduction);
        } else {
            es.dmoral.toasty.Toasty.normal(this, "Something went wrong!", Toast.LENGTH_LONG).show();
        }

        if (coverView == null)
            coverView = findViewById(R.id.fragment_reader_article_detail_img);

        Picasso.get().load(ApiUtils.buildUploadUrl(article.getImage())).resize(800, 600).placeholder(R.drawable.ic_default_book_cover_s).into(coverView, null);

        // Hidden until onPageSelected, openReader or onScreenChange decides it should show.
        pager.setVisibility(View.INVISIBLE);
    }

    /**
     * dismiss the Dialog
     *
     * @param dialog dialog object
     */
    private void dismissDialog(DialogInterface dialog) {
        // Same API 17 check as dismissProgressDialog. A null dialog is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed() && dialog != null)
                dialog.dismiss();
        } else {
            if (!isFinishing() && dialog != null)
                dialog.dismiss();
        }
    }


    private void onDownloadClick(View view) {
        // Download has a stricter rule than reading: statuses 0 and 2 are refused, so a status 2
        // user can read and listen but sees the premium dialog here, while any other non-zero
        // status passes, including values outside 1 to 4. With no user the premium dialog shows
        // too.
        if (user != null && user.getIsSubscribe() != 0 && user.getIsSubscribe() != 2) {
            // A true preference value means a download is already running, so the user gets an
            // alert instead of a second download.
            if (!PrefsUtils.Companion.getDownload(this)) {
                String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                // Runtime permission checks apply only from API 23. Below that the permission is
                // granted at install, so the download starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // Request code 876 must match the check in onRequestPermissionsResult,
                        // which starts the download once permission is granted.
                        requestPermissions(PERMISSIONS_STORAGE, 876);
                        return;
                    }
                }
                startDownload();
            } else
                postDownloadInProgressAlert();
        } else
            runOnUiThread(this::showPremiumDialog);
    }

    /**
     * Handles lock view click listener
     */
    private void onLockClick(View view) {
        startActivity(new Intent(getApplicationContext(), PaymentActivity.class));
    }

    /**
     * Handles read view click listener
     */
    private void onReadClick(View view) {
        // Index 0 always holds the ReaderPagerFragment, because createPagerFragments adds it
        // first.
        if (pagerAdapter.fragments != null && !pagerAdapter.fragments.isEmpty()) {
            ((ReaderPagerFragment) pagerAdapter.fragments.get(0)).startReading();
        }
    }

    /**
     * Handles play view click listener
     */
    private void onListenClick(View view) {
        if (pagerAdapter.fragments != null && !pagerAdapter.fragments.isEmpty()) {
            ((ReaderPagerFragment) pagerAdapter.fragments.get(0)).openPlayer();
        }
    }

    /**
     * To expose the imageview of the article to other fragments
     *
     * @return drawable of the cover image, or null if there is no cover view
     */
    public final Drawable getCoverDrawable() {
        // May return Picasso's placeholder while the real cover is still loading.
        if (coverView != null) {
            return coverView.getDrawable();
        } else {
            return null;
        }
    }

    private void showPremiumDialog() {
        DialogHelper.showTwoButtonDialog(this, "Premium", "Download option is only available for premium users.", "Close", "Get Premium", (which, dialog) -> onPremiumDialogClick(which, dialog));
    }

    /**
     * which 1 only closes the dialog; which 2 closes it and opens the payment screen.
     */
    private void onPremiumDialogClick(int which, DialogInterface dialog) {
        if (which == 1) {
            dismissDialog(dialog);
        } else if (which == 2) {
            dismissDialog(dialog);
            startActivity(new Intent(this, PaymentActivity.class));
        }
    }

    private void startDownload() {
        // Checks the in-progress flag again, because it may have changed since the click that led
        // here.
        if (!PrefsUtils.Companion.getDownload(this)) {
            DownloadUtils.INSTANCE.startDownload(this, user, article, false);
        } else
            postDownloadInProgressAlert();
    }

    private void postDownloadInProgressAlert() {
        runOnUiThread(this::showDownloadInProgressAlert);
    }

    private void showDownloadInProgressAlert() {
        DialogHelper.showSingleButtonDialog(this, "Alert!!!", "A download is already in progress. Please try after it finishes", "Close");
    }

    private void showDownloadCanceledAlert() {
        DialogHelper.showSingleButtonDialog(this, "Download Status", "Download Canceled", "Close");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission is requested. A denial shows
        // the toast.
        if (requestCode == 876 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!PrefsUtils.Companion.getDownload(this)) {
                DownloadUtils.INSTANCE.startDownload(this, user, article, false);
            } else {
                postDownloadInProgressAlert();
            }
        } else {
            Toast.makeText(this, "Permission is not enabled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches to the player page and plays the given chapter
     *
     * @param chapter chapter reference
     * @param pos     position of activated chapter
     */

    @Override
    public void openPlayer(Chapter chapter, int pos, int pagePos) {
        // Switches to page 1 even when chapter is null, so a null chapter still shows the player
        // without starting playback.
        pager.setCurrentItem(1);
        if (chapter != null) {
            playerCallback.playChapter(chapter, pos, pagePos);
        }
    }

    @Override
    public void updatePlayerIfNeeded(Chapter chapter, int pos, int pagePos) {
        if (chapter != null) {
            // Passes the chapter on without changing the current page.
            playerCallback.playChapterIfNeeded(chapter, pos, pagePos);
        }
    }

    @Override
    public void openReader() {
        pager.setCurrentItem(0);
        // Page 0 becomes visible only once the first fragment reports ready, matching the rule in
        // onPageSelected.
        if (pagerAdapter.isFirstFragmentReady())
            pager.setVisibility(View.VISIBLE);
        else
            pager.setVisibility(View.INVISIBLE);
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void toggleFullScreen() {
        // Passes the negated flag to setFullscreen and then stores it, so the flag always reflects
        // the last requested state.
        setFullscreen(!fullScreen);
        fullScreen = !fullScreen;
    }

    @Override
    public boolean isFullScreen() {
        return fullScreen;
    }

    @Override
    public void onScreenChange(boolean atCover) {
        // Skipped while finishing, so a late callback does not move the pager of a closing screen.
        if (!isFinishing()) {
            if (atCover) {
                // At the cover, the pager returns to the reader page and is hidden.
                pager.setCurrentItem(0);
                pager.setVisibility(View.INVISIBLE);
            } else {
                pager.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean isReaderOpening() {
        return pagerAdapter.isFirstFragmentReady();
    }

    @Override
    public void showErrorMsg(int msgId) {
        showErrorMessage(msgId);
    }

    @Override
    public void showErrorMsg(int titleId, int msgId) {
        showTitledMessage(titleId, msgId);
    }

    @Override
    public void onDoneBtnClick() {
        // A "music" event with status false also reaches this activity's onOFDownload, which makes
        // the download button clickable again.
        org.greenrobot.eventbus.EventBus.getDefault().post(new ONOFModel("music", false));
        if (!isFinishing())
            DialogHelper.showArticleDoneDialog(this, article, this::onInfoDialogClick);
    }

    /**
     * which 0 opens the article's external URL in a Custom Tab, which 1 enables favourites on the
     * reader pages, and which -1 dismisses the dialog and closes the screen.
     */
    private void onInfoDialogClick(int which, DialogInterface dialog) {
        if (which == 0) {
            String url = article.getAmazonUrl();
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            int color = androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent);
            // The mask keeps the colour's RGB bits and forces alpha to 255, so the toolbar is
            // always opaque. For example, 0x80FF4081 becomes 0xFFFF4081.
            builder.setToolbarColor((16777215 & color) | (255 << 24));
            builder.addDefaultShareMenuItem();
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse(url));
        } else if (which == 1) {
            if (pagerAdapter.fragments != null && !pagerAdapter.fragments.isEmpty()) {
                ((ReaderPagerFragment) pagerAdapter.fragments.get(0)).enableFavouriteOnPages();
            }
        } else if (which == -1) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Used to create instances of all the necessary fragments for pager
     *
     * @return list of fragments
     */
    private List<Fragment> createPagerFragments() {
        // Both fragments share one Bundle holding the same serialized article. The order matters:
        // index 0 must be the reader, because other methods cast get(0) to ReaderPagerFragment,
        // and index 1 must be the player, the page that openPlayer selects.
        List<Fragment> fragments = new ArrayList<>();
        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("article_extra", article);
        fragments.add(new ReaderPagerFragment());
        fragments.get(0).setArguments(dataBundle);

        PlayerFragment playerFragment = new PlayerFragment();
        playerFragment.setArguments(dataBundle);
        playerCallback = playerFragment;
        fragments.add(playerFragment);
        return fragments;
    }

    @Override
    public final void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    /**
     * Page 0 stays hidden until its fragment is ready, while any other page is always shown.
     */
    @Override
    public final void onPageSelected(int i) {
        if (i == 0) {
            if (!pagerAdapter.isFirstFragmentReady()) {
                pager.setVisibility(View.INVISIBLE);
                return;
            }
        }
        pager.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isFinishing()) {
            // The toolbar home button closes the screen unless it is already finishing.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each press takes at most one step: from the player back to the reader; or, on a ready
     * reader, a refresh of the first fragment, with any exception sent to Crashlytics; otherwise
     * music is stopped and the activity exits. For example, one press from the player only returns
     * to page 0.
     */
    @Override
    public void onBackPressed() {
        downloadLayout.setClickable(true);
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(0);
        } else if (pagerAdapter.isFirstFragmentReady()) {
            try {
                pagerAdapter.refreshFirstFragment();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        } else {
            if (MusicService.isRunning)
                AppUtils.startMusicService(getApplicationContext(), "com.alvonor.alvonor.STOP");
            super.onBackPressed();
        }
    }

    @Override
    public void playChapter(int position) {
        // Nothing happens unless the adapter, the reader's callback and its chapter list all exist
        // and 0 <= position < size.
        if (pagerAdapter != null)
            if (pagerAdapter.fragments != null && !pagerAdapter.fragments.isEmpty()) {
                ReaderPagerFragment readerFragment = (ReaderPagerFragment) pagerAdapter.fragments.get(0);
                if (readerFragment.activityCallback != null && readerFragment.pagerAdapter != null
                        && !readerFragment.pagerAdapter.chapters.isEmpty()
                        && position < readerFragment.pagerAdapter.chapters.size() && position >= 0) {
                    // For example, with five chapters and position 2, openPlayer receives
                    // chapters.get(2), 3 as the one-based position, and the reader's page count
                    // minus one.
                    readerFragment.activityCallback.openPlayer(readerFragment.pagerAdapter.chapters.get(position), position + 1, readerFragment.pagerAdapter.getCount() - 1);
                }
            }
    }

    @Override
    public void playerPlayComplete(int pos) {
        timber.log.Timber.d("Play complete");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 121 triggers the same startDownload call with true as the "download_cancel"
        // intent in onNewIntent.
        if (resultCode == 121) {
            timber.log.Timber.d("Download Cancel");
            DownloadUtils.INSTANCE.startDownload(this, user, article, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Music is stopped on destroy as well, not only when back is pressed at the reader.
        if (MusicService.isRunning)
            AppUtils.startMusicService(getApplicationContext(), "com.alvonor.alvonor.STOP");
    }

    /**
     * A sticky main-thread subscription, so a stop event posted while this activity was stopped is
     * delivered when onStart registers it again. On the stop title, the player page returns to
     * page 0 and refreshes the reader; on page 0 the reader is refreshed only if it is ready.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getBusMessage(StopModel stopModel) {
        if (stopModel != null) {
            if (stopModel.getTitle().equals("com.alvonor.alvonor.STOP")) {
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(0);
                    pagerAdapter.refreshFirstFragment();
                } else {
                    if (pagerAdapter.isFirstFragmentReady()) {
                        pagerAdapter.refreshFirstFragment();
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOFDownload(ONOFModel onOFModel) {
        if (onOFModel.getName().equals("music")) {
            if (onOFModel.getStatus()) {
                downloadLayout.setClickable(false);
            } else {
                downloadLayout.setClickable(true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart and removal in onStop mean the two subscribers receive events
        // only while the activity is visible.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void showErrorMsg(String msg) {
        // Shows the message in a snackbar through BaseActivity, passing no anchor view.
        super.showSnack(null, msg, false);
    }
}
