/*
 * Gson-mapped notification that links a referral, a client organization and a user account,
 * reusing the Account model types.
 */
package com.dalrador.ordercare.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification {
    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("created")
    public String created;

    @Expose
    @SerializedName("referral")
    public Referral referral;

    /**
     * A boxed Boolean, so it is null rather than false when the field is absent from the JSON.
     */
    @Expose
    @SerializedName("is_referral_received")
    public Boolean isReferralReceived;

    @Expose
    @SerializedName("description")
    public String description;

    @Expose
    @SerializedName("client")
    public Account.Profile.Client client;

    @Expose
    @SerializedName("user")
    public Account user;

    public Notification() {
    }
}
