/*
 * Stand-in for the bank's client library (settings): filled by BOCOMB2CClient.initialize.
 */
package com.bocom.netpay.b2cAPI;

public class BOCOMSetting {

	public static String MerchantCertDN;
	public static String KeyStorePath;
	public static String KeyStorePassword;
}
