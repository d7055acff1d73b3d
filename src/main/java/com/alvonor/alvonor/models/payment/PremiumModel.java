/*
 * Wraps a list of Datum entries together with a status string, a message and a status code, all
 * filled by Gson from the keys data, status, message and statusCode.
 */
package com.alvonor.alvonor.models.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PremiumModel {

    @SerializedName("data")
    @Expose
    private List<Datum> data;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Decoded as an int: Gson accepts a number or a numeric string here, but fails the whole parse
     * on non-numeric text, and an absent key leaves it at 0.
     */
    @SerializedName("message")
    @Expose
    private int message;
    @SerializedName("statusCode")
    @Expose
    private int statusCode;

    public PremiumModel(List<Datum> data, String status, int message, int statusCode) {
        this.data = data;
        this.status = status;
        this.message = message;
        this.statusCode = statusCode;
    }

    public List<Datum> getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public int getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
