package ralleren.bsd.backseat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ralleren.backseat.npt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "npt";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "7.9.7";
    
  public static final String SERVER_URL = "https://server.example/api";
  public static final Boolean Allow_USB_Support = true;
	
}
