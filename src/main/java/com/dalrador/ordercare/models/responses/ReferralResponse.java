/*
 * Maps a paginated JSON reply whose "data" array Gson fills with Referral objects beside the
 * inherited paginator.
 */
package com.dalrador.ordercare.models.responses;

import com.dalrador.ordercare.models.Referral;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReferralResponse extends PaginatedResponse {
	@SerializedName("data")
	@Expose
	public Referral[] data;
}
