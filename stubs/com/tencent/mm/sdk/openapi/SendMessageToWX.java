/*
 * Stand-in for com.tencent.mm.sdk.openapi.SendMessageToWX of the old Tencent WeChat SDK, which
 * no registry serves. Req is a share of one message to a chat or to the timeline.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putInt("scene", scene);
			message.toBundle(b);
		}
	}
}
