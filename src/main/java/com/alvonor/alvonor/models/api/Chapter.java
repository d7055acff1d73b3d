/*
 * Gson fills it from the server, and Realm can store it with id as the primary key. articleID ties
 * the chapter to its article. It is Serializable, and callers can only read it through getters.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One chapter of an article: its text (HTML) for the reader and its audio URL for the player.
 */
public class Chapter extends RealmObject implements Serializable {
    @PrimaryKey
    @SerializedName("id")
    private long id;

    @SerializedName("articleID")
    private long articleID;

    @SerializedName("title")
    private String title;

    @SerializedName("longDescription")
    private String longDescription;

    @SerializedName("audioFile")
    private String audioFile;

    public long getId() {
        return id;
    }

    public long getArticleID() {
        return articleID;
    }

    public String getTitle() {
        return title;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getAudioFile() {
        return audioFile;
    }

    @Override
    public String toString() {
        // Leaves out the HTML text and the audio URL, so logs show only the ids and the title.
        return "Chapter{id=" + id + ", articleID=" + articleID + ", title='" + title + "'}";
    }
}
