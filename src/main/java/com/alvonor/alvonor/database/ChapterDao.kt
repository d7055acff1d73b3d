/*
 * Room access to the ybchapter table: an article's chapters in id order, observed or read once,
 * every chapter unordered, a title search, and single-row insert, update and delete.
 */
package com.alvonor.alvonor.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ChapterDao {
    @Query("SELECT * FROM ybchapter WHERE articleId = :articleId ORDER BY id")
    fun observeChaptersByArticle(articleId: Int) : LiveData<List<ChapterTable>>

    @Query("SELECT * FROM ybchapter WHERE articleId = :articleId ORDER BY id")
    fun getChaptersByArticle(articleId: Int): List<ChapterTable>

    @Query("SELECT * FROM ybchapter")
    fun getAllChapters(): List<ChapterTable>

    @Insert
    fun insert(chapter: ChapterTable): Long

    @Update
    fun update(chapter: ChapterTable): Int

    /**
     * Matches the row by its primary key id alone and returns the count removed, 0 when none
     * matched.
     */
    @Delete
    fun delete(chapter: ChapterTable): Int

    /**
     * Finds the text anywhere in the title, so "ap" matches "Chapter"; SQLite LIKE ignores ASCII
     * case, and % or _ typed by the caller act as wildcards.
     */
    @Query("SELECT * FROM ybchapter WHERE title LIKE '%' || :title || '%' ORDER BY id")
    fun findChapters(title: String): List<ChapterTable>
}
