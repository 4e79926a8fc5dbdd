/*
 * Exposes static entry points, registered under @Named names, that call the BOCOMB2CClient to
 * query orders, download settlement data and make direct refunds, and that use NetSignServer to
 * sign order text and verify signed notify messages. Each entry point writes its results or errors
 * as Etf child values under the "BCM.out" root and returns 0 or -1. Every client comes from init,
 * which reads B2CMerchant.xml located beside the class root by getAppPath and getAllPath. The same
 * XML is parsed by load to get the settlement directory and the order URL. Settlement text is cut
 * into receive, refund and cancel sections by getSubstrString, then written to files checked by
 * resolveInDir.
 */
package mirevel.bcm;

import com.bocom.netpay.b2cAPI.BOCOMB2CClient;
import com.bocom.netpay.b2cAPI.BOCOMB2COPReply;
import com.bocom.netpay.b2cAPI.BOCOMSetting;
import com.bocom.netpay.b2cAPI.NetSignServer;
import com.bocom.netpay.b2cAPI.OpResult;
import com.bocom.netpay.b2cAPI.OpResultSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.UUID;

import javax.inject.Named;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

/**
 * Predefined global functions for BCM
 */
public class BCM {

	/**
	 * Prefix of every Etf key written here, so error codes land at keys such as "BCM.out.RetCode"
	 * and "BCM.out.errMsg".
	 */
	private static String rootName = "BCM.out";
	/**
	 * Read twice: the client's initialize parses it, and load parses it again for the
	 * SettlementFilePath and OrderURL elements.
	 */
	private static String configFileName = "B2CMerchant.xml";
	/*
	 * 交行订单查询
	 */
	@Named(value = "BCMQueryOrders")
	public static int QueryOrder(@Named("orders") String orders) {
		BOCOMB2CClient bocomclient =null;
		try {
			// A new client is built on every call; if init throws, bocomclient stays null and the
			// catch below uses only the exception message.
			bocomclient = init();
			
			// A null reply means the call failed, and the reason is only available from the
			// client's getLastErr.
			BOCOMB2COPReply br = bocomclient.queryOrder(orders);
			if (br == null) {
				System.out.println(bocomclient.getLastErr());
				Etf.setChildValue(rootName + ".RetCode", "-1");
				Etf.setChildValue(rootName + ".errMsg",
						bocomclient.getLastErr());
				Log.info("交行订单查询错误:" + bocomclient.getLastErr());
				return -1;
			}
			// Success here means only that a reply arrived; the reply's own code is copied to
			// ".retCode" (lower-case r) for the caller to inspect, and this method still returns
			// 0.
			putReply2Etf(br, rootName);
			

		} catch (Exception e) {
			e.printStackTrace();
			Etf.setChildValue(rootName + ".RetCode", "-1");
			Etf.setChildValue(rootName + ".errMsg", e.getMessage());
			Log.info("交行订单查询错误:" + e.getMessage());
			return -1;
		}
		Log.info("交行订单查询成功");

		return 0;
	}

	/*
	 * 交行对账下载
	 */
	@Named(value = "BCMDownLoadSettlement")
	public static int DownLoadSettlement(@Named("date") String date) {
		BOCOMB2CClient bocomclient = null;
		try {
			bocomclient = init();
			
			BOCOMB2COPReply br = bocomclient.downLoadSettlement(date);
			
			if (br == null) {
				System.out.println(bocomclient.getLastErr());
				Etf.setChildValue(rootName + ".RetCode", "-1");
				Etf.setChildValue(rootName + ".errMsg",
						bocomclient.getLastErr());
				Log.info("交行对账下载错误:" + bocomclient.getLastErr());
				return -1;
			}
			// Unlike the order query, a non-"0" reply code counts as failure here; the reply is
			// still copied into Etf first so the caller sees its details.
			if (!"0".equals(br.getRetCode())) {
				putReply2Etf(br, rootName);
				Log.info("交行对账下载错误" + br.getErrorMessage());
				return -1;
			}
			Etf.setChildValue(rootName + ".RetCode", "0");

			String settlementFile = br.getOpResult().getValueByName(
					"settlementFile");

			// 接收,退货,撤销文件
			String recvData = getSubstrString(settlementFile, "\n=======", 1,
					true, "\n=======", 1, false);
			// Each search starts at marker 1, 3 or 5 and stops at the next marker, so the
			// even-numbered markers only close a section. If marker positions are 10 and 50, the
			// result is characters 10 to 50 inclusive: the opening marker plus the newline of the
			// closing one. If a marker is missing, the result is null and that file is skipped.
			String refData = getSubstrString(settlementFile, "\n=======", 3,
					true, "\n=======", 1, false);
			String cancelData = getSubstrString(settlementFile, "\n=======", 5,
					true, "\n=======", 1, false);
			// load returns null when parsing fails; getRootElement then throws, and the catch
			// turns this into -1 even though RetCode was already set to "0".
			Document doc = load(getAllPath());
			String downloadFilePath = doc.getRootElement().elementText(
					"SettlementFilePath");
			
			Etf.setChildValue(rootName + ".dowloadFilePath", downloadFilePath);
			
			String recvFileName = "BCM_RECV_" + date;
			String refFileName = "BCM_REF_" + date;
			String cancelFileName = "BCM_CANCEL_" + date;
			// The file names include the caller's date, so resolveInDir rejects any name whose
			// canonical path falls outside downloadFilePath.
			String recvFilePath = resolveInDir(downloadFilePath, recvFileName);
			String refFilePath = resolveInDir(downloadFilePath, refFileName);
			String cancelFilePath = resolveInDir(downloadFilePath,
					cancelFileName);
			if (recvData != null) {
				// This drops the "\n" that begins the opening marker. writeStr2File then
				// drops the last one, the "\n" carried over from the closing marker.
				writeStr2File(recvData.substring(1), recvFilePath);
				Etf.setChildValue(rootName + ".recvfilename", recvFileName);
			}
			if (refData != null) {
				writeStr2File(refData.substring(1), refFilePath);
				Etf.setChildValue(rootName + ".reffilename", refFileName);
			}
			if (cancelData != null) {
				writeStr2File(cancelData.substring(1), cancelFilePath);
				Etf.setChildValue(rootName + ".cancelfilename", cancelFileName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Etf.setChildValue(rootName + ".RetCode", "-1");
			Etf.setChildValue(rootName + ".errMsg", e.getMessage());
			Log.info("交行对账下载错误:" + e.getMessage());
			return -1;
		}

		Log.info("交行对账下载错误成功");

		return 0;
	}

	/*
	 * 交行直接退款
	 */
	@Named(value = "BCMDirectRefund")
	public static int DirectRefund(@Named("operator") String operator,
			@Named("order") String order, @Named("date") String date,
			@Named("amount") String amount) {
		BOCOMB2CClient bocomclient=null;
		try {
			
			// A new 32-hex-character reference number is made on every call, so retrying a refund
			// sends a different reference.
			String referenceno = UUID.randomUUID().toString().replace("-", "");
			
			bocomclient = init();
			
			
			BOCOMB2COPReply br = bocomclient
					.DirectRefund(operator, order, date, amount, referenceno);

			if (br == null) {
				System.out.println(bocomclient.getLastErr());
				Etf.setChildValue(rootName + ".RetCode", "-1");
				Etf.setChildValue(rootName + ".errMsg",
						bocomclient.getLastErr());
				Log.info("交行直接退款错误:" + bocomclient.getLastErr());
				return -1;
			}
			putReply2Etf(br, rootName);

		} catch (Exception e) {
			e.printStackTrace();
			Etf.setChildValue(rootName + ".RetCode", "-1");
			Etf.setChildValue(rootName + ".errMsg", e.getMessage());
			Log.info("交行直接退款错误:" + e.getMessage());
			return -1;
		}
		Log.info("交行直接退款成功:");

		return 0;
	}

	/*
	 * 交行订单签名
	 */
	@Named(value = "BCMOrderSign")
	public static int OrderSign(@Named("signbefore") String signbefore) {
		try {
			if (signbefore == null) {
				Etf.setChildValue(rootName + ".RetCode", "-1");
				Etf.setChildValue(rootName + ".errMsg", "signbefore不能为空");
				Log.info("交行签名错误:signbefore不能为空");
				return -1;
			}

			System.out.println("init start");
			// Only init's side effects are used, and the client it returns is not kept. If init
			// fails, signing ends with -1 through the catch.
			init();
			System.out.println("init end");

			NetSignServer nss = new NetSignServer();

			String merchantDN = BOCOMSetting.MerchantCertDN;
			// The plain text is encoded as GBK here, and the signature bytes are decoded as GBK
			// below. NSDetachedVerify also encodes with GBK.
			nss.NSSetPlainText(signbefore.getBytes("GBK"));

			// 商户端签名
			byte[] bSignMsg = nss.NSDetachedSign(merchantDN);

			// 取错误号
			if (nss.getLastErrnum() < 0) {
				Etf.setChildValue(rootName + ".RetCode", "-1");
				Etf.setChildValue(rootName + ".errMsg", "ERROR:商户端签名失败");
				Log.info("交行签名错误");
				return -1;
			}

			String signMsg = new String(bSignMsg, "GBK");
			Etf.setChildValue(rootName + ".merSignMsg", signMsg);

			Document doc = load(getAllPath());
			String orderUrl = doc.getRootElement().elementText("OrderURL");
			Etf.setChildValue(rootName + ".PAYURL", orderUrl);
		} catch (Exception e) {
			e.printStackTrace();
			Etf.setChildValue(rootName + ".RetCode", "-1");
			Etf.setChildValue(rootName + ".errMsg", e.getMessage());
			Log.info("交行签名错误:" + e.getMessage());
			return -1;
		}
		Log.info("交行签名成功");
		return 0;
	}

	/*
	 * 交行验签
	 */
	@Named(value = "BCMNSDetachedVerify")
	public static int NSDetachedVerify(@Named("notifyMsg") String notifyMsg) {
		try {
			init();
			// 最后一个"|"的位置
			int lastIndex = notifyMsg.lastIndexOf("|");
			// 截取SIGN
			String signMsg = notifyMsg.substring(lastIndex + 1,
					notifyMsg.length());
			// 截取源文
			String srcMsg = notifyMsg.substring(0, lastIndex + 1);

			// The split keeps the trailing "|" in the source text: for "A|B|SIG", signMsg is "SIG"
			// and srcMsg is "A|B|". With no "|", the whole message is the signature and the source
			// is empty.
			int verifyCode = -1;
			// 分离验签
			NetSignServer nss = new NetSignServer();
			nss.NSDetachedVerify(signMsg.getBytes("GBK"),
					srcMsg.getBytes("GBK"));
			verifyCode = nss.getLastErrnum();
			if (verifyCode < 0) {
				// A failed check is raised as an exception, so it takes the same catch path as the
				// other errors, and its message becomes errMsg.
				throw new UnsupportedEncodingException("ERROR:商户端签名失败");
			}
		} catch (Exception e) {
			Etf.setChildValue(rootName + ".RetCode", "-1");
			Etf.setChildValue(rootName + ".errMsg", e.getMessage());
			e.printStackTrace();
			Log.info("交行验签失败");
			return -1;
		}

		// 解析以"|"分隔的字符串存入Etf，空字段也保留
		String[] values = notifyMsg.split("\\|", -1);
		// 根据返回参数格式定义放入数据
		String[] nameArr = { "MERCHNO", "ORDERNO", "TRANAMOUNT",
				"TRANCURRTYPE", "PAYBATNO", "MERCHBATCHNO", "TRANDATE",
				"TRANTIME", "SERIALNO", "TRANRST", "FEESUM", "CARDTYPE",
				"BankMoNo", "ErrDis", "UserRemoteAddr", "Referer", "field",
				"SignMsg" };
		// 解析以"|"分隔的字符串，依次存入Etf(遵从返回参数格式)，多出的字段不存
		int i = 0;
		// The loop stops one short of both arrays, so the last value always goes to SignMsg. For
		// example, "1001|O1|SIG" stores MERCHNO=1001, ORDERNO=O1 and SignMsg=SIG. With fewer
		// fields, the remaining names are not set. Fields beyond the seventeenth, other than the
		// last, are dropped.
		while (i < values.length - 1 && i < nameArr.length - 1) {
			// 按nameArr的顺序获取字段
			String value = values[i];
			// 按参数名存入Etf
			Etf.setChildValue(rootName + "." + nameArr[i++], value);

		}
		// 签名总在最后一个"|"之后
		Etf.setChildValue(rootName + "." + nameArr[nameArr.length - 1],
				values[values.length - 1]);

		Log.info("交行验签成功");

		return 0;
	}

	/**
	 * A non-zero result from initialize is turned into an exception that carries the client's last
	 * error text.
	 */
	public static BOCOMB2CClient init() throws Exception {
		String filepath = getAllPath();
		BOCOMB2CClient bocomclient = new BOCOMB2CClient();
		int ret = bocomclient.initialize(filepath);
		if (ret != 0) {
			String errmsg = "初始化失败,错误信息：" + bocomclient.getLastErr();
			System.out.print(errmsg);
			throw new Exception(errmsg);
		}
		return bocomclient;
	}

	public static String getAllPath() {
		// Joins the directory that holds the class root (or the jar) with the config file name.
		String filepath = getAppPath(BCM.class);
		filepath += "/" + configFileName;
		System.out.println("allpath=" + filepath);
		return filepath;
	}

	public static void putReply2Etf(BOCOMB2COPReply br, String fatherName) {
		// Entry points set ".RetCode", while this method sets ".retCode", so both keys can be
		// present under the same root.
		Etf.setChildValue(fatherName + ".retCode", br.getRetCode());
		Etf.setChildValue(fatherName + ".errmsg", br.getErrorMessage());
		Etf.setChildValue(fatherName + ".lastErr", br.getLastErr());
		Etf.setChildValue(fatherName + ".signData", br.getSignData());
		Etf.setChildValue(fatherName + ".OpresultNum", br.getOpResultSet()
				.getOpresultNum()
				+ "");

		// The single opResult goes under ".opResult", and each set entry goes under
		// ".opResultSet.opResult_0", ".opResult_1" and so on.
		putOpResult2Etf(br.getOpResult(), fatherName + ".opResult");

		OpResultSet opResultSet = br.getOpResultSet();
		for (int i = 0; i < opResultSet.getOpresultNum(); i++) {
			OpResult opResult = opResultSet.getOpresult(i);
			putOpResult2Etf(opResult, fatherName + ".opResultSet.opResult_"
					+ i);
		}

	}

	public static void putOpResult2Etf(OpResult opr, String fatherName) {
		for (int i = 0; i < opr.getNamedValueNum(); i++) {
			// Each named value becomes a child key named after the value's own name.
			Etf.setChildValue(fatherName + "." + opr.getNamedValue(i).name,
					opr.getNamedValue(i).value);
		}
	}

	/**
	 * Both paths are canonicalised, and the base is given a trailing separator so that a directory
	 * "/dl" does not accept "/dl2/x". The path returned is the original, uncanonicalised one.
	 */
	private static String resolveInDir(String dir, String fileName)
			throws IOException {
		String filePath = dir + "/" + fileName;
		String basePath = new File(dir + "/").getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		String targetPath = new File(filePath).getCanonicalPath();
		if (!targetPath.startsWith(basePath))
			throw new IOException("非法文件名:" + fileName);
		return filePath;
	}

	public static void writeStr2File(String str, String filename)
			throws IOException {
		// 文件不存在时先创建，已存在则直接覆盖
		FileWriter fw = null;
		File f = new File(filename);
		if (!f.exists()) {
			f.createNewFile();
		}
		// FileWriter truncates an existing file, so a second download for the same date replaces
		// the earlier contents.
		fw = new FileWriter(f);

		BufferedWriter writer = new BufferedWriter(fw);

		// Writes all but the last character, which drops the newline carried over from the closing
		// marker.
		writer.write(str, 0, str.length() - 1);
		writer.close();
		System.out.println("end");
	}

	public static Document load(String filename) {
		Document document = null;
		try {
			SAXReader saxReader = new SAXReader();
			// External entities are turned off before reading. On any error, the exception is
			// printed and null is returned, so callers must expect a null Document.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = saxReader.read(new File(filename));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return document;
	}

	/**
	 * 此段代码用于截取主串中所需要的子串，在主串中某字串的指定位置截取
	 * 
	 * @param mainstr
	 *            主串
	 * @param startstr
	 *            截取起始字符串
	 * @param startstrtimes
	 *            截取起始字符串的次数
	 * @param isHavestart
	 *            截取的字符串否包含起始字符串
	 * @param endstr
	 *            截取结束字符串
	 * @param endstrtimes
	 *            截取结束字符串的次数
	 * @param isHaveend
	 *            截取的字符串否包含结束字符串
	 * @return 返回截取到的所需字符串，若出错返回null
	 */
	public static String getSubstrString(String mainstr, String startstr,
			int startstrtimes, boolean isHavestart, String endstr,
			int endstrtimes, boolean isHaveend) {
		int startsite = -1;
		int endsite = -1;
		try {

			startsite = querySiteInMainstr(mainstr, startstr, startstrtimes);
			if (startsite == -1)
				throw new Exception("没找到字符串:" + startstr);
			// 跳过起始字符串
			startsite += startstr.length();
			// The end marker is counted from just after the start marker, so endstrtimes 1 means
			// the first end marker after it.
			endsite = querySiteInMainstr(mainstr.substring(startsite), endstr,
					endstrtimes);
			if (endsite == -1)
				throw new Exception("没找到字符串:" + endstr);

		} catch (Exception e) {
			System.out.print(e.getMessage());
			return null;
		}
		// 将起始位置加到结束位置上
		endsite += startsite;

		if (isHavestart)
			startsite -= startstr.length();
		if (isHaveend)
			endsite += endstr.length();

		// The +1 makes endsite inclusive, so with isHaveend false the first character of the end
		// marker is still returned.
		return mainstr.substring(startsite, endsite + 1);
	}

	/**
	 * 在主串中某字串的指定位置查询
	 * 
	 * @param mainstr
	 *            主串
	 * @param substr
	 *            字串
	 * @param n
	 *            字串的n次出现
	 * @return 字串第n次出现的位置
	 * @throws Exception
	 *             参数非法或未找到时抛出
	 */
	public static int querySiteInMainstr(String mainstr, String substr, int n)
			throws Exception {
		// Returns the start of the nth non-overlapping occurrence and throws if there are too few.
		// For "a-b-c", "-" and n=2, the matches are at 1 and then 3, so it returns 3.
		if (n <= 0)
			throw new Exception("次数n必须大于0");
		if (mainstr == null)
			throw new Exception("字符串mainstr不能为null");
		if (substr == null)
			throw new Exception("字符串substr不能为null");

		// 记录从哪里开始找
		int fromIndex = 0;
		// 起始字符串在主串中的位置
		int site = -1;
		// 记录找的次数
		for (int i = n; i > 0; i--) {
			site = mainstr.indexOf(substr, fromIndex);
			if (site == -1)
				throw new Exception("没找到第" + (n - i + 1) + "个" + substr);
			// 下一次从本次匹配的字串之后开始找
			fromIndex = site + substr.length();
		}
		return site;
	}

	/**
	 * 获取应用程序根路径，cls为任意类（除系统类）
	 * 
	 * @return 类所在的根路径
	 */
	public static String getAppPath(Class cls) {
		if (cls == null)
			throw new java.lang.IllegalArgumentException("参数不能为空！");
		ClassLoader loader = cls.getClassLoader();
		String clsName = cls.getName() + ".class";
		// For mirevel.bcm.BCM, clsName becomes "BCM.class" and path becomes "mirevel/bcm/". A
		// class in the default package keeps its full name and gets an empty path.
		Package pack = cls.getPackage();
		String path = "";
		if (pack != null) {
			String packName = pack.getName();
			// 此处简单判定是否是Java基础类库，防止用户传入JDK内置的类库
			if (packName.startsWith("java.") || packName.startsWith("javax."))
				throw new java.lang.IllegalArgumentException("不要传送系统类！");
			// 处理各级路径，类似"crab/fish/bird"
			clsName = clsName.substring(packName.length() + 1);
			if (packName.indexOf(".") < 0)
				path = packName + "/";
			else {
				// A dotted package becomes a slash path, so "mirevel.bcm" becomes "mirevel/bcm/".
				// This lets the class be looked up as a loader resource.
				int start = 0, end = 0;
				end = packName.indexOf(".");
				while (end != -1) {
					path = path + packName.substring(start, end) + "/";
					start = end + 1;
					end = packName.indexOf(".", start);
				}
				path = path + packName.substring(start) + "/";
			}
		}
		// The class file is found as a loader resource; if it is not found, url is null and
		// getPath throws.
		URL url = loader.getResource(path + clsName);
		String realPath = url.getPath();
		int pos = realPath.indexOf("file:");
		if (pos > -1)
			realPath = realPath.substring(pos + 5);
		pos = realPath.indexOf(path + clsName);
		// This cuts off the package path and the "/" just before it. For a file URL like
		// ".../classes/mirevel/bcm/BCM.class", it leaves ".../classes".
		realPath = realPath.substring(0, pos - 1);
		// For a jar URL path "file:/x/app.jar!/mirevel/bcm/BCM.class", the steps above leave
		// "/x/app.jar!". This step cuts that to "/x", so the config is expected beside the jar.
		if (realPath.endsWith("!"))
			realPath = realPath.substring(0, realPath.lastIndexOf("/"));
		try {
			// Decoding turns URL escapes such as "%20" back into plain characters before the path
			// is used on disk.
			realPath = URLDecoder.decode(realPath, "utf-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return realPath;
	}
}
