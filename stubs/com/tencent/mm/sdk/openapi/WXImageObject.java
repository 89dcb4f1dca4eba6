/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXImageObject of the old Tencent WeChat SDK, which no
 * registry serves. An image as the content of a message, kept as JPEG bytes.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		imageData = out.toByteArray();
	}

	@Override
	public void toBundle(Bundle b) {
		b.putByteArray("imageData", imageData);
	}
}
