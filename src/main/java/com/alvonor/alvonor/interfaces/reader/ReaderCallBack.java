package com.alvonor.alvonor.interfaces.reader;

import com.alvonor.alvonor.models.Reader.ReaderConfig;

/**
 * Implemented by each chapter page (ReaderFragment); called by the reader pager.
 */
public interface ReaderCallBack {
    void onUpdateReaderConfig(ReaderConfig readerConfig);

    void captureHighlight();

    void selectAllText();

    boolean isTextSelected();

    void hideSelection();
}
