/*
 * Downloads an article's audio chapters and cover image for offline use, keeping one ongoing
 * notification up to date and recording each finished file in the database. startDownload resets
 * the shared state and then takes one of three paths. With offline true it cancels: it pauses
 * tasks and deletes the article's files and row. With a network it fetches the chapter list
 * through Retrofit and passes it to downloadChapters, which queues every audio file with
 * FileDownloader; after the last completion, downloadImage stores the ArticleTable row and posts
 * the completion notice. The singleton flags offline and cancelled are read by these asynchronous
 * callbacks to stop notifications, records and the cover download. Every notification uses channel
 * "Alvonor_offline" and id 1280, so each one replaces the one before.
 */
package com.alvonor.alvonor.utils

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import com.alvonor.alvonor.R
import com.alvonor.alvonor.activities.MainActivity
import com.alvonor.alvonor.activities.ReaderNPlayerActivity
import com.alvonor.alvonor.database.ArticleTable
import com.alvonor.alvonor.database.ChapterTable
import com.alvonor.alvonor.database.DatabaseHolder
import com.alvonor.alvonor.images.ApiUtils
import com.alvonor.alvonor.images.RetrofitClient
import com.alvonor.alvonor.models.api.ApiResponse
import com.alvonor.alvonor.models.api.Article
import com.alvonor.alvonor.models.api.Chapter
import com.alvonor.alvonor.models.api.User
import timber.log.Timber
import retrofit2.Call
import retrofit2.Callback
import java.io.File

object DownloadUtils {
    /**
     * Set to true both on completion and on failure; while it is true, progress notifications are
     * not posted and the cover download is not started. Only startDownload sets it back to false.
     */
    private var cancelled: Boolean = false
    private lateinit var currentArticle: Article
    /**
     * Guards downloadImage so the cover is fetched at most once for each call to startDownload,
     * which resets it.
     */
    private var downloadStarted: Boolean = false
    /**
     * Set by startDownload; a true value is a cancel request, and callbacks of tasks that still
     * finish read it to skip notifications and database records.
     */
    private var offline: Boolean = false
    /**
     * Kept here so notifications built later inside download callbacks can show the title.
     */
    private var articleTitle: String = ""


    fun isOffline(): Boolean {
        return offline
    }

    fun getArticleTitle(): String {
        return articleTitle
    }

    fun isCancelled(): Boolean {
        return cancelled
    }

    /**
     * All shared state is reset first, so a new call also clears the cancelled flag left behind by
     * an earlier completion or failure.
     */
    fun startDownload(context: Activity, user: User, article: Article, offline: Boolean = false) {
        this.currentArticle = article
        cancelled = false
        downloadStarted = false
        articleTitle = article.title
        this.offline = offline
        // The cancel path posts "Download cancel" under id 1280, which replaces the progress
        // notification, pauses every FileDownloader task and removes the article's files and
        // database row.
        if (offline) {
            showCancelNotification(context)
            FileDownloader.getImpl().pauseAll()
            removeArticleRecord(article, context)
            PrefsUtils.setDownload(context, false)
            return
        }

        if (AppUtils.isNetworkAvailable(context)) {

            // The chapter request is only enqueued here, so the preference becomes true before any
            // response arrives; the failure and completion paths set it back to false.
            downloadViaNetwork(user, context, article)
            PrefsUtils.setDownload(context, true)

        } else {
            // Activity.isDestroyed exists from API 17; older versions check isFinishing instead.
            // Both branches show the same dialog.
            if (Build.VERSION.SDK_INT >= 17) {
                if (!context.isDestroyed) {
                    DialogHelper.showTwoButtonDialog(
                        context,
                        context.getString(R.string.network_error),
                        context.getString(R.string.network_error_msg),
                        "Cancel",
                        "Retry", object : DialogHelper.ButtonClickListener {
                            override fun onBtnClick(btn: Int, dialog: DialogInterface) {
                                // Button 1 closes the activity; button 2 re-enters startDownload,
                                // which checks the network again and may show this dialog once
                                // more.
                                if (btn == 1) {
                                    if (!context.isDestroyed) {
                                        dialog.dismiss()
                                    }
                                    context.finish()
                                } else if (btn == 2) {
                                    if (!context.isDestroyed) {
                                        dialog.dismiss()
                                    }
                                    startDownload(context, user, article, false)
                                }
                            }
                        })
                }
            } else {
                if (!context.isFinishing) {
                    DialogHelper.showTwoButtonDialog(
                        context,
                        context.getString(R.string.network_error),
                        context.getString(R.string.network_error_msg),
                        "Cancel",
                        "Retry", object : DialogHelper.ButtonClickListener {
                            override fun onBtnClick(btn: Int, dialog: DialogInterface) {
                                if (btn == 1) {
                                    if (!context.isFinishing) {
                                        dialog.dismiss()
                                    }
                                    context.finish()
                                } else if (btn == 2) {
                                    if (!context.isFinishing) {
                                        dialog.dismiss()
                                    }
                                    startDownload(context, user, article, false)
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * The files are deleted on the calling thread, while the lookup and delete of the row run on a
     * background thread; the row is deleted only if one exists for the article id.
     */
    private fun removeArticleRecord(article: Article, context: Context) {
        BookFileCleaner.deleteBookFiles(article.id, context)
        val articleDao = DatabaseHolder.articleDao(context)
        AsyncTask.execute {
            val articleTable = articleDao.getArticle(article.id)
            if (articleTable != null) {
                articleDao.deleteArticle(articleTable.articleId)
            }
        }
    }

    private fun downloadViaNetwork(user: User, activity: Activity, article: Article) {

        showProgressNotification(activity)

        Timber.d("Call for network")
        // startDownload reaches this only after setting offline to false, so on that path the
        // chapters are always fetched.
        if (!offline) {
            fetchChapters(user, activity, article)
        }
    }

    private fun showCancelNotification(context: Context) {
        // Posted through the manager rather than postNotification, because postNotification drops
        // everything while offline is true, which is exactly when this runs.
        if (offline) {
            createNotificationChannel(context)

            val notification = NotificationCompat.Builder(context, "Alvonor_offline")
                .setSmallIcon(R.mipmap.ic_ye_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentTitle("Download cancel")
            getNotificationManager(context).notify(1280, notification.build())
        }
    }

    private fun showProgressNotification(context: Context) {
        showNotification(context, "")
    }

    private fun showNotification(context: Context, message: String) {
        var message: String? = message
        // An empty message falls back to the default title; showProgressNotification always passes
        // an empty one.
        if (message == null || message.isEmpty()) {
            message = "Downloading Audio Files"
        }
        createNotificationChannel(context)

        val notification: Notification = NotificationCompat.Builder(context, "Alvonor_offline")
            .setSmallIcon(R.mipmap.ic_ye_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentTitle(message)
            .build()

        postNotification(context, notification)
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "AlvoNor"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Every builder in this object uses this channel id, and on Android O and later a
            // notification is not shown on a channel that was never created, so this runs before
            // the first notification is posted.
            val channel = NotificationChannel("Alvonor_offline", name, importance)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = getNotificationManager(context)
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
    }

    private fun postNotification(context: Context, notification: Notification) {
        // While offline is true nothing is posted, so completion or progress callbacks that still
        // arrive after a cancel cannot replace the "Download cancel" notification.
        if (!offline) {
            val notificationManager = getNotificationManager(context)
            notificationManager.notify(1280, notification)
        }
    }

    private fun fetchChapters(user: User, activity: Activity, article: Article) {

        val api = RetrofitClient.getInstance().api

        // The request carries the user's id and session id with the article's id and isDay flag; a
        // non-empty result goes on to downloadChapters.
        val chaptersRequest =
            api.getArticleChapters(user.id.toString(), user.sessionId, article.id.toString(), article.isDay)

        // A network failure, a response that is not successful and one without chapters all end
        // the download through notifyDownloadFailed.
        chaptersRequest.enqueue(object : Callback<ApiResponse<List<Chapter>>> {
            override fun onFailure(call: Call<ApiResponse<List<Chapter>>>, t: Throwable) {
                Timber.d(t, "Download data is not found")
                notifyDownloadFailed(activity)
            }

            override fun onResponse(call: Call<ApiResponse<List<Chapter>>>, response: retrofit2.Response<ApiResponse<List<Chapter>>>) {
                if (response.isSuccessful) {
                    Timber.d("Response found")
                    val apiResponse = response.body()
                    // A missing body or missing data is treated as an empty list, which fails the
                    // download. onResponse runs on the main thread on Android, so the Toast can be
                    // shown here.
                    val data = apiResponse?.data ?: emptyList()
                    if (data.isNotEmpty()) {
                        Timber.d("Data List size: " + data.size)
                        downloadChapters(activity, data, article)
                    } else {
                        notifyDownloadFailed(activity)
                    }
                } else {
                    notifyDownloadFailed(activity)
                }
            }

        })

    }

    /** Removes the progress notification, frees the download for another try and tells the user. */
    private fun notifyDownloadFailed(activity: Context) {
        // As on completion, later progress callbacks no longer post under id 1280.
        cancelled = true
        // Because every notification here shares id 1280, this removes the progress notification,
        // whichever one was last posted.
        getNotificationManager(activity).cancel(1280)
        PrefsUtils.setDownload(activity, false)
        Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show()
    }

    fun notifyDownloadComplete(activity: Context) {
        // Setting the flag first keeps any later progress callback from posting a progress bar
        // over this notification.
        cancelled = true

        val resultIntent: Intent = Intent(activity, MainActivity::class.java)
        resultIntent.putExtra("Playlist", true)
        // With FLAG_UPDATE_CURRENT, request code 1456 keeps one PendingIntent and refreshes its
        // extras, so a tap opens MainActivity with "Playlist" set to true.
        val resultPendingIntent = PendingIntent.getActivity(
            activity,
            1456,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        createNotificationChannel(activity)
        var title: String = articleTitle
        // Titles of 25 characters or more keep their first 25 characters and get "..." appended,
        // so a 30-character title shows as 28 characters.
        if (title.length >= 25) {
            title = title.substring(0, 25)
            title = "$title..."
        }

        val notification: Notification = NotificationCompat.Builder(activity, "Alvonor_offline")
            .setSmallIcon(R.mipmap.ic_ye_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentTitle("Download Complete: $title")
            .setContentText("Click to see the playlist")
            .setContentIntent(resultPendingIntent)
            .build()
        PrefsUtils.setDownload(activity, false)
        postNotification(activity, notification)
    }


    fun downloadImage(article: Article, activity: Context) {
        // Only the first call after startDownload goes on; later calls do nothing until
        // startDownload clears the flag again.
        if (!downloadStarted) {
            downloadStarted = true
            val articleDao = DatabaseHolder.articleDao(activity)
            val url = ApiUtils.buildUploadUrl(article.image)

            // The library is initialised with the context before the task is created through
            // getImpl.
            FileDownloader.init(activity)
            val queueSet = FileDownloadQueueSet(object : FileDownloadListener() {
                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

                override fun completed(task: BaseDownloadTask) {}

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

                override fun error(task: BaseDownloadTask, e: Throwable) {}

                override fun warn(task: BaseDownloadTask) {}
            })

            val task = FileDownloader.getImpl().create(url)

            // Progress callbacks are turned off for this queue and the listener's methods are all
            // empty; the work happens in the finish listener below.
            queueSet.disableCallbackProgressTimes()

            // Runs when the image task finishes. Unless a cancel has set offline, it stores an
            // ArticleTable row with the image's local path on a background thread. It then calls
            // notifyDownloadComplete, whose notification postNotification drops while offline.
            queueSet.addTaskFinishListener {
                Timber.d("Image target path: " + it.targetFilePath)
                Timber.d("Image target path: " + it.path)
                Timber.d("Image target path: " + it.filename)
                Timber.d("Image target path: " + article.image)
                Timber.d("Image target path: ${url}")
                Timber.d("Image target path: " + it.url)

                if (!isOffline()) {
                    AsyncTask.execute {
                        val articleTable = ArticleTable(article.id, article.title, article.author, article.subTitle, it.targetFilePath)
                        articleDao.insert(articleTable)
                    }
                }
                notifyDownloadComplete(activity)
            }
            queueSet.downloadTogether(listOf(task))
            queueSet.start()
        }
    }

    fun getDownloadDir(context: Context): String {
        // Files go under a ".Alvonor" folder in the app's external files directory, which is
        // created with any missing parents on first use.
        val downloadDir =
            context.getExternalFilesDir(null)?.absolutePath + "/.Alvonor"
        val f = File(downloadDir)
        if (!f.exists()) {
            f.mkdirs()
        }
        return f.absolutePath
    }

    fun downloadChapters(activity: Activity, chapters: List<Chapter>, article: Article) {

        // The queue is built on a background thread through AsyncTask.execute, so the caller
        // returns at once.
        AsyncTask.execute {
            Timber.d("Time for data manage")
            val errorTasks = ArrayList<BaseDownloadTask>()

            val queue = ArrayList<BaseDownloadTask>()

            // Pausing every task first keeps downloads started by an earlier call from running
            // alongside this queue.
            FileDownloader.getImpl().pauseAll()

            for (chapter in chapters) {
                // There is one task per chapter, created from its audio URL; completed later
                // matches a finished task back to its chapter by comparing this URL.
                val task = FileDownloader.getImpl().create(chapter.audioFile)
                queue.add(task)
            }
            Timber.d("Total to be completed " + queue.size)

            // Holds the number of completed tasks plus one; it picks the progress slot being
            // filled and detects the last completion. It lives in the listener's closure, so each
            // call to downloadChapters has its own count.
            var chapterCount = 1

            val chapterDao = DatabaseHolder.chapterDao(activity)
            // There is one slot per chapter, and each slot holds up to 100 / chapters, so a full
            // download sums to 100, the maximum of the progress bar.
            val taskProgress = Array(queue.size) { 0.0 }
            val queueSet = FileDownloadQueueSet(object : FileDownloadListener() {
                override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    Timber.d("pending: " + task.url)
                    Timber.d("pending: soFarBytes $soFarBytes")
                    Timber.d("pending: totalBytes $totalBytes")
                }

                override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                    Timber.d("Progress: " + task.url)
                    Timber.d("Progress: soFarBytes $soFarBytes")
                    Timber.d("Progress: totalBytes $totalBytes")
                    val percentage = soFarBytes.toDouble() / totalBytes.toDouble()
                    Timber.d("Percentage: $percentage")
                    val textSpeed = "Speed: " + task.speed + " kb/s"


                    // Progress from whichever task reports is written to the slot at chapterCount
                    // - 1, the slot after the completed ones. Once every task has completed,
                    // chapterCount exceeds the size and no slot is written.
                    if (chapterCount <= queue.size) {
                        // The fraction is scaled to the chapter's share: half of one of four
                        // chapters (0.5) adds 12.5.
                        taskProgress[chapterCount - 1] = percentage * 100 / queue.size
                    }

                    // Sums all slots: with four chapters, two of them finished at 25 each and the
                    // current slot at 12.5, the total is 62.5, which toInt shows as 62.
                    var totalProgress = 0.0
                    // calculates total percentages
                    for (num in taskProgress) {
                        totalProgress += num
                    }
                    //Calling intent
                    val cancelIntent = Intent(activity, ReaderNPlayerActivity::class.java)
                    cancelIntent.action = "download_cancel"
                    // The same PendingIntent, request code 121 with action "download_cancel",
                    // serves both the Cancel button and a tap on the notification; each opens
                    // ReaderNPlayerActivity with that action.
                    val cancelPendingIntent = PendingIntent.getActivity(
                        activity,
                        121,
                        cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    var title: String = getArticleTitle()
                    // Titles over 20 characters keep 21 characters, because the range 0..20 is
                    // inclusive, and then get " ..." appended, so a 30-character title shows as 25
                    // characters.
                    if (title.length > 20) {
                        title = title.slice(0..20)
                        title = "$title ..."
                    }

                    // Completion and failure both set cancelled, so a progress event arriving
                    // after either does not post a new bar; postNotification also drops the bar
                    // while offline.
                    if (!isCancelled()) {

                        val notification = NotificationCompat.Builder(activity, "Alvonor_offline")
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setSmallIcon(R.mipmap.ic_ye_launcher)
                            .addAction(
                                R.drawable.ic_close_black_24dp, "Cancel",
                                cancelPendingIntent
                            )
                            .setContentIntent(cancelPendingIntent)
                            .setOngoing(true)
                            .setShowWhen(false)
                            .setContentTitle("Downloading: $title")
                            .setContentText(textSpeed)
                            .setProgress(100, totalProgress.toInt(), false)
                            .build()

                        postNotification(activity, notification)
                    }
                }

                override fun blockComplete(task: BaseDownloadTask?) {
                    Timber.d("Block Complete: " + task?.url)
                }

                override fun completed(task: BaseDownloadTask) {
                    // After a cancel the finished file is not recorded and chapterCount does not
                    // advance, so the last-chapter check below never starts the cover download.
                    if (isOffline()) {
                        return
                    }
                    val fileURL = task.targetFilePath
                    val fileName = task.url

                    Timber.d("Complete: $fileName")
                    Timber.d("Complete file path: $fileURL")

                    if (chapterCount <= queue.size) {
                        // A finished task fills the current slot with its full share, 25 of 100
                        // for four chapters.
                        taskProgress[chapterCount - 1] = 100.0 / queue.size
                    }


                    // Only the first chapter whose audio URL equals the task's URL is stored, on
                    // its own background thread, with the local path and the article's title,
                    // subtitle and author. The id comparison only logs.
                    for (i in chapters.indices) {
                        val chapter = chapters[i]
                        if (chapter.articleID.toString() == article.id.toString()) {
                            Timber.d("ID matched")
                        }

                        if (chapter.audioFile == fileName) {
                            AsyncTask.execute {
                                val chapterTable = ChapterTable(chapter.audioFile, chapter.articleID, chapter.title, chapter.id, fileURL, article.title, article.subTitle, article.author)
                                chapterDao.insert(chapterTable)
                            }
                            break
                        }
                    }

                    // after the last chapter, download the cover image
                    if (chapterCount == queue.size) {
                        // The cover download starts only when every chapter's task has finished;
                        // after a failed chapter that never happens.
                        if (!isCancelled()) {
                            // With three chapters the completions see chapterCount 1, 2 and 3, so
                            // only the third one reaches this call.
                            downloadImage(article, activity)
                        }
                    }

                    // The count grows only after the check, so the last completion still sees
                    // chapterCount equal to queue.size.
                    chapterCount += 1
                    Timber.d("Complete: $chapterCount")
                }

                override fun error(task: BaseDownloadTask, e: Throwable) {
                    Timber.e(e, "Error: " + task.url)
                    // Each failed task is recorded once. This list is only filled and is not read
                    // in this method. The first failure, unless cancelled, ends the download for the
                    // user.
                    if (!errorTasks.contains(task)) {
                        errorTasks.add(task)
                    }
                    if (!isOffline() && !isCancelled()) {
                        notifyDownloadFailed(activity)
                    }
                }

                override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {}

                override fun warn(task: BaseDownloadTask) {
                }
            })

            // Every chapter file is saved in the shared download directory from getDownloadDir.
            queueSet.setDirectory(getDownloadDir(activity))

            // downloadTogether registers the tasks to run in parallel under the listener above;
            // nothing is fetched until start is called.
            queueSet.downloadTogether(queue)
            queueSet.start()

        }
    }

}
