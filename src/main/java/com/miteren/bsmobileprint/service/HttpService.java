package com.miteren.bsmobileprint.service;

import android.content.Context;
import android.util.Base64;

import com.miteren.bsmobileprint.obj.Job;
import com.miteren.bsmobileprint.obj.Printer;
import com.miteren.bsmobileprint.obj.VJob;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The print server's HTTP calls: the console (card listener, MFP module manager, job handler),
 * a node's mobile proxy and the MFP login module. Each call is a UTF-8 form POST; a failure
 * comes back as the value its caller tests for ("", "NO", "ERROR" or null), except doPrinting
 * and uploadPrintrange, whose callers catch the IOException.
 */
public class HttpService {

	private static HttpService instance;

	private static final int TIMEOUT = 5000;

	Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Held jobs of a user at a card reader: job-list XML, or "INFxxxx:<reason>".
	 */
	public String scanCard(Printer printer, String user, String reader) {
		return call("", printer.getConsoleUrl(), "action", "scanCard", "user", user, "reader", reader);
	}

	public String scanCard_notMFP(Printer printer, String user, String reader, String mfpDirectPrint) {
		return call("", printer.getConsoleUrl(), "action", "scanCard_notMFP", "user", user, "reader",
				reader, "mfp_direct_print", mfpDirectPrint);
	}

	/**
	 * "YES" or "NO"; consoleIpPort is "ip:port" of the console.
	 */
	public String getmfp_direct_print(String user, String consoleIpPort, String reader) {
		return call("NO", consoleUrl(consoleIpPort), "action", "mfp_direct_print", "user", user,
				"reader", reader);
	}

	/**
	 * "OK:<ip:port>" of the reader's MFP login module, or "INFxxxx:<reason>".
	 */
	public String getmoduleIP(Printer printer, String reader) {
		return call("", printer.getModuleIPUrl(), "reader", reader);
	}

	/**
	 * "OK:<data>...</data>" or "FAIL:<reason>".
	 */
	public String login(Context context, Printer printer, String user, String pwd, String domainPost) {
		return login(context, printer, user, pwd, domainPost, "");
	}

	public String login(Context context, Printer printer, String user, String pwd, String domainPost,
			String reader) {
		return call("", printer.getConsoleUrl(), "action", "login", "user", user, "password", pwd,
				"domain", domainPost, "reader", reader);
	}

	public String LoginMFP(String moduleIP, String contextPath, String reader, String loginData) {
		return call("", "http://" + moduleIP + "/" + contextPath + "/login", "reader", reader, "data",
				loginData);
	}

	public String LogoutMFP(String moduleIP, String contextPath, String reader, String user) {
		return call("", "http://" + moduleIP + "/" + contextPath + "/logout", "reader", reader, "user",
				user);
	}

	/**
	 * Fills the domain lists from a node ("ip:port").
	 */
	public void fetchServerDomain(String host) {
		ResourceService.getInstance().assemblyServerDomainList(call("", nodeUrl(host, "domain_list")));
	}

	/**
	 * Fills the domain lists from a console ("ip:port").
	 */
	public void fetchServerDomainByConsole(String consoleIpPort) {
		ResourceService.getInstance().assemblyServerDomainList(
				call("", consoleUrl(consoleIpPort), "action", "domains"));
	}

	/**
	 * "OK:" and the printer's node XML, or the console's refusal.
	 */
	public String getNodeByPrinter(String printerName, String consoleIpPort) {
		return call("", consoleUrl(consoleIpPort), "action", "nodes", "printer", printerName);
	}

	/**
	 * Printer-list XML of a node ("ip:port"), or "".
	 */
	public String getPrinterList(String host) {
		return call("", nodeUrl(host, "printer_list"));
	}

	/**
	 * The node's licence check; on a refusal its reason goes into checkError.
	 */
	public boolean checkServerFirst(Context context, Printer printer, Job job, StringBuffer checkError,
			String nodeIP) {
		String answer = call("", printer.getCheckLicense(nodeIP));
		if (answer.startsWith("OK"))
			return true;
		checkError.append(CommonUtil.isBlank(answer) ? CommonUtil.fetchResultMsg(context, answer)
				: answer.substring(answer.indexOf(":") + 1));
		return false;
	}

	/**
	 * Uploads the job's file with the current options and user; returns the result XML, or "".
	 */
	public String doUpload(Context context, Printer printer, Job job, String nodeIP) {
		ResourceService rs = ResourceService.getInstance();
		try {
			String file = Base64.encodeToString(readAll(job.getInputStream()), Base64.NO_WRAP);
			// ISO-8859-1: the callers turn the comment back into UTF-8 themselves.
			return new String(readAll(post(printer.getUploadUrl(nodeIP), withOptions("file", file, "file_name",
					job.getFileName(), "range", rs.range, "user_auth", rs.userAuth, "user_name", rs.userName,
					"password", rs.password, "domain", rs.getCurrentDomainPost())).getInputStream()), "ISO-8859-1");
		} catch (Exception e) {
			logger.warn("Upload failed : " + e);
			return "";
		}
	}

	/**
	 * Image of a page of the job, or null; the page count goes to ResourceService.
	 */
	public byte[] doPreview(Context context, Printer printer, Job job, int page, String nodeIP) {
		try {
			HttpURLConnection conn = post(printer.getPreviewUrl(nodeIP), "job_id", job.getJobId(),
					"page", String.valueOf(page));
			byte[] image = readAll(conn.getInputStream());
			ResourceService.getInstance().setPageCount(conn.getHeaderField("Page-Count"));
			return image;
		} catch (Exception e) {
			logger.warn("Preview failed : " + e);
			return null;
		}
	}

	public String uploadPrintrange(Context context, Printer printer, Job job, String range, String nodeIP)
			throws IOException {
		return send(printer.getPrintRangeUrl(nodeIP), "job_id", job.getJobId(), "range", range);
	}

	/**
	 * Prints an uploaded job with the options chosen since (the range has its own request).
	 */
	public String doPrinting(Context context, Printer printer, Job job, String nodeIP) throws IOException {
		return send(printer.getPrintingUrl(nodeIP), withOptions("job_id", job.getJobId()));
	}

	/**
	 * The given form fields, then the current print options of ResourceService.
	 */
	private static String[] withOptions(String... fields) {
		ResourceService rs = ResourceService.getInstance();
		List<String> all = new ArrayList<String>(Arrays.asList(fields));
		Collections.addAll(all, "color", rs.currentColor, "duplex", rs.currentDuplex, "paper_size",
				rs.currentPaperSize, "copies", String.valueOf(rs.currentCopy), "collate", rs.currentCollate,
				"time_out", rs.currentTimeOut);
		return all.toArray(new String[0]);
	}

	public String getPrintNotify(Context context, Printer printer, Job job, String nodeIP) {
		return call("", printer.getNotifyUrl(nodeIP), "job_id", job.getJobId());
	}

	/**
	 * Prints the ticked jobs (ResourceService.fetchPrintingData) at the reader's printer:
	 * "INF0009:<message>" or "INFxxxx:<reason>".
	 */
	public String printJobs(Printer printer, String reader, String user, String data) {
		return call("", printer.getJobHandlerUrl(), "action", "print", "reader", reader, "user", user,
				"data", data);
	}

	/**
	 * Prints the paid order (ResourceService.orderList); "ERROR" when the server is not reached.
	 */
	public String payPrinting(Printer printer, String reader, String user) {
		StringBuilder order = new StringBuilder();
		for (VJob job : ResourceService.getInstance().orderList) {
			order.append(order.length() == 0 ? "" : ";").append(job.jobId.trim());
		}
		return call("ERROR", printer.getJobHandlerUrl(), "action", "pay", "reader", reader, "user", user,
				"order", order.toString());
	}

	/**
	 * Prints the job of a release code at the reader's printer, answered as printJobs.
	 */
	public String releaseCode(Printer printer, String reader, String code) {
		return call("", printer.getJobHandlerUrl(), "action", "release", "reader", reader, "code", code);
	}

	private static String consoleUrl(String consoleIpPort) {
		return "http://" + consoleIpPort + "/console/cardListener";
	}

	private static String nodeUrl(String host, String name) {
		return "http://" + host.substring(0, host.lastIndexOf(":")) + ":8111/mobileproxy/" + name;
	}

	/**
	 * send, giving fail instead of any failure.
	 */
	private String call(String fail, String url, String... params) {
		try {
			return send(url, params);
		} catch (Exception e) {
			logger.warn(url + " failed : " + e);
			return fail;
		}
	}

	private String send(String url, String... params) throws IOException {
		return new String(readAll(post(url, params).getInputStream()), "UTF-8");
	}

	/**
	 * Posts name/value pairs as a UTF-8 form; an answer other than HTTP 200 throws.
	 */
	private HttpURLConnection post(String url, String... params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(params[i]).append("=")
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode());
		return conn;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/**
	 * Get instance
	 */
	public static synchronized HttpService getInstance() {
		if (instance == null) {
			instance = new HttpService();
		}
		return instance;
	}
}
