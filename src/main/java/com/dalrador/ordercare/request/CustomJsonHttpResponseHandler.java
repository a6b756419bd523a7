/*
 * Extends the loopj JSON response handler, which parses a reply body and calls the success or
 * failure overload that matches its type. Success calls are logged and passed on unchanged, while
 * start and retry callbacks are silenced. Failures whose body parsed as JSON, or that have no body,
 * are by default flattened into one error string and sent to this handler's own String failure
 * overload, which the callers override. When the flag
 * given at construction is true, the parsed JSON is passed on untouched instead.
 */
package com.dalrador.ordercare.request;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonHttpResponseHandler extends JsonHttpResponseHandler {
	/**
	 * Set only by the constructor; false means JSON error bodies are reduced to a string for the
	 * String failure overload.
	 */
	private boolean mAllowComplexErrorResponse = false;

	public CustomJsonHttpResponseHandler() {
		super();
	}

	public CustomJsonHttpResponseHandler(boolean allowComplexErrorResponse) {
		super();

		mAllowComplexErrorResponse = allowComplexErrorResponse;

	}

	/**
	 * Overrides the parent without calling it, so nothing happens when a request starts.
	 */
	@Override
	public void onStart() {
		// Do Nothing
	}


	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		Log.i("JsonHttpResponseHandler", "onSuccess1");
		super.onSuccess(statusCode, headers, response);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		Log.i("JsonHttpResponseHandler", "onSuccess2");
		super.onSuccess(statusCode, headers, response);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		Log.i("JsonHttpResponseHandler", "onSuccess3");
		super.onSuccess(statusCode, headers, response);
	}

	/**
	 * Overrides the parent without calling it, so retries are not reported.
	 */
	@Override
	public void onRetry(int retryNo) {
		// Do Nothing
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
		Log.i("CustomJsonHttpResponse", "ErrorResponse is already a string");
		super.onFailure(statusCode, headers, response, throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		Log.i("JsonHttpResponseHandler", "onFailure1");
		// With the flag set, the parsed array goes to the parent's JSONArray overload as is.
		if (mAllowComplexErrorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		} else {
			Log.i("CustomJsonFailure", "Converting JSONArray to return errorString");
			// Default text kept if the array cannot be turned into a string, for example when it
			// is null.
			String errorString = "An error occurred completing the request.";
			try {
				// The whole array becomes the message, so ["a","b"] yields the text ["a","b"].
				errorString = errorResponse.toString();
			} catch (NullPointerException e) {
				Log.i("CustomJsonFailure", "NPE after failed request.");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("CustomJsonFailure", "Generic Exception after failed request.");
				e.printStackTrace();
			} finally {
				// Runs in the finally block, so the String overload is called exactly once
				// whether or not the conversion succeeded.
				onFailure(statusCode, headers, errorString, throwable);
			}
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.i("JsonHttpResponseHandler", "onFailure2");
		if (mAllowComplexErrorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);
		} else {
			Log.i("CustomJsonFailure", "Converting JSONObject to return errorString");
			String errorString = "An error occurred completing the request.";
			try {
				// Only the "error" key is read: {"error":"Bad token"} yields "Bad token", while
				// {"detail":"x"} throws JSONException and leaves the default text.
				errorString = errorResponse.getString("error");
			} catch (JSONException e) {
				// errorResponse cannot be null here, because a null object fails at getString with
				// a NullPointerException, which the next catch handles.
				Log.i("CustomJsonFailure", errorResponse.toString());
				e.printStackTrace();
			} catch (NullPointerException e) {
				Log.i("CustomJsonFailure", "NPE after failed request.");
				e.printStackTrace();
			} catch (Exception e) {
				Log.i("CustomJsonFailure", "Generic Exception after failed request.");
				e.printStackTrace();
			} finally {
				// Always reached, so the String overload gets either the extracted message or the
				// default text.
				onFailure(statusCode, headers, errorString, throwable);
			}
		}
	}
}
