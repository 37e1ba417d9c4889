/*
 * Each start posts a foreground notification, works out whether an upgrade notice is due, shows it
 * if so, and stops the service. needPop writes a string resource id into the state field and
 * popNotification reads it, so needPop must run first within the same start. Notices are throttled
 * by a timestamp kept in PersistenceUtils, which needPop reads and popNotification rewrites only
 * after showing a notice. When the product package is installed but no device mapping and no OS
 * mismatch is found, needPop cancels the repeating alarm so polling stops.
 */
package com.meltalix.mobistart.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.pojo.MappingObject;
import com.meltalix.mobistart.ui.MobiStartActivity;
import com.meltalix.mobistart.utils.CheckUtils;
import com.meltalix.mobistart.utils.ConfigUtils;
import com.meltalix.mobistart.utils.L;
import com.meltalix.mobistart.utils.MappingUtils;
import com.meltalix.mobistart.utils.NotificationUtils;
import com.meltalix.mobistart.utils.PersistenceUtils;

import java.util.List;

public class VersionService extends Service {
	private final String TAG = VersionService.class.getSimpleName();
	private int noti_interval_minute;
	/**
	 * -1 means no message; otherwise it holds a string resource id whose text is a title and lines
	 * separated by '|'.
	 */
	private int state = -1;
	private final Context context = this;

	@Override
	public void onCreate() {
		super.onCreate();
		noti_interval_minute = Integer.parseInt(ConfigUtils.getConfigItem("service.notifiy.interval.minute"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		L.d(TAG, "VersionService onStart()");
		// From API 26 a service started with startForegroundService must call startForeground
		// soon, so this runs before the checks.
		startForeground(NotificationUtils.Id.UPDATE, NotificationUtils.getForegroundNotification(this, getString(R.string.noti_update_title), getString(R.string.noti_update_text,getString(R.string.app_name))));
		if (needPop()) {
			popNotification();
		}
		// The service does one check per start; onDestroy then removes the foreground
		// notification.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		L.d(TAG, "onDestory()");
		stopForeground(true);
		super.onDestroy();
	}

	public boolean needPop() {
		L.d(TAG, ">>>enter needPop()");
		Long last = Long.parseLong(PersistenceUtils.getTime(context));
		Long current = System.currentTimeMillis();

		// Example: a stored time of 1,000,000 and a 60-minute interval give nextTime 1,000,000 +
		// 3,600,000 = 4,600,000 ms.
		Long nextTime = last + noti_interval_minute * 60 * 1000;

		L.d(TAG, "last:" + last + ",current:" + current + ",nextTime:" + nextTime);
		
		boolean needPop = false;
		if (current >= nextTime) {
			boolean firstInstall = false;
			PackageInfo prodPackage = null;
			try {
				String pakName = ConfigUtils.getInstallPackage();
				L.d(TAG, " pacageName is:[" + pakName + "]");
				prodPackage = this.getPackageManager().getPackageInfo(pakName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				state = R.string.firstInstall;
				firstInstall = true;
				needPop = firstInstall;
			}

			if (prodPackage != null) {
				
				// A versionName of "1.2.3 (100-a1b2)" gives "1.2.3-100-a1b2", the form that is
				// compared with the mapping version.
				String prodMVersion = CheckUtils.getMajorVersion(prodPackage.versionName);
				String prodSubVersion = CheckUtils.getRevision(prodMVersion, prodPackage.versionName);
				String prodVersion = prodMVersion + "-" + prodSubVersion;
				String devManu = Build.MANUFACTURER;
				String devModel = Build.MODEL;
				String devSysVer = Build.VERSION.RELEASE;
				// With test devices enabled, config values replace the real manufacturer, model
				// and OS release.
				if (ConfigUtils.enableTestDevice()) {
					devManu = ConfigUtils.getConfigItem("test.device.manu");
					devModel = ConfigUtils.getConfigItem("test.device.model");
					devSysVer = ConfigUtils.getConfigItem("test.device.version");
				}
				// The mapping lookup gets the full OS release; only the comparison with osversion
				// below uses the trimmed form.
				MappingObject mapping = MappingUtils.findMapping(devManu, devModel, devSysVer, CheckUtils.isWifiDevice(context));

				// Trims the release to major.minor, e.g. "8.1.0" becomes "8.1"; "9" or "8.1" stay
				// as they are.
				String[] sysVer = devSysVer.split("[.]");
				if (sysVer.length > 2) {
					devSysVer = sysVer[0].concat(".").concat(sysVer[1]);
					L.d(TAG, "****>>> device os version==>" + devSysVer);
				}

				String osversion = MappingUtils.findMapOsVersion(devManu, devModel, CheckUtils.isWifiDevice(context), prodVersion);

				if (mapping != null) {
					L.d(TAG, " product version name is:[" + prodVersion + "]");
					L.d(TAG, " mapping version name is:[" + mapping.getVersion() + "]");
					// A null osversion counts as matching. With a mapping: equal OS and a
					// different product version give needUpgrade, equal OS and the same version
					// give no notice, and a different OS gives e_not_automatically_upgrade.
					if (osversion == null || osversion.equalsIgnoreCase(devSysVer)) {
						if (osversion != null && osversion.equalsIgnoreCase(devSysVer) && !prodVersion.equalsIgnoreCase(mapping.getVersion())) {
							state = R.string.needUpgrade;
							needPop = true;
						} else {
							// firstInstall is false here, since it is set only when the package
							// lookup failed, so no notice is shown.
							needPop = firstInstall;
						}
					} else {
						state = R.string.e_not_automatically_upgrade;
						needPop = true;
					}
				} else {
					// Without a mapping, a known but different OS version gives
					// e_not_find_upgrade_dmc; otherwise the device is treated as unsupported.
					if (osversion != null && !(osversion.equalsIgnoreCase(devSysVer))) {
						state = R.string.e_not_find_upgrade_dmc;
						needPop = true;
					} else {
						L.d(TAG, "The device is not support now.");
						// With no mapping, this cancels the polling alarm; it matches
						// BootReceiver's PendingIntent only while the intent, request code and
						// kind (a foreground service from API 26) agree.
						AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						Intent intent = new Intent(this, VersionService.class);
						int flag = 0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							flag = PendingIntent.FLAG_IMMUTABLE;
						}
						PendingIntent pi;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							pi = PendingIntent.getForegroundService(this, 0, intent, flag);
						} else {
							pi = PendingIntent.getService(this, 0, intent, flag);
						}
						alarmManager.cancel(pi);
						L.d(TAG, "Polling is canceled!");
					}
				}
			}
		} else {
			L.v(TAG, "last time:" + last + ",current:" + current + ",nextTime:" + nextTime);
		}

		L.v(TAG, "state:" + state + ",needPop:" + needPop);
		return needPop;
	}

	private void popNotification() {
		L.d(TAG, ">>>enter popNotification()");
		// needPop found nothing to show.
		if (state == -1) {
			return;
		} else {
			// While this app's own task is running, no notice is posted and the stored time is
			// left unchanged, so the next alarm tries again.
			if (!this.starterIsRunning()) {
				String msgs = getString(state);
				L.d(TAG, ">>>msgs:" + msgs);
				Intent intent = new Intent(context, MobiStartActivity.class);
				int flag = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					flag = PendingIntent.FLAG_IMMUTABLE;
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flag);

				// Example: "Update|Line one|Line two" gives the title "Update" and the content
				// "Line one\nLine two".
				String title = msgs.substring(0, msgs.indexOf('|'));
				String content = msgs.substring(msgs.indexOf('|') + 1, msgs.length()).replace("|", "\n");
				NotificationUtils.notify(context, title, content, pendingIntent);
				// Restarts the interval gate in needPop from now.
				PersistenceUtils.setTime(context);
				L.d(TAG, ">>POP COMPLETED.");
			} else {
				L.d(TAG, ">>>Starter is running now. pop next.");
			}
		}
	}

	public boolean starterIsRunning() {
		ActivityManager mAm = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		// Checks at most 30 tasks, matching the package of each task's base activity. From API 21
		// getRunningTasks still reports the caller's own tasks, so this package stays detectable.
		List<ActivityManager.RunningTaskInfo> tasks = mAm.getRunningTasks(30);
		for (ActivityManager.RunningTaskInfo task : tasks) {
			String activityName = task.baseActivity.getPackageName();
			L.d(TAG, ">>>running activityName:" + activityName);
			if ("com.meltalix.mobistart".equals(activityName)) {
				return true;
			}
		}
		return false;
	}

}
