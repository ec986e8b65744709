package dev.beldevo.transcribe;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.offlinespeechtotext";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.21.0";
  public static final int VERSION_CODE = 58;
  public static final boolean HAS_BUNDLED_MODEL = false;
}
