/*
 * Wraps android.util.Log so that each level logs only when its log.enable flag in config is
 * "true". The flags are read once when the class loads, so a config change takes effect only in a
 * new process. Loading L also loads ConfigUtils, so logging must start after Application.onCreate.
 * A missing flag turns that level off.
 */
package com.meltalix.mobistart.utils;

import android.util.Log;

public class L {
    
    private static final boolean enableV= ConfigUtils.isLogEnableV();
    private static final boolean enableD= ConfigUtils.isLogEnableD();
    private static final boolean enableI= ConfigUtils.isLogEnableI();
    private static final boolean enableW= ConfigUtils.isLogEnableW();
    private static final boolean enableE= ConfigUtils.isLogEnableE();
    
	  public static void v(String tag, String msg){
	        if(enableV){
	            Log.v(tag,msg);
	        }

	    }
	    
	    public static void d(String tag, String msg){
	        if(enableD){
	            Log.d(tag,msg);
	        }
	    }
	    
	    public static void i(String tag, String msg){
	        if(enableI){
	            Log.i(tag,msg);
	        }
	    }
	    
	    public static void w(String tag, String msg){
		    if (enableW) {
	            Log.w(tag,msg);
	        }
	    }
	    
	    public static void e(String tag, String msg){
	        if(enableE){
	            Log.e(tag,msg);
	        }

	    }
}
