/*
 * Stand-in for the bank's client library: reads the merchant's settings and sends each call to the
 * gateway at ApiURL as an HTTP POST of URL-encoded form fields (op and the call's arguments). The
 * reply is XML:
 * <reply><retCode/><errorMessage/><signData/><opResult><NAME>VALUE</NAME>...</opResult>
 * <opResultSet><opResult>...</opResult>...</opResultSet></reply>
 */
package com.bocom.netpay.b2cAPI;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class BOCOMB2CClient {

	private String apiURL;
	private String lastErr;

	public int initialize(String path) {
		try {
			Element root = new SAXReader().read(new File(path)).getRootElement();
			apiURL = setting(root, "ApiURL");
			BOCOMSetting.MerchantCertDN = setting(root, "MerchantCertDN");
			BOCOMSetting.KeyStorePath = setting(root, "KeyStorePath");
			BOCOMSetting.KeyStorePassword = setting(root, "KeyStorePassword");
			return 0;
		} catch (Exception e) {
			lastErr = e.getMessage();
			return -1;
		}
	}

	private static String setting(Element root, String name) throws Exception {
		String value = root.elementTextTrim(name);
		if (value == null || value.isEmpty())
			throw new Exception("B2CMerchant.xml lacks " + name);
		return value;
	}

	public String getLastErr() {
		return lastErr;
	}

	public BOCOMB2COPReply queryOrder(String orders) {
		return call("queryOrder", "orders", orders);
	}

	public BOCOMB2COPReply downLoadSettlement(String date) {
		return call("downLoadSettlement", "date", date);
	}

	public BOCOMB2COPReply DirectRefund(String operator, String order, String date,
			String amount, String referenceno) {
		return call("DirectRefund", "operator", operator, "order", order, "date", date,
				"amount", amount, "referenceno", referenceno);
	}

	/** Posts op and the name, value pairs to the gateway; null when it can't be reached. */
	private BOCOMB2COPReply call(String op, String... namesValues) {
		try {
			StringBuilder form = new StringBuilder("op=" + op);
			for (int i = 0; i < namesValues.length; i += 2)
				if (namesValues[i + 1] != null)
					form.append('&').append(namesValues[i]).append('=')
							.append(URLEncoder.encode(namesValues[i + 1], "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(apiURL).openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			Element root = new SAXReader().read(conn.getInputStream()).getRootElement();
			BOCOMB2COPReply reply = new BOCOMB2COPReply();
			reply.retCode = root.elementText("retCode");
			reply.errorMessage = root.elementText("errorMessage");
			reply.signData = root.elementText("signData");
			fill(reply.opResult, root.element("opResult"));
			for (Element e : elements(root.element("opResultSet"))) {
				OpResult result = new OpResult();
				fill(result, e);
				reply.opResultSet.results.add(result);
			}
			return reply;
		} catch (Exception e) {
			lastErr = "gateway " + apiURL + ": " + e;
			return null;
		}
	}

	private static void fill(OpResult result, Element e) {
		for (Element v : elements(e))
			result.add(v.getName(), v.getText());
	}

	private static List<Element> elements(Element e) {
		return e == null ? java.util.Collections.<Element> emptyList() : e.elements();
	}
}
