package com.alvonor.alvonor.interfaces.reader;

import com.alvonor.alvonor.models.api.Chapter;

/**
 * Implemented by the player page; called by the reader screen.
 */
public interface ReaderActivityToPlayerCallBack {
    void playChapter(Chapter chapter, int pos, int max);

    void playChapterIfNeeded(Chapter chapter, int pos, int max);
}
