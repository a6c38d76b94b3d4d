package ee.zalsalix.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ee.zalsalix.client.taxicom";
  public static final String BUILD_TYPE = "taxiCom";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0";

	public static final String GEOCODE_PROVIDER = "GOOGLE";
	public static final String COUNTRY_CODE = "MA";
	public static final String ENABLED_CAR_CLASSES = "1,2,3";
	public static final Integer COMPANY_ID = 6143;

}
