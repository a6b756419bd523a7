/*
 * Base for paginated JSON replies: Gson fills the "paginator" object, whose "num_pages" value
 * carries the page count.
 */
package com.dalrador.ordercare.models.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaginatedResponse {

	@SerializedName("paginator")
	@Expose
	public Paginator paginator;

	public class Paginator {

		@SerializedName("num_pages")
		@Expose
		public Integer numPages;

	}

}
