/*
 * Gson-mapped patient referral with its location, its service and the accounts that referred it,
 * received it and sourced it.
 */
package com.dalrador.ordercare.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Referral {

    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("patient_first_name")
    public String patientFirstName;

    @Expose
    @SerializedName("patient_last_name")
    public String patientLastName;

    @Expose
    @SerializedName("date_of_birth")
    public String dateOfBirth;

    @Expose
    @SerializedName("created")
    public String created;

    @Expose
    @SerializedName("room_number")
    public String roomNumber;

    @Expose
    @SerializedName("notes")
    public String notes;

    @Expose
    @SerializedName("location")
    public Location location;

    @Expose
    @SerializedName("service")
    public Service service;

    @Expose
    @SerializedName("referred_by")
    public Account referredBy;

    @Expose
    @SerializedName("received_by")
    public Account receivedBy;

    @Expose
    @SerializedName("referral_source")
    public Account referralSource;

    public Referral() {
    }

    /**
     * Joins the source's first and last name with one space, so "A" and "B" give "A B".
     * String.format writes a missing name as "null". "" is returned only when there is no source
     * account.
     */
    public String getReferralSourceName() {
        if (referralSource != null) {
            return String.format("%1$s %2$s", referralSource.firstName, referralSource.lastName);
        }
        return "";
    }
}
