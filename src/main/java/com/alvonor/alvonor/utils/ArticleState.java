/*
 * Lazily created, process-wide holder for the current article, its chapters and the index of the
 * current chapter. Its fields are public and callers mutate them directly, and getInstance is not
 * synchronized.
 */
package com.alvonor.alvonor.utils;

import com.alvonor.alvonor.models.api.Article;
import com.alvonor.alvonor.models.api.Chapter;

import java.util.ArrayList;
import java.util.List;

public final class ArticleState {
    private static ArticleState instance;
    public Article currentArticle;
    public List<Chapter> chapters;
    public int chapterIndex = 0;

    public static ArticleState getInstance() {
        if (instance == null) {
            instance = new ArticleState();
        }
        return instance;
    }

    /**
     * Replaces a null list with an empty one so callers can add to it. chapterIndex is never
     * checked against the list size.
     */
    public List<Chapter> getChapters() {
        if (chapters == null) {
            chapters = new ArrayList<>();
        }
        return chapters;
    }
}
