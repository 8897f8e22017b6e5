package com.torrelio.youtu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torrelio.youtu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "youtujsq";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "1.3.05";
  // Fields from product flavor: youtujsq
  public static final String VARIANT = "youtujsq";
}
