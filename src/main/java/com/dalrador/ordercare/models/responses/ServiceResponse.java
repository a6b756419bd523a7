/*
 * Maps a paginated JSON reply whose "data" array Gson fills with Service objects beside the
 * inherited paginator.
 */
package com.dalrador.ordercare.models.responses;

import com.dalrador.ordercare.models.Service;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServiceResponse extends PaginatedResponse {
	@SerializedName("data")
	@Expose
	public Service[] data;
}
