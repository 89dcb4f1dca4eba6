package com.peldevia.wei.adapter;

import android.support.v4.view.PagerAdapter;

/**
 * A PagerAdapter whose page count can change ("dynamic size"); subclasses return NUM_VIEWS from
 * getCount. It starts at the two header pages, map and input.
 */
public abstract class DSizePagerAdapter extends PagerAdapter {

	public int NUM_VIEWS = 2;

	public void setN(int n) {
		NUM_VIEWS = n;
	}
}
