package br.com.tallevel.somaseg.supervisor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.tallevel.emive.supervisor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "emive";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.9";
  public static final String HOST = "192.168.0.181";
  public static final String URL = "https://api.supervisor.example";
}
