/*
 * Holds one advert's fields as strings, each readable through a getter and not settable after
 * creation, except adv_type, which only has a setter; Serializable, so an instance can be put in a
 * Bundle or Intent extra.
 */
package com.gardevex.frame.data;

import java.io.Serializable;

/**
 * An advert (splash or home carousel). adv_type is set by the client.
 */
public class AdvData implements Serializable {
	private String id;
	private String type;
	private String a;
	private String catid;
	private String infoid;
	private String linkurl;
	private String title;
	private String imageurl;
	/**
	 * Written only through setAdv_type; no method in this class reads it back.
	 */
	private String adv_type;

	public String getId() { return id; }
	public String getType() { return type; }
	public String getA() { return a; }
	public String getCatid() { return catid; }
	public String getInfoid() { return infoid; }
	public String getLinkurl() { return linkurl; }
	public String getTitle() { return title; }
	public String getImageurl() { return imageurl; }
	public void setAdv_type(String adv_type) { this.adv_type = adv_type; }
}
