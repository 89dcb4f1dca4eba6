/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXMediaMessage of the old Tencent WeChat SDK, which no
 * registry serves. The message shared: title, description, thumbnail and one media object.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXMediaMessage {

	/** The content of a message: a web page or an image. */
	public interface IMediaObject {
		void toBundle(Bundle b);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	void toBundle(Bundle b) {
		b.putString("title", title);
		b.putString("description", description);
		b.putByteArray("thumbData", thumbData);
		mediaObject.toBundle(b);
	}
}
