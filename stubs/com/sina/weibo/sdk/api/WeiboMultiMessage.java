/*
 * Stand-in for com.sina.weibo.sdk.api.WeiboMultiMessage of the Sina Weibo SDK, which no registry
 * serves. A Weibo message: text, image and media parts, each optional.
 */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {

	public TextObject textObject;
	public ImageObject imageObject;
	public BaseMediaObject mediaObject;

	public void toBundle(Bundle b) {
		if (textObject != null) {
			textObject.toBundle(b);
		}
		if (imageObject != null) {
			b.putByteArray("image", imageObject.imageData);
		}
		if (mediaObject != null) {
			mediaObject.toBundle(b);
		}
	}
}
