package com.gardevex.frame.request;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The app's one HTTP client. Relative URLs ("" or "?m=app&c=call&a=...") are appended to the
 * base URL given to init.
 */
public class MyHttpClient {
	public static AsyncHttpClient client = newClient();

	/**
	 * A client whose requests each get a context of their own over its shared one: HttpClient keeps
	 * the connection a request runs on in that context, so requests running side by side in one
	 * context read each other's, already released, connection.
	 */
	public static AsyncHttpClient newClient() {
		return new AsyncHttpClient() {
			@Override
			protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
					HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
				return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
						responseHandler, context);
			}
		};
	}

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
