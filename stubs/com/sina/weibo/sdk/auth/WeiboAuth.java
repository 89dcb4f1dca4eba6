/*
 * Stand-in for com.sina.weibo.sdk.auth.WeiboAuth of the Sina Weibo SDK, which no registry
 * serves. The sign-in host; the app only declares a field of this type and never makes one.
 */
package com.sina.weibo.sdk.auth;

public class WeiboAuth {
}
