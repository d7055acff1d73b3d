/*
 * A category as Gson reads it from the server: id, name, image and description, each with a getter
 * and no setter. It is Serializable, so it can be passed in an Intent or Bundle.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ArticleCategory implements Serializable {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("image")
    private String image;

    @SerializedName("description")
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
