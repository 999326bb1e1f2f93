package com.gardevex.frame.view;

import android.content.Context;
import android.widget.TextView;

/**
 * One tab of CustomViewTabIndicator; mIndex is the page it selects.
 */
public class CustomIndicator extends TextView {
	int mIndex;

	public CustomIndicator(Context context) {
		super(context);
	}

	public int getIndex() {
		return mIndex;
	}
}
