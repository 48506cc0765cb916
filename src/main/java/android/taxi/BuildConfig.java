package android.taxi;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "android.taxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "GTTaxi";
  public static final int VERSION_CODE = 496;
  public static final String VERSION_NAME = "1.3.496";
}
