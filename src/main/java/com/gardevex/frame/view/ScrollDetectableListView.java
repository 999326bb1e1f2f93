/*
 * Behaves as a plain ListView; it only passes the layout constructor's arguments on to ListView.
 */
package com.gardevex.frame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollDetectableListView extends ListView {
	public ScrollDetectableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
