/*
 * Maps a paginated JSON reply whose "data" array Gson fills with Location objects beside the
 * inherited paginator.
 */
package com.dalrador.ordercare.models.responses;

import com.dalrador.ordercare.models.Location;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocationResponse extends PaginatedResponse {
	@SerializedName("data")
	@Expose
	public Location[] data;
}
