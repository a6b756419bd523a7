/*
 * Gson-mapped address of a location; getFormattedAddress joins its non-empty parts into one line.
 */
package com.dalrador.ordercare.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Location {

    @Expose
    @SerializedName("address")
    public String address;

    @Expose
    @SerializedName("address_2")
    public String address2;

    @Expose
    @SerializedName("city")
    public String city;

    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("state")
    public String state;

    @Expose
    @SerializedName("zip_code")
    public String zipCode;

    public Location() {
    }

    /**
     * Null and empty parts are both skipped. The two street parts are joined by a space and
     * followed by ", ". City and state are joined by a space. The zip code follows ", " only if a
     * city or state came before it. Example: "12 Main St", "Apt 4", "Springfield", "IL", "62701"
     * gives "12 Main St Apt 4, Springfield IL, 62701". With only "12 Main St" the result is "12
     * Main St, ", keeping the separator at the end. With every part empty it is "".
     */
    public String getFormattedAddress() {
        boolean hasAddress = address != null && !address.equals("");
        boolean hasAddress2 = address2 != null && !address2.equals("");
        boolean hasCity = city != null && !city.equals("");
        boolean hasState = state != null && !state.equals("");
        boolean hasZipCode = zipCode != null && !zipCode.equals("");

        StringBuilder addressStringBuilder = new StringBuilder();

        if (hasAddress) {
            addressStringBuilder.append(address);
        }

        if (hasAddress2) {
            if (hasAddress) addressStringBuilder.append(" ");
            addressStringBuilder.append(address2);
        }

        if (hasAddress || hasAddress2) {
            addressStringBuilder.append(", ");
        }

        if (hasCity) addressStringBuilder.append(city);

        if (hasState) {
            if (hasCity) addressStringBuilder.append(" ");
            addressStringBuilder.append(state);
        }

        if (hasZipCode) {
            if (hasCity || hasState) addressStringBuilder.append(", ");
            addressStringBuilder.append(zipCode);
        }

        return addressStringBuilder.toString();
    }
}
