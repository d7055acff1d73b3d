/*
 * Holds a user profile decoded by Gson, including session and device details, subscription fields
 * and contact data. Flags such as isVerified and isSubscribe are plain ints, and socialMediaID is
 * an Object, so Gson stores whatever JSON type arrives there (a String, a Double for a number, a
 * map for an object, or null). The one method with logic, isSubscriptionValid, reads only
 * subscribeEndDate and the device clock. It does not look at isSubscribe.
 */
package com.alvonor.alvonor.models.api;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class User {
    @SerializedName("deviceType")
    private String deviceType;

    @SerializedName("isVerified")
    private int isVerified;

    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("userName")
    private String userName;

    @SerializedName("interestedTags")
    private String interestedTags;

    @SerializedName("isSubscribe")
    private int isSubscribe;

    @SerializedName("deviceToken")
    private String deviceToken;

    @SerializedName("createdDate")
    private int createdDate;

    @SerializedName("subscribeEndDate")
    private String subscribeEndDate;

    /**
     * Declared as Object, so callers must check the runtime type before casting; a numeric id
     * decoded by Gson arrives as a Double.
     */
    @SerializedName("socialMediaID")
    private Object socialMediaID;

    @SerializedName("id")
    private int id;

    @SerializedName("userType")
    private int userType;

    @SerializedName("email")
    private String email;

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setIsVerified(int isVerified) {
        this.isVerified = isVerified;
    }

    public int getIsVerified() {
        return isVerified;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setInterestedTags(String interestedTags) {
        this.interestedTags = interestedTags;
    }

    public String getInterestedTags() {
        return interestedTags;
    }

    public void setIsSubscribe(int isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public int getIsSubscribe() {
        return isSubscribe;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    public int getCreatedDate() {
        return createdDate;
    }

    public void setSubscribeEndDate(String subscribeEndDate) {
        this.subscribeEndDate = subscribeEndDate;
    }

    public String getSubscribeEndDate() {
        return subscribeEndDate;
    }

    public void setSocialMediaID(Object socialMediaID) {
        this.socialMediaID = socialMediaID;
    }

    public Object getSocialMediaID() {
        return socialMediaID;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getUserType() {
        return userType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    // Compares today's date as yyyyMMdd against the first 10 characters of the end date
    public boolean isSubscriptionValid(){
        if(subscribeEndDate == null) return false;
        // The length check uses the trimmed text, but the slice below is taken from the untrimmed
        // string.
        if(subscribeEndDate.trim().length() < 10) return false;
        // Keeps the first ten characters, so for a value shaped yyyy-MM-dd HH:mm:ss the time part
        // is dropped, and removing the dashes leaves yyyyMMdd.
        String subscription = subscribeEndDate.substring(0,10).replace("-", "").replace(" ", "");

        // Any result other than exactly 8 characters is rejected; for example, a slash-separated
        // yyyy/MM/dd stays 10 characters long and returns false.
        if(subscription.length() < 8 || subscription.length() > 8) return false;

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so the +1 turns January (0) into 01; day 9 of January in
        // year Y becomes Y*10000 + 109, in the same yyyyMMdd order as the stored date. Because of
        // <=, the end date itself still counts as valid. Calendar.getInstance uses the device's
        // default time zone. If the 8 characters are not all digits, Long.parseLong throws
        // NumberFormatException.
        return ((cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)) <= Long.parseLong(subscription);
    }

    @Override
    public String toString() {
        return
                "User{" +
                        "deviceType = '" + deviceType + '\'' +
                        ",isVerified = '" + isVerified + '\'' +
                        ",sessionId = '" + sessionId + '\'' +
                        ",userName = '" + userName + '\'' +
                        ",interestedTags = '" + interestedTags + '\'' +
                        ",isSubscribe = '" + isSubscribe + '\'' +
                        ",deviceToken = '" + deviceToken + '\'' +
                        ",createdDate = '" + createdDate + '\'' +
                        ",subscribeEndDate = '" + subscribeEndDate + '\'' +
                        ",socialMediaID = '" + socialMediaID + '\'' +
                        ",id = '" + id + '\'' +
                        ",userType = '" + userType + '\'' +
                        ",email = '" + email + '\'' +
                        "}";
    }
}
