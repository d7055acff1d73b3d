package com.alvonor.alvonor.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ybchapter")
data class ChapterTable (
    var audioFile: String,
    var articleId: Long,
    var title: String,
    @PrimaryKey(autoGenerate = true) var id: Long,
    var fileUrl: String,
    var articleTitle: String,
    var articleSubtitle: String,
    var articleAuthor: String,
    ) {

    // for Room
    private constructor(): this("", 0, "", 0, "", "", "", "")

    override fun toString(): String {
        return "ChapterTable(audioFile=$audioFile, articleID=$articleId, title=$title, id=$id, fileUrl=$fileUrl, articleTitle=$articleTitle, articleSubtitle=$articleSubtitle, articleAuthor=$articleAuthor)"
    }

}
