/*
 * Holds a topic or one of its entries as six read-only Serializable strings; isdata and curl come
 * through unchanged, and no method here interprets their values.
 */
package com.gardevex.frame.data;

import java.io.Serializable;

/**
 * A topic or a topic entry.
 */
public class TopicData implements Serializable {
	private String id;
	private String title;
	private String thumb;
	private String description;
	private String isdata;
	private String curl;

	public String getId() { return id; }
	public String getTitle() { return title; }
	public String getThumb() { return thumb; }
	public String getDescription() { return description; }
	public String getIsdata() { return isdata; }
	public String getCurl() { return curl; }
}
