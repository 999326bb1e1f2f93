/*
 * Holds one news list entry as Serializable strings. id and catid have setters, so a caller can
 * fill or change those two, and the other six fields can only be read.
 */
package com.gardevex.frame.data;

import java.io.Serializable;

/**
 * An item of a news list.
 */
public class NewsData implements Serializable {
	private String id;
	private String catid;
	private String title;
	private String description;
	private String thumb;
	private String author;
	/**
	 * Kept as given; no method here parses or formats it.
	 */
	private String updatetime;
	private String url;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCatid() { return catid; }
	public void setCatid(String catid) { this.catid = catid; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getThumb() { return thumb; }
	public String getAuthor() { return author; }
	public String getUpdatetime() { return updatetime; }
	public String getUrl() { return url; }
}
