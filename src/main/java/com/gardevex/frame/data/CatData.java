/*
 * Holds one category entry as strings and is Serializable. id, a and catid can only be read, while
 * type, linkurl, title, imageurl and subed also have setters, so an entry can be changed after
 * creation; cat_type can only be written.
 */
package com.gardevex.frame.data;

import java.io.Serializable;

/**
 * A home/broadcast/publish category entry. cat_type and subed are set by the client.
 */
public class CatData implements Serializable {
	private String id;
	private String type;
	private String a;
	private String catid;
	private String linkurl;
	private String title;
	private String imageurl;
	private String cat_type;
	/**
	 * Kept as a string, not a boolean, so its values are whatever the caller passes to setSubed.
	 */
	private String subed;

	public String getId() { return id; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getA() { return a; }
	public String getCatid() { return catid; }
	public String getLinkurl() { return linkurl; }
	public void setLinkurl(String linkurl) { this.linkurl = linkurl; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getImageurl() { return imageurl; }
	public void setImageurl(String imageurl) { this.imageurl = imageurl; }
	public void setCat_type(String cat_type) { this.cat_type = cat_type; }
	public String getSubed() { return subed; }
	public void setSubed(String subed) { this.subed = subed; }
}
