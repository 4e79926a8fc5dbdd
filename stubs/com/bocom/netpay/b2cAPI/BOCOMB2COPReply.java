/*
 * Stand-in for the bank's client library: the gateway's reply to one call.
 */
package com.bocom.netpay.b2cAPI;

public class BOCOMB2COPReply {

	String retCode;
	String errorMessage;
	String lastErr = "";
	String signData;
	final OpResult opResult = new OpResult();
	final OpResultSet opResultSet = new OpResultSet();

	public String getRetCode() {
		return retCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getLastErr() {
		return lastErr;
	}

	public String getSignData() {
		return signData;
	}

	public OpResult getOpResult() {
		return opResult;
	}

	public OpResultSet getOpResultSet() {
		return opResultSet;
	}
}
