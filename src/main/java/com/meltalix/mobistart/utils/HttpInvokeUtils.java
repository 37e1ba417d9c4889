/*
 * Builds a new Apache HttpClient on each call, with connection and socket read timeouts in
 * milliseconds taken from config. Integer.valueOf throws NumberFormatException when either key is
 * missing or not a number, so both must be set.
 */
package com.meltalix.mobistart.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpInvokeUtils {
    
    private static final String CONFIG_KEY_REQUEST_TIMEOUT = "http.request.timeout";
    private static final String  CONFIG_KEY_SO_TIMEOUT = "http.so.timeout";

	public static HttpClient getHttpClient() {
	    HttpParams params = new BasicHttpParams();
        // TODO exception handling
	    int requestTimeout = Integer.valueOf(ConfigUtils.getConfigItem(CONFIG_KEY_REQUEST_TIMEOUT));
	    int soTimeout = Integer.valueOf(ConfigUtils.getConfigItem(CONFIG_KEY_SO_TIMEOUT));
		HttpConnectionParams.setConnectionTimeout(params, requestTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		return new DefaultHttpClient(params);
	}
}
