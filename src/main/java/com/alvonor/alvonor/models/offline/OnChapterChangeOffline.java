/*
 * Holds a ChapterTable row with its position and the chapter count; only the two numbers have
 * getters, so receivers cannot read the row.
 */
package com.alvonor.alvonor.models.offline;

import com.alvonor.alvonor.database.ChapterTable;

/**
 * Offline counterpart of OnChapterChange, carrying a ChapterTable row.
 */
public class OnChapterChangeOffline {
    private ChapterTable chapter;
    private int current;
    private int total;

    public OnChapterChangeOffline(ChapterTable chapter, int current, int total) {
        this.chapter = chapter;
        this.current = current;
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }
}
