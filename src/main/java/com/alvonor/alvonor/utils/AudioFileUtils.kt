/*
 * Copies each stored chapter's audio file from its recorded path into a ".Bookshelf" folder under
 * the app's external files directory, then points the chapter's record at the copy.
 * doCopyAudioFiles hands a CopyAudioTask to AsyncTask's shared executor. The task loads every
 * chapter through the chapter DAO, copies each file with FileChannel.transferTo, and writes the
 * new path back on a copy of the chapter. A failure on one chapter is logged and the loop moves on
 * to the next.
 */
package com.alvonor.alvonor.utils

import android.content.Context
import com.alvonor.alvonor.database.DatabaseHolder
import android.os.AsyncTask
import timber.log.Timber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel

class AudioFileUtils {
    companion object {

        /** Runs CopyAudioTask on a background thread: Room refuses the main thread. */
        fun doCopyAudioFiles(context: Context) {
            // Passing the application context keeps the background task from holding the caller,
            // such as an Activity, alive.
            AsyncTask.execute(CopyAudioTask(context.applicationContext))
        }

        /** Copies each chapter's audio file into the app's hidden folder and stores the copy's path. */
        class CopyAudioTask(private val context: Context) : Runnable {
            override fun run() {
                val chapterDao = DatabaseHolder.chapterDao(context)
                val chapters = chapterDao.getAllChapters()
                if (chapters.isNotEmpty()) {
                    for (chapter in chapters){
                        val url = chapter.fileUrl
                        try {
                            var inChannel: FileChannel? = null
                            var outChannel: FileChannel? = null

                            // If getExternalFilesDir returns null, the concatenation yields the
                            // relative path "null/.Bookshelf".
                            val dirPath = context.getExternalFilesDir(null)?.absolutePath + "/.Bookshelf"
                            val folder = File(dirPath)

                            if (!folder.exists())
                                // The result of mkdirs is ignored; if the folder cannot be made,
                                // opening the output stream throws and the outer catch logs it.
                                folder.mkdirs()

                            val path = folder.absolutePath

                            val file = File(url)
                            // The target keeps only the source's file name, so two chapters whose
                            // files share a name in different folders copy onto the same target,
                            // and the later one overwrites the earlier.
                            val newFile = File(path, file.name)
                            // A file already copied is its own target: opening it for output
                            // would empty it, so it is left as it is.
                            if (newFile.absolutePath == file.absolutePath)
                                continue
                            try {
                                // The output is opened first, which creates or truncates newFile;
                                // if the source then fails to open, an empty target is left and
                                // the chapter keeps its old path.
                                outChannel = FileOutputStream(newFile).channel
                                inChannel = FileInputStream(file).channel
                                val size = inChannel.size()
                                // Only a positive count is checked, so the path is updated once at
                                // least one byte moved; for an empty source, size is 0, transferTo
                                // returns 0 and the record stays unchanged.
                                if (inChannel.transferTo(0, size, outChannel) > 0) {
                                    val filePath = newFile.absolutePath
                                    // The stored fileUrl becomes the target's absolute path, so a
                                    // later run finds source and target equal and skips this
                                    // chapter.
                                    chapterDao.update(chapter.copy(fileUrl = filePath))
                                    Timber.d("Table updated " + chapter.title)
                                }
                                // Closing here and again in finally is harmless, since closing an
                                // already closed channel has no effect.
                                inChannel.close()
                            } finally {
                                inChannel?.close()
                                outChannel?.close()
                            }
                        }catch (e : Exception) {
                            // Every exception, not just a missing file, lands here with this same
                            // message, and the exception itself is not passed to Timber.
                            Timber.e("Error file not found")
                        }
                    }

                }
            }

        }
    }
}
