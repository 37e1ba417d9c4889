/*
 * Runs MobiStartActivity from launch on an SDK 28 phone set up by MobiStartRun.freshPhone, with a
 * DmsStub serving DmsStub.CLIENT. Most tests change one fact, such as storage, network, model,
 * SIM, installed client or served file, then launch and compare the top alert dialog's message
 * with a string resource. Others tap dialog buttons and read the started activities and services,
 * the downloaded file's MD5 and the enrollments the DmsStub recorded. launch waits for the worker
 * through MobiStartRun.waitForBackgroundThreads; resumed returns without waiting. Tests that
 * change the served file stop the current DmsStub before making a new one, and the @After method
 * stops the last one.
 */
package com.meltalix.mobistart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.meltalix.mobistart.MobiStartRun;
import com.meltalix.mobistart.R;
import com.meltalix.mobistart.receivers.MobiAdminReceiver;
import com.meltalix.mobistart.services.VersionService;
import com.meltalix.mobistart.utils.MD5Tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import dms.DmsStub;

/** The starter's checks, enrollment, download and install prompt on an Android 9 phone, from its launch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 28)
public class EnrollmentTest {

	/**
	 * The digest the downloaded file must have when DmsStub.CLIENT is served; a different served
	 * file must fail this comparison.
	 */
	private static final String CLIENT_MD5 = "5c1f5caa492e8851831fa050de94470a";
	private final Application app = RuntimeEnvironment.getApplication();
	private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private DmsStub dms;

	@Before
	public void freshPhone() throws Exception {
		MobiStartRun.freshPhone(app);
		// A new DmsStub for each test, stopped in stopDms.
		dms = new DmsStub(DmsStub.CLIENT);
	}

	@After
	public void stopDms() {
		dms.stop();
	}

	/** Launches the starter with the permissions granted and, if asked, MobiStart as active admin. */
	private ActivityController<MobiStartActivity> launch(boolean admin) throws InterruptedException {
		ActivityController<MobiStartActivity> controller = resumed(admin);
		settle();
		return controller;
	}

	/** The same launch, left while the starter's worker may still run. */
	private ActivityController<MobiStartActivity> resumed(boolean admin) {
		// Both permissions are granted before create, so the permission dialog never appears on
		// these launches.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
		ActivityController<MobiStartActivity> controller = Robolectric.buildActivity(MobiStartActivity.class).create();
		if (admin) {
			// The admin is made active after create but before start, so the starter's checks see
			// it from its first resume.
			DevicePolicyManager dpm = (DevicePolicyManager) controller.get().getSystemService(Context.DEVICE_POLICY_SERVICE);
			shadowOf(dpm).setActiveAdmin(new ComponentName(app, MobiAdminReceiver.class));
		}
		// The same lifecycle steps setup() would run, split so the admin can be set after create.
		controller.start().postCreate(null).resume().visible();
		return controller;
	}

	private static void settle() throws InterruptedException {
		MobiStartRun.waitForBackgroundThreads();
	}

	/**
	 * The cast holds for the dialogs these tests read; topDialog gives null when no dialog shows.
	 */
	private static AlertDialog topDialog() {
		return (AlertDialog) MobiStartRun.topDialog();
	}

	private static String message() {
		return shadowOf(topDialog()).getMessage().toString();
	}

	private String text(int id) {
		// Resources mark line breaks with "|": "A|B" becomes "A\nB", matching what the dialog
		// shows.
		return app.getString(id).replace("|", "\n");
	}

	/**
	 * Clicks the given button of the top dialog and waits for the worker before the test reads the
	 * next dialog.
	 */
	private static void tap(int which) throws InterruptedException {
		topDialog().getButton(which).performClick();
		settle();
	}

	private void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers the network of the given type as connected or disconnected, marked available,
		// with subtype 0.
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
	}

	private void installClient(String versionName) {
		PackageInfo client = new PackageInfo();
		client.packageName = "com.meltalix.mobiconnect";
		client.versionName = versionName;
		shadowOf(app.getPackageManager()).installPackage(client);
	}

	private static File downloadedApk() {
		return new File(Environment.getExternalStorageDirectory(), "Download/mobi.apk");
	}

	@Test
	public void permissionDialogRequestsThePermissionsAndLastingRefusalOpensAppSettings() throws Exception {
		// setup() without granting permissions, so the starter opens with the permission dialog.
		ActivityController<MobiStartActivity> controller = Robolectric.buildActivity(MobiStartActivity.class).setup();
		assertEquals(app.getString(R.string.e_permission), message());
		tap(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.READ_PHONE_STATE));

		// The user refuses for good: no rationale, and the starter comes back.
		controller.pause().resume();
		// Clears earlier started activities so the next read returns the settings screen opened by
		// the tap below.
		shadowOf(controller.get()).clearNextStartedActivities();
		assertEquals(app.getString(R.string.setting_permission), message());
		tap(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings screen must open on this app's own package.
		assertEquals("package:com.meltalix.mobistart", settings.getDataString());
	}

	@Test
	public void removedSdCardIsReported() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch(true);
		assertEquals(text(R.string.e_sd_notfound), message());
	}

	@Test
	public void sdCardWithLessThanTheConfiguredSpaceShowsBothNumbers() throws Exception {
		// 1000 free blocks of 4096 bytes: 3 MB, against sdcard.allowed.min.space = 20.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000, 1000);
		launch(true);
		// The placeholders are filled with the free space in MB and the configured minimum.
		assertEquals(text(R.string.e_sd_not_space).replace("EMPTY_SPACE", "3").replace("MIN_SPACE", "20"), message());
	}

	@Test
	public void noNetworkIsReported() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		launch(true);
		assertEquals(text(R.string.e_not_net), message());
	}

	@Test
	public void deviceThatNoMappingNamesIsRefused() throws Exception {
		ShadowBuild.setModel("Unknown-1");
		launch(true);
		assertEquals(text(R.string.e_not_mapping), message());
	}

	@Test
	public void activeAdminOutsideTheWhiteListIsNamed() throws Exception {
		// Registers an admin receiver from another package with a label, so the dialog can name
		// both the label and the package.
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = "com.example.locker";
		receiver.name = "com.example.locker.AdminReceiver";
		receiver.nonLocalizedLabel = "Locker";
		receiver.applicationInfo = new ApplicationInfo();
		receiver.applicationInfo.packageName = receiver.packageName;
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
		ActivityController<MobiStartActivity> controller = Robolectric.buildActivity(MobiStartActivity.class).create();
		DevicePolicyManager dpm = (DevicePolicyManager) controller.get().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, MobiAdminReceiver.class));
		// Both receivers are active; only the other package's receiver must be named in the
		// message.
		shadowOf(dpm).setActiveAdmin(new ComponentName(receiver.packageName, receiver.name));
		controller.start().postCreate(null).resume().visible();
		settle();
		assertEquals(text(R.string.e_not_allow_app).replace("APP_NAME", "Locker").replace("PKG_NAME", "com.example.locker"), message());
	}

	@Test
	public void phoneWithoutLine1NumberIsRefused() throws Exception {
		// A SIM without a line-1 number is refused before enrollment.
		shadowOf(tm).setLine1Number(null);
		launch(true);
		assertEquals(text(R.string.e_not_mdn), message());
	}

	@Test
	public void clientAtTheMappedVersionIsAlreadyInstalled() throws Exception {
		// The installed version matches the mapping, so nothing is downloaded.
		installClient("3.1.0-100-abcdef");
		launch(true);
		assertEquals(text(R.string.e_already_installed), message());
	}

	@Test
	public void clientMappedForAnotherOsReleaseIsNotUpgradedAutomatically() throws Exception {
		installClient("3.0.0-90-abcdef");
		launch(true);
		assertEquals(text(R.string.e_not_automatically_upgrade), message());
	}

	@Test
	public void deviceAdminActivationStartsTheVersionCheckOrClosesTheApp() throws Exception {
		// Launched without the admin active, so the starter asks for activation first.
		ActivityController<MobiStartActivity> controller = launch(false);
		assertEquals(text(R.string.e_not_device_admin), message());
		tap(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());
		assertEquals(new ComponentName(app, MobiAdminReceiver.class), asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// The steps that MobiStartRun.settle runs for the system's device-admin screen: pause,
		// activate, deliver RESULT_OK, resume.
		controller.pause();
		DevicePolicyManager dpm = (DevicePolicyManager) controller.get().getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, MobiAdminReceiver.class));
		shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
		controller.resume();
		settle();
		assertEquals(VersionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bt_enroll).getVisibility());
		assertFalse(controller.get().isFinishing());

		// Cancelling the activation screen must close the starter.
		shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void enrollDownloadsTheClientAndExitStartsTheVersionCheck() throws Exception {
		ActivityController<MobiStartActivity> controller = launch(true);
		controller.get().findViewById(R.id.bt_enroll).performClick();
		assertEquals(app.getString(R.string.confirm_context), message());
		tap(AlertDialog.BUTTON_POSITIVE);

		// The enrollment sends the line-1 number and IMSI set by freshPhone, in the form DmsStub
		// records.
		assertEquals(Collections.singletonList("pn=0912345678 imsi=466920123456789"), dms.enrollments());
		assertEquals(CLIENT_MD5, MD5Tools.getMD5(downloadedApk().getPath()));
		assertEquals(app.getString(R.string.install_download_client), message());
		// The positive button of the install prompt exits without installing, yet still starts
		// VersionService.
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals(VersionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void enrollmentRefusedByTheServerIsReported() throws Exception {
		// An empty IMSI makes the server refuse the enrollment, and no non-empty client file may
		// be left behind.
		shadowOf(tm).setSubscriberId("");
		ActivityController<MobiStartActivity> controller = launch(true);
		controller.get().findViewById(R.id.bt_enroll).performClick();
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.e_enroll_errstate), message());
		assertFalse(downloadedApk().exists() && downloadedApk().length() > 0);
	}

	@Test
	public void downloadWithAnotherMd5OffersRedownload() throws Exception {
		Path damaged = Files.createTempFile("damaged", ".apk");
		Files.write(damaged, "damaged client".getBytes());
		dms.stop();
		// Serves a file whose digest differs from CLIENT_MD5.
		dms = new DmsStub(damaged);
		ActivityController<MobiStartActivity> controller = launch(true);
		controller.get().findViewById(R.id.bt_enroll).performClick();
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.e_dl_md5), message());
		assertEquals(app.getString(R.string.redownload), topDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The original client is served again before tapping redownload, so the second download
		// passes the check.
		dms.stop();
		dms = new DmsStub(DmsStub.CLIENT);
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.install_download_client), message());
		assertEquals(CLIENT_MD5, MD5Tools.getMD5(downloadedApk().getPath()));
	}

	@Test
	public void emptyDownloadIsReported() throws Exception {
		dms.stop();
		// Serves a zero-length file.
		dms = new DmsStub(Files.createTempFile("empty", ".apk"));
		ActivityController<MobiStartActivity> controller = launch(true);
		controller.get().findViewById(R.id.bt_enroll).performClick();
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.e_dl_empty), message());
	}

	@Test
	public void manualModeMappingDownloadsWithoutEnrolling() throws Exception {
		// This model's mapping downloads the client without enrolling.
		ShadowBuild.setModel("Kiosk-9");
		launch(true);
		assertEquals(app.getString(R.string.install_download_client), message());
		assertTrue(dms.enrollments().isEmpty());
	}

	@Test
	public void wifiDeviceDownloadsWithoutEnrollingAndInstallOpensThePackageInstaller() throws Exception {
		// No SIM and only Wi-Fi connected, with a model whose mapping allows download without
		// enrollment.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		setNetwork(ConnectivityManager.TYPE_MOBILE, false);
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		ShadowBuild.setModel("Tab-9");
		ActivityController<MobiStartActivity> controller = launch(true);
		assertEquals(app.getString(R.string.install_download_client), message());
		assertTrue(dms.enrollments().isEmpty());

		// The negative button of the install prompt is the one that installs.
		tap(AlertDialog.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult install = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
		// The APK is offered as a content URI under the app's provider authority, with read
		// permission granted to the installer by the flag checked below.
		assertEquals("content://com.meltalix.mobistart.provider/download/mobi.apk", install.intent.getDataString());
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(R.id.ACT_ID_INSTALL_APK, install.requestCode);

		// Returning from the installer must start the version check and close the starter.
		shadowOf(controller.get()).receiveResult(install.intent, Activity.RESULT_OK, null);
		assertEquals(VersionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void returningWhileTheClientDownloadsStartsNoSecondDownload() throws Exception {
		ShadowBuild.setModel("Kiosk-9");
		// resumed leaves the download running, so the pause and resume below happen during it.
		ActivityController<MobiStartActivity> controller = resumed(true);
		controller.pause().resume();
		settle();
		// Shown dialogs include dismissed ones, so a count of exactly one means the resume started
		// no second download.
		long progressDialogs = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
		assertEquals(1, progressDialogs);
		assertEquals(app.getString(R.string.install_download_client), message());
	}

	@Test
	public void clientVersionThatNoMappingGivesIsUpgradedWithoutEnrolling() throws Exception {
		// An installed version that no mapping names is replaced by the mapped client without
		// enrolling.
		installClient("2.0.0-50-abcdef");
		launch(true);
		assertEquals(app.getString(R.string.install_download_client), message());
		assertTrue(dms.enrollments().isEmpty());
	}
}
