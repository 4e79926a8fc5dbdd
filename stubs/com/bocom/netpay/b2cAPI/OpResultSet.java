/*
 * Stand-in for the bank's client library: the results of a reply, one per order.
 */
package com.bocom.netpay.b2cAPI;

import java.util.ArrayList;
import java.util.List;

public class OpResultSet {

	final List<OpResult> results = new ArrayList<OpResult>();

	public int getOpresultNum() {
		return results.size();
	}

	public OpResult getOpresult(int i) {
		return results.get(i);
	}
}
