/*
 * Stand-in for the Wei app's back end (the /v1 API the code calls on its api.*.example hosts) and for
 * its image storage (OSS, used through OSSManager). A small in-memory server on the JDK's
 * com.sun.net.httpserver; it keeps its own data and computes every answer from it. The SMS gateway's
 * part is one log line "SMS <uid> <code>" for each code it "sends". Requests for the legacy login-id
 * host app-server.example (RegFragment) are told apart by the X-Forwarded-Host header AppController adds.
 * Services are seeded from stubs/weiserver/services.tsv, the WeChat settings from
 * stubs/weiserver/wechat.json (paths relative to the working directory).
 */
package weiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeiServer implements HttpHandler {
	static final String VALLEY = "0-0";
	/** The legacy host RegFragment asks whether a login id is free. */
	static final String LOGIN_HOST = "app-server.example";
	static final String SEED_DIR = "stubs/weiserver/";
	static final String JSON = "application/json; charset=utf-8";
	static final String[] WORD_TYPES = {"WEI", "LOCATION", "URL", "TEXT", "IMAGE"};
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	static class User {
		String uid, name, gender, ageType, cc, mobile, pic = "";
		boolean verified;
	}

	static class Service {
		String id, name, description, pic, greeting, callback, createdAt;
		boolean requireLocation;
	}

	static class Hist {
		int id, type, senderType, receiverType;
		String sender, receiver, wordType, share, message, createdAt, updatedAt;
		boolean reply, hidden; // hidden: sent while the receiver blocked the sender, never delivered
		Set<String> likes = new HashSet<String>();
	}

	/** An error answer: status and {"error":code}. */
	static class Fail extends RuntimeException {
		final int status;
		Fail(int status, String code) { super(code); this.status = status; }
	}

	static class Reply {
		final int status; final byte[] body; final String type;
		Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
	}

	/** One request: method, path segments after /v1/, query + form params, raw body, session, the app's host. */
	static class Req {
		String method, session, host;
		String[] p;
		byte[] body;
		Map<String, String> params = new HashMap<String, String>();

		String param(String name) { return params.get(name); }
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();   // token -> uid
	private final Map<String, String> codes = new HashMap<String, String>();      // uid -> SMS code
	private final Map<String, String> changes = new HashMap<String, String>();    // new uid -> old uid
	private final Map<String, Set<String>> blocks = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> subs = new HashMap<String, Set<String>>();
	private final Map<String, String> developers = new HashMap<String, String>(); // uid -> password hash
	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private final List<Hist> histories = new ArrayList<Hist>();                   // id = index + 1
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final JsonObject wechat;
	private final PrintStream log;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ExecutorService executor;

	WeiServer(PrintStream log) throws IOException {
		this.log = log;
		String now = now();
		for (String line : Files.readAllLines(Paths.get(SEED_DIR + "services.tsv"), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] c = line.split("\t", -1);
			Service s = new Service();
			s.id = c[0]; s.name = c[1]; s.description = c[2]; s.pic = c[3]; s.greeting = c[4]; s.callback = c[5];
			s.requireLocation = Boolean.parseBoolean(c[6].trim());
			s.createdAt = now;
			services.put(s.id, s);
		}
		wechat = GSON.fromJson(new String(Files.readAllBytes(Paths.get(SEED_DIR + "wechat.json")), StandardCharsets.UTF_8), JsonObject.class);
	}

	public static void main(String[] args) {
		WeiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, System.out);
		System.out.println("WeiServer listening on " + s.baseUrl());
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. SMS lines go to log. */
	public static WeiServer start(int port, PrintStream log) {
		try {
			WeiServer s = new WeiServer(log);
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.http.createContext("/", s);
			s.executor = Executors.newCachedThreadPool();
			s.http.setExecutor(s.executor);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() { return http.getAddress().getPort(); }

	public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- transport

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			r.p = path.startsWith("/v1/") ? path.substring(4).split("/", -1) : new String[0];
			r.body = ex.getRequestBody().readAllBytes();
			String auth = ex.getRequestHeaders().getFirst("X-MGIE-AUTHENTICATION");
			r.session = auth == null ? "" : auth;
			r.host = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
			String query = ex.getRequestURI().getRawQuery();
			// Raw non-ASCII query text arrives as ISO-8859-1 chars; turn it back into UTF-8.
			if (query != null) parseForm(new String(query.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), r.params);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (!r.method.equals("PUT") && type != null && type.contains("x-www-form-urlencoded")) parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			synchronized (this) {
				reply = route(r);
			}
		} catch (Fail f) {
			reply = json(f.status, map("error", f.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = json(500, map("error", "ERROR.SERVER"));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(reply.status, reply.body.length > 0 ? reply.body.length : -1);
		OutputStream os = ex.getResponseBody();
		os.write(reply.body);
		os.close();
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static Reply json(int status, Object o) {
		return new Reply(status, GSON.toJson(o).getBytes(StandardCharsets.UTF_8), JSON);
	}

	static Reply ok(Object o) { return json(200, o); }

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** True when the method matches and the segments after /v1/ match the pattern ("*" = any). */
	static boolean is(Req r, String method, String... pat) {
		if (!r.method.equals(method) || r.p.length != pat.length) return false;
		for (int i = 0; i < pat.length; i++)
			if (!pat[i].equals("*") && !pat[i].equals(r.p[i])) return false;
		return true;
	}

	private Reply route(Req r) {
		String[] p = r.p;
		if (is(r, "POST", "users")) return register(r);
		if (is(r, "GET", "users", "*") && LOGIN_HOST.equals(r.host)) return loginId(p[1]);
		if (is(r, "GET", "users", "*")) return getUser(p[1]);
		if (is(r, "POST", "users", "*")) return updateProfile(r, p[1]);
		if (is(r, "POST", "users", "*", "change-to", "*")) return changeTo(p[1], p[3]);
		if (is(r, "GET", "users", "*", "check-active")) { auth(r, p[1]); return ok(map()); }
		if (is(r, "POST", "users", "*", "confirm")) return confirm(r, p[1]);
		if (is(r, "POST", "users", "*", "sms")) return resendCode(p[1]);
		if (is(r, "POST", "users", "*", "friends")) return friends(r, p[1]);
		if (is(r, "POST", "users", "*", "blocks", "*")) return block(r, p[1], p[3], true);
		if (is(r, "DELETE", "users", "*", "blocks", "*")) return block(r, p[1], p[3], false);
		if (is(r, "POST", "users", "*", "say", "wei", "to", "*")) return sayWei(r, p[1], p[5]);
		if (is(r, "POST", "users", "*", "service", "wei", "to", "*")) return serviceWei(r, p[1], p[5]);
		if (is(r, "GET", "users", VALLEY, "histories")) return valley(r);
		if (is(r, "GET", "users", "*", "histories")) return histories(r, p[1]);
		if (is(r, "GET", "users", "*", "histories", "*")) { auth(r, p[1]); return ok(histJson(visible(p[1], p[3]), p[1])); }
		if (is(r, "POST", "users", "*", "histories", "*", "likes")) return like(r, p[1], p[3], true);
		if (is(r, "DELETE", "users", "*", "histories", "*", "likes")) return like(r, p[1], p[3], false);
		if (is(r, "GET", "users", "*", "services")) return directory(r, p[1]);
		if (is(r, "GET", "users", "*", "subscribed")) return subscribed(r, p[1]);
		if (is(r, "GET", "services")) return serviceByName(r);
		if (is(r, "POST", "services", "*", "subscribe")) return subscribe(r, p[1], true);
		if (is(r, "POST", "services", "*", "unsubscribe")) return subscribe(r, p[1], false);
		if (is(r, "POST", "developers", "*")) return developer(r, p[1]);
		if (is(r, "POST", "developers", "*", "session")) return developerSignIn(r, p[1]);
		if (is(r, "GET", "apps", "wechat")) {
			if (!sessions.containsKey(r.session)) throw new Fail(401, "ERROR.SESSION.INVALID");
			return ok(wechat);
		}
		if (is(r, "PUT", "images")) return putImage(r);
		if (is(r, "GET", "images", "*")) return getImage(p[1]);
		throw new Fail(404, "ERROR.NOT_FOUND");
	}

	// ---------------------------------------------------------------- helpers on the data

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	/** Digits only, one trunk zero dropped: the form the uid and mobile_number use. */
	static String mobile(String s) {
		String d = digits(s);
		return d.startsWith("0") ? d.substring(1) : d;
	}

	static String or(String a, String b) {
		return a != null ? a : b != null ? b : "";
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	/** The session must be the one active session of uid. */
	private void auth(Req r, String uid) {
		if (r.session.isEmpty() || !uid.equals(sessions.get(r.session))) throw new Fail(401, "ERROR.SESSION.INVALID");
	}

	private User user(String uid) {
		User u = users.get(uid);
		if (u == null) throw new Fail(404, "ERROR.USER.NOT_FOUND");
		return u;
	}

	private Service service(String sid) {
		Service s = services.get(sid);
		if (s == null) throw new Fail(404, "ERROR.SERVICE.NOT_FOUND");
		return s;
	}

	private static Set<String> set(Map<String, Set<String>> m, String key) {
		Set<String> s = m.get(key);
		if (s == null) m.put(key, s = new HashSet<String>());
		return s;
	}

	/** Replaces every session of uid by a new one: one device, one session. */
	private String newSession(String uid) {
		sessions.values().removeAll(Collections.singleton(uid));
		String t = token();
		sessions.put(t, uid);
		return t;
	}

	private void sendCode(String uid) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(uid, code);
		log.println("SMS " + uid + " " + code);
		log.flush();
	}

	static Map<String, Object> userMap(String uid, String name, String gender, String ageType, String cc, String mobile,
			boolean verified, String pic) {
		return map("user_id", uid, "name", name, "gender", gender, "age_type", ageType, "mobile_country_code", cc,
				"mobile_number", mobile, "is_verified", verified, "profile_pic", pic);
	}

	static Map<String, Object> userJson(User u) {
		return userMap(u.uid, u.name, u.gender, u.ageType, u.cc, u.mobile, u.verified, u.pic);
	}

	/** A user, or a service (the Valley too) shaped as a user, for sender_object / receiver_object. */
	private Map<String, Object> party(String id) {
		User u = users.get(id);
		if (u != null) return userJson(u);
		Service s = services.get(id);
		return userMap(id, s != null ? s.name : id, "", "", "", "", true, s != null ? s.pic : "");
	}

	private Map<String, Object> serviceJson(Service s, String uid) {
		return map("id", s.id, "service_id", s.id, "service_name", s.name, "description", s.description,
				"profile_pic", s.pic, "greeting_url", s.greeting, "callback_url", s.callback, "user_id", s.id,
				"created_at", s.createdAt, "updated_at", s.createdAt, "is_approved", true, "is_enabled", true,
				"is_subscribed", set(subs, uid).contains(s.id), "require_location", s.requireLocation);
	}

	private Map<String, Object> histJson(Hist h, String viewer) {
		Service svc = h.senderType != 0 ? services.get(h.sender) : null;
		return map("id", h.id, "sender_id", h.sender, "receiver_id", h.receiver, "word_type", h.wordType,
				"message_type", h.type, "share_content", h.share, "message", h.message, "is_reply", h.reply,
				"is_like", h.likes.contains(viewer), "like_count", h.likes.size(), "receiver_type", h.receiverType,
				"sender_type", h.senderType, "created_at", h.createdAt, "updated_at", h.updatedAt,
				"sender_object", party(h.sender), "sender_service", svc == null ? null : serviceJson(svc, viewer));
	}

	/** Stores a wei; its type comes from the one content param given: image, location, url or message. */
	private Hist addHist(String sender, int senderType, String receiver, int receiverType, Req r, boolean reply) {
		Hist h = new Hist();
		String image = r.param("image"), location = r.param("location"), url = r.param("url"), msg = r.param("message");
		h.type = image != null ? 4 : location != null ? 1 : url != null ? 2 : msg != null ? 3 : 0;
		h.share = or(image != null ? image : location != null ? location : url, "");
		h.message = or(msg, h.type == 1 || h.type == 2 ? h.share : "");
		h.wordType = WORD_TYPES[h.type];
		h.id = histories.size() + 1;
		h.sender = sender; h.senderType = senderType;
		h.receiver = receiver; h.receiverType = receiverType;
		h.reply = reply;
		h.createdAt = h.updatedAt = now();
		histories.add(h);
		return h;
	}

	/** A history uid may see: sent by uid, or delivered to uid, or posted to the Valley. */
	private Hist visible(String uid, String hid) {
		int id;
		try {
			id = Integer.parseInt(hid);
		} catch (NumberFormatException e) {
			id = 0;
		}
		Hist h = id >= 1 && id <= histories.size() ? histories.get(id - 1) : null;
		if (h == null || !(h.sender.equals(uid) || !h.hidden && (h.receiver.equals(uid) || h.receiver.equals(VALLEY))))
			throw new Fail(404, "ERROR.HISTORY.NOT_FOUND");
		return h;
	}

	// ---------------------------------------------------------------- users (register, number change, confirm, sms, profile, friends, blocks)

	/** Registers this device for the phone number; a new session replaces the user's old one. */
	private Reply register(Req r) {
		String cc = digits(r.param("mobileCountryCode")), mobile = mobile(r.param("mobileNumber"));
		if (cc.isEmpty() || mobile.isEmpty() || r.param("name") == null) throw new Fail(400, "ERROR.PARAM.MISSING");
		String uid = cc + "-" + mobile;
		User u = users.get(uid);
		if (u == null) {
			u = new User();
			u.uid = uid; u.cc = cc; u.mobile = mobile;
			users.put(uid, u);
		}
		u.name = r.param("name");
		u.gender = or(r.param("gender"), u.gender);
		u.ageType = or(r.param("ageType"), u.ageType);
		u.verified = false; // until the SMS code of this registration is confirmed
		String session = newSession(uid);
		sendCode(uid);
		return ok(map("device", map("session", session), "user", userJson(u)));
	}

	/** A pending move of uid to the number cc-mobile; done when the new uid's code is confirmed. */
	private Reply changeTo(String uid, String target) {
		User u = user(uid);
		int dash = target.indexOf('-');
		String cc = digits(dash < 0 ? "" : target.substring(0, dash)), mobile = mobile(target.substring(dash + 1));
		if (cc.isEmpty() || mobile.isEmpty()) throw new Fail(400, "ERROR.PARAM.MISSING");
		String newUid = cc + "-" + mobile;
		if (users.containsKey(newUid)) throw new Fail(409, "ERROR.USER.EXISTS");
		changes.put(newUid, uid);
		String session = newSession(newUid);
		sendCode(newUid);
		return ok(map("device", map("session", session), "user", userMap(newUid, u.name, u.gender, u.ageType, cc, mobile, false, u.pic)));
	}

	private Reply confirm(Req r, String uid) {
		auth(r, uid);
		String code = codes.get(uid);
		if (code == null || !code.equals(r.param("code"))) throw new Fail(400, "ERROR.CODE.INVALID");
		codes.remove(uid);
		String old = changes.remove(uid);
		if (old != null) rename(old, uid);
		User u = user(uid);
		u.verified = true;
		return ok(map("user", userJson(u)));
	}

	private Reply resendCode(String uid) {
		if (!users.containsKey(uid) && !changes.containsKey(uid)) throw new Fail(404, "ERROR.USER.NOT_FOUND");
		sendCode(uid);
		return ok(map());
	}

	/** Moves a user to a new uid everywhere; the old number's session ends. */
	private void rename(String old, String uid) {
		if (users.containsKey(uid)) throw new Fail(409, "ERROR.USER.EXISTS");
		User u = users.remove(old);
		u.uid = uid;
		u.cc = uid.substring(0, uid.indexOf('-'));
		u.mobile = uid.substring(uid.indexOf('-') + 1);
		users.put(uid, u);
		for (Hist h : histories) {
			if (h.sender.equals(old)) h.sender = uid;
			if (h.receiver.equals(old)) h.receiver = uid;
			if (h.likes.remove(old)) h.likes.add(uid);
		}
		for (Set<String> s : blocks.values())
			if (s.remove(old)) s.add(uid);
		if (blocks.containsKey(old)) blocks.put(uid, blocks.remove(old));
		if (subs.containsKey(old)) subs.put(uid, subs.remove(old));
		if (developers.containsKey(old)) developers.put(uid, developers.remove(old));
		sessions.values().removeAll(Collections.singleton(old));
	}

	/** The user, the number of weis sent and the top three receivers of them. */
	private Reply getUser(String uid) {
		User u = user(uid);
		final Map<String, List<Hist>> byReceiver = new LinkedHashMap<String, List<Hist>>();
		int count = 0;
		for (Hist h : histories) {
			if (!h.sender.equals(uid)) continue;
			count++;
			if (!byReceiver.containsKey(h.receiver)) byReceiver.put(h.receiver, new ArrayList<Hist>());
			byReceiver.get(h.receiver).add(h);
		}
		List<String> order = new ArrayList<String>(byReceiver.keySet());
		Collections.sort(order, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return byReceiver.get(b).size() - byReceiver.get(a).size();
			}
		});
		Map<String, Object> ranks = new LinkedHashMap<String, Object>();
		for (int i = 0; i < Math.min(3, order.size()); i++) {
			List<Hist> list = byReceiver.get(order.get(i));
			Hist first = list.get(0), last = list.get(list.size() - 1);
			ranks.put("" + (i + 1), map("id", i + 1, "sender_id", uid, "receiver_id", order.get(i), "word_type", last.wordType,
					"push_count", list.size(), "created_at", first.createdAt, "updated_at", last.updatedAt,
					"receiver_object", party(order.get(i))));
		}
		List<Object> counts = new ArrayList<Object>();
		counts.add(map("push_count", count));
		return ok(map("user", userJson(u), "counts", counts, "ranks", ranks));
	}

	/** The legacy login-id check: a taken id gives its user as JSON, a free one a plain-text 200. */
	private Reply loginId(String id) {
		User u = users.get(id);
		if (u != null) return ok(map("user", userJson(u)));
		return new Reply(200, "available".getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	private Reply updateProfile(Req r, String uid) {
		auth(r, uid);
		User u = user(uid);
		u.name = or(r.param("name"), u.name);
		u.gender = or(r.param("gender"), u.gender);
		u.ageType = or(r.param("ageType"), u.ageType);
		u.pic = or(r.param("profilePic"), u.pic);
		return ok(map("user", userJson(u)));
	}

	/** The users among the comma-joined numbers n (cc + mobile, with or without a trunk zero). */
	private Reply friends(Req r, String uid) {
		auth(r, uid);
		Set<String> numbers = new HashSet<String>();
		for (String n : or(r.param("n"), "").split(",")) numbers.add(digits(n));
		List<Object> found = new ArrayList<Object>();
		for (User u : users.values())
			if (!u.uid.equals(uid) && (numbers.contains(u.cc + u.mobile) || numbers.contains(u.cc + "0" + u.mobile)))
				found.add(userJson(u));
		return ok(map("users", found));
	}

	/** Blocks (POST) or unblocks (DELETE) target for uid. */
	private Reply block(Req r, String uid, String target, boolean on) {
		auth(r, uid);
		if (on) set(blocks, uid).add(target);
		else set(blocks, uid).remove(target);
		return ok(map());
	}

	// ---------------------------------------------------------------- weis and histories

	/** A wei to a user, the Valley or a service; a wei to someone who blocked the sender is never delivered. */
	private Reply sayWei(Req r, String uid, String receiver) {
		auth(r, uid);
		int receiverType;
		if (users.containsKey(receiver)) receiverType = 0;
		else if (services.containsKey(receiver)) receiverType = 1;
		else throw new Fail(404, "ERROR.USER.NOT_FOUND");
		Hist h = addHist(uid, 0, receiver, receiverType, r, "true".equals(r.param("isReply")));
		h.hidden = set(blocks, receiver).contains(uid);
		return ok(map("history_id", h.id));
	}

	/** A wei to a service; the service answers by sending the same content back (its description for an empty wei). */
	private Reply serviceWei(Req r, String uid, String sid) {
		auth(r, uid);
		Service s = service(sid);
		if (s.requireLocation && r.param("location") == null) throw new Fail(400, "ERROR.LOCATION.REQUIRED");
		Hist h = addHist(uid, 0, sid, 1, r, false);
		Hist answer = addHist(sid, 1, uid, 0, r, true);
		if (answer.type == 0) {
			answer.type = 3;
			answer.wordType = WORD_TYPES[3];
			answer.message = s.description;
		}
		return ok(map("history_id", h.id));
	}

	/** Weis delivered to uid after lastMsgId, newest first. */
	private Reply histories(Req r, String uid) {
		auth(r, uid);
		int last;
		try {
			last = Integer.parseInt(or(r.param("lastMsgId"), "0"));
		} catch (NumberFormatException e) {
			last = 0;
		}
		List<Object> out = new ArrayList<Object>();
		for (int i = histories.size() - 1; i >= 0 && histories.get(i).id > last; i--) {
			Hist h = histories.get(i);
			if (h.receiver.equals(uid) && !h.hidden) out.add(histJson(h, uid));
		}
		return ok(map("histories", out));
	}

	/** The Valley feed, the newest (up to 10) photos sent to 0-0 after xTo, oldest first. Open to all. */
	private Reply valley(Req r) {
		int after;
		try {
			after = Integer.parseInt(or(r.param("xTo"), "0"));
		} catch (NumberFormatException e) {
			after = 0;
		}
		List<Object> out = new ArrayList<Object>();
		for (int i = histories.size() - 1; i >= 0 && out.size() < 10 && histories.get(i).id > after; i--) {
			Hist h = histories.get(i);
			if (h.receiver.equals(VALLEY) && h.type == 4 && !h.hidden) out.add(0, histJson(h, ""));
		}
		return ok(map("histories", out));
	}

	/** Likes (POST) or unlikes (DELETE) a history uid may see. */
	private Reply like(Req r, String uid, String hid, boolean on) {
		auth(r, uid);
		Hist h = visible(uid, hid);
		if (on) h.likes.add(uid);
		else h.likes.remove(uid);
		return ok(histJson(h, uid));
	}

	// ---------------------------------------------------------------- services, developers, images

	/** The service directory (the built-in Valley left out), keyword filter, 1-based pages. */
	private Reply directory(Req r, String uid) {
		auth(r, uid);
		String keyword = or(r.param("keyword"), "").toLowerCase();
		int page = Math.max(1, intParam(r, "page", 1)), size = Math.max(1, intParam(r, "pageSize", 6));
		List<Service> match = new ArrayList<Service>();
		for (Service s : services.values())
			if (!s.id.equals(VALLEY) && (s.name.toLowerCase().contains(keyword) || s.description.toLowerCase().contains(keyword)))
				match.add(s);
		List<Object> out = new ArrayList<Object>();
		for (int i = (page - 1) * size; i < Math.min(match.size(), page * size); i++) out.add(serviceJson(match.get(i), uid));
		return ok(map("services", out, "page", page));
	}

	static int intParam(Req r, String name, int def) {
		try {
			return Integer.parseInt(r.param(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The services uid has subscribed to. */
	private Reply subscribed(Req r, String uid) {
		auth(r, uid);
		List<Object> out = new ArrayList<Object>();
		for (Service s : services.values())
			if (set(subs, uid).contains(s.id)) out.add(serviceJson(s, uid));
		return ok(map("services", out));
	}

	/** A service by its name (any case) or id. */
	private Reply serviceByName(Req r) {
		String uid = or(r.param("uid"), "");
		auth(r, uid);
		String name = or(r.param("serviceName"), "").trim();
		for (Service s : services.values())
			if (s.name.equalsIgnoreCase(name) || s.id.equals(name)) return ok(map("service", serviceJson(s, uid)));
		throw new Fail(404, "ERROR.SERVICE.NOT_FOUND");
	}

	/** Subscribes uid to the service, or unsubscribes it. */
	private Reply subscribe(Req r, String sid, boolean on) {
		String uid = or(r.param("uid"), "");
		auth(r, uid);
		service(sid);
		if (on) set(subs, uid).add(sid);
		else set(subs, uid).remove(sid);
		return ok(map());
	}

	/** Sets the developer password (kept as a salted SHA-256). */
	private Reply developer(Req r, String uid) {
		auth(r, uid);
		String pw = r.param("password");
		if (pw == null || pw.isEmpty()) throw new Fail(400, "ERROR.PARAM.MISSING");
		developers.put(uid, hash(uid, pw));
		return ok(map());
	}

	/** The developer console's sign-in: the password set through POST /v1/developers/{uid}. */
	private Reply developerSignIn(Req r, String uid) {
		String pw = or(r.param("password"), "");
		if (!developers.containsKey(uid) || !developers.get(uid).equals(hash(uid, pw))) throw new Fail(401, "ERROR.PASSWORD.INVALID");
		return ok(map());
	}

	static String hash(String uid, String pw) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((uid + ":" + pw).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Reply putImage(Req r) {
		if (r.body.length == 0) throw new Fail(400, "ERROR.IMAGE.EMPTY");
		String id = token();
		images.put(id, r.body);
		return ok(map("id", id));
	}

	/** The stored bytes (the same for ?logo=1), typed from their first bytes. */
	private Reply getImage(String id) {
		byte[] b = images.get(id);
		if (b == null) throw new Fail(404, "ERROR.IMAGE.NOT_FOUND");
		String type = "application/octet-stream";
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') type = "image/png";
		else if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) type = "image/jpeg";
		else if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') type = "image/gif";
		return new Reply(200, b, type);
	}
}
