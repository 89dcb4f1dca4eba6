/*
 * Stand-in for com.sina.weibo.sdk.openapi.StatusesAPI of the Sina Weibo SDK, which no registry
 * serves. Posts to Weibo's open API, a share host that can't be had here; the app's only caller
 * is never reached (nothing signs in), so posts are accepted and go nowhere.
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class StatusesAPI {

	public StatusesAPI(Oauth2AccessToken accessToken) {
	}

	public void update(String content, String lat, String lon, RequestListener listener) {
	}

	public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
	}
}
