/*
 * Holds one subscription record decoded by Gson, with start and end dates as raw strings and the
 * record, user and transaction ids as ints. Nothing here parses the dates, and an int key missing
 * from the JSON leaves its field at 0 rather than null.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

public class Subscription {
    /**
     * Kept as unparsed text; the only date check shown, User.isSubscriptionValid, works on
     * User.subscribeEndDate, not on this field.
     */
    @SerializedName("subscriptionEndDate")
    private String subscriptionEndDate;

    @SerializedName("id")
    private int id;

    @SerializedName("subscriptionStartDate")
    private String subscriptionStartDate;

    @SerializedName("userID")
    private int userID;

    @SerializedName("transactionID")
    private int transactionID;

    public void setSubscriptionEndDate(String subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public String getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setSubscriptionStartDate(String subscriptionStartDate) {
        this.subscriptionStartDate = subscriptionStartDate;
    }

    public String getSubscriptionStartDate() {
        return subscriptionStartDate;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    public int getTransactionID() {
        return transactionID;
    }

    @Override
    public String toString() {
        // Every value is wrapped in quotes, including the int fields, so an id of 5 prints as id =
        // '5'.
        return
                "Subscription{" +
                        "subscriptionEndDate = '" + subscriptionEndDate + '\'' +
                        ",id = '" + id + '\'' +
                        ",subscriptionStartDate = '" + subscriptionStartDate + '\'' +
                        ",userID = '" + userID + '\'' +
                        ",transactionID = '" + transactionID + '\'' +
                        "}";
    }
}
