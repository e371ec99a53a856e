package com.talvavel.breakmonster;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvavel.music";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2490363;
  public static final String VERSION_NAME = "0.2.249";
  public static final boolean TERA_COMMERCE_ENABLED = true;
  public static final String TERA_LICENSE_API_URL = "https://license-api.example/v1";
  public static final boolean TERA_LIBRARY_ADMIN_UI = false;
}
