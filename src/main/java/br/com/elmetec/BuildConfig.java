package br.com.elmetec;

public final class BuildConfig {
  public static final String APPLICATION_ID = "br.com.elmetec";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.4";
  public static final int VERSION_CODE = 5;
  public static final String SERVER_URL = "https://servidor.example";
}
