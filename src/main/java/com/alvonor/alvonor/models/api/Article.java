/*
 * Gson fills the annotated fields from the server's JSON, and the same object can be stored in
 * Realm with id as its primary key. favourite is the only field with a setter, so it is the one
 * the app changes after parsing.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An article as the server sends it, kept in Realm for favourites. isDay == 1 marks the free
 * article of the day; favourite is local only.
 */
public class Article extends RealmObject implements Serializable {
    /**
     * Primary key: Realm holds at most one Article per id.
     */
    @PrimaryKey
    @SerializedName("id")
    private int id;

    @SerializedName("title")
    private String title;

    @SerializedName("author")
    private String author;

    @SerializedName("subTitle")
    private String subTitle;

    @SerializedName("image")
    private String image;

    @SerializedName("isDay")
    private int isDay;

    @SerializedName("introduction")
    private String introduction;

    @SerializedName("whoShouldReadThis")
    private String whoShouldReadThis;

    @SerializedName("amazonUrl")
    private String amazonUrl;

    private boolean favourite;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getImage() {
        return image;
    }

    public int getIsDay() {
        return isDay;
    }

    public String getIntroduction() {
        return introduction;
    }

    /**
     * True only for a non-null, non-empty text, so a missing field and "" both count as
     * unavailable.
     */
    public boolean isWhoShouldReadThisAvailable() {
        return whoShouldReadThis != null && !whoShouldReadThis.isEmpty();
    }

    public String getAmazonUrl() {
        return amazonUrl;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
