/*
 * Stand-in for com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest of the Sina Weibo
 * SDK, which no registry serves. A share of one message to Weibo.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {

	public WeiboMultiMessage multiMessage;

	@Override
	public void toBundle(Bundle b) {
		super.toBundle(b);
		multiMessage.toBundle(b);
	}
}
