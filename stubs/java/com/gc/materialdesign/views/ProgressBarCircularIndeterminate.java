// Stand-in for MaterialDesignLibrary's com.gc.materialdesign.views.ProgressBarCircularIndeterminate
// (library not served by any registry): the platform's default circular indeterminate ProgressBar.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {
    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
