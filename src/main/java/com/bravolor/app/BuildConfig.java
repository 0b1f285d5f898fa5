package com.bravolor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ttdictionary.anekdotyrusskiy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a_russianAnekdoty";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "2.0.3.2";
}
