package printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * A stand-in for the office print server that the app talks to. It is not the real server and
 * drives no printer: it keeps jobs in memory and computes every answer from the request and from
 * its data file (printserver.properties beside it, or -Dprintserver.data=<file>): users,
 * domains, nodes, printers, card readers, prices and held jobs. On 127.0.0.1 it serves
 *  - the console on 8119: /console/cardListener (action=scanCard, scanCard_notMFP, login,
 *    mfp_direct_print, domains, nodes), /console/mfpModuleManager, /console/jobHandler
 *    (action=print, pay, release);
 *  - each node's mobile proxy (8111): /mobileproxy/printer_list, domain_list, checklicense (always
 *    refused), web_upload, preview, print_range, web_printing, getjobnotify;
 *  - each card reader's MFP login module (8125): /<context>/login and /<context>/logout;
 *  - the printer search: a UDP datagram with "Miteren Mobile Printer" on port 8000 makes it
 *    connect to the sender's TCP port 28131 and write each node's "ip:port".
 * Requests are form posts (or query strings). Run alone: java stubs/printserver/PrintServer.java
 * In tests: PrintServer.start(), PrintServer.heldJobs(user), PrintServer.stop().
 */
public class PrintServer {

	/** Holds {heldJobs, stop} while some copy of this class serves in this JVM (class loaders). */
	private static final String RUNNING = "printserver.running";
	private static final String SEARCH = "Miteren Mobile Printer";

	private static Properties data;
	private static final Map<String, Job> jobs = new LinkedHashMap<>();
	private static final Map<String, String> mfpLogins = new HashMap<>();
	private static final List<HttpServer> servers = new ArrayList<>();
	private static final Random random = new Random();
	private static DatagramSocket search;
	private static Thread searchListener;
	private static int nextId;

	/** An uploaded or held job; options are the form fields of its upload and print. */
	static class Job {
		String id, user, code, name, time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Map<String, String> options = new HashMap<>();
		byte[] file;
		int pages, copies;
		boolean duplex, color, held;
		long expires;

		int selected() {
			return rangePages(options.get("range"), pages);
		}

		int surfaces() {
			return copies * (duplex ? (selected() + 1) / 2 : selected());
		}

		int colorSurfaces() {
			return color ? surfaces() : 0;
		}

		BigDecimal price() {
			return new BigDecimal(data.getProperty("price.mono")).multiply(BigDecimal.valueOf(surfaces() - colorSurfaces()))
					.add(new BigDecimal(data.getProperty("price.color")).multiply(BigDecimal.valueOf(colorSurfaces())))
					.setScale(2, RoundingMode.HALF_UP);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0)
			System.setProperty("printserver.data", args[0]);
		start();
		System.out.println("Print-server stand-in on 127.0.0.1: console 8119, node 8111, MFP module 8125, search UDP 8000");
	}

	/** Starts serving; does nothing when a copy of this class already serves in this JVM. */
	public static synchronized void start() throws IOException {
		if (System.getProperties().containsKey(RUNNING))
			return;
		data = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("printserver.data",
				"stubs/printserver/printserver.properties")))) {
			data.load(in);
		}
		jobs.clear();
		mfpLogins.clear();
		nextId = 2001;
		for (String key : keys("held.")) {
			String[] f = data.getProperty(key).split(";");
			Job job = new Job();
			job.id = key.substring(5);
			job.user = f[0];
			job.name = f[1];
			job.pages = Integer.parseInt(f[2]);
			job.copies = Integer.parseInt(f[3]);
			job.duplex = f[4].equals("2");
			job.color = f[5].equals("color");
			job.held = true;
			jobs.put(job.id, job);
		}
		serve(data.getProperty("console"), "/console/", PrintServer::console);
		for (String node : addresses("node."))
			serve(node, "/mobileproxy/", PrintServer::node);
		for (String module : addresses("reader."))
			serve(module, "/", PrintServer::module);
		try {
			search = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8000));
			searchListener = new Thread(PrintServer::answerSearches, "printserver-search");
			searchListener.setDaemon(true);
			searchListener.start();
		} catch (IOException e) {
			System.err.println("PrintServer: no printer search on UDP 8000: " + e);
		}
		System.getProperties().put(RUNNING, new Object[] {
				(Function<String, List<String>>) who -> held(who, who), (Runnable) PrintServer::shutdown });
	}

	/** Stops whichever copy of this class serves in this JVM. */
	public static void stop() {
		Object[] running = (Object[]) System.getProperties().get(RUNNING);
		if (running != null)
			((Runnable) running[1]).run();
	}

	/** Ids of the jobs held for a user (or under a release code), oldest first. */
	@SuppressWarnings("unchecked")
	public static List<String> heldJobs(String userOrCode) {
		Object[] running = (Object[]) System.getProperties().get(RUNNING);
		return running == null ? new ArrayList<>() : ((Function<String, List<String>>) running[0]).apply(userOrCode);
	}

	/** Held jobs of the user or under the release code. */
	private static synchronized List<String> held(String user, String code) {
		List<String> ids = new ArrayList<>();
		for (Job job : jobs.values())
			if (job.held && (job.user != null && job.user.equals(user) || job.code != null && job.code.equals(code)))
				ids.add(job.id);
		return ids;
	}

	private static void shutdown() {
		for (HttpServer server : servers)
			server.stop(0);
		servers.clear();
		if (search != null) {
			search.close();
			// the port is freed only once the listener has left receive(); a restart binds it again
			try {
				searchListener.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		System.getProperties().remove(RUNNING);
	}

	interface Handler {
		Object answer(String name, Map<String, String> p, HttpExchange ex) throws IOException;
	}

	private static void serve(String address, String path, Handler handler) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(address.split(":")[0],
					Integer.parseInt(address.split(":")[1])), 0);
			server.createContext(path, ex -> reply(ex, handler));
			server.start();
			servers.add(server);
		} catch (IOException e) {
			System.err.println("PrintServer: cannot serve " + address + path + ": " + e);
		}
	}

	/** Distinct ip:port of the nodes ("node.") or of the readers' MFP modules ("reader."). */
	private static Set<String> addresses(String prefix) {
		Set<String> found = new LinkedHashSet<>();
		for (String key : keys(prefix)) {
			String address = prefix.equals("node.") ? data.getProperty(key) : data.getProperty(key).split(";", -1)[1];
			if (!address.isEmpty())
				found.add(address);
		}
		return found;
	}

	/** Data-file keys with a prefix, sorted. */
	private static Set<String> keys(String prefix) {
		Set<String> keys = new TreeSet<>(data.stringPropertyNames());
		keys.removeIf(key -> !key.startsWith(prefix));
		return keys;
	}

	/** A String answer is sent as UTF-8 text, a byte[] as it is, null as 404. */
	private static void reply(HttpExchange ex, Handler handler) throws IOException {
		Object answer;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			synchronized (PrintServer.class) {
				answer = handler.answer(path.substring(path.lastIndexOf('/') + 1), p, ex);
			}
		} catch (RuntimeException e) {
			answer = null;
			e.printStackTrace();
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer
				: String.valueOf(answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		if (answer instanceof String)
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	// ---- console

	private static Object console(String name, Map<String, String> p, HttpExchange ex) {
		String action = p.getOrDefault("action", "");
		String[] reader = reader(p.get("reader"));
		switch (name) {
		case "cardListener":
			if (action.equals("domains"))
				return "OK:" + data.getProperty("domains");
			if (action.equals("nodes"))
				return nodes(p.get("printer"));
			if (action.equals("mfp_direct_print"))
				return reader == null ? "NO" : reader[2];
			if (action.equals("login")) {
				String error = loginError(p.get("user"), p.get("password"), p.get("domain"));
				if (error == null && !p.getOrDefault("reader", "").isEmpty() && reader == null)
					error = "Unknown card reader " + p.get("reader");
				return error != null ? "FAIL:" + error : "OK:<data><user>" + esc(p.get("user")) + "</user><mfp_direct_login>"
						+ (reader == null ? "NO" : reader[2]) + "</mfp_direct_login></data>";
			}
			if (!action.startsWith("scanCard"))
				return null;
			if (reader == null)
				return "INF0003:Unknown card reader " + p.get("reader");
			if (data.getProperty("user." + p.get("user")) == null)
				return "INF0005:Unknown user " + p.get("user");
			StringBuilder list = new StringBuilder();
			for (String id : held(p.get("user"), p.get("user"))) {
				Job job = jobs.get(id);
				list.append("<job><job_id>").append(id).append("</job_id><job_name>").append(esc(job.name))
						.append("</job_name><print_time>").append(job.time).append("</print_time><total_page>")
						.append(job.selected()).append("</total_page><total_surface>").append(job.surfaces())
						.append("</total_surface><color_surface>").append(job.colorSurfaces())
						.append("</color_surface><pay_price>").append(job.price()).append("</pay_price><duplex>")
						.append(job.duplex ? 2 : 1).append("</duplex></job>");
			}
			return list.length() == 0 ? "INF0010:No held job for " + p.get("user")
					: "<?xml version=\"1.0\" encoding=\"utf-8\"?><miteren><job_list>" + list + "</job_list></miteren>";
		case "mfpModuleManager":
			if (reader == null)
				return "INF0003:Unknown card reader " + p.get("reader");
			return reader[1].isEmpty() ? "INF0004:Card reader " + p.get("reader") + " has no MFP login module"
					: "OK:" + reader[1];
		case "jobHandler":
			return jobHandler(action, p, reader);
		default:
			return null;
		}
	}

	/** {printer, MFP module, MFP direct print} of a card reader, or null. */
	private static String[] reader(String id) {
		String value = data.getProperty("reader." + id);
		return value == null ? null : value.split(";", -1);
	}

	/** null when the user, password and domain (post; blank for the first) match, else why not. */
	private static String loginError(String user, String password, String domainPost) {
		String value = data.getProperty("user." + user);
		if (value == null)
			return "Unknown user " + user;
		String[] f = value.split(";");
		if (!f[0].equals(password))
			return "Wrong password for " + user;
		String[] domains = data.getProperty("domains").split(";");
		String post = domainPost == null || domainPost.isEmpty() ? domains[0].split(":")[0] : domainPost;
		for (String entry : domains)
			if (entry.equals(post + ":" + f[1]))
				return null;
		return user + " is not in the domain of post " + post;
	}

	private static String nodes(String printer) {
		String value = data.getProperty("printer." + printer);
		if (value == null)
			return "FAIL:Unknown printer " + printer;
		String[] f = value.split(";", -1);
		StringBuilder xml = new StringBuilder("OK:<?xml version=\"1.0\" encoding=\"utf-8\"?><miteren><cluster_mode>")
				.append(f[0]).append("</cluster_mode><node_list>");
		for (String node : f[1].split(",")) {
			String[] address = data.getProperty("node." + node).split(":");
			xml.append("<node><node_name>").append(node).append("</node_name><node_ip>").append(address[0])
					.append("</node_ip><printer_port>").append(address[1]).append("</printer_port></node>");
		}
		return xml.append("</node_list></miteren>").toString();
	}

	/** Prints ticked jobs (print), a paid order (pay) or a release code's job (release). */
	private static String jobHandler(String action, Map<String, String> p, String[] reader) {
		if (reader == null)
			return "INF0003:Unknown card reader " + p.get("reader");
		List<String> ids = new ArrayList<>();
		if (action.equals("release")) {
			String code = p.getOrDefault("code", "");
			ids = held(null, code);
			if (ids.isEmpty())
				return "INF0014:Unknown release code " + code;
			if (jobs.get(ids.get(0)).expires < new Date().getTime()) {
				jobs.remove(ids.get(0));
				return "INF0014:Release code " + code + " has expired";
			}
		} else if (action.equals("print")) {
			Matcher m = Pattern.compile("<job_id>\\s*(.*?)\\s*</job_id>").matcher(p.getOrDefault("data", ""));
			while (m.find())
				ids.add(m.group(1));
		} else if (action.equals("pay") && !p.getOrDefault("order", "").isEmpty()) {
			ids = Arrays.asList(p.get("order").split(";"));
		}
		if (ids.isEmpty())
			return "INF0010:No job was chosen";
		BigDecimal total = BigDecimal.ZERO.setScale(2);
		for (String id : ids) {
			Job job = jobs.get(id);
			if (job == null || !job.held || !action.equals("release") && !Objects.equals(p.get("user"), job.user))
				return "INF0012:Job " + id + " is not held for " + p.get("user");
			total = total.add(job.price());
		}
		for (String id : ids)
			jobs.remove(id);
		return "INF0009:" + ids.size() + " job(s) printed at " + reader[0]
				+ (action.equals("pay") ? ", " + total + " paid" : "");
	}

	// ---- node

	private static Object node(String name, Map<String, String> p, HttpExchange ex) throws IOException {
		String here = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
		Job job = jobs.get(p.getOrDefault("job_id", ""));
		switch (name) {
		case "printer_list":
			String[] console = data.getProperty("console").split(":");
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><miteren><console_ip>")
					.append(console[0]).append("</console_ip><console_port>").append(console[1]).append("</console_port>");
			for (String key : keys("printer."))
				for (String node : data.getProperty(key).split(";", -1)[1].split(","))
					if (here.equals(data.getProperty("node." + node)))
						xml.append("<printer><printer_name>").append(Base64.getEncoder().encodeToString(
								key.substring(8).getBytes(StandardCharsets.UTF_8))).append("</printer_name></printer>");
			return xml.append("</miteren>").toString();
		case "domain_list":
			return "OK:" + data.getProperty("domains");
		case "checklicense":
			return "FAIL:The print server at " + here + " has no licence for mobile printing";
		case "web_upload":
			return upload(p);
		case "preview":
			int page = number(p.get("page"));
			if (job == null || job.file == null || page < 1 || page > job.pages)
				return null;
			ex.getResponseHeaders().set("Page-Count", String.valueOf(job.pages));
			return isImage(job.file) ? job.file : page(job, page);
		case "print_range":
			if (job == null)
				return result("0012", "No job " + p.get("job_id") + " on this node", "");
			if (rangePages(p.get("range"), job.pages) < 0)
				return result("0013", "Page range " + p.get("range") + " is outside pages 1-" + job.pages, "");
			job.options.put("range", p.get("range"));
			return result("0000", "", "");
		case "web_printing":
			if (job == null || job.held)
				return result("0012", job == null ? "No job " + p.get("job_id") + " on this node"
						: "Job " + job.id + " was already sent", "");
			options(job, p);
			job.held = true;
			return result("0000", "", "");
		case "getjobnotify":
			if (job == null)
				return result("0012", "No job " + p.get("job_id") + " on this node", "");
			if (!job.held)
				return result("0001", "Job " + job.id + " is waiting to be sent", "");
			return result("0000", job.name + ", " + job.copies + " copies, is held "
					+ (job.user != null ? "for " + job.user : "under its release code") + " at the printer", "");
		default:
			return null;
		}
	}

	private static String upload(Map<String, String> p) {
		byte[] file = Base64.getDecoder().decode(p.getOrDefault("file", ""));
		if (file.length == 0)
			return result("0014", "No file was sent", "");
		boolean auth = !"NO".equalsIgnoreCase(p.get("user_auth"));
		String error = auth ? loginError(p.get("user_name"), p.get("password"), p.get("domain")) : null;
		if (error != null)
			return result("0011", error, "");
		Job job = new Job();
		job.file = file;
		job.pages = pageCount(file);
		if (rangePages(p.get("range"), job.pages) < 0)
			return result("0013", "", "");
		job.id = String.valueOf(nextId++);
		job.name = p.getOrDefault("file_name", "upload");
		options(job, p);
		String tags = "<job_id>" + job.id + "</job_id>";
		if (auth) {
			job.user = p.get("user_name");
		} else {
			String code;
			do {
				code = String.format("%06d", random.nextInt(1000000));
			} while (codeTaken(code));
			job.code = code;
			int hours = Integer.parseInt(data.getProperty("release.hours"));
			job.expires = new Date().getTime() + hours * 3600000L;
			tags += "<release_code>" + job.code + "</release_code><expire_time>" + hours + "</expire_time>";
		}
		jobs.put(job.id, job);
		return result("0000", "", tags);
	}

	/** Takes the print options of an upload, or of a print after a preview. */
	private static void options(Job job, Map<String, String> p) {
		job.options.putAll(p);
		job.options.remove("file");
		job.copies = Math.max(1, number(p.get("copies")));
		job.duplex = p.getOrDefault("duplex", "").toLowerCase().contains("duplex");
		job.color = !p.getOrDefault("color", "").toLowerCase().contains("mono");
	}

	private static boolean codeTaken(String code) {
		return jobs.values().stream().anyMatch(job -> code.equals(job.code));
	}

	private static String result(String code, String comment, String tags) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><miteren><result>" + code + "</result>" + tags
				+ (comment.isEmpty() ? "" : "<comment>" + esc(comment) + "</comment>") + "</miteren>";
	}

	/** PDF: its "/Type /Page" objects; picture: 1; else text lines per page.lines. */
	static int pageCount(byte[] file) {
		String text = new String(file, StandardCharsets.ISO_8859_1);
		if (text.startsWith("%PDF")) {
			int pages = 0;
			for (Matcher m = Pattern.compile("/Type\\s*/Page\\b").matcher(text); m.find();)
				pages++;
			return Math.max(1, pages);
		}
		if (isImage(file))
			return 1;
		int lines = Integer.parseInt(data.getProperty("page.lines"));
		return Math.max(1, (int) ((text.lines().count() + lines - 1) / lines));
	}

	/** JPEG, PNG, GIF or BMP, by its first bytes. */
	static boolean isImage(byte[] file) {
		String head = new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1);
		return head.startsWith("\u00ff\u00d8") || head.startsWith("\u0089PNG") || head.startsWith("GIF8")
				|| head.startsWith("BM");
	}

	/** Pages a range like "1-3,5" picks from pages 1..pages (all for a blank range), -1 if outside. */
	static int rangePages(String range, int pages) {
		if (range == null || range.trim().isEmpty())
			return pages;
		int picked = 0;
		for (String part : range.split(",")) {
			String[] ends = part.trim().split("\\s*-\\s*", -1);
			if (ends.length > 2 || !ends[0].matches("\\d+") || !ends[ends.length - 1].matches("\\d+"))
				return -1;
			int from = Integer.parseInt(ends[0]), to = Integer.parseInt(ends[ends.length - 1]);
			if (from < 1 || to < from || to > pages)
				return -1;
			picked += to - from + 1;
		}
		return picked;
	}

	/** Page N of a file that is not a picture, as an A4-shaped PNG: a text's own lines, else the file's name. */
	private static byte[] page(Job job, int n) throws IOException {
		String text = new String(job.file, StandardCharsets.UTF_8);
		int lines = Integer.parseInt(data.getProperty("page.lines"));
		List<String> shown = text.startsWith("%PDF") ? Arrays.asList(job.name, "page " + n + " of " + job.pages)
				: text.lines().skip((long) (n - 1) * lines).limit(lines).collect(Collectors.toList());
		BufferedImage page = new BufferedImage(420, 594, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = page.createGraphics();
		g.setColor(new Color(0xF0F0F0));
		g.fillRect(0, 0, 420, 594);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8));
		for (int i = 0; i < shown.size(); i++)
			g.drawString(shown.get(i), 16, 24 + 9 * i);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(page, "png", png);
		return png.toByteArray();
	}

	private static int number(String text) {
		return text != null && text.matches("\\d{1,9}") ? Integer.parseInt(text) : 0;
	}

	private static String esc(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- MFP login module

	private static Object module(String name, Map<String, String> p, HttpExchange ex) {
		String id = p.get("reader");
		String[] reader = reader(id);
		String here = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
		if (reader == null || !reader[1].equals(here))
			return "FAIL:Card reader " + id + " is not served by this module";
		if (name.equals("login")) {
			Matcher user = Pattern.compile("<user>(.*?)</user>").matcher(p.getOrDefault("data", ""));
			if (!user.find())
				return "FAIL:No user in the login data";
			mfpLogins.put(id, user.group(1));
			return "OK:" + user.group(1) + " is logged in at " + id;
		}
		if (name.equals("logout")) {
			if (!String.valueOf(p.get("user")).equals(mfpLogins.get(id)))
				return "FAIL:" + p.get("user") + " is not logged in at " + id;
			mfpLogins.remove(id);
			return "OK:" + p.get("user") + " is logged out at " + id;
		}
		return null;
	}

	// ---- printer search

	private static void answerSearches() {
		byte[] buffer = new byte[1024];
		while (!search.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				search.receive(packet);
				if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains(SEARCH))
					continue;
				for (String node : addresses("node.")) {
					try (Socket socket = new Socket()) {
						socket.connect(new InetSocketAddress(packet.getAddress(), 28131), 2000);
						socket.getOutputStream().write((node + "\n").getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch (IOException e) {
				if (!search.isClosed())
					System.err.println("PrintServer: search answer failed: " + e);
			}
		}
	}
}
