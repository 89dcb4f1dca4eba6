package com.peldevia.wei.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class PhotoUtil {

	/**
	 * Puts the picture into the gallery and offers it to other apps.
	 */
	public static void shareImage(Context ctx, Bitmap bitmap) {
		String path = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, "Wei", null);
		if (path == null) {
			Log.i("ADS", "shareImage: the picture could not be saved");
			return;
		}
		WeiUtil.intentShareBitmap(Uri.parse(path), ctx);
	}
}
