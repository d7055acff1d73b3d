/*
 * Shows saved chapters as rows with title, author and a cover loaded from a local file, and
 * handles the two actions on each row. A row tap opens OfflineActivity with the chapter's article
 * id. An icon tap opens a confirmation dialog, and only its Ok button starts deletion. Deletion
 * runs on a new HandlerThread that removes the database row and the book files, then posts a toast
 * back to the main looper. Deletion does not touch the adapter's list, which changes only through
 * updateChapters.
 */
package com.alvonor.alvonor.offline

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil

import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.alvonor.alvonor.R
import com.alvonor.alvonor.activities.OfflineActivity
import com.alvonor.alvonor.customUi.YeTextView
import com.alvonor.alvonor.database.ArticleTable
import com.alvonor.alvonor.database.DatabaseHolder
import com.alvonor.alvonor.utils.BookFileCleaner
import timber.log.Timber

import java.io.File
import java.util.ArrayList

/**
 * Lists the chapters saved for offline reading.
 */
class OfflineAdapter(
    val context: Context,
    private val chapters: ArrayList<ArticleTable>
) : androidx.recyclerview.widget.RecyclerView.Adapter<OfflineAdapter.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params, while
        // RecyclerView attaches the view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.offline_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val chapter = chapters[position] ?: return

        Timber.d("Table ${chapter.title}")
        holder.titleView.setText(chapter.title)
        holder.authorView.setText(chapter.author)

        Timber.d("Image target path ${chapter.image}")
        // The image field is read as a path on local storage, and the placeholder shows until
        // Picasso finishes decoding it.
        val coverFile = File(chapter.image)
        val request: RequestCreator = Picasso.get()
            .load(coverFile)
            .placeholder(R.drawable.ic_placeholder)
        // Picasso's centerCrop needs a target size, and fit() supplies it by waiting until the
        // ImageView is measured.
        request.fit()
        request.centerCrop()
            .into(holder.coverView, null)

        // Listeners are recreated on every bind so a recycled holder always acts on the chapter
        // now at this position.
        holder.itemView.setOnClickListener(ItemClickListener(this, chapter))
        holder.iconButton.setOnClickListener(DeleteClickListener(this, chapter))
    }

    override fun getItemCount(): Int {
        return chapters.size
    }

    inner class ViewHolder(v: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(v) {
        /**
         * Lookups run once per inflated row; a layout missing any of these ids fails here with a
         * NullPointerException.
         */
        val titleView: YeTextView = v.findViewById<YeTextView>(R.id.offline_title)!!
        val authorView: YeTextView = v.findViewById<YeTextView>(R.id.offline_author_name)!!
        val coverView: ImageView = v.findViewById<ImageView>(R.id.offline_img)!!
        val iconButton: ImageButton = v.findViewById<ImageButton>(R.id.offline_icon)!!
    }

    /**
     * This mutates the same ArrayList given to the constructor, so the caller sees the change.
     * Passing that same list in would leave it empty, because it is cleared before copying.
     */
    fun updateChapters(updatedList: List<ArticleTable>) {
        chapters.clear()
        chapters.addAll(updatedList)
        notifyDataSetChanged()
    }

    private class ItemClickListener(
        private val adapter: OfflineAdapter,
        private val chapter: ArticleTable
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val articleId = chapter.articleId
            // The id travels under Intent.EXTRA_TEXT, so the started screen must read that key
            // with the id's own type.
            Timber.d("Click ID: ".plus(articleId.toString()))
            // No new-task flag is added, so adapter.context has to be an Activity context for this
            // launch.
            adapter.context.startActivity(
                Intent(adapter.context, OfflineActivity::class.java)
                    .putExtra(Intent.EXTRA_TEXT, articleId)
            )
        }
    }

    private class DeleteClickListener(
        private val adapter: OfflineAdapter,
        private val chapter: ArticleTable
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // Nothing is removed here; deletion waits for the dialog's positive button.
            showDeleteConfirmation(adapter, chapter)
        }
    }

    private class ConfirmClickListener(
        private val adapter: OfflineAdapter,
        private val chapter: ArticleTable
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            deleteInBackground(adapter, chapter)
        }
    }

    /**
     * A stateless singleton suffices, since pressing a dialog button already dismisses the dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * Removes the chapter from the offline database and its files, then reports the result on the main thread.
     */
    private class DeleteRunnable(
        private val adapter: OfflineAdapter,
        private val chapter: ArticleTable,
        private val thread: HandlerThread
    ) : Runnable {

        /**
         * This runs on the HandlerThread's looper, keeping database and file work off the main
         * thread.
         */
        override fun run() {
            val rowsDeleted = DatabaseHolder
                .articleDao(adapter.context)
                .deleteArticle(chapter.articleId)

            BookFileCleaner
                .deleteBookFiles(chapter.articleId, adapter.context)

            // Toasts must be shown from the main looper, so the result is posted there rather than
            // shown on the worker.
            android.os.Handler(android.os.Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    // The toast appears only when deleteArticle returns a positive value; files were
                    // removed above either way.
                    if (rowsDeleted > 0) Toast.makeText(adapter.context, "Delete from offline", Toast.LENGTH_SHORT).show()
                }
            })

            // quitSafely lets queued messages finish first, then ends the looper created for this
            // single delete.
            if (Build.VERSION.SDK_INT >= 18) thread.quitSafely()
        }
    }

    /**
     * The listener classes are nested rather than inner, so they pass the adapter in explicitly to
     * reach these helpers.
     */
    companion object {
        // Diff util

        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ArticleTable>() {
            override fun areItemsTheSame(
                oldItem: ArticleTable,
                newItem: ArticleTable
            ): Boolean = oldItem.articleId == newItem.articleId

            override fun areContentsTheSame(
                oldItem: ArticleTable,
                newItem: ArticleTable
            ): Boolean = oldItem == newItem
        }

        private fun deleteInBackground(
            adapter: OfflineAdapter,
            chapter: ArticleTable
        ) {
            // Each confirmed delete gets its own thread, and the name is only a label. Reading
            // looper after start() waits until the looper exists.
            val thread = HandlerThread("Bookmark")
            thread.start()
            android.os.Handler(thread.looper)
                .post(DeleteRunnable(adapter, chapter, thread))
        }

        private fun showDeleteConfirmation(
            adapter: OfflineAdapter,
            chapter: ArticleTable
        ) {
            // The builder uses the adapter's context, which must be an Activity with an AppCompat
            // theme for the dialog to show.
            val builder = AlertDialog.Builder(adapter.context)
            builder.setTitle("Confirmation")
            builder.setMessage("Are you sure?")
            builder.setIcon(R.mipmap.ic_ye_launcher)

            builder.setNegativeButton("Cancel", CancelClickListener)
            // Only the positive button carries the chapter, so Cancel or dismissing the dialog
            // leaves the chapter and its files in place.
            builder.setPositiveButton("Ok", ConfirmClickListener(adapter, chapter))

            val alert = builder.create()
            alert.show()
        }
    }
}
