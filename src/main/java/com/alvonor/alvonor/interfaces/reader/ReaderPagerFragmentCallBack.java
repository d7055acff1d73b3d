package com.alvonor.alvonor.interfaces.reader;

import com.alvonor.alvonor.models.Reader.ReaderConfig;

/**
 * Implemented by the reader pager (ReaderPagerFragment); called by its chapter pages.
 */
public interface ReaderPagerFragmentCallBack {
    void closeActivity();

    void onDoneBtnClick();

    void onTextSelected();

    void onTextSelectionClose();

    void onReaderViewClicked();

    ReaderConfig getReaderConfig();

    void startReading();

    void openPlayer();
}
