/*
 * Stand-in for com.sina.weibo.sdk.api.BaseMediaObject of the Sina Weibo SDK, which no registry
 * serves. The media part of a Weibo message (WebpageObject); it writes itself into the Intent's
 * extras under the "media" keys.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import android.os.Bundle;

public abstract class BaseMediaObject {

	public String actionUrl;
	public String title;
	public String description;
	public String identify;
	public byte[] thumbData;

	public void setThumbImage(Bitmap bitmap) {
		thumbData = ImageObject.toJpeg(bitmap);
	}

	void toBundle(Bundle b) {
		b.putString("mediaTitle", title);
		b.putString("mediaDescription", description);
		b.putString("mediaActionUrl", actionUrl);
		b.putString("mediaIdentify", identify);
		b.putByteArray("mediaThumb", thumbData);
	}
}
