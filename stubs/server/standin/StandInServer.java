/*
 * Stand-in for the app maker's company server, which can't be had. It answers the calls the app
 * makes (see Api), in memory, seeded from stubs/server/seed.json (read from the working
 * directory, the project root). It serves HTTPS on 127.0.0.1 port 443 with the self-signed
 * certificate in stubs/server/standin.p12 (its names are those of stubs/hosts, which points the
 * app's host names here; the tests' JVM trusts that file). Bodies travel the way the app's
 * BCDesEncrypt expects: DES/ECB/PKCS5Padding over UTF-8 JSON text, Base64 without line breaks.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final String SEED_FILE = "stubs/server/seed.json";
	/** Key and self-signed certificate of the server (PKCS12, password KEY_STORE_PASSWORD). */
	static final String KEY_STORE = "stubs/server/standin.p12";
	static final String KEY_STORE_PASSWORD = "standin";
	static final String TIME = "yyyy-MM-dd'T'HH:mm:ssZ";
	/** Guards data, the sessions and the id counter. */
	static final Object LOCK = new Object();
	/** System property holding the stop action of the copy of this class that holds the port. */
	private static final String OWNER = "standin.server.owner";

	private static final byte[] KEY = "sw0rd#13".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static HttpsServer server;
	private static volatile JSONObject data;
	private static int seq;

	/**
	 * Seeds the data and starts listening; later calls do nothing. A copy of this class in another
	 * class loader (e.g. another Robolectric sandbox) that holds the port is stopped first.
	 */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		reset();
		Object owner = System.getProperties().get(OWNER);
		if (owner instanceof Runnable) {
			((Runnable) owner).run();
		}
		try {
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server cannot listen on 127.0.0.1:443", e);
		}
		server.createContext("/", StandInServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		System.getProperties().put(OWNER, (Runnable) StandInServer::stop);
	}

	/** TLS with the key and certificate of KEY_STORE. */
	private static SSLContext tls() throws Exception {
		char[] password = KEY_STORE_PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	private static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			((ExecutorService) server.getExecutor()).shutdown();
			server = null;
		}
	}

	/** Re-reads all data from the seed file and drops every session. */
	public static synchronized void reset() {
		synchronized (LOCK) {
			data = seed();
			sessions.clear();
			seq = 1000;
		}
	}

	/** The live in-memory data (lists named as in seed.json), for test assertions. */
	public static JSONObject data() {
		return data;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server listening on https://127.0.0.1:443 (data from " + SEED_FILE + ")");
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- transport

	private static void handle(HttpExchange ex) throws IOException {
		String text;
		try {
			String method = ex.getRequestMethod();
			JSONObject params = "POST".equals(method) ? body(ex) : query(ex.getRequestURI().getRawQuery());
			synchronized (LOCK) {
				Object reply = Api.call(method, ex.getRequestURI().getRawPath(), params, ex);
				text = reply == null ? null
						: JSON.toJSONString(reply, SerializerFeature.DisableCircularReferenceDetect);
			}
		} catch (Api.Fail f) {
			text = error(f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			text = error("服务器错误: " + e);
		}
		if (text == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] out = encrypt(text).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static JSONObject body(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (text.isEmpty()) {
			return new JSONObject();
		}
		try {
			return JSON.parseObject(decrypt(text), Feature.OrderedField);
		} catch (Exception e) {
			throw new Api.Fail("请求无法解析");
		}
	}

	/** GET parameters arrive URL-encoded (UTF-8). */
	private static JSONObject query(String q) {
		JSONObject p = new JSONObject(true);
		if (q != null) {
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return p;
	}

	private static String error(String message) {
		return JSON.toJSONString(obj("error", message));
	}

	static String encrypt(String text) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String text) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return cipher;
	}

	// ---------------------------------------------------------------- sessions

	static String openSession(String userid) {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		String sid = String.format("%032x", new java.math.BigInteger(1, b));
		sessions.put(sid, userid);
		return sid;
	}

	static void closeSession(String sid) {
		sessions.remove(sid);
	}

	/** The user of the request's _session_id cookie, or null. */
	static JSONObject sessionUser(String sid) {
		String userid = sid == null ? null : sessions.get(sid);
		return userid == null ? null : find("users", userid);
	}

	static String sessionId(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("_session_id")) {
					return kv[1];
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- seed

	private static JSONObject seed() {
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + Paths.get(SEED_FILE).toAbsolutePath(), e);
		}
		JSONObject d = JSON.parseObject(text, Feature.OrderedField);
		d.remove("_comment");
		resolveTimes(d);
		for (Object o : d.getJSONArray("shop_orders")) {
			JSONObject order = (JSONObject) o;
			order.put("price", number(Api.total(order)));
			for (String k : new String[] { "v_rate", "v_desc", "v_userid", "v_time" }) {
				order.putIfAbsent(k, "");
			}
		}
		data = d;
		for (Object o : d.getJSONArray("hd_orders")) {
			Api.settle((JSONObject) o);
		}
		return d;
	}

	/** Replaces every {days_ago, hour, minute} / {months_ago, day, hour, minute} value by a time. */
	private static void resolveTimes(Object node) {
		if (node instanceof JSONArray) {
			for (Object o : (JSONArray) node) {
				resolveTimes(o);
			}
		} else if (node instanceof JSONObject) {
			for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
				Object v = e.getValue();
				if (v instanceof JSONObject && (((JSONObject) v).containsKey("days_ago") || ((JSONObject) v).containsKey("months_ago"))) {
					JSONObject t = (JSONObject) v;
					Calendar c = Calendar.getInstance();
					if (t.containsKey("months_ago")) {
						c.set(Calendar.DAY_OF_MONTH, 1);
						c.add(Calendar.MONTH, -t.getIntValue("months_ago"));
						c.set(Calendar.DAY_OF_MONTH, t.containsKey("day") ? t.getIntValue("day") : 1);
					}
					c.add(Calendar.DAY_OF_MONTH, -t.getIntValue("days_ago"));
					c.set(Calendar.HOUR_OF_DAY, t.getIntValue("hour"));
					c.set(Calendar.MINUTE, t.getIntValue("minute"));
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					e.setValue(fmt(c.getTimeInMillis()));
				} else {
					resolveTimes(v);
				}
			}
		}
	}

	// ---------------------------------------------------------------- data helpers

	static JSONArray all(String key) {
		return data.getJSONArray(key);
	}

	/** The items of a list that belong to the user's company. */
	static List<JSONObject> mine(String key, JSONObject user) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : all(key)) {
			if (user.getString("cid").equals(((JSONObject) o).getString("cid"))) {
				out.add((JSONObject) o);
			}
		}
		return out;
	}

	static JSONObject find(String key, String id) {
		for (Object o : all(key)) {
			if (((JSONObject) o).getString("_id").equals(id)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	static String newId(String prefix) {
		return prefix + (++seq);
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static String text(Object v) {
		return v == null ? "" : v.toString();
	}

	static String digits(Object v) {
		return text(v).replaceAll("[^0-9]", "");
	}

	static double dbl(Object v) {
		try {
			return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(text(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A money or count value as a JSON number: an integer when whole, else 2 decimals. */
	static Number number(Object v) {
		BigDecimal d = BigDecimal.valueOf(dbl(v)).setScale(2, RoundingMode.HALF_UP);
		return d.signum() == 0 || d.stripTrailingZeros().scale() <= 0 ? (Number) d.longValue() : d.stripTrailingZeros();
	}

	// ---------------------------------------------------------------- times

	static String fmt(long ms) {
		return new SimpleDateFormat(TIME).format(ms);
	}

	static String now() {
		return fmt(System.currentTimeMillis());
	}

	/** Milliseconds of a time in the server format; 0 when it does not parse. */
	static long ms(String t) {
		try {
			return t == null ? 0 : new SimpleDateFormat(TIME).parse(t).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** Parses a time the app sent, trying the given patterns; "" when none fits. */
	static String parseTime(Object v, String... patterns) {
		for (String p : patterns) {
			try {
				return fmt(new SimpleDateFormat(p, Locale.US).parse(text(v)).getTime());
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return "";
	}

	/** Start of the day daysAgo days before today. */
	static long dayStart(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		return midnight(c.getTimeInMillis());
	}

	static long midnight(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Start of the month monthsAgo months before this one. */
	static long monthStart(int monthsAgo) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dayStart(0));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -monthsAgo);
		return c.getTimeInMillis();
	}

	/** The app's time_ago codes: 1 = today, 4 = the last 7 days, 3 = the last 30 days, else all. */
	static long since(JSONObject p) {
		String t = p.getString("time_ago");
		if ("1".equals(t)) {
			return dayStart(0);
		} else if ("4".equals(t)) {
			return dayStart(6);
		} else if ("3".equals(t)) {
			return dayStart(29);
		}
		return Long.MIN_VALUE;
	}
}
