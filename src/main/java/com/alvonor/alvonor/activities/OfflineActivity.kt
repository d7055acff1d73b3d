/*
 * Runs a player screen for one article's locally stored chapters, chosen by the integer id passed
 * in the launching intent. Chapter and article rows are observed from the database. Each non-empty
 * chapter list is copied into RecordState and triggers a play request to OfflineMusicService for
 * the current chapter. Buttons and the seek bar send action strings to that service, and the
 * service's state comes back as EventBus events, handled on the main thread only between onStart
 * and onStop. currentChapter is 0-based and shared with RecordState.recordIndex, while
 * chapter-change events count from 1.
 */
package com.alvonor.alvonor.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.squareup.picasso.Picasso
import com.alvonor.alvonor.R
import com.joooonho.SelectableRoundedImageView
import com.alvonor.alvonor.customUi.YeAutoFitTextView
import com.alvonor.alvonor.customUi.YeTextView
import com.alvonor.alvonor.database.ArticleTable
import com.alvonor.alvonor.database.ChapterTable
import com.alvonor.alvonor.database.DatabaseHolder
import com.alvonor.alvonor.models.Enums
import com.alvonor.alvonor.models.StopModel
import com.alvonor.alvonor.models.events.OnSeekBarChange
import com.alvonor.alvonor.models.events.PlaybackSpeedEvent
import com.alvonor.alvonor.models.events.UpdatePlayPauseBtn
import com.alvonor.alvonor.models.offline.OnChapterChangeOffline
import com.alvonor.alvonor.utils.AppUtils
import com.alvonor.alvonor.utils.DisplayUtils
import com.alvonor.alvonor.utils.OfflineMusicService
import com.alvonor.alvonor.utils.RecordState
import timber.log.Timber
import java.io.File
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Controls send actions to the service; the screen reflects whatever state the service reports
 * through events.
 */
class OfflineActivity : AppCompatActivity(), View.OnClickListener {

    private var playbackSpeedInc: View? = null

    private var playbackSpeedDec: View? = null

    // Views looked up by id, cached after the first lookup
    private val viewCache = HashMap<Int, View?>()

    private var titleView: YeAutoFitTextView? = null

    private var coverImage: SelectableRoundedImageView? = null

    private var articleTitleView: YeTextView? = null

    private var authorView: YeTextView? = null

    private var seekBar: SeekBar? = null

    private var currentTimeView: YeTextView? = null

    private var fullTimeView: YeTextView? = null

    private var speedView: YeTextView? = null

    private var positionView: YeTextView? = null

    private var playPauseButton: ImageView? = null

    private var loader: ProgressBar? = null

    /**
     * Stays null until the database observer delivers a non-empty list, so every read must handle
     * null.
     */
    private var chapters: List<ChapterTable>? = null

    /**
     * 0-based index into chapters, and the position sent to the service in sendPlayAction.
     */
    private var currentChapter: Int = 0

    private var chapterTotal: Int = 0

    private var filePath = ""

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        setContentView(R.layout.fragment_player)
        val articleId = intent.getIntExtra(Intent.EXTRA_TEXT, 0)
        val chaptersLiveData = DatabaseHolder.chapterDao(this).observeChaptersByArticle(articleId)

        // Every emission of a non-empty list replaces the local list and RecordState's records,
        // then sends a new play request at currentChapter. An empty or null list is ignored, so
        // the previous list stays in place.
        chaptersLiveData.observe(this, Observer<List<ChapterTable>> { chapters ->
            if (chapters != null && chapters.isNotEmpty()) {
                this@OfflineActivity.chapters = chapters
                RecordState.getInstance().records = chapters
                sendPlayAction(this)
            }
        })

        val articles = DatabaseHolder.articleDao(this).observeArticle(articleId)
        // Stores the article's image path and loads that file into the cover, resized to WIDTH by
        // HEIGHT with a placeholder shown while it loads.
        articles.observe(this, Observer<ArticleTable> { article ->
            if (article != null) {
                filePath = article.image
                val imageFile = File(article.image)
                Picasso.get().load(imageFile)
                        .resize(WIDTH, HEIGHT)
                        .placeholder(R.drawable.ic_placeholder)
                        .into(coverImage!!, null)
            }
        })

        // Goes through the cache; the share control is always hidden on this screen.
        val shareButton = findViewCached(R.id.fragment_player_share_btn) as ImageView
        gone(shareButton)
        titleView = findViewById<YeAutoFitTextView>(R.id.fragment_player_title)
        coverImage = findViewById<SelectableRoundedImageView>(R.id.fragment_player_image)
        articleTitleView = findViewById<YeTextView>(R.id.fragment_player_article_title)
        authorView = findViewById<YeTextView>(R.id.fragment_player_article_author)
        seekBar = findViewById<SeekBar>(R.id.fragment_player_seekbar)
        currentTimeView = findViewById<YeTextView>(R.id.fragment_player_current_time)
        fullTimeView = findViewById<YeTextView>(R.id.fragment_player_full_time)
        loader = findViewById<ProgressBar>(R.id.fragment_player_loader)
        playPauseButton = findViewById<ImageView>(R.id.fragment_player_play_pause)
        speedView = findViewById<YeTextView>(R.id.fragment_player_playback_speed)
        playbackSpeedInc = findViewById(R.id.fragment_player_fast)
        playbackSpeedDec = findViewById(R.id.fragment_player_slow)
        positionView = findViewById<YeTextView>(R.id.fragment_player_article_pos)
        playbackSpeedInc?.setOnClickListener(this)
        playbackSpeedDec?.setOnClickListener(this)

        // The speed label and the faster and slower controls are shown only on API 23 and above
        // and hidden below it, the same gate used in updatePlaybackSpeed.
        if (Build.VERSION.SDK_INT >= 23) {
            speedView?.let { show(it) }
            playbackSpeedDec?.let { show(it) }
            playbackSpeedInc?.let { show(it) }
        } else {
            playbackSpeedDec?.let { gone(it) }
            playbackSpeedInc?.let { gone(it) }
            speedView?.let { gone(it) }
        }
        val backButton = findViewCached(R.id.fragment_player_back_btn) as ImageView

        backButton.setOnClickListener(this)
        (findViewCached(R.id.fragment_play_next) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.fragment_play_prev) as ImageView).setOnClickListener(this)
        playPauseButton?.setOnClickListener(this)
        // The listener forwards only user drags, so progress set by updateSeek does not echo back
        // to the service.
        seekBar?.setOnSeekBarChangeListener(SeekBarListener(this))

        val imageFile = File(filePath)
        Picasso.get().load(imageFile)
                .resize(WIDTH, HEIGHT)
                .placeholder(R.drawable.ic_placeholder)
                .into(coverImage!!, null)

        // Fills the titles and author from the entry at currentChapter only if the chapter list is
        // already present here; otherwise updateChapterInfo fills them in later.
        var chapter: ChapterTable? = null
        if (chapters != null) {
            chapter = chapters!![currentChapter]
        }

        if (chapter != null) {
            setTitleText(chapter.articleTitle)
            setArticleTitle(chapter.title)
            authorView?.text = chapter.articleAuthor
            Timber.d("Chapter: $chapter")
            Timber.d("Chapter: article title  " + chapter.articleTitle)
            Timber.d("Chapter: title " + chapter.title)
            Timber.d("Chapter: author " + chapter.articleAuthor)
        }

        // Uses the same id as coverImage, so this sets a background on the cover view itself.
        val imageView = findViewCached(R.id.fragment_player_image) as SelectableRoundedImageView
        imageView.background = resources.getDrawable(R.mipmap.ic_ye_launcher)
    }

    /**
     * Back closes the screen; each other control becomes a distinct action string for the service.
     * The activity does not change its own state here and waits for events.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fragment_player_back_btn -> onBackPressed()
            R.id.fragment_play_next -> AppUtils.startOfflineMusicService(this, "com.alvonor.alvonor.next")
            R.id.fragment_play_prev -> AppUtils.startOfflineMusicService(this, "com.alvonor.alvonor.previous")
            R.id.fragment_player_play_pause -> AppUtils.startOfflineMusicService(this, "com.alvonor.alvonor.action_pp")
            R.id.fragment_player_fast -> AppUtils.startOfflineMusicService(this, "com.alvonor.alvonor.playbackSpeed_inc")
            R.id.fragment_player_slow -> AppUtils.startOfflineMusicService(this, "com.alvonor.alvonor.playbackSpeed_dec")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updatePlayerBtnStatus(btnStatus: UpdatePlayPauseBtn) {
        // A missing status leaves the button and loader as they are.
        if (btnStatus.getStatus() == null)
            return
        // IN_PROGRESS swaps the button for the loader; the other two states show the button with a
        // pause or play icon.
        when (btnStatus.getStatus()) {
            Enums.PlayPauseBtnStatus.IN_PROGRESS -> {
                loader?.visibility = View.VISIBLE
                playPauseButton?.visibility = View.GONE
            }
            Enums.PlayPauseBtnStatus.IS_PLAYING -> {
                loader?.visibility = View.GONE
                playPauseButton?.visibility = View.VISIBLE
                playPauseButton?.setImageResource(R.drawable.ic_pause_btn)
            }
            Enums.PlayPauseBtnStatus.IS_PAUSE -> {
                loader?.visibility = View.GONE
                playPauseButton?.visibility = View.VISIBLE
                playPauseButton?.setImageResource(R.drawable.ic_play_btn)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updatePlaybackSpeed(event: PlaybackSpeedEvent) {
        if (Build.VERSION.SDK_INT >= 23) {
            speedView?.visibility = View.VISIBLE
            // Formats to two decimals, e.g. a speed of 1.25 shows as "1.25x". The value is also
            // stored in the companion, so getPlaybackSpeed reads it without an activity instance.
            speedView?.text = String.format(Locale.getDefault(), "%.2fx", event.speed)
            playbackSpeed = event.speed
        } else {
            speedView?.visibility = View.GONE
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateSeek(onSeekBarChange: OnSeekBarChange) {
        // total and seek share one unit, formatted by DisplayUtils, and become the bar's max and
        // progress.
        fullTimeView?.text = DisplayUtils.formatDuration(onSeekBarChange.total.toLong())
        currentTimeView?.text = DisplayUtils.formatDuration(onSeekBarChange.seek.toLong())
        seekBar?.max = onSeekBarChange.total
        seekBar?.progress = onSeekBarChange.seek
        // Any position update is treated as active playback, so the loader is hidden and the pause
        // icon shown.
        loader?.visibility = View.GONE
        playPauseButton?.visibility = View.VISIBLE
        playPauseButton?.setImageResource(R.drawable.ic_pause_btn)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChapterChange(chapterChange: OnChapterChangeOffline) {
        // The event index is 1-based; currentChapter keeps the 0-based position, so for current = 3
        // updateChapterInfo shows "3/total" and reads chapters[2].
        currentChapter = chapterChange.current - 1
        chapterTotal = chapterChange.total
        Timber.d("Current: $currentChapter")
        updateChapterInfo()
    }

    override fun onDestroy() {
        // Resets the shared index so the next screen starts at the first chapter; STOP is sent
        // only if the service reports that it is running.
        RecordState.getInstance().recordIndex = 0
        if (OfflineMusicService.isRunning) {
            AppUtils.startOfflineMusicService(this, "com.alvonor.alvonor.STOP")
            RecordState.getInstance().recordIndex = 0
        }

        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
    }

    private fun setTitleText(text: String) {
        titleView?.text = text
    }

    private fun setArticleTitle(text: String) {
        articleTitleView?.text = text
    }

    override fun onResume() {
        super.onResume()

        val records = RecordState.getInstance().getRecords()
        // The size check keeps recordIndex a valid index before it becomes the current chapter.
        if (records.isNotEmpty() && RecordState.getInstance().getRecords().size > RecordState.getInstance().recordIndex) {
            currentChapter = RecordState.getInstance().recordIndex
            chapterTotal = RecordState.getInstance().getRecords().size
            updateChapterInfo()
        }

        // After resuming, the controls always show the idle state: loader hidden and play icon
        // shown, until the service sends a status event.
        loader?.let {
            gone(it)
        }
        playPauseButton?.let {
            show(it)
        }
        playPauseButton?.setImageResource(R.drawable.ic_play_btn)
    }

    /**
     * Always writes the position label. Titles and author change only when pos is within the list;
     * a null list counts as size 0, so nothing else changes. Any exception is logged and shown as
     * a short toast instead of being thrown.
     */
    private fun updateChapterInfo() {
        try {
            // currentChapter is 0-based: with currentChapter = 2 the lookup reads chapters[2],
            // while the position label shows 3.
            val pos = currentChapter
            var pageNumber = ""
            pageNumber += (currentChapter + 1).toString() + "/" + chapterTotal
            positionView?.text = pageNumber
            if (pos < chapters?.size ?: 0) {
                val chapter = chapters?.get(pos)
                val text = chapter?.articleTitle ?: ""
                setTitleText(text)

                val titleText = chapter?.title ?: ""
                setArticleTitle(titleText)
                authorView?.text = chapter?.articleAuthor
            }
        } catch (e: Exception) {
            Timber.e(e)
            Toast.makeText(this@OfflineActivity, "Something went wrong...", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The progress value becomes the "seekTo" extra of a seek action; touch start and stop are
     * ignored.
     */
    class SeekBarListener(private val activity: OfflineActivity) : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                val bundle = Bundle()
                bundle.putInt("seekTo", progress)
                AppUtils.startOfflineMusicServiceWithExtras(activity, "com.alvonor.alvonor.seekIt", bundle)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

    /**
     * Sticky, so a StopModel posted while this screen was not registered is delivered right after
     * register in onStart, and the play icon is restored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun getBusMessage(stopModel: StopModel?) {
        if (stopModel != null) {
            playPauseButton?.setImageResource(R.drawable.ic_play_btn)
        }
    }

    public override fun onStart() {
        super.onStart()
        // Registration happens here and removal in onStop, so events are delivered only while the
        // screen is started.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Counterpart of show; both set visibility directly with no checks.
     */
    fun gone(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Show view.

     * @param view View to be shown.
     */
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Looks up the view once and caches it by id; a null from findViewById is returned to the
     * caller unchanged.
     */
    private fun findViewCached(id: Int): View? {
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache.put(id, view)
        }

        return view
    }

    companion object {

        /**
         * WIDTH and HEIGHT are the pixel size both Picasso cover loads are resized to.
         */
        private val WIDTH = 800

        private val HEIGHT = 600

        /**
         * Held in the companion object, so it outlives any single activity and starts at normal
         * speed 1.0.
         */
        private var playbackSpeed = 1f

        /**
         * Sends the 0-based currentChapter as "KEY_POS", matching RecordState.recordIndex rather
         * than the 1-based position label.
         */
        fun sendPlayAction(activity: OfflineActivity) {
            val bundle = Bundle()
            bundle.putInt("KEY_POS", activity.currentChapter)
            AppUtils.startOfflineMusicServiceWithExtras(activity, "com.alvonor.alvonor.action_play", bundle)
        }

        fun getPlaybackSpeed(): Float {
            return playbackSpeed
        }
    }
}
