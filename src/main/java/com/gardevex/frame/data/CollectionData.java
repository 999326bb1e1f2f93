/*
 * Holds one favourite as five strings, each with a getter and none with a setter; unlike several
 * sibling entry classes it is not Serializable.
 */
package com.gardevex.frame.data;

/**
 * A favourite of the user.
 */
public class CollectionData {
	private String id;
	private String fid;
	private String title;
	private String description;
	private String thumb;

	public String getId() { return id; }
	public String getFid() { return fid; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getThumb() { return thumb; }
}
