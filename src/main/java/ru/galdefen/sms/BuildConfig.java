package ru.galdefen.sms;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.galdefen.sms";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 29925556;
  public static final String VERSION_NAME = "0.2.0";
  public static final String SERVER_ORIGIN = System.getProperty("sms.server", "https://sms-server.example");
}
