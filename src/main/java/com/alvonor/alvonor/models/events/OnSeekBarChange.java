package com.alvonor.alvonor.models.events;

/**
 * Event with the playing position and the length, both in milliseconds.
 */
public class OnSeekBarChange {
    private int seek;
    private int total;

    public OnSeekBarChange(int seek, int total) {
        this.seek = seek;
        this.total = total;
    }

    public int getSeek() {
        return seek;
    }

    public int getTotal() {
        return total;
    }
}
