/*
 * Gson fills each field from the JSON key named in its annotation. status and message start as ""
 * and their getters turn a JSON null into "", so callers can use them without null checks.
 * errorMessage and data may be null, and missing numbers stay 0.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every RestArticle and RestUser answer. statusCode drives ApiUtils.dispatch.
 */
public class ApiResponse<T> {
    @SerializedName("statusCode")
    private int statusCode;

    @SerializedName("status")
    private String status = "";

    @SerializedName("message")
    private String message = "";

    @SerializedName("errorMessage")
    private String errorMessage;

    @SerializedName("data")
    private T data;

    @SerializedName("pageCount")
    private long pageCount;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }

    public long getPageCount() {
        return pageCount;
    }
}
