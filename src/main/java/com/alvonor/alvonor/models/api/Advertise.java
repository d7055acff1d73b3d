package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

/**
 * A promotion card on Home: an uploaded image and an HTML text.
 */
public class Advertise {
    @SerializedName("filePath")
    private String filePath;

    @SerializedName("des")
    private String des;

    public String getFilePath() {
        return filePath;
    }

    public String getDes() {
        return des;
    }
}
