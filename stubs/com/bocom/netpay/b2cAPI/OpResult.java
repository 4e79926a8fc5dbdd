/*
 * Stand-in for the bank's client library: the named values of one result, in the order received.
 */
package com.bocom.netpay.b2cAPI;

import java.util.ArrayList;
import java.util.List;

public class OpResult {

	public static class NamedValue {
		public String name;
		public String value;
	}

	private final List<NamedValue> values = new ArrayList<NamedValue>();

	void add(String name, String value) {
		NamedValue nv = new NamedValue();
		nv.name = name;
		nv.value = value;
		values.add(nv);
	}

	public String getValueByName(String name) {
		for (NamedValue nv : values)
			if (nv.name.equals(name))
				return nv.value;
		return null;
	}

	public int getNamedValueNum() {
		return values.size();
	}

	public NamedValue getNamedValue(int i) {
		return values.get(i);
	}
}
