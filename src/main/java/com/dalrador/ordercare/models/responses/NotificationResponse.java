/*
 * Maps a paginated JSON reply whose "data" array Gson fills with Notification objects beside the
 * inherited paginator.
 */
package com.dalrador.ordercare.models.responses;

import com.dalrador.ordercare.models.Notification;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationResponse extends PaginatedResponse {
	@SerializedName("data")
	@Expose
	public Notification[] data;
}
