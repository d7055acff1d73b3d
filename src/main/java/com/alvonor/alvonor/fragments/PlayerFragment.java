/*
 * Runs the audio-player screen inside the reader activity. It shows the article cover, author and
 * chapter labels, and turns taps and seek-bar drags into intent actions sent to the music service
 * through AppUtils. It repaints itself from EventBus events that report play state, speed,
 * position and chapter changes. The host activity supplies two callback interfaces in onAttach,
 * and onCreate uses them to close the screen when no article arrives. Events arrive only between
 * onStart and onStop, so onResume re-reads the current chapter from the shared ArticleState
 * singleton to catch changes posted while unregistered.
 */
package com.alvonor.alvonor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.alvonor.alvonor.R;
import com.alvonor.alvonor.activities.ReaderNPlayerActivity;
import com.joooonho.SelectableRoundedImageView;
import com.alvonor.alvonor.customUi.YeAutoFitTextView;
import com.alvonor.alvonor.customUi.YeTextView;
import com.alvonor.alvonor.images.ApiUtils;
import com.alvonor.alvonor.interfaces.reader.ReaderActivityCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderActivityToPlayerCallBack;
import com.alvonor.alvonor.interfaces.reader.ReaderPlayerCallBack;
import com.alvonor.alvonor.models.ONOFModel;
import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;
import com.alvonor.alvonor.models.events.OnChapterChange;
import com.alvonor.alvonor.models.events.OnSeekBarChange;
import com.alvonor.alvonor.models.events.PlaybackSpeedEvent;
import com.alvonor.alvonor.models.events.UpdatePlayPauseBtn;
import com.alvonor.alvonor.utils.AppUtils;
import com.alvonor.alvonor.utils.ArticleState;
import com.alvonor.alvonor.utils.BitmapUtils;
import com.alvonor.alvonor.utils.DisplayUtils;
import com.alvonor.alvonor.utils.MusicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class PlayerFragment extends BaseFragment
        implements View.OnClickListener, ReaderActivityToPlayerCallBack {
    /**
     * Last speed reported by a PlaybackSpeedEvent. It is static, so other classes can read it
     * without a fragment reference, and it starts at 1.
     */
    public static float playbackSpeed = 1f;
    private YeAutoFitTextView titleView;
    private SelectableRoundedImageView coverImage;
    private YeTextView articleTitleView, articleAuthorView, currentTimeView, fullTimeView, playbackSpeedView, articlePosView;
    private SeekBar seekBar;
    private ImageView playPauseButton;
    private ProgressBar loaderView;
    private Article article;
    private ReaderPlayerCallBack playerCallBack;
    private ReaderActivityCallBack readerCallBack;
    private View slowButton;
    private View fastButton;
    private Chapter chapter;
    /**
     * One-based for display: onResume stores the ArticleState index plus one, and an
     * OnChapterChange value is used as it arrives.
     */
    private int chapterIndex = 0;
    private int totalChapters = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so readerCallBack is already set when closeActivity is
        // called here; the ONOFModel post with "music" and false goes out on both close paths.
        if (getArguments() == null) {
            readerCallBack.closeActivity();
            EventBus.getDefault().post(new ONOFModel("music", false));
            return;
        }
        // The article comes as a Serializable under "article_extra"; a missing key yields null and
        // takes the same close path as missing arguments.
        article = (Article) getArguments().getSerializable("article_extra");
        if (article == null) {
            EventBus.getDefault().post(new ONOFModel("music", false));
            readerCallBack.closeActivity();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, @Nullable ViewGroup container) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.fragment_player_title);
        coverImage = view.findViewById(R.id.fragment_player_image);
        articleTitleView = view.findViewById(R.id.fragment_player_article_title);
        articleAuthorView = view.findViewById(R.id.fragment_player_article_author);
        seekBar = view.findViewById(R.id.fragment_player_seekbar);
        currentTimeView = view.findViewById(R.id.fragment_player_current_time);
        fullTimeView = view.findViewById(R.id.fragment_player_full_time);
        loaderView = view.findViewById(R.id.fragment_player_loader);
        playPauseButton = view.findViewById(R.id.fragment_player_play_pause);
        playbackSpeedView = view.findViewById(R.id.fragment_player_playback_speed);
        fastButton = view.findViewById(R.id.fragment_player_fast);
        slowButton = view.findViewById(R.id.fragment_player_slow);
        articlePosView = view.findViewById(R.id.fragment_player_article_pos);
        fastButton.setOnClickListener(this);
        slowButton.setOnClickListener(this);
        // The speed label and the faster and slower buttons appear only on API 23 and up;
        // updatePlaybackSpeed repeats this check, so a speed event never shows the label on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playbackSpeedView.setVisibility(View.VISIBLE);
            slowButton.setVisibility(View.VISIBLE);
            fastButton.setVisibility(View.VISIBLE);
        } else {
            slowButton.setVisibility(View.GONE);
            fastButton.setVisibility(View.GONE);
            playbackSpeedView.setVisibility(View.GONE);
        }
        view.findViewById(R.id.fragment_player_back_btn).setOnClickListener(this);
        view.findViewById(R.id.fragment_player_share_btn).setOnClickListener(this);
        view.findViewById(R.id.fragment_play_next).setOnClickListener(this);
        view.findViewById(R.id.fragment_play_prev).setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // setProgress in updateSeek also fires this callback with fromUser false;
                // forwarding only user drags keeps the service from being told to seek to the
                // position it just reported.
                if (fromUser) {
                    Bundle bundle = new Bundle();
                    // The progress is on the scale that updateSeek set through setMax. With a
                    // total of 300000 and the thumb halfway, the service receives 150000.
                    bundle.putInt("seekTo", i);
                    AppUtils.startMusicServiceWithExtras(getContext(), "com.alvonor.alvonor.seekIt", bundle);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Without an article onCreate has already asked the activity to close.
        if (article == null)
            return;
        // fit() waits for the view's measured size and centerCrop fills it; the placeholder shows
        // until the load finishes, and no callback is passed.
        Picasso.get().load(ApiUtils.buildUploadUrl(article.getImage())).placeholder(R.drawable.ic_article_img_placeholder)
                .fit().centerCrop().into(coverImage, null);
        articleAuthorView.setText(article.getAuthor());
        titleView.setText(article.getTitle());
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The host must implement both interfaces; any other activity fails here with a
        // ClassCastException at attach time.
        readerCallBack = (ReaderActivityCallBack) context;
        playerCallBack = (ReaderPlayerCallBack) context;
    }

    @Override
    public void playChapter(Chapter chapter, int pos, int max) {
        Bundle bundle = new Bundle();
        // The service is sent a zero-based position while pos is one-based, so pos 3 sends KEY_POS
        // 2; chapter is only logged and max is unused.
        bundle.putInt("KEY_POS", pos - 1);
        Timber.d("Chapter: %s", chapter);
        Timber.d("Chapter: %s", pos);
        AppUtils.startMusicServiceWithExtras(getContext(), "com.alvonor.alvonor.action_play", bundle);
    }

    @Override
    public void playChapterIfNeeded(Chapter chapter, int pos, int max) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_POS", pos - 1);
        // Unlike playChapter, the intent goes out only while MusicService.isRunning is true, so
        // this call never starts the service on its own.
        if (MusicService.isRunning) {
            AppUtils.startMusicServiceWithExtras(getContext(), "com.alvonor.alvonor.action_play_needed", bundle);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_player_back_btn: {
                if (readerCallBack != null) {
                    // If the reader is opening, the screen switches to it, posts music off and
                    // returns; otherwise the shared pageResetEvents value is set to true.
                    boolean readerOpening = readerCallBack.isReaderOpening();
                    Timber.d("Reader state: " + readerOpening);
                    if (readerOpening) {
                        readerCallBack.openReader();
                        EventBus.getDefault().post(new ONOFModel("music", false));
                        return;
                    }
                    ReaderNPlayerActivity.pageResetEvents.setValue(true);
                }
                break;
            }
            case R.id.fragment_player_play_pause: {
                AppUtils.startMusicService(getContext(), "com.alvonor.alvonor.action_pp");
            }
            break;
            case R.id.fragment_player_share_btn: {
                // Sharing needs the concrete ReaderNPlayerActivity for its cover drawable. The
                // cover is converted to a bitmap and compressed to JPEG at quality 100 in memory
                // before it is written out.
                ReaderNPlayerActivity activity = (ReaderNPlayerActivity) getActivity();
                if (activity != null) {
                    Drawable drawable = activity.getCoverDrawable();
                    Bitmap icon = BitmapUtils.Companion.toBitmap(drawable);
                    String appInstallLink = "https://play.google.com/store/apps/details?id=com.alvonor.alvonor";
                    String shareText = "Hey, I am reading " + article.getTitle() + " by " + article.getAuthor() + " on Readora App. It's an amazing app. You can read hundreds of book summaries in Hindi.\n " + appInstallLink;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    try {
                        // The cover goes to a temp file so it can be shared through the FileProvider
                        File f = File.createTempFile("img", ".jpg");
                        try (FileOutputStream fo = new FileOutputStream(f)) {
                            fo.write(bytes.toByteArray());
                        }
                        // The authority must match a FileProvider declared in the manifest, and
                        // the temp file must lie under one of its configured paths; otherwise
                        // getUriForFile throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(activity, "com.alvonor.alvonor.provider", f);
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the chosen app open the content URI even though the
                        // file sits in this app's private storage.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        share.setType("image/jpeg");
                        activity.startActivity(Intent.createChooser(share, "Share with..."));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case R.id.fragment_play_prev: {
                AppUtils.startMusicService(getContext(), "com.alvonor.alvonor.previous");
            }
            break;
            case R.id.fragment_play_next: {
                AppUtils.startMusicService(getContext(), "com.alvonor.alvonor.next");
            }
            break;
            case R.id.fragment_player_fast: {
                AppUtils.startMusicService(getContext(), "com.alvonor.alvonor.playbackSpeed_inc");
            }
            break;
            case R.id.fragment_player_slow:
                AppUtils.startMusicService(getContext(), "com.alvonor.alvonor.playbackSpeed_dec");
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatePlayerBtnStatus(UpdatePlayPauseBtn event) {
        // IN_PROGRESS swaps the button for the spinner. Playing shows the pause icon and paused
        // shows the play icon, so the icon offers the opposite action; any other status leaves the
        // views as they are.
        switch (event.getStatus()) {
            case IN_PROGRESS: {
                loaderView.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.GONE);
                break;
            }
            case IS_PLAYING: {
                loaderView.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.ic_pause_btn);
                break;
            }
            case IS_PAUSE: {
                loaderView.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.ic_play_btn);
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updatePlaybackSpeed(PlaybackSpeedEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playbackSpeedView.setVisibility(View.VISIBLE);
            // A speed of 1.25 prints "1.25x". Because the default locale is used, locales with a
            // decimal comma print "1,25x".
            String speed = String.format(Locale.getDefault(), "%.2fx", event.getSpeed());
            playbackSpeedView.setText(speed);
            playbackSpeed = event.getSpeed();
        } else {
            playbackSpeedView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateSeek(OnSeekBarChange event) {
        // Every progress tick hides the loader and forces the pause icon, so a position update is
        // taken to mean audio is playing.
        fullTimeView.setText(DisplayUtils.formatDuration(event.getTotal()));
        currentTimeView.setText(DisplayUtils.formatDuration(event.getSeek()));
        // The max is set before the progress so the new position is not clamped to the old range:
        // with an old max of 100, a progress of 5000 would show as full.
        seekBar.setMax(event.getTotal());
        seekBar.setProgress(event.getSeek());
        loaderView.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_pause_btn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChapterChange(OnChapterChange event) {
        // The three fields are stored before updateChapterInfo reads them, so the labels never mix
        // old and new values.
        this.chapter = event.getChapter();
        this.chapterIndex = event.getCurrent();
        this.totalChapters = event.getTotal();
        updateChapterInfo();
    }

    private void updateChapterInfo() {
        // chapter must be non-null; both callers assign it just before calling.
        String chapterTitle = chapter.getTitle();
        articleTitleView.setText(chapterTitle);
        // chapterIndex 3 with totalChapters 10 shows "3/10".
        String position = chapterIndex + "/" + totalChapters;
        articlePosView.setText(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriber methods touch views, so registration is limited to the started state; events
        // posted while stopped are missed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list must be non-empty and longer than the stored index, so get() stays in range.
        // With 5 chapters and index 4 this selects the fifth chapter and shows "5/5".
        if (!ArticleState.getInstance().getChapters().isEmpty() && ArticleState.getInstance().getChapters().size() > ArticleState.getInstance().chapterIndex) {
            chapter = ArticleState.getInstance().getChapters().get(ArticleState.getInstance().chapterIndex);
            chapterIndex = ArticleState.getInstance().chapterIndex + 1;
            totalChapters = ArticleState.getInstance().getChapters().size();
            updateChapterInfo();
        }
        // Each resume starts with the play icon and no loader; a later status or seek event
        // replaces it if audio is running.
        loaderView.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_play_btn);
    }
}
