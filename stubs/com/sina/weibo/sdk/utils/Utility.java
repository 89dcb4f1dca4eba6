/*
 * Stand-in for com.sina.weibo.sdk.utils.Utility of the Sina Weibo SDK, which no registry serves.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

	/** A new unique id, 32 hex digits. */
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
