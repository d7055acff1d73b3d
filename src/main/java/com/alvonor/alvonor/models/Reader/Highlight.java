/*
 * Realm stores one row per id, and id has no setter in this class. The start and end offsets,
 * together with the article and chapter ids, tie the highlight to a place in one chapter's text.
 */
package com.alvonor.alvonor.models.Reader;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A highlighted span of one chapter's text, kept in Realm. start and end are character offsets.
 */
public class Highlight extends RealmObject {
    /**
     * Primary key: Realm allows at most one Highlight per id.
     */
    @PrimaryKey
    private long id;
    private long articleId;
    private long chapterId;
    private int start;
    private int end;
    private String highlight;
    private String createdDate;

    public long getId() {
        return id;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public long getChapterId() {
        return chapterId;
    }

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }
}
