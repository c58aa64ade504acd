package com.belrofen.bankmill.helper;

/**
 * Values of config.json, set by MainActivity.loadConfiguration. Until then (or for keys after a
 * missing one) the defaults below stay in place.
 */
public class ConfigurationReader {

	public static String APP_MOD = "";
	public static String ROLE_AGENT = "Agent Banking";
	public static String ROLE_PERSONAL = "Personal Banking";
	public static String BANK_SHORT_NAME = "";
	public static String BANK_LONG_NAME = "";
	public static String BASE_URL = "";
	public static String CURRENCY = "";
	// Minutes; Long.valueOf is taken of it, so the default must be a number.
	public static String STALE_PERIOD = "0";
	public static String IMAGE_PATHN_AME = "";
	public static String IMAGE_NAME = "";
	public static String VSERSION_NO = "";
	public static String ORG_NAME = "";
	public static String CONTACT_MAIL = "";
	public static String PERSONAL_BANKING_ALLOWED = "";
	public static String AGENT_WITHDRAWAL_ALLOWED = "";
	public static String BANKMILL_PRODUCT_NAME = "";
	public static String PASSBOOK_NAME_REQUIRED = "";
	public static String EXTERNAL_BANK_REFERENCE = "";
	public static String ADD_MONEY_ALLOWED = "";
	public static String RECEIPT_FOOTER = "";
	public static String AGENT_RECEIPT_PRINTING_REQUIRED = "";
	public static String FINGER_PRINT_ENABLED = "";
	public static String OTP_OR_FINGERSCAN_AT_CASH_WITHDRAWAL = "";
	public static String FINGER_PRINT_REGISTRATION_WITH_OPT = "";
	public static String AGENT_RECEIPT_PRINTER_NAME = "";
}
