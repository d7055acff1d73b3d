/*
 * Hosts an article reader where pager page 0 is the cover and each later page shows one chapter.
 * It wires toolbar buttons to sharing, playback, highlighting, text selection and a font and theme
 * dropdown. startReading loads the chapters from the adapter, from Realm, or from the network,
 * then moves to the first chapter and can open the player. The host activity is reached through
 * two callback interfaces set in onAttach, and child pages are reached through the adapter's
 * callbacks list, indexed by chapter (page minus one). EventBus is registered only between
 * onResume and onPause, so pager jumps posted as UpdatePager events arrive only while the fragment
 * is resumed.
 */
package com.alvonor.alvonor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.alvonor.alvonor.adapters.pager.ChapterPagerAdapter;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.customUi.dropdown.DropDownDialog;
import com.alvonor.alvonor.customUi.dropdown.DropDownItemHandler;
import com.alvonor.alvonor.helpers.SubscriptionUtils;
import com.alvonor.alvonor.images.ApiCallback;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.images.RetrofitClient;
import com.alvonor.alvonor.interfaces.UserSessionCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderActivityCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderPagerFragmentCallBack;
import com.alvonor.alvonor.models.ONOFModel;
import com.alvonor.alvonor.models.Reader.ReaderConfig;
import com.alvonor.alvonor.models.UpdatePager;
import com.alvonor.alvonor.models.api.ApiResponse;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.api.User;
import com.alvonor.alvonor.payment.PaymentActivity;
import com.alvonor.alvonor.utils.AccountPrefs;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.ArticleState;
import com.alvonor.alvonor.utils.BitmapUtils;
import com.alvonor.alvonor.utils.DialogHelper;
import com.alvonor.alvonor.utils.DisplayUtils;
import com.alvonor.alvonor.utils.DayModeClickListener;
import com.alvonor.alvonor.utils.FontSizeSeekListener;
import com.alvonor.alvonor.utils.NightModeClickListener;
import com.alvonor.alvonor.utils.SelectAllClickListener;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ReaderPagerFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, ReaderPagerFragmentCallBack {

    /**
     * Set in onAttach by casting the host activity, so the host must implement
     * ReaderActivityCallBack or attaching throws ClassCastException.
     */
    public ReaderActivityCallBack activityCallback;
    /**
     * Page 0 is the cover and pages 1 to getCount() - 1 are chapters; its callbacks list is
     * indexed by chapter, so page p maps to callbacks.get(p - 1).
     */
    public ChapterPagerAdapter pagerAdapter;
    private UserSessionCallBack sessionCallback;
    private ImageView crossButton, listenButton, shareButton, highlighterButton, moreButton;
    private YeTextView fontStyleButton;
    private ViewPager pager;
    private Article article;
    /**
     * Set by openPlayer and cleared once startReading has handed the first chapter to the player,
     * so the player opens only once per request.
     */
    private boolean playOnStart = false;
    private View progressBar;
    private View toolbar;
    private Dialog progressDialog;
    private User user;
    /**
     * Replaced by onFontStyleChanged with the payload from the dropdown listeners, and served to
     * child pages through getReaderConfig.
     */
    private ReaderConfig readerConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activityCallback is already set when it is used here
        // to close the activity on missing arguments.
        if (getArguments() == null) {
            activityCallback.closeActivity();
            return;
        }
        article = (Article) getArguments().getSerializable("article_extra");
        if (article == null) {
            activityCallback.closeActivity();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created here rather than in onViewCreated because applyTheme reads it at the end of
        // onViewCreated; a new instance is made each time the view is recreated.
        readerConfig = new ReaderConfig();
        return inflater.inflate(R.layout.fragment_reader_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.TRANSPARENT);
        user = AccountPrefs.getUser(view.getContext());
        // Without a stored user the session-out callback fires and setup stops, so no views are
        // bound and no listeners are attached.
        if (user == null) {
            sessionCallback.onSessionOut();
            return;
        }
        progressDialog = DialogHelper.createDialog(view.getContext());
        progressDialog.setCancelable(false);
        toolbar = view.findViewById(R.id.fragment_reader_pager_toolbar);
        crossButton = view.findViewById(R.id.fragment_reader_pager_cross);
        listenButton = view.findViewById(R.id.fragment_reader_pager_listen_btn);
        shareButton = view.findViewById(R.id.fragment_reader_pager_share_btn);
        highlighterButton = view.findViewById(R.id.fragment_reader_pager_highlighter);
        moreButton = view.findViewById(R.id.fragment_reader_pager_more_btn);
        fontStyleButton = view.findViewById(R.id.fragment_reader_pager_font_style_btn);
        progressBar = view.findViewById(R.id.reader_progress);
        pager = view.findViewById(R.id.fragment_reader_pager);
        // The child fragment manager is used so the chapter page fragments are nested in this
        // fragment's lifecycle.
        pagerAdapter = new ChapterPagerAdapter(getChildFragmentManager(), article);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        highlighterButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        crossButton.setOnClickListener(this);
        listenButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        fontStyleButton.setOnClickListener(this);
        // Must run after the toolbar and buttons are looked up, since applyTheme tints each of
        // them.
        applyTheme();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_reader_pager_cross: {
                // On a chapter page this returns to the cover and posts a music-off event; only on
                // the cover does it close the activity.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(0);
                    EventBus.getDefault().post(new ONOFModel("music", false));
                } else if (activityCallback != null) {
                    activityCallback.closeActivity();
                }
                break;
            }
            case R.id.fragment_reader_pager_share_btn: {
                ReaderNPlayerActivity activity = (ReaderNPlayerActivity) getActivity();
                if (activity == null)
                    break;
                // The cover drawable becomes a bitmap, is encoded as JPEG at quality 100, and is
                // written to a temp file in the cache dir so FileProvider can expose it by content
                // URI.
                Drawable drawable = activity.getCoverDrawable();
                Bitmap bitmap = BitmapUtils.Companion.toBitmap(drawable);

                String text = "Hey, I am reading " + article.getTitle() + " by "
                        + article.getAuthor() + " on Bookleaf App. It's an amazing app. You can " +
                        "read hundreds of book summaries in Hindi.\n " +
                        "https://play.google.com/store/apps/details?id=com.bookleaf.reader";

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                try {
                    File f = File.createTempFile("img", ".jpg", activity.getCacheDir());

                    try (FileOutputStream fo = new FileOutputStream(f)) {
                        fo.write(bytes.toByteArray());
                    }

                    Uri uri = FileProvider.getUriForFile(activity, "com.alvonor.alvonor.provider", f);
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read grant lets the receiving app open the content URI; an IOException
                    // while writing the file only prints the stack trace and no chooser is shown.
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sharingIntent.setType("image/jpeg");
                    activity.startActivity(Intent.createChooser(sharingIntent, "Share with..."));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.fragment_reader_pager_listen_btn: {
                if (activityCallback != null) {
                    activityCallback.openPlayer(null, 0, 0);
                    Bundle b = new Bundle();
                    // The position sent to the music service is the chapter index, which is the
                    // pager page minus one for the cover.
                    b.putInt("KEY_POS", pager != null ? pager.getCurrentItem() - 1 : 0);

                    AppUtils.startMusicServiceWithExtras(getContext(), "com.alvonor.alvonor.action_play_needed", b);
                }
                break;
            }
            case R.id.fragment_reader_pager_more_btn: {
                // Page 0 is the cover, so chapter pages are shifted by one
                int currentItem = pager.getCurrentItem() - 1;
                // The size check keeps get() in range when fewer page callbacks exist than
                // chapters; the select-all dropdown appears only when the current page reports
                // selected text.
                boolean hasSelected = pagerAdapter.callbacks != null
                        && pagerAdapter.callbacks.size() > currentItem
                        && pagerAdapter.callbacks.get(currentItem).isTextSelected();
                if (hasSelected) {
                    DropDownDialog.DropDownBuilder builder = new DropDownDialog.DropDownBuilder(v.getContext());
                    builder.anchorView = v;
                    builder.scrollView = null;
                    builder.text = "";
                    builder.showFullAnchor = false;
                    builder.hasArrow = false;
                    builder.gravity = Gravity.BOTTOM;
                    builder.clipToWindow = false;
                    builder.modal = false;
                    builder.fullAnchorMargin = builder.context.getResources().getDimension(R.dimen.simpletooltip_margin);
                    builder.clickOnOutside = true;
                    builder = builder.setContentView(R.layout.dropdown_select_all);
                    builder.hasShadow = true;
                    DropDownDialog dialog = builder.build();
                    // The click runs selectAll with this dialog as its handler, so the dropdown is
                    // dismissed before text is selected.
                    dialog.contentView.setOnClickListener(new SelectAllClickListener(this::selectAll, dialog));
                    dialog.show();
                }
                break;
            }
            case R.id.fragment_reader_pager_highlighter: {
                // The user is re-read from prefs so a subscription bought after the view was
                // created is taken into account; non-subscribers are sent to the payment screen
                // instead.
                user = AccountPrefs.getUser(requireContext());
                if (SubscriptionUtils.isSubscribed(user)) {
                    // Page 0 is the cover, so chapter pages are shifted by one
                    int index = pager.getCurrentItem() - 1;
                    // The article is saved with false and no listener before the current chapter
                    // page captures its highlight; the index check skips pages that have no
                    // callback yet.
                    pagerAdapter.saveArticle(false, null);
                    if (index < pagerAdapter.callbacks.size()) {
                        pagerAdapter.callbacks.get(index).captureHighlight();
                    }
                } else {
                    startActivity(new Intent(getContext(), PaymentActivity.class));
                }
                break;
            }
            case R.id.fragment_reader_pager_font_style_btn: {
                // The dropdown edits the same readerConfig instance, and every listener reports
                // back through onFontStyleChanged.
                ReaderConfig r = readerConfig;
                DropDownDialog.DropDownBuilder builder = new DropDownDialog.DropDownBuilder(v.getContext());
                builder.anchorView = v;
                builder.scrollView = null;
                builder.text = "";
                builder.showFullAnchor = true;
                builder.hasArrow = false;
                builder.gravity = Gravity.BOTTOM;
                builder.clipToWindow = false;
                builder.modal = false;
                builder.clickOnOutside = true;
                builder = builder.setContentView(R.layout.reader_font_style_dropdown);
                builder.hasShadow = true;
                DropDownDialog dialog = builder.build();
                View p = dialog.getItem(R.id.reader_font_style_dropdown_parent);
                YeTextView aa1 = (YeTextView) dialog.getItem(R.id.reader_font_style_dropdown_aa1);
                YeTextView aa2 = (YeTextView) dialog.getItem(R.id.reader_font_style_dropdown_aa2);
                View lightButton = dialog.getItem(R.id.reader_font_style_dropdown_day_btn);
                View darkButton = dialog.getItem(R.id.reader_font_style_dropdown_night_btn);
                SeekBar fontSeek = (SeekBar) dialog.getItem(R.id.reader_font_style_dropdown_font_seek);
                fontSeek.setMax(10);
                // The seek bar shows font size minus 12, so size 16 sits at position 4 and
                // positions 0 to 10 cover sizes 12 to 22.
                fontSeek.setProgress(r.getFontSize() - 12);
                fontSeek.setOnSeekBarChangeListener(new FontSizeSeekListener(readerConfig, this::onFontStyleChanged, dialog));
                // The initial button states and colours mirror the current mode, so the checked
                // button matches the active theme when the dropdown opens.
                if (r.isNightMode()) {
                    lightButton.setBackgroundResource(R.drawable.light_btn);
                    darkButton.setBackgroundResource(R.drawable.dark_btn_checked);
                    aa1.setTextColor(Color.WHITE);
                    aa2.setTextColor(Color.WHITE);
                    p.setBackgroundColor(Color.parseColor("#1f1f1f"));
                } else {
                    darkButton.setBackgroundResource(R.drawable.dark_btn);
                    lightButton.setBackgroundResource(R.drawable.light_btn_checked);
                    aa1.setTextColor(Color.BLACK);
                    aa2.setTextColor(Color.BLACK);
                    p.setBackgroundColor(Color.WHITE);
                }
                // Both buttons, the two sample texts and the parent view go to each listener so it
                // can swap the checked background and recolour the dropdown before reporting the
                // new config.
                darkButton.setOnClickListener(new NightModeClickListener(readerConfig, this::onFontStyleChanged, dialog, lightButton, darkButton, aa1, aa2, p));
                lightButton.setOnClickListener(new DayModeClickListener(readerConfig, this::onFontStyleChanged, dialog, darkButton, lightButton, aa1, aa2, p));
                dialog.show();
                break;
            }
        }
    }

    /**
     * The payload is expected to be a ReaderConfig; it replaces the field, re-tints the toolbar,
     * and is pushed to every chapter page so all pages render with the same settings.
     */
    private void onFontStyleChanged(int tag, int v, Object payLoad, DropDownItemHandler handler) {
        readerConfig = (ReaderConfig) payLoad;
        applyTheme();
        for (int i = 0; i < pagerAdapter.callbacks.size(); i++) {
            pagerAdapter.callbacks.get(i).onUpdateReaderConfig(readerConfig);
        }
    }

    /**
     * The current page minus one gives the chapter callback, following the same cover offset as
     * the more button.
     */
    private void selectAll(int tag, int v, Object payLoad, DropDownItemHandler handler) {
        handler.dismiss();
        pagerAdapter.callbacks.get(pager.getCurrentItem() - 1).selectAllText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts target the same host, which must implement ReaderActivityCallBack and
        // UserSessionCallBack.
        activityCallback = (ReaderActivityCallBack) activity;
        sessionCallback = (UserSessionCallBack) activity;
    }

    public void enableFavouriteOnPages() {
        // Saving is skipped when the adapter is missing or has no pages; onFavouriteClicked is
        // passed so the pages can confirm the action with a toast.
        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
            pagerAdapter.saveArticle(true, this::onFavouriteClicked);
        }
    }

    private void onFavouriteClicked(View v) {
        // The context check avoids a toast when the fragment has already been detached by the time
        // the click arrives.
        if (getContext() != null)
            Toast.makeText(getContext(), "Book added as favourite.", Toast.LENGTH_SHORT).show();
    }

    private void applyTheme() {
        // SRC_IN replaces each icon's colour while keeping its alpha shape, giving white icons on
        // the night background colour and black icons on a white toolbar.
        if (readerConfig.isNightMode()) {
            int color = requireContext().getResources().getColor(R.color.bcg);
            toolbar.setBackgroundColor(color);
            crossButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            moreButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            highlighterButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            listenButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            shareButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            fontStyleButton.setTextColor(Color.WHITE);
        } else {
            toolbar.setBackgroundColor(Color.WHITE);
            crossButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            moreButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            highlighterButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            listenButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            shareButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
            fontStyleButton.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void onTextSelected() {
        // While text is selected the toolbar shows only the highlight and more actions, and it is
        // forced visible even if full screen had hidden it.
        highlighterButton.setVisibility(View.VISIBLE);
        listenButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        fontStyleButton.setVisibility(View.GONE);
        if (toolbar.getVisibility() == View.GONE) {
            toolbar.setVisibility(View.VISIBLE);
        }
        moreButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTextSelectionClose() {
        moreButton.setVisibility(View.GONE);
        highlighterButton.setVisibility(View.GONE);
        listenButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        fontStyleButton.setVisibility(View.VISIBLE);
        // When selection ends, the normal actions return and toolbar visibility again follows the
        // activity's full-screen state.
        if (activityCallback.isFullScreen()) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReaderViewClicked() {
        // The toolbar is flipped here and the activity flips full screen right after, so the two
        // stay in step as long as they start in step.
        if (toolbar.getVisibility() == View.VISIBLE) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
        }
        activityCallback.toggleFullScreen();
    }

    @Override
    public ReaderConfig getReaderConfig() {
        return readerConfig;
    }

    public boolean isNotOnCover() {
        // Returns false when detached or before the pager exists, so callers treat those states as
        // being on the cover.
        return getContext() != null && pager != null && pager.getCurrentItem() != 0;
    }

    public void goToCover() {
        if (getContext() == null) return;
        if (pager == null) return;
        pager.setCurrentItem(0);
    }

    @Override
    public void startReading() {
        try {
            if (pagerAdapter == null) {
                if (getContext() != null)
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
            if (pagerAdapter.chapters == null || pagerAdapter.chapters.isEmpty()) {
                // Stored chapters are matched on the article id.
                RealmResults<Chapter> chapters = Realm.getDefaultInstance().where(Chapter.class)
                        .equalTo("articleID", article.getId()).findAll();
                if (chapters.isEmpty()) {
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                        // The request sends the user id, session id, article id and the article's
                        // isDay value, and the progress dialog stays up until a response or
                        // failure arrives.
                        RetrofitClient.getInstance().api.getArticleChapters(String.valueOf(user.getId()),
                                user.getSessionId(), String.valueOf(article.getId()), article.getIsDay()).enqueue(new Callback<ApiResponse<List<Chapter>>>() {
                            @Override
                            public void onResponse(Call<ApiResponse<List<Chapter>>> call, Response<ApiResponse<List<Chapter>>> response) {
                                Activity activity = getActivity();
                                // The dialog is dismissed only while the activity is alive;
                                // isDestroyed needs API 17, so older devices check isFinishing
                                // instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (activity != null && !activity.isDestroyed()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                } else {
                                    if (activity != null && !activity.isFinishing()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                                if (response.isSuccessful() && response.body() != null) {
                                    // ApiUtils.dispatch routes the body to exactly one of the four
                                    // callbacks below; unauthorized responses end the session.
                                    ApiUtils.dispatch(response.body(), new ApiCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            ApiResponse<List<Chapter>> response = (ApiResponse<List<Chapter>>) data;
                                            // Chapters are set before openReader and the move to
                                            // page 1 so the adapter already has chapter pages to
                                            // show; ArticleState then records the article, its
                                            // chapter list and chapter index 0 globally.
                                            pagerAdapter.setChapters(response.getData());
                                            activityCallback.openReader();
                                            pager.setCurrentItem(1);
                                            ArticleState.getInstance().currentArticle = article;
                                            ArticleState.getInstance().chapters = pagerAdapter.chapters;
                                            ArticleState.getInstance().chapterIndex = 0;
                                            // The flag is cleared first so a throwing openPlayer
                                            // does not retry later. The count passed is pages
                                            // minus the cover, for example 8 pages gives 7
                                            // chapters, and failures are ignored so reading still
                                            // starts.
                                            if (playOnStart) {
                                                playOnStart = false;
                                                try {
                                                    activityCallback.openPlayer(pagerAdapter.chapters.get(0), 1, pagerAdapter.getCount() - 1);
                                                } catch (Exception ignored) {
                                                }
                                            }
                                        }

                                        @Override
                                        public void onUnauthorized() {
                                            sessionCallback.onSessionOut();
                                        }

                                        @Override
                                        public void onClientError(Object data) {
                                            ApiResponse<List<Chapter>> response = (ApiResponse<List<Chapter>>) data;
                                            if (activityCallback != null) {
                                                activityCallback.showErrorMsg(response.getErrorMessage());
                                            }
                                        }

                                        @Override
                                        public void onError() {
                                            if (activityCallback != null) {
                                                activityCallback.showErrorMsg(R.string.something_went_wrong);
                                            }
                                        }
                                    });
                                } else {
                                    if (activityCallback != null) {
                                        activityCallback.showErrorMsg(R.string.something_went_wrong);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse<List<Chapter>>> call, Throwable t) {
                                Activity activity = getActivity();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    if (activity != null && !activity.isDestroyed()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                } else {
                                    if (activity != null && !activity.isFinishing()) {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }
                                if (activityCallback != null) {
                                    activityCallback.showErrorMsg(R.string.something_went_wrong);
                                }
                            }
                        });
                    } else {
                        if (activityCallback != null) {
                            activityCallback.showErrorMsg(R.string.network_error, R.string.network_error_msg);
                        }
                    }
                } else {
                    if (pagerAdapter == null) return;
                    // copyFromRealm gives unmanaged copies, so the adapter's list does not depend
                    // on the Realm instance staying open.
                    pagerAdapter.setChapters(Realm.getDefaultInstance().copyFromRealm(chapters));
                    ArticleState.getInstance().currentArticle = article;
                    ArticleState.getInstance().chapters = pagerAdapter.chapters;
                    ArticleState.getInstance().chapterIndex = 0;
                    activityCallback.openReader();
                    pager.setCurrentItem(1);
                    if (playOnStart) {
                        playOnStart = false;
                        try {
                            activityCallback.openPlayer(pagerAdapter.chapters.get(0), 1, pagerAdapter.getCount() - 1);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                // With chapters already loaded, a pending play request opens the player on the
                // first chapter without moving the pager; otherwise the pager jumps to the first
                // chapter page.
                if (playOnStart) {
                    activityCallback.openPlayer(pagerAdapter.chapters.get(0), 1, pagerAdapter.getCount() - 1);
                    playOnStart = false;
                } else {
                    pager.setCurrentItem(1);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            if (getContext() != null) {
                Toast.makeText(getContext(), "Something went wrong...", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void openPlayer() {
        // The flag is set before startReading so whichever load path completes opens the player,
        // and a music-on event is posted right after.
        playOnStart = true;
        startReading();
        EventBus.getDefault().post(new ONOFModel("music", true));
    }

    @Override
    public void closeActivity() {
        activityCallback.closeActivity();
    }

    @Override
    public void onDoneBtnClick() {
        if (activityCallback != null) {
            activityCallback.onDoneBtnClick();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Timber.d("Page Scrolled: position" + position);
        Timber.d("Page Scrolled: position" + positionOffset);
        Timber.d("Page Scrolled: position" + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Selection is cleared on every chapter page whenever the page changes, so no stale
        // selection survives a swipe.
        if (pagerAdapter != null && pagerAdapter.callbacks != null && !pagerAdapter.callbacks.isEmpty()) {
            for (ReaderCallBack callBack : pagerAdapter.callbacks) {
                callBack.hideSelection();
            }
        }
        // On the cover the toolbar and progress bar are hidden and the activity is told it is on
        // the cover screen.
        if (position == 0) {
            toolbar.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (activityCallback != null) {
                activityCallback.onScreenChange(true);
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = progressBar.getLayoutParams();
            // Progress bar width grows with the current chapter page
            params.width = DisplayUtils.getScreenWidth(getContext()) * (position) / (pagerAdapter.getCount() - 1);
            progressBar.setLayoutParams(params);
            if (activityCallback != null) {
                activityCallback.onScreenChange(false);
                if (activityCallback.isFullScreen()) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
                try {
                    Timber.d("Playing: is needed: " + position);
                    // Page p maps to chapter p - 1; an exception here, for example when chapters
                    // are not loaded yet, is ignored so the page change still completes.
                    Chapter chapter = pagerAdapter.chapters.get(position - 1);
                    int chapterCount = pagerAdapter.getCount() - 1;
                    activityCallback.updatePlayerIfNeeded(chapter, position, chapterCount);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Timber.d("Page Scrolled: state: " + state);
    }

    /**
     * As a sticky, main-thread subscriber, the last posted UpdatePager is delivered again when
     * registering in onResume, and the pager moves to its getNext page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void updatePager(UpdatePager updatePager) {
        pager.setCurrentItem(updatePager.getNext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistering in onPause, so events are received only while
        // the fragment is resumed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
