/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the old Tencent WeChat SDK, which no
 * registry serves. WeChat is a share host: the API it makes tells whether the WeChat app
 * (package com.tencent.mm) is installed, and sendReq hands the request on to that app as an
 * Intent (action ACTION_SEND), as the SDK does, with the request's fields as extras: appId,
 * transaction, scene, title, description, thumbData, and webpageUrl or imageData.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class WXAPIFactory {

	public static final String ACTION_SEND = "com.tencent.mm.sdk.openapi.SEND";
	public static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Bundle extras = new Bundle();
				extras.putString("appId", appId);
				req.toBundle(extras);
				Intent intent = new Intent(ACTION_SEND).setPackage(WECHAT_PACKAGE).putExtras(extras);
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
		};
	}
}
