/*
 * Static helpers that inspect the device: external storage space, Wi-Fi-only versus mobile
 * classification, network availability, telephony identifiers, permission to install unknown apps,
 * and parsing of version names. Limits come from ConfigUtils, and when test devices are enabled
 * the phone number and IMSI come from config instead of the telephony services. getMajorVersion
 * and getRevision together split a version name into its x.y.z part and a revision suffix.
 */
package com.meltalix.mobistart.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.exception.NotEnoughSDCardSpaceException;
import com.meltalix.mobistart.exception.SDCardNotFoundException;
import com.meltalix.mobistart.exception.base.MobiStarterException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckUtils {

	private static final String CONFIG_KEY_MIN_SPACE = "sdcard.allowed.min.space";
	private static final String TAG = "CheckUtils";
	
	@Deprecated
	private static final int SUBVERSION_BUILD = 16;
	
	/**
	 * Checks that external storage is mounted and has at least the configured
	 * free space; throws otherwise.
	 */
	public static void checkSdCard() throws MobiStarterException {
		String state = Environment.getExternalStorageState();
		L.v(TAG,"ExtStroeState:["+state+"]");
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getPath();
			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();

			// Free space in whole megabytes, rounded down: 25,000 blocks of 4,096 bytes is
			// 102,400,000 bytes, which gives 97. The configured minimum is compared in the same
			// unit.
			long freeSpace = availCount * blockSize / 1024 / 1024;
			long minSpace = Long.parseLong(ConfigUtils.getConfigItem(CONFIG_KEY_MIN_SPACE));

			L.v(TAG,"freeSpace = " + freeSpace);

			if (freeSpace < minSpace) {
				Map<String,String> value = new HashMap<String,String>();
				value.put("EMPTY_SPACE", String.valueOf(freeSpace));
				value.put("MIN_SPACE", String.valueOf(minSpace));
				throw new NotEnoughSDCardSpaceException(R.string.e_sd_not_space,value);
			}
		} else if (state.equals(Environment.MEDIA_SHARED)) {
			throw new NotEnoughSDCardSpaceException(R.string.e_sd_others);

		} else if (state.equals(Environment.MEDIA_REMOVED)) {
			throw new SDCardNotFoundException(R.string.e_sd_notfound);
		} else {
			throw new NotEnoughSDCardSpaceException(R.string.e_sd_others);
		}

	}

	/**
	 * True for devices treated as Wi-Fi only. A connected or connecting mobile network gives false
	 * even without a SIM. With an unknown SIM state the result follows the Wi-Fi link, and an
	 * absent SIM gives true. Any other SIM state gives false, except for the two models listed
	 * below.
	 */
	public static boolean isWifiDevice(Context context){  
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		TelephonyManager tm = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
		int state = tm.getSimState();
		L.d(TAG, ">>Sim State:"+state+" (0=>UNKNOWN, 1=>ABSENT)");
		
		boolean wifi = false;
		if(mobileNet != null && mobileNet.isConnectedOrConnecting()){ 
			L.v(TAG, "3G works !!!!");
		} else if(state == TelephonyManager.SIM_STATE_UNKNOWN){ 
			if(wifiNet != null && wifiNet.isConnectedOrConnecting()){ 
				L.v(TAG, "Wifi works");
				wifi = true;
			}
		}else if(state == TelephonyManager.SIM_STATE_ABSENT){
			wifi = true;
		} else {
			if (Build.MODEL.equals("FDR-A01w") && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
				L.d(TAG, "find FDR-A01w(5.1) -> force wifi");
				wifi = true;
			} else if (Build.MODEL.equals("IT-G400")) {
				L.d(TAG, "find IT-G400 -> force wifi");
				wifi = true;
			}
		}

		L.d(TAG, "isWifiDevice:"+wifi);
		return wifi;
		
	}
	

	/**
	 * True when any of Wi-Fi, mobile or WiMAX is connected or connecting. getNetworkInfo returns
	 * null for a network type the device lacks, hence the null checks.
	 */
	public static boolean isNetworkAvailable(Context context){
		boolean networkAvailable = false;

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNet = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wimaxNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		// Check wifi,
		if ((wifiNet != null) && wifiNet.isConnectedOrConnecting()){
			L.v(TAG, "Wifi works");
			networkAvailable = true;
		}

		// Check 3G,
		if ((mobileNet != null) && mobileNet.isConnectedOrConnecting()){
			L.v(TAG, "3G works");
			networkAvailable = true;
		}
		
		// Check Wimax
		if((wimaxNet != null) && wimaxNet.isConnectedOrConnecting()){
			L.v(TAG, "Wimax works");
			networkAvailable = true;
		} 
		
		if (!networkAvailable) {
			L.v(TAG, "Network doesn't work");
		}
		return networkAvailable;
	}


	public static String getPhoneNumber(Context context) {
		String phoneNumber;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = phoneManager.getLine1Number(); // 取得 Line1 Number
		} else {
			SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
			phoneNumber = subscriptionManager.getPhoneNumber(Integer.MAX_VALUE);
		}
		
		if(ConfigUtils.enableTestDevice()){
			String key ="test.device.pn";
			phoneNumber = ConfigUtils.getConfigItem(key);
		}
		L.v(TAG,"phoneNumber:["+phoneNumber+"]");
		return phoneNumber;
	}

	public static String getImsi(Context context) {
		String imsi;

		// With test devices enabled, the telephony service is not queried at all.
		if(ConfigUtils.enableTestDevice()){
			String key ="test.device.imsi";
			imsi = ConfigUtils.getConfigItem(key);
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();// 取出IMSI;
		}

		return imsi;
	}
	
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		return info.getMacAddress();
	}

	public static boolean allowedInstallUnknowSource(Context context) {
		boolean result = false;
		try {
			// From API 26, installing unknown apps is a per-app permission; earlier it is a global
			// setting, where 1 means allowed. A missing setting leaves the result false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				result = context.getPackageManager().canRequestPackageInstalls();
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				int allow = Settings.Global.getInt(context.getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS);
				if (allow == 1) {
					result = true;
				}
			}

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		L.v(TAG, "allow not market apps:[" + result + "]");
		return result;
	}

	public static String getMajorVersion(String version) {
		String namePattern = "(\\d{1,}\\.){2}(\\d{1,})";
		Pattern p = Pattern.compile(namePattern);
		Matcher m = p.matcher(version);
		if (m.find()) {
			return m.group(0);
		} else {
			return null;
		}
	}

	/**
	 * versionNumber must have exactly three dot-separated parts, else the result is null. The
	 * revision is the first run of digits, hyphens and word characters in versionName: "1.2.3
	 * (100-a1b2)" gives "100-a1b2", while for "1.2.3-45" the match starts at the last major digit
	 * and gives "3-45".
	 */
	public static String getRevision(String versionNumber, String versionName) {
		if (versionNumber.split("\\.").length != 3) {
			return null;
		}
		
		String revision = getGit(versionName);
	    if (TextUtils.isEmpty(revision)) {
	        L.d(TAG, "not find revision number. search from old repository.");
	        revision = getMercurial(versionName);
	    }
		return revision;
	}
	
	private static String getSubVersion(String version) {
		String namePattern = "(\\d){5,}";
		Pattern p = Pattern.compile(namePattern);
		Matcher m = p.matcher(version);
		if (m.find()) {
			return m.group(0);
		} else {
			return null;
		}
	}
	
	private static String getMercurial(String version) {
		String namePattern = "(\\d){1,}[\\-]+(\\w){12}";
		Pattern p = Pattern.compile(namePattern);
		Matcher m = p.matcher(version);
		if (m.find()) {
			return m.group(0);
		} else {
			return null;
		}
	}
	
	private static String getGit(String version) {
		String namePattern = "(\\d){1,}[\\-]+(\\w){1,}";
		Pattern p = Pattern.compile(namePattern);
		Matcher m = p.matcher(version);
		if (m.find()) {
			return m.group(0);
		} else {
			return null;
		}
	}
}
