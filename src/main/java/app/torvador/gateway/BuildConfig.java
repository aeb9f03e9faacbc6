package app.torvador.gateway;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pushferry.gateway";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pushferryFull";
  public static final String FLAVOR_brand = "pushferry";
  public static final String FLAVOR_edition = "full";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
}
