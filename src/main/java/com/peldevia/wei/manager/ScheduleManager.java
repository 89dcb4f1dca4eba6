/*
 * Schedules a daily wake-up alarm that starts ValleyService at 20:00, and records whether it is
 * armed in the "VALLEY" preference as "AON" or "AOFF". One shared instance holds the context and
 * the AlarmManager. initValleyService re-arms the alarm when the flag says on or has never been
 * set. startValleyService arms it only from the off state, and cancelValleyService disarms it only
 * from the on state; each stores the new flag after acting.
 */
package com.peldevia.wei.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.peldevia.wei.service.ValleyService;
import com.peldevia.wei.util.WeiUtil;

import java.util.Calendar;

public class ScheduleManager {
	private static ScheduleManager singleton = null;
	private Context mContext;
	/**
	 * The context from the first call is kept; later calls ignore their argument.
	 */
	public static ScheduleManager getInstance(Context ctx) {
		if (singleton == null) singleton = new ScheduleManager(ctx); 
		return singleton;
	}
	
	@SuppressWarnings("static-access")
	private ScheduleManager(Context context) {
		singleton = this;
		singleton.mContext = context;
		if(alarm == null) alarm = (AlarmManager)singleton.mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	public void initValleyService() {
		// A missing flag counts as on here, so the first launch sets the alarm. Re-arming replaces
		// any earlier alarm, because AlarmManager cancels an existing alarm for an equal
		// PendingIntent.
		String valley = WeiUtil.readPreferences(mContext, "VALLEY", "AON");
		if (valley.equals("AON")) {
			initAlarm();
			WeiUtil.savePreferences(mContext, "VALLEY", "AON");
		}
	}
	
	public void startValleyService() {
		// Here a missing flag counts as off, so the alarm is set and the flag is then stored as
		// on.
		String valley = WeiUtil.readPreferences(mContext, "VALLEY", "AOFF");
		if (valley.equals("AOFF")) {
			initAlarm();
			WeiUtil.savePreferences(mContext, "VALLEY", "AON");
		}
		
	}

	public void cancelValleyService() {
		String valley = WeiUtil.readPreferences(mContext, "VALLEY", "AOFF");
		if (valley.equals("AON")) {
			// The same request code and intent give the PendingIntent of the alarm set in an
			// earlier process too, so cancel needs no initAlarm in this one.
			alarm.cancel(PendingIntent.getService(mContext, 0, new Intent(mContext, ValleyService.class),
					PendingIntent.FLAG_UPDATE_CURRENT));
			WeiUtil.savePreferences(mContext, "VALLEY", "AOFF");
		}
	}

	private AlarmManager alarm = null;
	private PendingIntent pintent;
	private void initAlarm() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Example: a call at 21:30 moves the calendar to tomorrow, then sets 20:00:00. A call at
		// 19:10 keeps today's 20:00:00, so the first run is always in the future.
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		cal.set(Calendar.HOUR_OF_DAY, 20);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// 建立Intent和PendingIntent，來調用目標
		Intent intent = new Intent(mContext, ValleyService.class);
		// Request code 0, the same service intent and FLAG_UPDATE_CURRENT match the PendingIntent
		// built in cancelValleyService, which lets cancel find this alarm.
		pintent = PendingIntent.getService(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		/*
		 * AlarmManager.ELAPSED_REALTIME_WAKEUP 表示为相对时间
		 * AlarmManager.RTC_WAKEUP 表示为绝对时间
		 */
		long loopTime = AlarmManager.INTERVAL_DAY; // 24小時	
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				loopTime, pintent);

	}
}
