package com.gardevex.frame.request;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The app's one HTTP client. Relative URLs ("" or "?m=app&c=call&a=...") are appended to the
 * base URL given to init.
 */
public class MyHttpClient {
	public static AsyncHttpClient client = new AsyncHttpClient();
	private static String baseUrl;

	public static void init(String url) {
		baseUrl = url;
	}

	public static void get(String url, RequestParams params, ResponseHandlerInterface handler) {
		client.get(baseUrl + url, params, handler);
	}

	public static void post(String url, RequestParams params, ResponseHandlerInterface handler) {
		client.post(baseUrl + url, params, handler);
	}
}
