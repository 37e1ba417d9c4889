package com.meltalix.mobistart;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.meltalix.mobistart";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "mobi";
  public final static int VERSION_CODE = 40486;
  public final static String VERSION_NAME = "1.3.40486 (218fa12)";
}
