/*
 * Callbacks for scroll direction changes and for reaching the top or bottom.
 */
package com.gardevex.frame.view;

public abstract interface OnDetectScrollListener {
	public void onUpScrolling();
    public void onDownScrolling();
    public void onTopScrolled();
    public void onBottomScrolled();
}
