package io.voodoo.paper2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.voodoo.paper2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.29.1";
  public static final int VERSION_CODE = 449;
}
