package es.talrolin.pos.platform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.talrolin.pos.wms";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wms";
  public static final int VERSION_CODE = 19737;
  public static final String VERSION_NAME = "3.5.19737";
}
