package com.alvonor.alvonor.models.Reader;

/**
 * The reader's text settings: font size in sp (12 to 22) and day or night mode.
 */
public class ReaderConfig {
    private int fontSize = 16;
    private boolean nightMode;

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }
}
