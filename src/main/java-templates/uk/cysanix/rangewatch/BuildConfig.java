package uk.cysanix.rangewatch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "uk.cysanix.rangewatch";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.8";
  public static final String CAPTURE_TOKEN = "${capture.token}";
  public static final String CAPTURE_URL = "${capture.url}";
  public static final String LOKI_URL = "${loki.url}";
}
