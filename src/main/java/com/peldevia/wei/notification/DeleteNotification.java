package com.peldevia.wei.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Delete intent of the valley notification: swiping it away resets its count.
 */
public class DeleteNotification extends BroadcastReceiver {

	public static int notificationCount = 0;

	public static Intent createIntent(Context ctx) {
		return new Intent(ctx, DeleteNotification.class);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		notificationCount = 0;
	}
}
