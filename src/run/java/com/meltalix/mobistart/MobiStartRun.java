/*
 * Drives the starter activity under Robolectric as an SDK 28 phone, printing what a user would
 * see. run reads the comma-separated taps property, prepares the phone with freshPhone, launches
 * the activity, and after each tap calls settle and then printScreen. settle repeats until a pass
 * finds nothing to do. In each pass it waits for the activity's worker, answers permission
 * requests and screens started for a result as a user who allows everything, tears the activity
 * down once it finishes, and runs each started service. The value "boot" instead broadcasts
 * BOOT_COMPLETED and prints notifications and alarms. controller is the shared state; it is null
 * before launch and after the app closes, and the other methods check it before use.
 */
package com.meltalix.mobistart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meltalix.mobistart.ui.MobiStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dms.DmsStub;

/**
 * The start: runs MobiStart under Robolectric as a fresh Android 9 phone would, with the stand-in
 * DMS on this machine, and plays the user's taps given as -Dtaps=OK,Activate,... (or -Dtaps=boot).
 * It is not a test; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class MobiStartRun {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by run at launch and cleared by settle once the activity finishes and is destroyed;
	 * after that, tap can only reach dialog buttons.
	 */
	private ActivityController<MobiStartActivity> controller;
	/**
	 * getLastRequestedPermission keeps returning the same request object, so settle compares
	 * against this by identity and answers each request once.
	 */
	private ShadowActivity.PermissionsRequest handledRequest;

	@Test
	public void run() throws Exception {
		// With no property the run only launches and prints the first screen.
		String taps = System.getProperty("taps", "");
		DmsStub dms = new DmsStub(DmsStub.CLIENT);
		try {
			freshPhone(app);
			if (taps.equals("boot")) {
				System.out.println("== boot");
				app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
				settle();
				printNotificationsAndAlarms();
				return;
			}
			System.out.println("== launch MobiStart");
			controller = Robolectric.buildActivity(MobiStartActivity.class).setup();
			settle();
			printScreen();
			// The empty case needs its own branch because "".split(",") gives one empty label, and
			// tap would throw on it.
			for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
				System.out.println("== tap " + tap.trim());
				// Trimming lets the taps be written as "OK, Activate".
				tap(tap.trim());
				settle();
				printScreen();
			}
		} finally {
			// Stopped in finally so the DmsStub is released even when a tap throws because its
			// button is missing.
			dms.stop();
		}
	}

	/** A fresh phone: SIM with number and IMSI, mobile data up, SD card with room, a mapped model. */
	public static void freshPhone(Application app) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setLine1Number("0912345678");
		shadowOf(tm).setSubscriberId("466920123456789");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the 4096-byte blocks that EnrollmentTest's numbers assume, 100000 available blocks
		// come to about 390 MB, far above the configured minimum of 20 MB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100000, 100000);
		// Manufacturer, model and release together must name a mapping entry; the tests change the
		// model or release to reach the other branches.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone-9");
		ShadowBuild.setVersionRelease("9");
	}

	private void tap(String label) {
		// While any dialog shows, only its buttons are searched, so a button behind the dialog
		// cannot be tapped.
		Dialog top = topDialog();
		if (top instanceof AlertDialog) {
			// Buttons are tried in the order positive, neutral, negative, and labels are compared
			// without regard to case.
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = ((AlertDialog) top).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && label.equalsIgnoreCase(button.getText().toString())) {
					button.performClick();
					return;
				}
			}
		} else if (top == null && controller != null) {
			// The whole decor tree is searched; isShown is false if the view or any ancestor is
			// hidden.
			for (View view : views(controller.get().getWindow().getDecorView())) {
				if (view instanceof Button && view.isShown() && label.equalsIgnoreCase(((Button) view).getText().toString())) {
					view.performClick();
					return;
				}
			}
		}
		// This is also reached when the top dialog is not an AlertDialog, or when no dialog shows
		// and the activity is gone.
		throw new IllegalStateException("No button \"" + label + "\" on the screen");
	}

	/** Does what Android does after a tap, until the app waits for the user again. */
	private void settle() throws InterruptedException {
		// Answering one screen can open another screen, a permission request or a service, so the
		// loop runs until a full pass changes nothing.
		boolean busy = true;
		while (busy) {
			busy = false;
			// Waiting first lets the worker post its results before the activity's state is read.
			waitForBackgroundThreads();
			if (controller != null && !controller.get().isFinishing()) {
				ShadowActivity activity = shadowOf(controller.get());
				ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
				if (request != null && request != handledRequest) {
					handledRequest = request;
					System.out.println("   system: permission screen, the user allows " + String.join(", ", request.requestedPermissions));
					// The activity is paused and resumed around the answer, as it would be behind
					// a system screen.
					controller.pause();
					shadowOf(app).grantPermissions(request.requestedPermissions);
					// A fresh int array is all zeros, which is PackageManager.PERMISSION_GRANTED,
					// so every requested permission is reported as granted.
					int[] granted = new int[request.requestedPermissions.length];
					controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
					// One pending started-for-result intent, if any, is removed here before the
					// branch below reads that queue.
					activity.getNextStartedActivityForResult();
					controller.resume();
					busy = true;
				}
				ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
				if (started != null) {
					Intent intent = started.intent;
					controller.pause();
					int result = Activity.RESULT_CANCELED;
					// Only the add-device-admin screen gets RESULT_OK, after its admin is marked
					// active. Any other screen returns RESULT_CANCELED, as if the user pressed
					// back.
					if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())) {
						ComponentName admin = intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
						System.out.println("   system: device-admin screen, the user activates " + admin.flattenToShortString());
						shadowOf((DevicePolicyManager) controller.get().getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
						result = Activity.RESULT_OK;
					} else {
						System.out.println("   system: opened " + intent + ", the user comes back");
					}
					activity.receiveResult(intent, result, null);
					controller.resume();
					busy = true;
				}
			}
			// Once finishing, the activity is taken through pause, stop and destroy, and later
			// passes skip the activity branch.
			if (controller != null && controller.get().isFinishing()) {
				controller.pause().stop().destroy();
				controller = null;
				System.out.println("   app closed");
			}
			Intent service;
			// Services are drained until none remain, including any that a service started while
			// it ran.
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				runService(service);
				busy = true;
			}
		}
	}

	/** Lets the starter's download thread finish while the main looper runs. */
	public static void waitForBackgroundThreads() throws InterruptedException {
		// idle runs everything already posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The worker may be waiting on work posted to the main thread, so the looper is idled
		// again after each 50 ms sleep.
		while (appThreadRunning()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean appThreadRunning() {
		// Scans every live thread's stack. A match needs the class to be exactly
		// MobiStartActivity, so a run method in a nested or anonymous class of it does not count.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(MobiStartActivity.class.getName()) && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) throws InterruptedException {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The task list holds the starter as base activity only while the activity is alive, so a
		// service sees whether the starter is running. setTasks replaces the previous list, so the
		// list is empty once the app has closed.
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		if (controller != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.baseActivity = new ComponentName(app, MobiStartActivity.class);
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
		System.out.println("   system: starts " + intent.getComponent().getShortClassName());
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Calls onCreate and then onStartCommand with flags 0 and start id 1.
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			// Lets the service's posted work run before its stopped state is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// The service is destroyed only if it called stopSelf; otherwise it stays created for
			// the rest of the run.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Dialog topDialog() {
		// The shown-dialog list keeps dismissed dialogs in show order, so it is reversed and the
		// newest one still showing is returned, or null if none is showing.
		List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		Collections.reverse(shown);
		for (Dialog dialog : shown) {
			if (dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}

	private void printScreen() {
		Dialog top = topDialog();
		if (top != null) {
			ShadowAlertDialog shadow = shadowOf((AlertDialog) top);
			System.out.println("   dialog: " + shadow.getTitle());
			// Line breaks are shown as " / " so that each screen item fits on one printed line.
			System.out.println("   message: " + String.valueOf(shadow.getMessage()).replace("\n", " / "));
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = ((AlertDialog) top).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					System.out.println("   button: [" + button.getText() + "]");
				}
			}
		} else if (controller != null) {
			System.out.println("   screen: " + controller.get().getTitle());
			// Only the content view is listed here, which leaves out the window decor that tap
			// still searches.
			for (View view : views(controller.get().findViewById(android.R.id.content))) {
				if (view instanceof TextView && view.isShown()) {
					String text = ((TextView) view).getText().toString().replace("\n", " / ");
					// Button extends TextView, so this check marks which shown texts are buttons.
					System.out.println(view instanceof Button ? "   button: [" + text + "]" : "   text: " + text);
				}
			}
		}
		printNotificationsAndAlarms();
	}

	private void printNotificationsAndAlarms() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications()) {
			System.out.println("   notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Integer division turns the interval into whole minutes; the hourly alarm checked by
			// BootReceiverTest, 3600000 ms, prints as 60.
			System.out.println("   alarm: type " + alarm.getType() + ", every " + alarm.getIntervalMs() / 60000 + " min, starts "
					+ shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
		}
	}

	private static List<View> views(View root) {
		// Builds a depth-first, pre-order list that starts with root and includes every
		// descendant.
		List<View> all = new ArrayList<View>();
		all.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return all;
	}
}
