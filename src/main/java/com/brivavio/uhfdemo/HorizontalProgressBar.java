package com.brivavio.uhfdemo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The inventory screen's signal bar: a ProgressBar in the horizontal style.
 */
public class HorizontalProgressBar extends ProgressBar {

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
