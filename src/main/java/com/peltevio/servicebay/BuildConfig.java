package com.peltevio.servicebay;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.peltevio.servicebay";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.4.5";
  public static final int VERSION_CODE = 15;
}
