package com.peldevia.wei.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home screen's header pager (map page and message input page).
 */
public class EnhancedViewPager extends ViewPager {

	public EnhancedViewPager(Context context) {
		super(context);
	}

	public EnhancedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
