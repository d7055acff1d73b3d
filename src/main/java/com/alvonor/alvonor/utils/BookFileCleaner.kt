/*
 * Deletes the file of each chapter the DAO lists for an article, then that chapter's database row.
 * The work runs on AsyncTask's background executor, so the caller does not wait for it.
 */
package com.alvonor.alvonor.utils

import android.content.Context
import android.os.AsyncTask
import com.alvonor.alvonor.database.DatabaseHolder
import timber.log.Timber
import java.io.File

object BookFileCleaner {

    fun deleteBookFiles(articleId : Int , context: Context) {
        val chapterDao = DatabaseHolder.chapterDao(context)
        AsyncTask.execute {
            for(chapter in chapterDao.getChaptersByArticle(articleId)){
               if(chapter != null){
                   try{
                       val chapterFile = File(chapter.fileUrl)
                       if(chapterFile.exists()){
                           chapterFile.delete()
                       }

                   }catch (ex : Exception){
                       Timber.d(ex, "File not delete able")
                   }
                   // The row is removed even when the file was absent or its deletion threw.
                   chapterDao.delete(chapter)
                   Timber.d("File delete")

               }
            }
        }
    }
}
