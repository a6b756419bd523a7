/*
 * Static helper that sends every HTTP call through one shared asynchronous client, built once when
 * the class loads. Relative paths are joined to the base URL, which the system property
 * "ordercare.baseUrl" may set (BASE_URL otherwise), and the relative get and post
 * ask for JSON by adding format=json. The absolute variants and the image fetch send the URL and
 * parameters as given. Results arrive only through the handler passed in.
 */
package com.dalrador.ordercare.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

public class Request {
	private static final String BASE_URL = "https://www.app-backend.example/";

	/**
	 * Shared by all calls, so the user agent and socket factory set at creation apply to every
	 * request.
	 */
	private static AsyncHttpClient client = createCustomClient();

	public static void get(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		// params must not be null, since it is read and changed here. A format the caller set is
		// kept; otherwise format=json is added to the caller's own object.
		if (!params.has("format")) {
			params.put("format", "json");
		}

		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(final String url, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		if (!params.has("format")) {
			params.put("format", "json");
		}

		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Unlike post, this neither adds the base URL nor adds format=json.
	 */
	public static void postAbsolute(final String absoluteUrl, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		client.post(absoluteUrl, params, responseHandler);
	}

	public static void getAbsolute(final String absUrl, final RequestParams params, final AsyncHttpResponseHandler responseHandler) {
		client.get(absUrl, params, responseHandler);
	}

	public static void getRemoteImage(final String absUrl, final FileAsyncHttpResponseHandler responseHandler) {
		// No query parameters are sent; the handler receives the body as a file.
		client.get(absUrl, null, responseHandler);
	}

	private static String getAbsoluteUrl(final String relativeUrl) {
		// Plain concatenation, so the relative path must not start with a slash or the URL gets a
		// double slash.
		return System.getProperty("ordercare.baseUrl", BASE_URL) + relativeUrl;
	}

	private static AsyncHttpClient createCustomClient() {
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.setUserAgent("OrderCare.Android|Production|1.0.0");

		// If building the factory throws, only a stack trace is printed and the client is returned
		// with its default socket factory.
		try {
			SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			httpClient.setSSLSocketFactory(sslSocketFactory);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return httpClient;
	}
}
