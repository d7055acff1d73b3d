/*
 * Wraps a Chapter, held in the field song, so it can be passed as one object; setSong can swap in
 * another Chapter after construction.
 */
package com.alvonor.alvonor.models.events;

import com.alvonor.alvonor.models.api.Chapter;

public class UpdatePlayer {

    private Chapter song;

    public UpdatePlayer(Chapter song) {
        this.song = song;
    }

    public Chapter getSong() {
        return song;
    }

    public void setSong(Chapter song) {
        this.song = song;
    }
}
