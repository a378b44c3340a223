/*
 * Holds shared static values for the payment code: log tags that other classes pass to Log
 * (ResultDispatcher uses NOTIFY_MERCHANT_TAG), SMS broadcast action names, relative request paths,
 * numeric codes, and mutable fields for merchant, order and network settings. Every member is
 * static, so the whole process shares one copy of each. The public fields are not final, so any
 * class can read or overwrite them, and a value stays until it is changed or the process ends. The
 * class declares no methods; its only code is the static initializer.
 */
package com.zensara.sdk.support;

import android.content.Context;
import android.view.LayoutInflater;

public final class Constants2 
{
    /**
     * SDK_TAG and SDK_NAME hold the same text but are separate fields, so changing one leaves the
     * other as it was.
     */
    public static String SDK_TAG   = "CodaSDK";
    public static String ANDROID_FUNCTION_NAME   = "AndroidFunction";
    

    
    // LOGS TAGS    
	// ------------------------------------------------
	// ------------------------------------------------
	public static String DATABASE_HANDLER_TAG   = "DatabaseHandler";
	/**
	 * Log tags are public and non-final, so reassigning one changes the tag used by every later
	 * log call that reads it.
	 */
	public static String CODA_PAY_TAG   = "CodaPay";
	public static String ENCRYPT_UTILS_TAG   = "EncryptUtils";
	public static String HTTP_UTIL_TAG   = "HttpUtil";
	public static String JSON_UTIL_TAG   = "JSONUtil";
	public static String SMS_MANAGER_TAG   = "SMSManager";
	public static String SMS_RECEIVER_TAG   = "SMSReceiver";
	public static String CODA_WEB_TAG   = "CodaWeb";
	public static String CODA_WEB_INTERFACE_TAG   = "CodaWebInterface";
	public static String PROCESS_COMPLETE_TXN_TAG   = "ProcessCompleteTxn";
	public static String PROCESS_FINIT_TAG   = "ProcessFinit";
	public static String PROCESS_PAY_TAG   = "ProcessPay";
	public static String DEVICE_INFO_MANAGER_TAG   = "DeviceInfoManager";
	public static String NOTIFY_MERCHANT_TAG   = "NotifyToMerchantUtil";	
	public static String SMS_UTIL_TAG   = "SMSUtil";
	// ------------------------------------------------
	// ------------------------------------------------


	public static String SMS_SENT_ACTION = "SMS_SENT";
	/**
	 * Action names for the sent and delivered SMS broadcasts; sender and receiver must use the
	 * same string for an intent filter to match.
	 */
	public static String SMS_DELIVERED_ACTION = "SMS_DELIVERED";	
	
	// URLs
	// ---------------------
	private static String baseUrlOverride;
	/**
	 * Read only by the static initializer below.
	 */
	private static String BASE_URL = "http://droid.zensara.com/";
	
	
	// INTERNAL Variables
	// ------------------------------
	private static String lastError;
	private static int pendingCount;
	private static String pendingValueA;
	private static String pendingValueB;
	private static String pendingValueC;
	private static String pendingValueD;
	private static String pendingValueE;
	private static String pendingValueF;
	private static String pendingValueG;
	private static String pendingValueH;
	private static String pendingValueI;
	private static String pendingValueJ;
	private static String pendingValueK;
	private static String pendingValueL;
	private static String pendingValueM;
	private static String pendingValueN;
	private static boolean isEnabled = true;
	/**
	 * As a static field, any Context stored here stays referenced while the class is loaded.
	 */
	private static Context context;
	
	private static LayoutInflater layoutInflater;
	
	public static String SDK_NAME = "CodaSDK";
	
	/**
	 * Per-payment strings start as null and stay null until a caller assigns them.
	 */
	public static String callbackUrl;
	public static String returnUrl;
	public static String merchantId;
	public static String sessionKey;
	
	/**
	 * Starts at 0, the int default, until assigned.
	 */
	public static int statusCode;
	public static String paymentUrl;
	public static String orderId;
	
	/**
	 * Codes -1 through -15, one int field per value.
	 */
	private static int ERROR_CODE_NEG_1 = -1;
	private static int ERROR_CODE_NEG_2 = -2;
	private static int ERROR_CODE_NEG_3 = -3;
	private static int ERROR_CODE_NEG_4 = -4;
	private static int ERROR_CODE_NEG_5 = -5;
	private static int ERROR_CODE_NEG_6 = -6;
	private static int ERROR_CODE_NEG_7 = -7;
	private static int ERROR_CODE_NEG_8 = -8;
	private static int ERROR_CODE_NEG_9 = -9;
	private static int ERROR_CODE_NEG_10 = -10;
	private static int ERROR_CODE_NEG_11 = -11;
	private static int ERROR_CODE_NEG_12 = -12;
	private static int ERROR_CODE_NEG_13 = -13;
	private static int ERROR_CODE_NEG_14 = -14;
	private static int ERROR_CODE_NEG_15 = -15;

	/**
	 * Same pattern as the int codes, but typed short, for -21 to -26.
	 */
	private static short SHORT_CODE_NEG_21 = -21;
	private static short SHORT_CODE_NEG_22 = -22;
	private static short SHORT_CODE_NEG_23 = -23;
	private static short SHORT_CODE_NEG_24 = -24;
	private static short SHORT_CODE_NEG_25 = -25;
	private static short SHORT_CODE_NEG_26 = -26;
	
	private static String subscriberMsisdn;
	
	private static String AIRTIME_START_TXN_PATH = "/airtime/m/start-txn";
	private static String AIRTIME_INPUT_MSISDN_PATH = "/airtime/m/input-msisdn";	
	private static String AIRTIME_TERMS_PATH = "/airtime/m/terms-conditions";
	private static String airtimeBasePath;
	private static String airtimeRetryPath;
	private static String airtimeConfirmPath;
	private static String airtimeLogPath;
	private static String airtimeStatusPath;
	private static String airtimeBegin;
	
    public static String merchantName;    
    public static String merchantCode;
    

    
    private static String sessionToken;
    private static String backendBaseUrl;
    
    /**
     * These start at 0 until set; unlike TIMEOUT_MS below, none of them has an initial value.
     */
    public static int connectTimeout;
    public static int readTimeout;
    public static int maxRetries;
    public static int pollIntervalMs;
    public static int smsPort;
    public static String deviceId;
    private static String imei;    
    
    // Config
    public static boolean isSmsListening;
    /**
     * 30 * 1000 = 30000 milliseconds. The field is public and non-final, so it can be changed at
     * run time.
     */
    public static int TIMEOUT_MS  = 30 * 1000;       // default 30 seconds
    


	/**
	 * Runs once, when the class is first initialized, after the static field initializers above,
	 * so BASE_URL is already set when it is read.
	 */
	static 
	{
		// the begin URL is built here but never stored
		new StringBuilder(String.valueOf(BASE_URL)).append("airtime/m//begin");
	}
	
}
