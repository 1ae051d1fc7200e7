package co.ixtara.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.ixtara.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ixtaraDist";
  public static final int VERSION_CODE = 7067100;
  public static final String VERSION_NAME = "7.3.10";
  public static final boolean IS_INTERNAL = false;
  public static final boolean IS_STAGING = Boolean.parseBoolean("false");
  public static final int BUILD_ID = 1;
  public static final int BUILD_ID_HUWAWEI = 3;
  public static final int BUILD_ID_JARIR = 2;
  public static final int BUILD_ID_IXTARA = 1;
  public static final String FLAVOR_api = "dist";
  public static final String FLAVOR_flavors = "ixtara";
}
