/*
 * Maps a paginated JSON reply whose "data" array Gson fills with Account objects beside the
 * inherited paginator.
 */
package com.dalrador.ordercare.models.responses;

import com.dalrador.ordercare.models.Account;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReferralSourceResponse extends PaginatedResponse {
	@SerializedName("data")
	@Expose
	public Account[] data;
}
