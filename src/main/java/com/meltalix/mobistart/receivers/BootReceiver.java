package com.meltalix.mobistart.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.meltalix.mobistart.services.VersionService;
import com.meltalix.mobistart.utils.ConfigUtils;
import com.meltalix.mobistart.utils.L;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";
	private static int check_interval_minute;
	private PendingIntent pi = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		L.d(TAG, "========================onReceive===================");
		// Stops here on API 29 and above, so neither the service nor the repeating alarm is
		// started on those releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			L.d(TAG, "The OS does not support this MobiConnect client.");
			return;
		}

		Intent verService = new Intent(context, VersionService.class);
		// From API 26 a background start must go through startForegroundService, and the service
		// then has to call startForeground itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(verService);
		} else {
			context.startService(verService);
		}
		L.d(TAG, "started the MobistartService completed.");
		String time = ConfigUtils.getConfigItem("service.check.interval.minute");
		// Throws NumberFormatException if the config key is missing or not an integer, before any
		// alarm is set.
		check_interval_minute = Integer.parseInt(time);

		startScheduleTask(context);
		L.d(TAG, "========================start ScheduleTask completed.===================");
	}

	public void startScheduleTask(Context context) {
		L.d(TAG, ">>startScheduleTask()");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, VersionService.class);
		int flag = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_IMMUTABLE;
		}

		// Request code 0 and a plain VersionService intent make this the same PendingIntent that
		// VersionService cancels, so both must stay identical. From API 26 the alarm fires while
		// the app is in the background, so it starts the service as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			pi = PendingIntent.getForegroundService(context, 0, intent, flag);
		} else {
			pi = PendingIntent.getService(context, 0, intent, flag);
		}
		// start repeating
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 0, check_interval_minute * 60 * 1000, pi);
	}
}
