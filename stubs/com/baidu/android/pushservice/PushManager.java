/*
 * Stand-in for com.baidu.android.pushservice.PushManager of the Baidu Push SDK, which no
 * registry serves. There is no push service to bind to here, so starting it does nothing.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}
}
