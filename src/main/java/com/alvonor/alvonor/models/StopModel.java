package com.alvonor.alvonor.models;

/**
 * Sticky event posted when a music service stops, with the title it was playing.
 */
public class StopModel {
    private String title;

    public StopModel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
