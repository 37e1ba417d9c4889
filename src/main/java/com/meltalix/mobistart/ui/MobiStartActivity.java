/*
 * Runs a device-management client setup flow. On each resume, begin checks permissions, storage,
 * network, device-admin status, a make/model mapping, the whitelist of active admins and any
 * installed client version, in that order. The first failure becomes an error dialog through
 * handleException. When every check passes, the activity either starts its own run method on a
 * worker thread straight away (upgrade, Wi-Fi-only or manual mode) or shows an enroll button that
 * starts it after confirmation. The worker optionally calls the enrollment URL, downloads and
 * MD5-checks the APK, and hands UI work back through msgHandler. Fields filled by the checks (mo,
 * phoneNumber and the mode flags) are read later by the worker, so begin must complete before run
 * starts.
 */
package com.meltalix.mobistart.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.exception.AleradyInstalledException;
import com.meltalix.mobistart.exception.CanNotFoundPhoneNumberException;
import com.meltalix.mobistart.exception.DownloadException;
import com.meltalix.mobistart.exception.EnrollErrorStateException;
import com.meltalix.mobistart.exception.EnrollHttpException;
import com.meltalix.mobistart.exception.FileMD5Exception;
import com.meltalix.mobistart.exception.InstallException;
import com.meltalix.mobistart.exception.NetWorkNotAvailableException;
import com.meltalix.mobistart.exception.NotAllowedAppException;
import com.meltalix.mobistart.exception.NotDeviceAdminException;
import com.meltalix.mobistart.exception.NotMappingModelException;
import com.meltalix.mobistart.exception.base.MobiStarterException;
import com.meltalix.mobistart.pojo.MappingObject;
import com.meltalix.mobistart.receivers.MobiAdminReceiver;
import com.meltalix.mobistart.services.VersionService;
import com.meltalix.mobistart.utils.CheckUtils;
import com.meltalix.mobistart.utils.ConfigUtils;
import com.meltalix.mobistart.utils.HttpInvokeUtils;
import com.meltalix.mobistart.utils.L;
import com.meltalix.mobistart.utils.LayoutUtils;
import com.meltalix.mobistart.utils.MD5Tools;
import com.meltalix.mobistart.utils.MappingUtils;
import com.meltalix.mobistart.utils.NotificationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Implements Runnable because the activity itself is the worker body; each start point wraps this
 * in a new Thread and stores it in worker.
 */
public class MobiStartActivity extends AppCompatActivity implements Runnable {
	private static final String TAG = "MobiStartActivity";
	/**
	 * Positions matter: errorDialog and checkPermissionsResult index this array, using 0 (storage)
	 * only below Android 13, 1 (phone state) below Android 11, and 2 (phone numbers) from Android
	 * 11 on.
	 */
	private static final String[] PERMISSIONS = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_PHONE_NUMBERS
	};
	private static final String CONFIG_KEY_DMS_ENROLL_URL = "dms.enroll.url";
	private final String PACKAGE = "package";
	private final String TYPE = "application/vnd.android.package-archive";
	/**
	 * Relative to the external storage root; it must name the same file doDownloadMobiConnect
	 * writes, because installMobiConnect builds the content URI from this path.
	 */
	private final String MOBI_APK_PATH = "/Download/mobi.apk";
	/**
	 * Authority handed to FileProvider.getUriForFile, which only resolves authorities of a
	 * provider declared for this app.
	 */
	private final String PROVIDER_PATH = "com.meltalix.mobistart.provider";
	private final String ACTION_MANAGE_UNKNOWN_APP_SOURCES = "android.settings.MANAGE_UNKNOWN_APP_SOURCES";
	/**
	 * Of the request codes, onActivityResult acts only on REQUEST_CODE_ENABLE_ADMIN and the
	 * install id; results for the others fall through, and the flow continues when onResume reruns
	 * begin.
	 */
	private final int PERMISSIONS_CODE = 101;
	private final int REQUEST_CODE_APPLICATION_DETAILS_SETTINGS = 2000;
	private static final int REQUEST_CODE_APPSETTING = 1000;
	private static final int REQUEST_CODE_ENABLE_ADMIN = 1010;
	/**
	 * Set in onPause and cleared in onResume; while it is true, handleException and
	 * showDownloadURL push their dialogs onto pauseStack instead of showing them.
	 */
	private boolean pause = false;
	private Stack<Dialog> pauseStack = new Stack<Dialog>();
	/**
	 * Set by getUrlByMakeModel, which throws whenever the lookup gives null or an empty URL, so
	 * later readers (checkIsInstalled, download, showDownloadURL) get a mapping with a URL.
	 */
	private MappingObject mo = null;
	/**
	 * Only filled for cellular devices outside manual mode, which is also the only case in which
	 * run calls doEnroll to place it in the URL.
	 */
	private String phoneNumber = null;
	private String imsi = null;
	private File apkFile = null;
	/**
	 * Progress dialog replaced on every progressDialogShow; msgHandler updates its text, and both
	 * handleException and the post-download step cancel it.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Created in onCreate without a looper argument, so it binds to the main thread and lets the
	 * worker touch dialogs indirectly.
	 */
	private Handler msgHandler = null;
	private final Context context = this;
	private OnKeyListener notSearchKeyListener = null;
	/**
	 * Together with isWifiDevice and isManualMode, decides in begin whether the worker starts
	 * without the enroll button, and in run whether the enrollment call is skipped.
	 */
	private boolean needUpgradeClientApp = false;
	private boolean isWifiDevice = false;
	private boolean isManualMode = false;
	private boolean needStartVersionCheck = true;
	/**
	 * Holds MAKE, MODEL and VERSION, filled once in onCreate and read by getUrlByMakeModel and
	 * checkIsInstalled.
	 */
	private Map<String, String> deviceInfoMap = new HashMap<String, String>();
	/**
	 * Becomes true only after the user accepts the first request dialog; from then on errorDialog
	 * can send the user to app settings for a permission that may no longer be requested.
	 */
	private boolean isPermissionRequest;
	private Thread worker = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.v(TAG, ">>>>>>>onCreate......");
		super.onCreate(savedInstanceState);
		NotificationUtils.cancel(this, NotificationUtils.Id.DEFAULT);
		// The handler and key listener must exist before begin can run, and the device info must
		// be filled before the mapping lookup; begin itself runs from onResume, which follows
		// onCreate.
		initVariables();
		initUI();
		initDeviceInfos();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The enroll / download worker keeps its own progress dialog; it is not started twice.
		if (worker == null || !worker.isAlive()) {
			// Runs again on every return to the foreground, for example after the admin, settings
			// or permission screens, so all checks are redone with fresh state.
			begin();
		}
		// Cleared before the queued dialogs are shown; popping shows them newest first, so the
		// oldest queued dialog ends up on top.
		pause = false;
		while (!pauseStack.isEmpty()) {
			Dialog dialog = pauseStack.pop();
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		L.d(TAG, "onPause()");
		super.onPause();
		pause = true;
	}

	@SuppressLint("ResourceAsColor")
	private void begin() {
		L.v(TAG, ">>>>>>>begin()......");
		try {
			// Without the needed permissions nothing else is checked; the dialog offers a new
			// request or the settings screen.
			if(!checkPermissionsResult()){
				errorDialog();
				return;
			}
			// Order is required: checkBefoeEnroll sets isWifiDevice, which the mapping lookup
			// uses, and getUrlByMakeModel sets mo, which checkIsInstalled reads.
			checkBefoeEnroll();
			checkDeviceAdmin();
			getUrlByMakeModel();
			checkWhitelist();
			checkIsInstalled();
			L.v(TAG, "needUpgradeClientApp:" + needUpgradeClientApp);
			// These modes skip the confirmation step; the plain cellular case shows the enroll
			// button and starts the worker only after the user confirms.
			if (needUpgradeClientApp || isWifiDevice || isManualMode) {
				progressDialogShow();
				worker = new Thread(this);
				worker.start();
			} else {
				showEnrollGUI();
			}

		} catch (MobiStarterException e) {
			handleException(e);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Unexpected failures are wrapped under e_other, which takes handleException's default
			// branch: a single exit button.
			handleException(new MobiStarterException(R.string.e_other, ex));
		}
	}

	/**
	 * Chooses between asking for permissions again and sending the user to the app settings
	 * screen.
	 */
	private void errorDialog() {
		// Zero equals PERMISSION_GRANTED, so a permission not checked on this OS level counts as
		// granted.
		int permissionSDStorage = 0;
		int permissionSIMCard = 0;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
			 permissionSDStorage = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					PERMISSIONS[0]
			);
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
			permissionSIMCard = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					PERMISSIONS[1]
			);
		}else{
			permissionSIMCard = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					PERMISSIONS[2]
			);
		}

		// From Android 13 the storage rationale is taken as true, so storage alone can never lead
		// to the settings dialog there.
		boolean shouldPermissionCheckSDStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? ActivityCompat.shouldShowRequestPermissionRationale( this, PERMISSIONS[0]) : true;
		boolean shouldPermissionCheckSIMCard = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? ActivityCompat.shouldShowRequestPermissionRationale( this, PERMISSIONS[1]) : ActivityCompat.shouldShowRequestPermissionRationale( this, PERMISSIONS[2]);

		// Before any request, shouldShowRequestPermissionRationale also returns false, so this
		// test only means "denied without further prompting" once the user has been asked.
		if (isPermissionRequest) {
			if ( (permissionSDStorage == PackageManager.PERMISSION_DENIED && ! shouldPermissionCheckSDStorage)
					|| (permissionSIMCard == PackageManager.PERMISSION_DENIED && ! shouldPermissionCheckSIMCard)) {
				permissionsSettingsDialog();
				return;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.approval_permission);
		builder.setMessage(R.string.e_permission)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The system permission dialog pauses the activity; when it closes,
						// onResume reruns begin, which re-evaluates the result because
						// onRequestPermissionsResult does nothing.
						isPermissionRequest = true;
						requestPermissions();
					}
				})
				.show();
	}

	/**
	 * The resulting e_not_device_admin makes handleException offer the system screen that
	 * activates MobiAdminReceiver.
	 */
	private void checkDeviceAdmin() throws NotDeviceAdminException {
		if (!isAdminActive()) {
			throw new NotDeviceAdminException(R.string.e_not_device_admin);
		}
	}

	private boolean isAdminActive() {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName cn = new ComponentName(this.context, MobiAdminReceiver.class);
		L.v(TAG, "dpm.isAdminActive(admin):[" + dpm.isAdminActive(cn) + "]");
		// Queries the policy manager a second time instead of reusing the logged value; both calls
		// use the same component.
		return dpm.isAdminActive(cn);
	}

	// 获取激活的相关管理员在白名单信息
	private void checkWhitelist() throws NotAllowedAppException {
		DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> cns = dpm.getActiveAdmins();
		for (ComponentName cn : cns) {
			try {
				PackageManager packageManager = getPackageManager();
				ActivityInfo activityInfo = packageManager.getReceiverInfo(cn, PackageManager.GET_META_DATA);
				L.i(TAG, "ai.packageName:[" + activityInfo.packageName + "]");
				String pkName = activityInfo.packageName;
				String appName = activityInfo.loadLabel(packageManager).toString();
				L.v(TAG, "appName:[" + appName + "]");
				if (!ConfigUtils.isWhiteListApp(pkName)) {
					Map<String, String> map = new HashMap<>();
					// APP_NAME and PKG_NAME are placeholders that handleException replaces in the
					// localized message.
					map.put("APP_NAME", appName);
					map.put("PKG_NAME", pkName);
					throw new NotAllowedAppException(R.string.e_not_allow_app, map);
				}
			} catch (NameNotFoundException e) {
				L.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("ResourceAsColor")
	private void initUI() {
		setContentView(R.layout.main);

		LayoutUtils.setEdgeToEdge(this);

		Resources res = getResources();
		Drawable bk = res.getDrawable(R.drawable.bkcolor);
		LinearLayout main = findViewById(R.id.main);
		main.setBackgroundDrawable(bk);

		TextView noti_admin = findViewById(R.id.noti_admin);
		// The movement method is what makes links in the HTML notice respond to taps.
		noti_admin.setMovementMethod(LinkMovementMethod.getInstance());
		noti_admin.setText(Html.fromHtml(getString(R.string.noti_admin)));
	}

	private void initDeviceInfos() {
		String make = Build.MANUFACTURER;
		String model = Build.MODEL;
		String version = Build.VERSION.RELEASE;
		// One model has its manufacturer name forced so that its mapping lookup uses the replaced
		// make.
		if (model.equals("BP30")) {
			L.d(TAG, "find BP30. replace the manufacture force.");
			make = "Bluebird";
		}
		// Test configuration overrides all three values, including the forced manufacturer above.
		if (ConfigUtils.enableTestDevice()) {
			make = ConfigUtils.getConfigItem("test.device.manu");
			model = ConfigUtils.getConfigItem("test.device.model");
			version = ConfigUtils.getConfigItem("test.device.version");
		}
		deviceInfoMap.put("MAKE", make);
		deviceInfoMap.put("MODEL", model);
		deviceInfoMap.put("VERSION", version);
	}

	private void initVariables() {
		// A message with a non-empty data bundle is treated as an error whose string id is under
		// "exception"; an empty one, as sent by updateMessage, carries a string id in what for the
		// progress dialog.
		msgHandler = new Handler() {
			public void handleMessage(Message msg) {
				L.v("msgHandler", "thread:" + Thread.currentThread().getName());
				Bundle d = msg.getData();
				if (!d.isEmpty()) {
					int res = d.getInt("exception");
					handleException(res);
				} else {
					dialog.setMessage(getString(msg.what));
				}
			}
		};
		notSearchKeyListener = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// 当KEYCODE_SEARCH键按下时，屏蔽真个动作
				if (KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Storage is checked only outside test mode, while the network is always required.
	 * isWifiDevice is stored here for the mapping lookup and for the choice of flow in begin.
	 */
	public void checkBefoeEnroll() throws MobiStarterException {
		// 查找sd 卡
		if (!ConfigUtils.enableTestDevice()) {
			CheckUtils.checkSdCard();
		}
		
		L.v(TAG, "sd card ok.");

		if (!CheckUtils.isNetworkAvailable(context)) {
			throw new NetWorkNotAvailableException(R.string.e_not_net);
		}
		
		L.v(TAG, "net ok.");

		// check is wifi device
		isWifiDevice = CheckUtils.isWifiDevice(context);
		
		L.v(TAG,  "macAddress:" + CheckUtils.getMacAddress(context));

	}

	public void getUrlByMakeModel() throws MobiStarterException {
		String make = deviceInfoMap.get("MAKE");
		String model = deviceInfoMap.get("MODEL");
		String version = deviceInfoMap.get("VERSION");
		L.d(TAG, "make:[" + make + "]");
		L.d(TAG, "model:[" + model + "]");
		L.d(TAG, "version.release:[" + version + "]");

		// On Android 10 and later this always throws, so the mapping lookup, whitelist and install
		// checks never run there; the error gets the default exit dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			throw new AleradyInstalledException(R.string.e_unspported_client);
		}

		// 根据型号判断出对应url
		mo = MappingUtils.findMapping(make, model, version, isWifiDevice);
		// When no usable mapping exists, every path below throws. If a client is installed, the
		// message depends on whether the mapping's OS version for that client differs from the
		// device's OS version.
		if (mo == null || mo.getUrl().length() == 0) {
			PackageManager pckManager = getPackageManager();
			PackageInfo pinfo = null;
			try {
				String pacageName = ConfigUtils.getInstallPackage();
				L.d(TAG, " getUrlByMakeModel() pacageName is:[" + pacageName + "]");
				pinfo = pckManager.getPackageInfo(pacageName, 0);
				L.d(TAG, " getUrlByMakeModel() pinfo is:[" + pinfo + "]");
			} catch (NameNotFoundException e) {
				needUpgradeClientApp = false;
				L.d(TAG, " getUrlByMakeModel() NameNotFoundException is:[" + e.getLocalizedMessage() + "]");
			}
			if (pinfo == null) {
				needStartVersionCheck = false;
				throw new NotMappingModelException(R.string.e_not_mapping);
			} else {
				String currentDMsApkVer = CheckUtils.getMajorVersion(pinfo.versionName);
				// Builds the lookup key for the installed client: its major version, a hyphen,
				// then the revision derived from the full versionName.
				currentDMsApkVer = currentDMsApkVer + "-" + CheckUtils.getRevision(currentDMsApkVer, pinfo.versionName);

				L.d(TAG, " getUrlByMakeModel() pinfo.versionName is:[" + pinfo.versionName + "]");
				L.d(TAG, " getUrlByMakeModel() product version name is:[" + currentDMsApkVer + "]");
				// Reduces the OS release to major.minor only when it has three or more parts:
				// "10.0.1" becomes "10.0", while "8.1" and "9" are kept as they are.
				String[] deviceOsVer = version.split("[.]");
				String deviceVer = null;
				if (deviceOsVer.length > 2) {
					deviceVer = deviceOsVer[0].concat(".").concat(deviceOsVer[1]);
					L.d(TAG, "**** getUrlByMakeModel() device os version==>" + deviceVer);
				} else {
					deviceVer = version;
				}

				String osVer = MappingUtils.findMapOsVersion(make, model, isWifiDevice, currentDMsApkVer);
				L.d(TAG, "getUrlByMakeModel() find Mapping os version==>" + osVer);
				// A null mapped version, or one that matches, falls to "not mapped"; only a
				// concrete, differing OS version gives the no-upgrade message.
				if (osVer != null && !osVer.equalsIgnoreCase(deviceVer)) {
					needUpgradeClientApp = false;
					throw new AleradyInstalledException(R.string.e_not_find_upgrade_dmc);
				} else {
					needStartVersionCheck = false;
					throw new NotMappingModelException(R.string.e_not_mapping);
				}

			}

		} else {
			// Manual mode comes from a separate lookup keyed by make, model and version, without
			// the Wi-Fi flag.
			isManualMode = MappingUtils.findMappingManualMode(make, model, version);
			L.d(TAG, "mobiDownUrl:[" + mo.getUrl() + "]");

			L.d(TAG, "isWifiDevice:" + isWifiDevice);
			L.d(TAG, "isManualMode:" + isManualMode);

			// A phone number is required only for the automatic cellular path, because doEnroll
			// substitutes it into the enrollment URL.
			if (!isWifiDevice && !isManualMode) {
				phoneNumber = CheckUtils.getPhoneNumber(context);
				if (phoneNumber == null || phoneNumber.equals("")) {
					throw new CanNotFoundPhoneNumberException(R.string.e_not_mdn);
				}
			}
		}
	}

	private void showEnrollGUI() {
		// 激活按钮显示
		Button bt_enroll = findViewById(R.id.bt_enroll);
		// The button disables itself on the first tap, so repeated taps cannot stack confirmation
		// dialogs; it is not enabled again here.
		bt_enroll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// 设置button
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						progressDialogShow();// 显示进度条对话框
						worker = new Thread(MobiStartActivity.this);
						worker.start();
					}
				});
				// 取消功能
				builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						exit();
					}
				});
				// 设定提示的内容
				builder.setMessage(R.string.confirm_context);

				AlertDialog dialog = builder.create();
				dialog.setTitle(R.string.caution);
				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setCancelable(false);
				// 禁止搜索键的监听
				dialog.setOnKeyListener(notSearchKeyListener);
				dialog.show();

				// In test mode the download URL is shown on top of the confirmation dialog.
				if (ConfigUtils.enableTestDevice()) {
					showDownloadURL();
				}
			}
		});

		// 查看是手机还是平板基台
		DisplayMetrics md = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(md);
		L.v(TAG, "size:[" + md.widthPixels + " * " + md.heightPixels + "]");
		// The button becomes visible only when every check in begin has passed.
		bt_enroll.setVisibility(View.VISIBLE);
	}

	/**
	 * Called from the worker thread. The message has empty data, so the handler shows messageId on
	 * the progress dialog; the one-second sleep keeps it there before the next step can replace
	 * it.
	 */
	private void updateMessage(int messageId) {
		Message msg = new Message();
		msg.what = messageId;
		msgHandler.sendMessage(msg);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		L.v("Thread", Thread.currentThread().getName());

		try {
			// Enrollment happens only in the plain cellular case, the same case that begin routes
			// through the enroll button.
			if (!needUpgradeClientApp && !isWifiDevice && !isManualMode) {
				doEnroll();
			}

			// Permissions are checked again because they may have been revoked since begin ran.
			if(checkPermissionsResult()) {
				doDownloadMobiConnect();
				msgHandler.post(new Runnable() {
					@Override
					public void run() {
						// close dialog
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
						installMobiConnectDialog();
					}
				});
			}

			L.v(TAG, "All completed.");
		} catch (MobiStarterException e) {
			// Checked failures are shown on the main thread by the same handler path that begin
			// uses.
			msgHandler.post(new Runnable() {
				@Override
				public void run() {
					handleException(e);
				}
			});
		}
	}

	/**
	 * Fills the configured enrollment URL by replacing the first PHONE_NUMBER and IMSI
	 * placeholders, then issues a GET; a 200 response only updates the progress message.
	 */
	public void doEnroll() throws MobiStarterException {

		// get imsi
		imsi = CheckUtils.getImsi(context);
		L.v(TAG, "Imsi:[" + imsi + "]");

		String dmsEnrollUrl = ConfigUtils.getConfigItem(CONFIG_KEY_DMS_ENROLL_URL);
		dmsEnrollUrl = dmsEnrollUrl.replaceFirst("PHONE_NUMBER", phoneNumber);
		dmsEnrollUrl = dmsEnrollUrl.replaceFirst("IMSI", imsi);
		L.v(TAG, "dmsEnrollUrl:[" + dmsEnrollUrl + "]");

		HttpClient httpClient = HttpInvokeUtils.getHttpClient();
		HttpGet httpGet = new HttpGet(dmsEnrollUrl);
		try {
			HttpResponse resp = httpClient.execute(httpGet);
			int state = resp.getStatusLine().getStatusCode();
			if (state != HttpStatus.SC_OK) {
				L.e(TAG, "state:[" + state + "]");
				throw new EnrollErrorStateException(R.string.e_enroll_errstate);
			} else {
				updateMessage(R.string.enroll_success);
			}
		} catch (ClientProtocolException e) {
			throw new EnrollHttpException(R.string.e_enroll_cpe, e);
		} catch (SocketTimeoutException e) {
			throw new EnrollHttpException(R.string.e_http_timout, e);
		} catch (ConnectTimeoutException e) {
			throw new EnrollHttpException(R.string.e_http_timout, e);
		} catch (IOException e) {
			throw new EnrollHttpException(R.string.e_enroll_ioe, e);
		} catch (Exception e) {
			throw new EnrollHttpException(R.string.e_enroll_oth, e);
		}
	}

	/**
	 * Logs every installed package name at debug level; it has no effect on the checks.
	 */
	private void printAllPackageInfo() {
		PackageManager pckManager = getPackageManager();
		List<PackageInfo> packageInfo = null;
		StringBuilder sb = null;

		// 打印当前安装程序的包名
		L.d(TAG, "All package name:");
		packageInfo = pckManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		sb = new StringBuilder();
		for (PackageInfo temp : packageInfo) {
			String pakageName = temp.packageName;
			sb.append(">>>package name:" + pakageName + "\n");
		}
		L.d(TAG, sb.toString());
	}

	/**
	 * Sets needUpgradeClientApp from the installed client. No installed client means a fresh
	 * install (false, no exception). The mapped version installed already throws. Any other
	 * version is either upgraded or refused, depending on OS compatibility. Reads mo, so it must
	 * follow getUrlByMakeModel.
	 */
	public void checkIsInstalled() throws AleradyInstalledException {
		String make = deviceInfoMap.get("MAKE");
		String model = deviceInfoMap.get("MODEL");
		String version = deviceInfoMap.get("VERSION");

		printAllPackageInfo();

		PackageManager pckManager = getPackageManager();
		PackageInfo pinfo = null;
		try {
			String pacageName = ConfigUtils.getInstallPackage();
			L.d(TAG, " pacageName is:[" + pacageName + "]");
			pinfo = pckManager.getPackageInfo(pacageName, 0);
			L.d(TAG, " checkIsInstalled() pinfo is:[" + pinfo + "]");
		} catch (NameNotFoundException e) {
			needUpgradeClientApp = false;
			L.d(TAG, " checkIsInstalled() NameNotFoundException is:[" + e.toString() + "]");
		}
		if (pinfo != null) {

			String currentDMsApkVer = CheckUtils.getMajorVersion(pinfo.versionName);
			currentDMsApkVer = currentDMsApkVer + "-" + CheckUtils.getRevision(currentDMsApkVer, pinfo.versionName);
			L.d(TAG, " checkIsInstalled() pinfo.versionName is:[" + pinfo.versionName + "]");
			L.d(TAG, " checkIsInstalled() product version name is:[" + currentDMsApkVer + "]");
			L.d(TAG, " checkIsInstalled() mapping version name is:[" + mo.getVersion() + "]");

			// The installed key and the mapped version are compared case-insensitively; equality
			// ends the flow with an "already installed" dialog.
			if (currentDMsApkVer.equalsIgnoreCase(mo.getVersion())) {
				needUpgradeClientApp = false;
				throw new AleradyInstalledException(R.string.e_already_installed);
			} else {
				String deviceOsVer = null;
				String[] deviceOsVers = version.split("[.]");
				if (deviceOsVers.length > 2) {
					deviceOsVer = deviceOsVers[0].concat(".").concat(deviceOsVers[1]);
					L.d(TAG, "****checkIsInstalled() device os version==>" + deviceOsVer);
				} else {
					deviceOsVer = version;
				}
				String osVer = MappingUtils.findMapOsVersion(make, model, isWifiDevice, currentDMsApkVer);
				L.d(TAG, "find Mapping os version==>" + osVer);
				// Example: on device release "8.1.0" the compared value is "8.1"; if the mapping
				// for the installed client gives "8.1" or nothing, an upgrade is planned,
				// otherwise automatic upgrade is refused.
				if (osVer != null && !osVer.equalsIgnoreCase(deviceOsVer)) {
					needUpgradeClientApp = false;
					throw new AleradyInstalledException(R.string.e_not_automatically_upgrade);
				} else {
					needUpgradeClientApp = true;
				}
			}
		}

	}

	/**
	 * Downloads mo's URL to Download/mobi.apk under external storage and verifies it against mo's
	 * MD5. An existing file with a matching hash is reused without a download.
	 */
	public void doDownloadMobiConnect() throws DownloadException, FileMD5Exception {
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			String filePath = Environment.getExternalStorageDirectory().getPath() + "/Download";
			File dirs = new File(filePath);
			if (!dirs.exists()) {
				// mkdir creates only the last directory level, which is enough when the storage
				// root exists.
				dirs.mkdir();
			}
			L.v(TAG, "folder:[" + dirs.getAbsolutePath() + "],exist:[" + dirs.exists() + "]");

			apkFile = new File(filePath + "/" + "mobi.apk");
			L.v(TAG, "apkFile:[" + apkFile.getAbsolutePath() + "],exist:[" + apkFile.exists() + "]");

			if (apkFile.exists()) {
				// 存在相同版本
				String pkgMd5 = MD5Tools.getMD5(apkFile.getAbsolutePath());
				String Md5Code = mo.getMd5();
				L.v(TAG, "config apk file MD5 :[" + pkgMd5 + "] " + "mapping MD5 :[" + Md5Code + "]");
				// On reuse the method returns before updateMessage, so the progress text still
				// shows the earlier message.
				if (pkgMd5.equalsIgnoreCase(Md5Code)) {
					return;
				}
			}

			// A stale or mismatching file is removed first, so a failed download does not leave
			// the old content under the same name.
			apkFile.delete();
			apkFile.createNewFile();
			L.v(TAG, "after create apkFile:[" + apkFile.getAbsolutePath() + "],exist:[" + apkFile.exists() + "]");
			HttpClient httpClient = HttpInvokeUtils.getHttpClient();
			HttpGet httpGet = new HttpGet(mo.getUrl());
			HttpResponse resp = httpClient.execute(httpGet);
			int state = resp.getStatusLine().getStatusCode();
			L.v(TAG, "download state:[" + state + "]");
			if (state != HttpStatus.SC_OK) {
				throw new DownloadException(R.string.e_dl);
			} else {
				is = resp.getEntity().getContent();
				// Opens the path again for writing, which truncates the file that was just
				// created.
				fos = new FileOutputStream(filePath + "/" + "mobi.apk");
				int len = 0;
				byte[] buf = new byte[8192];
				while ((len = is.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				L.v(TAG, "fileSize:[" + apkFile.length() + "]");
				// 下载为空
				if (apkFile.length() == 0) {
					throw new DownloadException(R.string.e_dl_empty);
				}

				// 下载文件进行md5校验
				MD5Tools.checkApkFileMD5(apkFile.getAbsolutePath(), mo.getMd5());
				updateMessage(R.string.download_success);
			}

		} catch (SocketTimeoutException e) {
			throw new DownloadException(R.string.e_http_timout, e);
		} catch (FileMD5Exception e) {
			throw new FileMD5Exception(R.string.e_dl_md5);
		} catch (Exception e) {
			L.e(TAG, e.toString());
			e.printStackTrace();
			throw new DownloadException(R.string.e_dl, e);
		} finally {
			// Both streams are closed whatever the outcome; a close failure is only printed, so it
			// cannot hide the original exception.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Launches the system installer for the downloaded APK. Above Android 6 it passes a
	 * FileProvider content URI with read access granted, because plain file URIs cannot be shared
	 * with other apps from Android 7 on.
	 */
	public void installMobiConnect() throws InstallException {
		try{
			L.v(TAG, "Enter installApk, will install [" + apkFile.getName() + "]");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String filePath = Environment.getExternalStorageDirectory().toString() + MOBI_APK_PATH;
			File file = new File(filePath);

			Uri uri = FileProvider.getUriForFile(context, PROVIDER_PATH, file);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				intent.setDataAndType(uri, TYPE);
			} else {
				intent.setDataAndType(Uri.fromFile(apkFile), TYPE);
			}

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			L.v(TAG, "Start to install :" + apkFile.getName());
			// The result returns to onActivityResult under this id, which schedules the service
			// and exits whatever the result code.
			startActivityForResult(intent, R.id.ACT_ID_INSTALL_APK);
		}catch (Exception e){
			throw new InstallException(R.string.e_install, e);
		}

	}

	private void handleException(MobiStarterException mse) {
		L.e(TAG, "ERROR:" + mse.getClass().getName());

		// Unpacks the message id and placeholder map, so worker failures and check failures share
		// one dialog path.
		int errId = mse.getMessageId();
		Map<String, String> detailMap = mse.getDetailMap();
		handleException(errId, detailMap);
	}

	private void handleException(int errId) {
		handleException(errId, null);
	}

	/**
	 * Closes any progress dialog and builds a non-cancelable error dialog whose positive button
	 * depends on the message id. A redownload restarts the worker; install-source and admin errors
	 * open system screens; the rest exit. While paused, the dialog is queued instead of shown.
	 */
	private void handleException(int errId, Map<String, String> detailMap) {

		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		int title = R.string.exit;
		int subTitle = R.string.error;
		int icon = android.R.drawable.ic_dialog_alert;
		DialogInterface.OnClickListener listener = null;

		switch (errId) {
		case R.string.e_dl_md5:
			// redownload
			listener = new DialogInterface.OnClickListener() {
				@Override

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					progressDialogShow();
					worker = new Thread(MobiStartActivity.this);
					worker.start();
				}
			};

			// cancel
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					exit();
				}
			});

			title = R.string.redownload;
			break;
		case R.string.e_only_market:
			// open the install source settings
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					Intent intent = null;
					Uri packageURI = Uri.parse("package:" + getPackageName());
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
						intent = new Intent(ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
					}else {
						String release = Build.VERSION.RELEASE;
						String[] releaseParts = release.split("[.]");
						// Before Android 8 the settings screen is picked from the major release
						// number: "4.4.2" gives 4, so the security settings open; a major number
						// below 4 opens application settings.
						int majorRelease = Integer.parseInt(releaseParts[0]);
						String action = (majorRelease>=4)?Settings.ACTION_SECURITY_SETTINGS:Settings.ACTION_APPLICATION_SETTINGS;
						intent = new Intent(action);
					}
					startActivityForResult(intent, REQUEST_CODE_APPSETTING);
				}
			};

			// cancel
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					exit();
				}
			});

			title = R.string.setting;
			break;
		case R.string.e_not_device_admin:
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, MobiAdminReceiver.class));
					// The outcome returns to onActivityResult: OK schedules the version service,
					// and cancel exits; on OK the onResume that follows runs the checks again.
					startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
				}
			};
			icon = android.R.drawable.ic_dialog_info;
			title = R.string.activate;
			subTitle = R.string.caution;
			break;
		case R.string.e_already_installed:
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					exit();
				}
			};
			subTitle = R.string.caution;
			break;
		default:
			listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					exit();
				}
			};
		}

		builder.setPositiveButton(title, listener);

		String message = getString(errId);
		if (detailMap != null) {
			// Each key is replaced once in the message, for example APP_NAME by the admin's label
			// in the whitelist error.
			for (String key : detailMap.keySet()) {
				String value = detailMap.get(key);
				message = message.replaceFirst(key, value);
			}
		}

		try {
			// A "|" in the resource text marks a line break, so "A|B" is shown on two lines.
			message = message.replace("|", "\n");
			builder.setMessage(message);

			L.v(TAG, "errorMessage:: "+ message);
			AlertDialog dlg = builder.create();

			dlg.setTitle(subTitle);
			dlg.setIcon(icon);
			dlg.setCancelable(false);
			dlg.setOnKeyListener(notSearchKeyListener);
			if (pause) {
				pauseStack.push(dlg);
			} else {
				dlg.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing but log on Android 10 and later. Below that it builds a service intent and
	 * either starts the service at once or sets a repeating alarm with the configured period.
	 */
	public void startScheduleTask() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			L.d(TAG, "The OS does not support this MobiConnect client.");
		}else {
			L.d(TAG, ">>startScheduleTask()");
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			String checkInterval = ConfigUtils.getConfigItem("service.check.interval.minute");
			// The configured minutes are turned into milliseconds, for example "15" gives 15 × 60
			// × 1000 = 900000.
			long interval = Integer.parseInt(checkInterval) * 60 * 1000;
			Intent intent = new Intent(context, VersionService.class);

			PendingIntent pi;
			// From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
			// passed there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				pi = PendingIntent.getService(context, 0, intent, 0);
			}
			// With isSdkVersionCheck returning true, the service is started immediately. In the
			// alarm branch, interval serves both as the absolute RTC trigger time and as the
			// repeat period.
			if (isSdkVersionCheck()) {
				startService(intent);
			} else {
				am.setRepeating(AlarmManager.RTC_WAKEUP, interval, interval, pi);
			}
			L.d(TAG, "AlarmManager start completed!!!!");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.v(TAG, "*******<<<resultCode:[" + resultCode + "]");
		L.v(TAG, "******<<data:[" + data + "]");
		// After admin activation, OK schedules the version service and cancel finishes the
		// activity. After the installer, the service is scheduled and the activity exits whatever
		// the outcome.
		if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
			if (resultCode == Activity.RESULT_OK) {
				startScheduleTask();
			}else if (resultCode == Activity.RESULT_CANCELED) {
				exit();
			}
		} else if (requestCode == R.id.ACT_ID_INSTALL_APK) {
			L.v(TAG, "result for ACT_ID_INSTALL_APK,resultCode:" + resultCode);
			startScheduleTask();
			exit();
		}
	}

	/**
	 * Wraps finish so that a failure there is printed and not propagated to the dialog callbacks
	 * that call this.
	 */
	public void exit() {
		try {
			finish();
			L.v(TAG, "Exit.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows mo's download URL in test mode; like the error dialogs, it is queued while the
	 * activity is paused.
	 */
	private void showDownloadURL() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setMessage("[" + mo.getUrl() + "]");
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.caution);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		if (pause) {
			pauseStack.push(dialog);
		} else {
			dialog.show();
		}
	}

	/**
	 * Picks the message by mode: upgrade first, then Wi-Fi download, otherwise the general text.
	 * Manual mode on a cellular device therefore gets the general text.
	 */
	private void progressDialogShow() {
		dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.waiting);
		if (needUpgradeClientApp || isWifiDevice) {
			if (needUpgradeClientApp) {
				dialog.setMessage(getString(R.string.upgrading));
			} else {
				dialog.setMessage(getString(R.string.downloading));
			}
		} else {
			dialog.setMessage(getString(R.string.dialog_context));
		}
		dialog.setCancelable(false);
		dialog.setOnKeyListener(notSearchKeyListener);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		L.d(TAG, "onDestory()");
		super.onDestroy();
	}

	/**
	 * Requests a wider set than checkPermissionsResult tests; only storage below Android 13 and
	 * the phone-state or phone-number permission decide whether begin continues.
	 */
	private void requestPermissions() {
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_MEDIA_IMAGES,
				Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS,
				Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_CODE);
	}

	/**
	 * Returns false if either the storage permission (checked below Android 13 only) or the phone
	 * permission for this OS level is denied. Example: on Android 12 both are checked; on Android
	 * 14 only READ_PHONE_NUMBERS is.
	 */
	private boolean checkPermissionsResult() {
		int permissionSDStorage = 0;
		int permissionSIMCard = 0;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			permissionSDStorage = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					PERMISSIONS[0]
			);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			permissionSIMCard = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					PERMISSIONS[2]
			);
		}else{
			permissionSIMCard = ContextCompat.checkSelfPermission(
					getApplicationContext(),
					PERMISSIONS[1]
			);
		}

		if (permissionSDStorage == PackageManager.PERMISSION_DENIED || permissionSIMCard == PackageManager.PERMISSION_DENIED) {
			return false;
		} else  {
			return true;
		}
	}

	/**
	 * Opens this app's details screen so the user can grant permissions by hand; on return,
	 * onResume reruns begin.
	 */
	private void permissionsSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.approval_permission);
		builder.setMessage(R.string.setting_permission)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ★アプリの設定画面を開く
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts(PACKAGE, getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);
					}
				})
				.show();
	}

	/**
	 * The positive button, labelled exit, schedules the version service and exits without
	 * installing. The negative button, labelled install, launches the installer and shows any
	 * failure as an error dialog.
	 */
	private void installMobiConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.install);
		builder.setMessage(R.string.install_download_client)
				.setCancelable(false)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startScheduleTask();
						exit();

					}
				})
				.setNegativeButton(R.string.install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							installMobiConnect();
						} catch (InstallException e) {
							handleException(e);
						}
					}
				})
				.show();
	}

	/**
	 * Always true, which makes startScheduleTask start the service directly.
	 */
	private boolean isSdkVersionCheck() {
		return true;
	}
}
