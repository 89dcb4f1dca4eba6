/*
 * Pairs share text with a Bitmap.
 */
package com.peldevia.wei.model;

import android.graphics.Bitmap;

public class WeiboShareObject {
	public String shareText;
	public Bitmap bitmap;
}
