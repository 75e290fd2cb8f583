package com.velvara.webcontainer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ymt162.app.qrtest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1038;
  public static final String VERSION_NAME = "1.0.38";
  public static final String TARGET_URL = "https://web.example/h5";
  public static final boolean ENABLE_CAMERA = true;
  public static final boolean ENABLE_MICROPHONE = true;
  public static final boolean PULL_REFRESH = false;
  public static final boolean RAINBOW_PROGRESS_BAR = true;
}
