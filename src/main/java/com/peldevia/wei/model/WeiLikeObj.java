/*
 * Pairs a view with a position stored as fractions of a width and a height.
 */
package com.peldevia.wei.model;

import android.view.View;

public class WeiLikeObj {
	public View view;
	public float percentX;
	public float percentY;
	public int transformX(int w) {
		// Example: width 1080 times percentX 0.25 gives 270; the cast drops any fraction.
		return (int) (w * percentX);
	}
	public int transformY(int h) {
		return (int) (h * percentY);
	}
	
	
}
