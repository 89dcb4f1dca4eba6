/*
 * Stand-in for com.baidu.mobstat.StatService of the Baidu Mobile Statistics SDK, which no
 * registry serves. Usage statistics go nowhere here, so every call does nothing.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

public class StatService {

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
	}
}
