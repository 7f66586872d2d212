package word.search.games.free;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "word.search.games.free";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.4.7";
  public static final int VERSION_CODE = 12000083;
}
