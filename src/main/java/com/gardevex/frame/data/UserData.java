package com.gardevex.frame.data;

/**
 * The signed-in user. avatar and pwd are set by the client; pwd is transient, so the stored row
 * never holds the password.
 */
public class UserData {
	private String userid;
	private String username;
	private String nickname;
	private String intro;
	private String headurl;
	private String avatar;
	private transient String pwd;

	public String getUserid() { return userid; }
	public String getUsername() { return username; }
	public String getNickname() { return nickname; }
	public String getIntro() { return intro; }
	public String getHeadurl() { return headurl; }
	public String getAvatar() { return avatar; }
	public void setAvatar(String avatar) { this.avatar = avatar; }
	public void setPwd(String pwd) { this.pwd = pwd; }
}
