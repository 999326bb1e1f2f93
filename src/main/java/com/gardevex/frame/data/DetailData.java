/*
 * Holds one article as Serializable strings. id, title, content, updatetime and pictureurl can be
 * overwritten after creation, while catid, author, copyfrom, url and videourl can only be read.
 */
package com.gardevex.frame.data;

import java.io.Serializable;

/**
 * An article. pictureurl holds the JSON key "pictureurls" as a string, set by the client.
 */
public class DetailData implements Serializable {
	private String id;
	private String catid;
	private String title;
	private String content;
	private String author;
	private String copyfrom;
	private String updatetime;
	private String url;
	private String videourl;
	/**
	 * Holds the whole pictureurls value as one string; no method here splits or parses it, so
	 * callers do any of that themselves.
	 */
	private String pictureurl;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCatid() { return catid; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getAuthor() { return author; }
	public String getCopyfrom() { return copyfrom; }
	public String getUpdatetime() { return updatetime; }
	public void setUpdatetime(String updatetime) { this.updatetime = updatetime; }
	public String getUrl() { return url; }
	public String getVideourl() { return videourl; }
	public String getPictureurl() { return pictureurl; }
	public void setPictureurl(String pictureurl) { this.pictureurl = pictureurl; }
}
