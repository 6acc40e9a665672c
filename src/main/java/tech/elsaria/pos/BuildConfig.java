package tech.elsaria.pos;

/** BuildConfig generado por Gradle. */
@SuppressWarnings({"unused", "RedundantSuppression"})
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tech.elsaria.pos.preview";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "simple";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "0.5.24-simple";

  public static final boolean HAS_CEDIS = false;
  public static final boolean HAS_ATTENDANCE = false;
}
