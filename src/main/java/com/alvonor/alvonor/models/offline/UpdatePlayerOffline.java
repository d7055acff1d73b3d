/*
 * Works like UpdatePlayer but holds a ChapterTable from the database package instead of an API
 * Chapter; setSong can replace it after construction.
 */
package com.alvonor.alvonor.models.offline;

import com.alvonor.alvonor.database.ChapterTable;

public class UpdatePlayerOffline {

    private ChapterTable song;

    public UpdatePlayerOffline(ChapterTable song) {
        this.song = song;
    }

    public ChapterTable getSong() {
        return song;
    }

    public void setSong(ChapterTable song) {
        this.song = song;
    }
}
