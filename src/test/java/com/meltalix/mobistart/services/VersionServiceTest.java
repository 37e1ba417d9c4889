/*
 * Starts VersionService with create and startCommand after setting the phone's build fields and,
 * in some tests, installing a client package at a given version name. Each test then checks
 * notification id 0 for a title and text taken from one string resource, the time stored through
 * PersistenceUtils, the alarm schedule, or whether the service stopped itself. freshPhone runs
 * before each test and clears the cached time by reflection, so one test's stored time cannot
 * suppress another test's notification.
 */
package com.meltalix.mobistart.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.receivers.BootReceiver;
import com.meltalix.mobistart.ui.MobiStartActivity;
import com.meltalix.mobistart.utils.PersistenceUtils;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class VersionServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void freshPhone() throws Exception {
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone-9");
		ShadowBuild.setVersionRelease("9");
		// PersistenceUtils caches the stored time for the process; each test is a new phone.
		Field time = PersistenceUtils.class.getDeclaredField("time");
		time.setAccessible(true);
		// Passing null as the target works only because time is a static field.
		time.set(null, null);
	}

	private ServiceController<VersionService> start() {
		return Robolectric.buildService(VersionService.class).create().startCommand(0, 1);
	}

	/**
	 * Installs the client package under the given versionName.
	 */
	private void installClient(String versionName) {
		PackageInfo client = new PackageInfo();
		client.packageName = "com.meltalix.mobiconnect";
		client.versionName = versionName;
		shadowOf(app.getPackageManager()).installPackage(client);
	}

	private void assertPosted(int state) {
		Notification notification = shadowOf(nm).getNotification(0);
		// The resource holds title and text split by the first "|", and any further "|" is a line
		// break: "A|B|C" gives title "A" and text "B\nC".
		String[] parts = app.getString(state).split("\\|", 2);
		assertEquals(parts[0], notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(parts[1].replace("|", "\n"), notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void missingClientIsNotifiedOnceAndTheServiceStops() {
		ServiceController<VersionService> service = start();

		// The foreground notification has its own title, noti_update_title, separate from the
		// state notification at id 0.
		Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.noti_update_title), foreground.extras.getString(Notification.EXTRA_TITLE));
		assertPosted(R.string.firstInstall);
		Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		assertEquals(new ComponentName(app, MobiStartActivity.class), tap.getComponent());
		// Posting stores a time other than "0", the value the last test sees when nothing was
		// posted.
		assertNotEquals("0", PersistenceUtils.getTime(app));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// Started again within service.notifiy.interval.minute: nothing new is posted.
		nm.cancel(0);
		start();
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void clientMappedForAnotherOsReleaseIsNotUpgradedAutomatically() {
		installClient("3.0.0-90-abcdef");
		start();
		assertPosted(R.string.e_not_automatically_upgrade);
	}

	@Test
	public void deviceWithoutMappingForItsOsReleaseIsToldNoUpgradeExists() {
		// Changing only the release makes the same model look for a mapping for release 8.0.
		ShadowBuild.setVersionRelease("8.0");
		installClient("3.0.0-90-abcdef");
		start();
		assertPosted(R.string.e_not_find_upgrade_dmc);
	}

	@Test
	public void unmappedDeviceCancelsThePollingAlarm() {
		ShadowBuild.setModel("Unknown-1");
		installClient("3.1.0-100-abcdef");
		// The boot receiver sets the polling alarm first, so the test can see the service cancel
		// it.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

		start();
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void nothingIsPostedWhileTheStarterRuns() {
		// With the starter as a running task's base activity, the service must post nothing and
		// store no time.
		ActivityManager.RunningTaskInfo starter = new ActivityManager.RunningTaskInfo();
		starter.baseActivity = new ComponentName(app, MobiStartActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(starter));

		start();
		assertNull(shadowOf(nm).getNotification(0));
		assertEquals("0", PersistenceUtils.getTime(app));
	}
}
