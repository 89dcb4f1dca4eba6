/*
 * Stand-in for com.sina.weibo.sdk.api.share.WeiboShareSDK of the Sina Weibo SDK, which no
 * registry serves. Weibo is a share host: sendRequest hands the request on to the Weibo app
 * (package com.sina.weibo) as an Intent (action ACTION_SHARE), as the SDK does, with the
 * request's fields as extras: appKey, transaction, textTitle, text, textActionUrl, image,
 * mediaTitle, mediaDescription, mediaActionUrl, mediaIdentify, mediaThumb. The Weibo app
 * answers with an Intent carrying RESP_ERRCODE (and transaction), which handleWeiboResponse
 * passes to the app's handler.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WeiboShareSDK {

	public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String RESP_ERRCODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean sendRequest(BaseRequest request) {
				Bundle extras = new Bundle();
				extras.putString("appKey", appKey);
				request.toBundle(extras);
				Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE).putExtras(extras);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (!intent.hasExtra(RESP_ERRCODE)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(RESP_ERRCODE, 0);
				response.transaction = intent.getStringExtra("transaction");
				handler.onResponse(response);
				return true;
			}
		};
	}
}
