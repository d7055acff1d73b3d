package com.alvonor.alvonor.interfaces.reader;

import com.alvonor.alvonor.models.api.Chapter;

/**
 * Implemented by the reader screen (ReaderNPlayerActivity); called by its reader and player pages.
 */
public interface ReaderActivityCallBack {
    void closeActivity();

    void openPlayer(Chapter chapter, int pos, int pagePos);

    void updatePlayerIfNeeded(Chapter chapter, int pos, int pagePos);

    void openReader();

    void onScreenChange(boolean atCover);

    boolean isFullScreen();

    void toggleFullScreen();

    boolean isReaderOpening();

    void onDoneBtnClick();

    void showErrorMsg(String msg);

    void showErrorMsg(int msgId);

    void showErrorMsg(int titleId, int msgId);
}
