package com.alvonor.alvonor.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ybarticle")
data class ArticleTable (
    @PrimaryKey @JvmField var articleId: Int,
    @JvmField var title: String,
    @JvmField var author: String,
    @JvmField var subtitle: String,
    @JvmField var image: String
    ) {

    // for Room use
    private constructor(): this(0, "", "",
        "", "")

    /**
     * Replaces the data-class default; the labels printed differ from the class and property
     * names.
     */
    override fun toString(): String {
        return "MyArticleTable(article_id=$articleId, title=$title, author=$author, subtitle=$subtitle, image=$image)"
    }
}
