package com.alvonor.alvonor.interfaces.reader;

/**
 * Implemented by the reader screen; what the player page may ask of it.
 */
public interface ReaderPlayerCallBack {
    void playChapter(int position);

    void playerPlayComplete(int pos);
}
