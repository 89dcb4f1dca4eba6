/*
 * Stand-in for com.sina.weibo.sdk.exception.WeiboException of the Sina Weibo SDK, which no
 * registry serves. A failed Weibo call; its message is the error body.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
