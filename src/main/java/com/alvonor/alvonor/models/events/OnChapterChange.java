package com.alvonor.alvonor.models.events;

import com.alvonor.alvonor.models.api.Chapter;

/**
 * Event posted when the player moves to a chapter: the chapter, its position and the count.
 */
public class OnChapterChange {
    private Chapter chapter;
    private int current;
    private int total;

    public OnChapterChange(Chapter chapter, int current, int total) {
        this.chapter = chapter;
        this.current = current;
        this.total = total;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public int getCurrent() {
        return current;
    }

    public int getTotal() {
        return total;
    }
}
