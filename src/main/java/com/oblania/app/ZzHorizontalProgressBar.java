/*
 * A ProgressBar that uses the platform's horizontal style as its default when inflated from a
 * layout.
 */
package com.oblania.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A horizontal progress bar. */
public class ZzHorizontalProgressBar extends ProgressBar {
    public ZzHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
