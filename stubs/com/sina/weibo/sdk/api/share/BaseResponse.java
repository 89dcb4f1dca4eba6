/*
 * Stand-in for com.sina.weibo.sdk.api.share.BaseResponse of the Sina Weibo SDK, which no
 * registry serves. The Weibo app's answer to a share, read from the Intent it sends back.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String transaction;
}
