package it.tortator.chiesa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.tortator.chiesa";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 497;
  public static final String VERSION_NAME = "497";
  public static final String VH_NATIVO = "7a5a00db4f175ca1";
}
