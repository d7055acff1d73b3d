package com.alvonor.alvonor.models;

/**
 * Sticky event with the chapter positions the player moved between.
 */
public class UpdatePager {
    private int current;
    private int previous;
    private int next;

    public UpdatePager(int current, int previous, int next) {
        this.current = current;
        this.previous = previous;
        this.next = next;
    }

    public int getNext() {
        return next;
    }
}
