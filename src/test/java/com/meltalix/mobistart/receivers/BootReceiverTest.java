/*
 * Calls BootReceiver.onReceive directly with a BOOT_COMPLETED intent and checks what it starts and
 * schedules. On SDK 28 it must start VersionService once as a foreground service and set an hourly
 * RTC_WAKEUP alarm whose PendingIntent starts the same service in the foreground. On SDK 35 it
 * must start no service of either kind and set no alarm.
 */
package com.meltalix.mobistart.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.meltalix.mobistart.services.VersionService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class BootReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final List<Intent> foregroundStarts = new ArrayList<Intent>();
	/**
	 * Records each startForegroundService call before passing it on, so the test can count the
	 * receiver's calls made through this context.
	 */
	private final Context context = new ContextWrapper(app) {
		@Override
		public ComponentName startForegroundService(Intent service) {
			foregroundStarts.add(service);
			return super.startForegroundService(service);
		}
	};

	@Test
	public void bootStartsTheVersionCheckInForegroundAndSetsTheRepeatingAlarm() {
		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(1, foregroundStarts.size());
		assertEquals(new ComponentName(app, VersionService.class), foregroundStarts.get(0).getComponent());
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 60 × 60 × 1000 = 3600000 ms, one hour.
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isForegroundServiceIntent());
		assertEquals(new ComponentName(app, VersionService.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
	}

	@Test
	@Config(sdk = 35)
	public void bootOnAndroid10AndLaterStartsNothing() {
		new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertTrue(foregroundStarts.isEmpty());
		// Also checks that no plain startService call was made in place of the foreground start.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
	}
}
