/*
 * A curated list read by Gson, exposed only through getters.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A curated list. articleIDs is the comma-separated list of the articles it holds.
 */
public class CuratedItem implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("image")
    private String image;

    /**
     * Starts as "" and the getter maps null to "", so callers can split it without null checks; a
     * list with no articles gives "".
     */
    @SerializedName("articleIDs")
    private String articleIDs = "";

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getArticleIDs() {
        return articleIDs == null ? "" : articleIDs;
    }
}
