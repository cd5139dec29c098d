package com.calmefen.investment;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.calmefen.investment";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "at_live";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.0.29";
  public static final String APP_MARKET = "AT";
  public static final String DATA_ENVIRONMENT = "live";
}
