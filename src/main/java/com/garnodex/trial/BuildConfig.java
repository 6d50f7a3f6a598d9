package com.garnodex.trial;

public final class BuildConfig {
  public static final String API_BASE = System.getProperty("nollora.api_base", "https://api.datingapp.example");
  public static final String APPLICATION_ID = "com.nollora.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "store";
  public static final boolean EMBEDDED_SERVER = false;
  public static final boolean BILLING_ENABLED = true;
  public static final boolean FCM_ENABLED = true;
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.8.0-store";
}
