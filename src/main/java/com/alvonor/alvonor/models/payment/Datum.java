/*
 * Describes one premium option decoded by Gson: its id, title, duration, price and new price,
 * currency, status, and created and updated stamps. It has no setters, so values change only
 * through the constructor or Gson's reflective field writes. Every numeric field is a boxed
 * Integer, so a key that is missing or null in the JSON yields null rather than 0. The @Expose
 * marks only take effect when the Gson instance is built with
 * excludeFieldsWithoutExposeAnnotation; otherwise every field here is included anyway.
 */
package com.alvonor.alvonor.models.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Datum {

    @SerializedName("premium_id")
    @Expose
    private Integer premiumId;
    @SerializedName("premium_title")
    @Expose
    private String premiumTitle;
    /**
     * The key is spelled premium_durration, and the annotation must keep that exact spelling for
     * this field to be filled.
     */
    @SerializedName("premium_durration")
    @Expose
    private Integer premiumDurration;
    @SerializedName("premium_price")
    @Expose
    private Integer premiumPrice;
    @SerializedName("premium_currency")
    @Expose
    private String premiumCurrency;
    @SerializedName("premium_status")
    @Expose
    private Integer premiumStatus;
    @SerializedName("premium_created_at")
    @Expose
    private String premiumCreatedAt;
    @SerializedName("premium_update_at")
    @Expose
    private String premiumUpdateAt;
    @SerializedName("premium_created_by")
    @Expose
    private Integer premiumCreatedBy;
    @SerializedName("new_premium_price")
    @Expose
    private Integer newPremiumPrice;

    /**
     * Lets callers build a Datum by hand with every value at once; when Gson decodes one, it
     * writes the fields directly.
     */
    public Datum(Integer premiumId, String premiumTitle, Integer premiumDurration, Integer premiumPrice, String premiumCurrency, Integer premiumStatus, String premiumCreatedAt, String premiumUpdateAt, Integer premiumCreatedBy, Integer newPremiumPrice) {
        this.premiumId = premiumId;
        this.premiumTitle = premiumTitle;
        this.premiumDurration = premiumDurration;
        this.premiumPrice = premiumPrice;
        this.premiumCurrency = premiumCurrency;
        this.premiumStatus = premiumStatus;
        this.premiumCreatedAt = premiumCreatedAt;
        this.premiumUpdateAt = premiumUpdateAt;
        this.premiumCreatedBy = premiumCreatedBy;
        this.newPremiumPrice = newPremiumPrice;
    }

    public Integer getPremiumId() {
        return premiumId;
    }

    public String getPremiumTitle() {
        return premiumTitle;
    }

    /**
     * Returns an Integer that may be null, so unboxing it into an int, for example in arithmetic,
     * throws NullPointerException when the key was absent.
     */
    public Integer getPremiumDurration() {
        return premiumDurration;
    }

    public Integer getPremiumPrice() {
        return premiumPrice;
    }

    public String getPremiumCurrency() {
        return premiumCurrency;
    }

    public Integer getPremiumStatus() {
        return premiumStatus;
    }

    public String getPremiumCreatedAt() {
        return premiumCreatedAt;
    }

    public String getPremiumUpdateAt() {
        return premiumUpdateAt;
    }

    public Integer getPremiumCreatedBy() {
        return premiumCreatedBy;
    }

    /**
     * Kept apart from premiumPrice, so both values can be read independently; this class does not
     * compare or choose between them.
     */
    public Integer getNewPremiumPrice() {
        return newPremiumPrice;
    }
}
