/*
 * Stand-in for the bank's B2C gateway: answers BOCOMB2CClient's calls (queryOrder,
 * downLoadSettlement, DirectRefund) from a ledger read at start, one transaction a line:
 * date (yyyyMMdd) time kind (payment, refund or cancellation) order amount.
 * Refunds are added to the ledger in memory. It listens at ApiURL of B2CMerchant.xml.
 * Usage: Gateway LEDGER
 */
package bank;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mirevel.bcm.BCM;

public class Gateway implements HttpHandler {

	private final List<String[]> ledger = new ArrayList<String[]>();

	public static void main(String[] args) throws Exception {
		start(args[0]);
	}

	public static HttpServer start(String ledgerPath) throws Exception {
		Gateway gateway = new Gateway();
		for (String line : Files.readAllLines(Paths.get(ledgerPath), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty())
				gateway.ledger.add(line.trim().split("\\s+"));
		URL api = new URL(BCM.load(BCM.getAllPath()).getRootElement().elementTextTrim("ApiURL"));
		HttpServer server = HttpServer.create(
				new InetSocketAddress(api.getHost(), api.getPort()), 0);
		server.createContext(api.getPath(), gateway);
		server.start();
		System.out.println("gateway at " + api + ", " + gateway.ledger.size() + " transactions");
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String op = form.get("op");
		Element result = DocumentHelper.createElement("opResult");
		Element set = DocumentHelper.createElement("opResultSet");
		String error;
		try {
			error = "queryOrder".equals(op) ? query(form.get("orders"), set)
					: "downLoadSettlement".equals(op) ? settlement(form.get("date"), result)
					: "DirectRefund".equals(op) ? refund(form, result) : "unknown op " + op;
		} catch (Exception e) {
			error = e.toString();
		}
		Document doc = DocumentHelper.createDocument();
		Element reply = doc.addElement("reply");
		reply.addElement("retCode").setText(error == null ? "0" : "1");
		reply.addElement("errorMessage").setText(error == null ? "" : error);
		reply.addElement("signData");
		reply.add(result);
		reply.add(set);
		byte[] bytes = doc.asXML().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** orders: order numbers separated by "|"; one result each. */
	private String query(String orders, Element set) {
		for (String order : orders.split("\\|"))
			if (find("payment", order, null) == null)
				return "order " + order + " not found";
		for (String order : orders.split("\\|")) {
			String[] payment = find("payment", order, null);
			BigDecimal amount = new BigDecimal(payment[4]);
			BigDecimal refunded = refunded(order);
			Element r = set.addElement("opResult");
			r.addElement("orderNo").setText(order);
			r.addElement("orderDate").setText(payment[0]);
			r.addElement("amount").setText(payment[4]);
			r.addElement("refundAmount").setText(refunded.toPlainString());
			r.addElement("orderState").setText(find("cancellation", order, null) != null
					? "cancelled" : refunded.compareTo(amount) >= 0 ? "refunded" : "paid");
		}
		return null;
	}

	/** Payments, refunds and cancellations of date, each section between two "=======" lines. */
	private String settlement(String date, Element result) {
		if (date == null || !date.matches("\\d{8}"))
			return "date must be yyyyMMdd: " + date;
		StringBuilder file = new StringBuilder();
		for (String kind : new String[] { "payment", "refund", "cancellation" }) {
			file.append(kind).append("s of ").append(date).append("\n=======\n");
			for (String[] t : ledger)
				if (t[0].equals(date) && t[2].equals(kind))
					file.append(String.join(" ", t)).append('\n');
			file.append("=======\n");
		}
		result.addElement("settlementFile").setText(file.toString());
		return null;
	}

	/** Refunds part of the order paid on date, as a refund of today. */
	private String refund(Map<String, String> form, Element result) {
		String order = form.get("order");
		String[] payment = find("payment", order, form.get("date"));
		if (payment == null)
			return "order " + order + " not found on " + form.get("date");
		BigDecimal amount = new BigDecimal(form.get("amount"));
		BigDecimal left = new BigDecimal(payment[4]).subtract(refunded(order));
		if (amount.signum() <= 0 || amount.compareTo(left) > 0)
			return "refund amount " + amount + " must be positive and at most " + left;
		String[] now = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date()).split(" ");
		ledger.add(new String[] { now[0], now[1], "refund", order, amount.toPlainString() });
		result.addElement("orderNo").setText(order);
		result.addElement("refundAmount").setText(amount.toPlainString());
		result.addElement("referenceNo").setText(form.get("referenceno"));
		result.addElement("refundDate").setText(now[0]);
		return null;
	}

	private String[] find(String kind, String order, String date) {
		for (String[] t : ledger)
			if (t[2].equals(kind) && t[3].equals(order) && (date == null || t[0].equals(date)))
				return t;
		return null;
	}

	private BigDecimal refunded(String order) {
		BigDecimal sum = BigDecimal.ZERO;
		for (String[] t : ledger)
			if (t[2].equals("refund") && t[3].equals(order))
				sum = sum.add(new BigDecimal(t[4]));
		return sum;
	}
}
