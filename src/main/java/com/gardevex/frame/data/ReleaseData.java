/*
 * Holds one published item as six read-only strings; status is passed through untouched, and no
 * method here gives meaning to its values.
 */
package com.gardevex.frame.data;

/**
 * An item the user published.
 */
public class ReleaseData {
	private String id;
	private String catid;
	private String title;
	private String description;
	private String thumb;
	private String status;

	public String getId() { return id; }
	public String getCatid() { return catid; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getThumb() { return thumb; }
	public String getStatus() { return status; }
}
