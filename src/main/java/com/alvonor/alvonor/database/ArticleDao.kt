/*
 * Room access to the ybarticle table: one article by id, either observed or read once, the whole
 * table observed live, and single-row insert, update and delete.
 */
package com.alvonor.alvonor.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ArticleDao {
    @Query("SELECT * FROM ybarticle WHERE articleId = :articleId")
    fun observeArticle(articleId: Int) : LiveData<ArticleTable>

    @Query("SELECT * FROM ybarticle WHERE articleId = :articleId")
    fun getArticle(articleId: Int) : ArticleTable

    @Query("SELECT * FROM ybarticle")
    fun getAllArticlesLive() : LiveData<List<ArticleTable>>

    /**
     * Returns the new row id; an articleId that already exists makes the insert fail, because no
     * conflict strategy is set.
     */
    @Insert
    fun insert(article: ArticleTable): Long

    @Update
    fun update(article: ArticleTable): Int

    /**
     * Returns how many rows were removed, so 0 means no article had that id.
     */
    @Query("DELETE FROM ybarticle WHERE articleId=:articleId")
    fun deleteArticle(articleId: Int): Int

}
