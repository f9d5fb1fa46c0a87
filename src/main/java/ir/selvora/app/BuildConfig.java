package ir.selvora.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ir.pingrah.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.2.0";

  public static final String API_BASE_URL = System.getProperty("selvora.apiBaseUrl", "https://api.example");
  public static final String FALLBACK_API_BASE_URL = System.getProperty("selvora.fallbackApiBaseUrl", "https://fallback.example");
  public static final String STORE_CHANNEL = "direct";
  public static final String DOH_URL = System.getProperty("selvora.dohUrl", "https://203.0.113.1:2053/dns-query");
  public static final String PRIMARY_DNS_IP = System.getProperty("selvora.primaryDnsIp", "203.0.113.1");
  public static final String SECONDARY_DNS_IP = System.getProperty("selvora.secondaryDnsIp", "203.0.113.2");
  public static final String TURKEY_NODE_IP = System.getProperty("selvora.turkeyNodeIp", "203.0.113.3");
  public static final Boolean ALLOW_COUPONS = true;
  public static final Boolean ALLOW_EXTERNAL_PAYMENTS = ALLOW_COUPONS;
}
