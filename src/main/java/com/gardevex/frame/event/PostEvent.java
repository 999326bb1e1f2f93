package com.gardevex.frame.event;

/**
 * A bus event: an ACTION code and an optional object.
 */
public class PostEvent {
	private int action;
	private Object object;

	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }
	public Object getObject() { return object; }
	public void setObject(Object object) { this.object = object; }
}
