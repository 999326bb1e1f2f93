/*
 * Holds one sub-category as Serializable strings. catid and catname have setters, so an entry can
 * be built or renamed after creation, while shortname and arrchildid can only be read.
 */
package com.gardevex.frame.data;

import java.io.Serializable;

/**
 * A sub-category; parentid is the requested catid (cache key).
 */
public class SubCatData implements Serializable {
	private String catid;
	private String catname;
	private String shortname;
	private String arrchildid;
	private String parentid;

	public String getCatid() { return catid; }
	public void setCatid(String catid) { this.catid = catid; }
	public String getCatname() { return catname; }
	public void setCatname(String catname) { this.catname = catname; }
	public String getShortname() { return shortname; }
	public String getArrchildid() { return arrchildid; }
}
