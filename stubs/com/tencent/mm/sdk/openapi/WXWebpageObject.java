/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXWebpageObject of the old Tencent WeChat SDK, which
 * no registry serves. A link as the content of a message.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public void toBundle(Bundle b) {
		b.putString("webpageUrl", webpageUrl);
	}
}
