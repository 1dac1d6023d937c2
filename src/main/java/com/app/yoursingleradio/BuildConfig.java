package com.app.yoursingleradio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.radiofantastica1029";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "radiofantastica1029";
  public static final int VERSION_CODE = 204;
  public static final String VERSION_NAME = "10.0.3";
  public static final String HOST = "http://app.radiostream.example:3000";
  public static final String HOST_IMAGES = "http://app.radiostream.example:3000";
  public static final int RADIO_ID = 222;
}
