/*
 * Drives each BCM function by name through Engine.call against a local HTTP Gateway, then reads
 * the outputs left in Etf under "BCM.out.". The gateway is built from the ledger file before every
 * test and stopped after it, so refunds it records in memory never reach the next test. Signatures
 * are checked with NetSignServer over GBK bytes, and the last test calls BCM's substring helpers
 * directly.
 */
package mirevel.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.bocom.netpay.b2cAPI.NetSignServer;
import com.sun.net.httpserver.HttpServer;

import bank.Gateway;
import mirevel.engine.Engine;
import mirevel.engine.context.Etf;

public class BCMTest {

	private HttpServer gateway;

	@Before
	public void start() throws Exception {
		// Etf.values is static and shared by all tests, so clearing it keeps an earlier test's
		// output from passing this test's checks.
		Etf.values.clear();
		// Binds to the host, port and path of ApiURL in the merchant configuration at
		// BCM.getAllPath.
		gateway = Gateway.start("stubs/ledger.txt");
	}

	@After
	public void stop() {
		// Frees the port so the next test's start can bind it again.
		gateway.stop(0);
	}

	private static String out(String name) {
		return Etf.values.get("BCM.out." + name);
	}

	/**
	 * Gives 0 when a key store certificate verifies sign over plain, and a negative number
	 * otherwise.
	 */
	private static int verify(String sign, String plain) throws Exception {
		NetSignServer nss = new NetSignServer();
		nss.NSDetachedVerify(sign.getBytes("GBK"), plain.getBytes("GBK"));
		return nss.getLastErrnum();
	}

	@Test
	public void orderSignSignsTheTextAndGivesPayUrl() throws Exception {
		assertEquals(0, Engine.call("BCMOrderSign", "signbefore=1001|100.00|订单"));
		assertEquals(0, verify(out("merSignMsg"), "1001|100.00|订单"));
		// Changing only the amount breaks verification, so the amount is covered by the signature.
		assertTrue(verify(out("merSignMsg"), "1001|900.00|订单") < 0);
		assertEquals(BCM.load(BCM.getAllPath()).getRootElement().elementText("OrderURL"),
				out("PAYURL"));

		// Engine passes null for an argument not given.
		assertEquals(-1, Engine.call("BCMOrderSign"));
		assertEquals("signbefore不能为空", out("errMsg"));
	}

	@Test
	public void verifyStoresTheFieldsOfASignedNotification() throws Exception {
		// Builds "f1|f2|...|f17|", 17 fields each closed by "|"; the signature is appended after
		// the last one.
		String src = "";
		for (int i = 1; i <= 17; i++)
			src += "f" + i + "|";
		// Runs before the direct signing below, which reads the key store path and password from
		// BOCOMSetting.
		BCM.init();
		NetSignServer nss = new NetSignServer();
		nss.NSSetPlainText(src.getBytes("GBK"));
		String sign = new String(nss.NSDetachedSign("CN=B2C Gateway,O=Bank,C=CN"), "GBK");

		// MERCHNO is expected from the first field and field from the 17th.
		assertEquals(0, Engine.call("BCMNSDetachedVerify", "notifyMsg=" + src + sign));
		assertEquals("f1", out("MERCHNO"));
		assertEquals("f17", out("field"));
		assertEquals(sign, out("SignMsg"));

		// Empties the 14th field and adds an 18th, with a fresh signature; this must still verify
		// and leave field as f17.
		String gaps = src.replace("f14|", "|") + "f18|";
		nss.NSSetPlainText(gaps.getBytes("GBK"));
		sign = new String(nss.NSDetachedSign("CN=B2C Gateway,O=Bank,C=CN"), "GBK");
		assertEquals(0, Engine.call("BCMNSDetachedVerify", "notifyMsg=" + gaps + sign));
		assertEquals("", out("ErrDis"));
		assertEquals("f17", out("field"));
		assertEquals(sign, out("SignMsg"));

		// The text differs at field 3 from what sign covers, so verification fails.
		assertEquals(-1, Engine.call("BCMNSDetachedVerify",
				"notifyMsg=" + src.replace("f3|", "f0|") + sign));
		assertEquals("-1", out("RetCode"));
	}

	@Test
	public void queryOrdersGivesEachOrder() throws Exception {
		// Each result lands under opResultSet.opResult_<index>.<name> in request order.
		assertEquals(0, Engine.call("BCMQueryOrders", "orders=1001|1002"));
		assertEquals("0", out("retCode"));
		assertEquals("2", out("OpresultNum"));
		assertEquals("1001", out("opResultSet.opResult_0.orderNo"));
		assertEquals("30.00", out("opResultSet.opResult_0.refundAmount"));
		assertEquals("58.50", out("opResultSet.opResult_1.amount"));

		// The gateway checks every order before answering, so the unknown 9999 fails the whole
		// call with retCode "1".
		Engine.call("BCMQueryOrders", "orders=1001|9999");
		assertNotEquals("0", out("retCode"));
	}

	@Test
	public void downLoadSettlementWritesItsThreeFiles() throws Exception {
		assertEquals(0, Engine.call("BCMDownLoadSettlement", "date=20261201"));
		String dir = out("dowloadFilePath") + "/";
		// The gateway sends one text with payment, refund and cancellation sections, each between
		// "=======" lines; each file must hold its own section.
		assertTrue(read(dir + "BCM_RECV_20261201").contains("payment 1002 58.50"));
		assertTrue(read(dir + "BCM_REF_20261201").contains("refund 1001 30.00"));
		assertTrue(read(dir + "BCM_CANCEL_20261201").contains("cancellation 1003 20.00"));
		assertFalse(read(dir + "BCM_RECV_20261201").contains("refund"));

		// The gateway accepts only eight digits.
		assertEquals(-1, Engine.call("BCMDownLoadSettlement", "date=2026-12-01"));

		// With nothing listening at ApiURL the call fails on connect; clearing Etf makes errMsg
		// this call's.
		gateway.stop(0);
		Etf.values.clear();
		assertEquals(-1, Engine.call("BCMDownLoadSettlement", "date=20261201"));
		assertTrue(out("errMsg").contains("Connection refused"));
		// Restarted so @After has a running server to stop.
		gateway = Gateway.start("stubs/ledger.txt");
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void directRefundRefundsPartOfAnOrder() throws Exception {
		assertEquals(0, Engine.call("BCMDirectRefund", "operator=op", "order=1004",
				"date=20261202", "amount=120.50"));
		assertEquals("0", out("retCode"));
		Engine.call("BCMQueryOrders", "orders=1004");
		assertEquals("120.50", out("opResultSet.opResult_0.refundAmount"));

		// The gateway refuses a refund above the payment minus what was already refunded.
		Engine.call("BCMDirectRefund", "operator=op", "order=1004", "date=20261202",
				"amount=180");
		assertNotEquals("0", out("retCode"));
	}

	@Test
	public void substringRules() throws Exception {
		// "\n===" occurs at indexes 1, 9 and 15.
		String text = "t\n===\na\nb\n===\nc\n===\n";
		assertEquals("\n===\na\nb\n", BCM.getSubstrString(text, "\n===", 1, true, "\n===", 1, false));
		assertEquals("\nc\n", BCM.getSubstrString(text, "\n===", 2, false, "\n===", 1, false));
		// A third start mark has no later end mark, and occurrence 0 matches none, so both give
		// null.
		assertNull(BCM.getSubstrString(text, "\n===", 3, true, "\n===", 1, false));
		assertNull(BCM.getSubstrString(text, "\n===", 0, true, "\n===", 1, false));
		assertEquals(9, BCM.querySiteInMainstr(text, "\n===", 2));
	}
}
