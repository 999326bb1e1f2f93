/*
 * Holds one comment as five read-only strings. creat_at stays text, so a caller must parse it and
 * multiply by 1000 to get the milliseconds java.util.Date expects.
 */
package com.gardevex.frame.data;

/**
 * A comment; creat_at is in Unix seconds.
 */
public class CommentData {
	private String commentid;
	private String username;
	private String avatar;
	private String content;
	private String creat_at;

	public String getCommentid() { return commentid; }
	public String getUsername() { return username; }
	public String getAvatar() { return avatar; }
	public String getContent() { return content; }
	public String getCreat_at() { return creat_at; }
}
