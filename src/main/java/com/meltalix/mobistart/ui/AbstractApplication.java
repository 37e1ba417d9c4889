/*
 * Forces the light AppCompat theme for the whole app and keeps the application context in a static
 * field, so static helpers can read resources without a Context.
 */
package com.meltalix.mobistart.ui;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

public class AbstractApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        appContext = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
