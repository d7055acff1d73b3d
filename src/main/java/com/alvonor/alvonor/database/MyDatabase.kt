/*
 * Room database holding the article and chapter tables at schema version 11, with schema export on
 * and one DAO per table.
 */
package com.alvonor.alvonor.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ArticleTable::class, ChapterTable::class], version = 11, exportSchema = true)
abstract class MyDatabase : RoomDatabase() {
    abstract fun getChapterDao(): ChapterDao
    abstract fun getArticleDao(): ArticleDao
}
