package com.gardevex.frame.request;

/**
 * Result callback of the DataControl requests.
 */
public interface DataResponse {
	void onSucc(Object response);

	void onFail(String error);
}
