package com.renvaza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.renvaza";
  /**
   * @deprecated For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.renvaza";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liteCpp";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.1.21";
  public static final boolean IS_DYNAMIC = false;
}
