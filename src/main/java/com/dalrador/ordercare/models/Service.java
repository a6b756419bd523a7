/*
 * Gson-mapped service attached to a referral, holding only its id and name.
 */
package com.dalrador.ordercare.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Service {
    @Expose
    @SerializedName("id")
    public Integer id;

    @Expose
    @SerializedName("name")
    public String name;

    public Service() {
    }

}
