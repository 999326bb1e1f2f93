package com.gardevex.frame.data;

/**
 * A like given on this device.
 */
public class LikeData {
	private String newsid;

	public void setNewsid(String newsid) { this.newsid = newsid; }
}
