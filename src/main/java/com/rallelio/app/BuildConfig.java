package com.rallelio.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.rallelio.app.staging";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.0.12-staging";
  public static final String APP_ENV = "staging";
  public static final String API_BASE_URL = "https://link.example/t/app-test";
  public static final String WS_BASE_URL = "wss://link.example/t/app-test";
}
