/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the old Tencent WeChat SDK, which no
 * registry serves. Made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean sendReq(BaseReq req);
}
