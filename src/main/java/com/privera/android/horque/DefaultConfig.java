package com.privera.android.horque;

/**
 * The build's settings.
 */
public class DefaultConfig
{
	// 0 is internal storage, 1 is external storage
	public static int storageLocation = 0;

	// Stores: 1 is on
	public static int googleStore = 1;
	/**
	 * Same convention as googleStore: 1 is on, 0 is off.
	 */
	public static int amazonStore = 0;
	public static int billingVerification = 1;
	// The store's public key that purchases are verified against. None is set in this build.
	public static String publicKey = "";

	public static int pushRegistration = 1;
	public static String defaultTitle = "Horque";

	/**
	 * These are plain static fields, not constants, so code can change them before they are read.
	 */
	public static String gameId = "horque";
	public static String FACEBOOK_APP_ID = "100000000000000";
	// IronSource app keys: the live one, then the dev-server one
	public static String ironSourceAppKey = "horque-live";
	public static String ironSourceDevAppKey = "horque-dev";

	public static String helpshiftApiKey = "horque-api-key";
	public static String helpshiftDomain = "horque.helpshift.com";
	public static String helpshiftAppId = "horque_platform_1";
}
