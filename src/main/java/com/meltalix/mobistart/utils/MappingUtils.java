/*
 * Loads a raw JSON resource once, when the class is loaded, into two static lookup tables. Lookups
 * then build pipe-joined keys against them. map holds each entry's full "make|model|os|mode" key
 * and its MappingObject. OSmap turns "make|model|mode|version" back into the os field. findMapping
 * tries the "manual" mode first and then "wifi-0" or "wifi-1". If loading fails part way, the
 * error is only printed, and the entries loaded up to that point stay in the tables. Lookups then
 * return null or false.
 */
package com.meltalix.mobistart.utils;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.pojo.MappingObject;
import com.meltalix.mobistart.ui.AbstractApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MappingUtils {

	private static final String TAG = "MappingUtils";
	/**
	 * Keys have the form make|model|os|mode, for example "htc|HTC Desire|2.2|wifi-1".
	 */
	private static final Map<String, MappingObject> map = new HashMap<String, MappingObject>();
	/**
	 * The value is the os field of the key. The version part of the key is the entry's "version"
	 * field, not the os.
	 */
	private static final Map<String, String> OSmap = new HashMap<String, String>();

	private MappingUtils() {
	}

	static {
		// readLine strips line breaks, so the JSON text is joined into one line before parsing.
		try {
			InputStream is = AbstractApplication.getAppContext()
					.getResources().openRawResource(R.raw.mapping);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			StringBuffer buf = new StringBuffer();
			String line = null;
			while ((line = reader.readLine()) != null) {
				buf.append(line);
			}
			reader.close();

			JSONObject json = new JSONObject(buf.toString());
			// "product" entries load first. Test entries load after them and replace any product
			// entry with the same key, because put overwrites.
			load(json, "product");
			if (ConfigUtils.enableTestMapping()) { // for debug
				load(json, "test");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every entry needs "key", "url", "md5" and "version". A missing field throws JSONException
	 * and stops the rest of the category.
	 */
	private static void load(JSONObject json, String category)
			throws JSONException {
		JSONArray entries = json.getJSONArray(category);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject node = entries.getJSONObject(i);
			String key = node.getString("key");
			// A duplicate key is only logged. The later entry then replaces the earlier one in
			// both maps.
			if (map.containsKey(key)) {
				// 根据key的设计策略，正常情况下不会发生
				// abnormal case
				L.d(TAG, "same key:[" + key + "]");
			}
			map.put(key, new MappingObject(key, node.getString("url"), node
					.getString("md5"), node.getString("version")));

			// "[|]" splits on a literal pipe. A key with fewer than four fields throws
			// ArrayIndexOutOfBoundsException, which the static block's generic catch absorbs.
			// Example: key "htc|HTC Desire|2.2|wifi-1" with version "3.0" stores OSmap "htc|HTC
			// Desire|wifi-1|3.0" → "2.2".
			String[] keyFields = key.split("[|]");
			// normally key looks as
			// htc|HTC Desire|2.2|wifi-1
			String keyForOSmap = keyFields[0].concat("|")
					.concat(keyFields[1]).concat("|").concat(keyFields[3])
					.concat("|").concat(node.getString("version"));
			OSmap.put(keyForOSmap, keyFields[2]);
			L.d(TAG, "key:[" + key + "], value: " + map.get(key));
		}
	}

	/**
	 * @return 如果make,model有对应的URL，返回对应的URL.否则，返回null
	 */
	public static MappingObject findMapping(String make, String model, String os, boolean hasWifi) {
		// check if anything other version exist in package, if yes, pick
		// primary version only, for example:
		// before findMapping os version is [2.2.1], change to [2.2]
		String[] primaryVersion = os.split("[.]");
		// Keys hold only major.minor. "2.2.1" splits into three parts and becomes "2.2". "2.2" and
		// "4" are left as they are.
		if (primaryVersion.length > 2) {
			// contains more than primary version, mapping need primary version
			// only!!
			os = primaryVersion[0].concat(".").concat(primaryVersion[1]);
			L.d(TAG, "before findMapping os version==>" + os);
		}
		// use manual first.
		StringBuilder sb = new StringBuilder().append(make).append("|")
				.append(model).append("|").append(os).append("|").append("manual");
		String key = sb.toString();
		// A manual entry takes priority over the wifi-based one. Example: samsung, SC-02B, 2.2
		// tries "samsung|SC-02B|2.2|manual" first.
		MappingObject ret = map.get(key);
		// The fallback uses wifi-1 when hasWifi is true, else wifi-0. If neither key exists, the
		// method returns null.
		if (ret == null) {
			// 没有进行人工mapping，使用无线阅以来的wifi设定.
			// 使用wifi来进行mapping， wifi=1代表需要wifi版本
			sb = new StringBuilder().append(make).append("|")
					.append(model).append("|").append(os).append("|").append("wifi-").append(hasWifi ? 1 : 0);
			key = sb.toString();
			ret = map.get(key);
		}

		L.v(TAG, "key:[" + key + "], value:[" + ret + "]");
		return ret;
	}

	/**
	 * Builds keys in OSmap's order, with the mode before the version. osVersion is compared with
	 * the entry's "version" field and is not truncated. The method returns null when neither the
	 * manual key nor the wifi key exists.
	 */
	public static String findMapOsVersion(String make, String model,
			boolean isWifiDevice, String osVersion) {
		StringBuilder sb = new StringBuilder().append(make).append("|").append(
				model).append("|").append("manual").append("|").append(osVersion);
		String key = sb.toString();
		String ret = OSmap.get(key);
		if (ret != null) {
			// is Manual Mode
			L.v(TAG, "findMapOsVersion===>make:[" + make + "],model:[" + model + "],isManualMode:[" + true + "],appVersion:[" + osVersion + "]");
			return ret;
		} else {
			sb = new StringBuilder().append(make).append("|").append(
			model).append("|").append("wifi-").append(isWifiDevice?1:0).append("|").append(osVersion);
			key = sb.toString();
			ret = OSmap.get(key);
			L.v(TAG, "findMapOsVersion===>make:[" + make + "],model:[" + model + "],isWifiDevice:[" + isWifiDevice + "],appVersion:[" + osVersion + "]");
			return ret;
		}
	}
	
	/**
	 * Applies the same major.minor truncation as findMapping but checks only the manual key. It
	 * returns true only when a manual entry exists for make, model and os.
	 */
	public static boolean findMappingManualMode(String make, String model, String os) {
		// check if anything other version exist in package, if yes, pick
		// primary version only, for example:
		// before findMapping os version is [2.2.1], change to [2.2]
		String[] primaryVersion = os.split("[.]");
		if (primaryVersion.length > 2) {
			// contains more than primary version, mapping need primary version
			// only!!
			os = primaryVersion[0].concat(".").concat(primaryVersion[1]);
			L.d(TAG, "before findMapping os version==>" + os);
		}
		StringBuilder sb = new StringBuilder().append(make).append("|")
				.append(model).append("|").append(os).append("|").append("manual");
		String key = sb.toString();
		MappingObject ret = map.get(key);

		boolean isManualMode = ret != null;
		L.v(TAG, "key:[" + key + "], isManualMode[" + isManualMode + "]");
		return isManualMode;
	}

	/**
	 * The result of the lookup is only logged by findMapping.
	 */
	public static void main(String[] args) {
		String make = "samsung";
		String model = "SC-02B";
		String os = "2.2";
		findMapping(make, model, os, false);

	}

}
