/*
 * Room entity for ybchapter rows, each linked to an article by articleId and carrying copies of
 * that article's title, subtitle and author.
 */
package com.alvonor.alvonor.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * On insert, an id of 0, which the no-arg constructor sets, counts as unset, so SQLite assigns the
 * next key.
 */
@Entity(tableName = "ybchapter")
data class ChapterTable (
    @JvmField var audioFile: String,
    @JvmField var articleId: Long,
    @JvmField var title: String,
    @PrimaryKey(autoGenerate = true) @JvmField var id: Long,
    @JvmField var fileUrl: String,
    @JvmField var articleTitle: String,
    @JvmField var articleSubtitle: String,
    @JvmField var articleAuthor: String,
    ) {

    // for Room
    private constructor(): this("", 0, "", 0, "", "", "", "")

    override fun toString(): String {
        return "ChapterTable(audioFile=$audioFile, articleID=$articleId, title=$title, id=$id, fileUrl=$fileUrl, articleTitle=$articleTitle, articleSubtitle=$articleSubtitle, articleAuthor=$articleAuthor)"
    }

}
