/*
 * Stand-in for com.sina.weibo.sdk.api.share.IWeiboShareAPI of the Sina Weibo SDK, which no
 * registry serves. Made by WeiboShareSDK.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean sendRequest(BaseRequest request);

	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
