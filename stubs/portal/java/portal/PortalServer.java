/*
 * Stand-in of the portal server: the HTTP API at index.php?m=app&c=call&a=... that the app calls,
 * with its content read from stubs/portal/data.json and its files served from stubs/portal/files/.
 * What users do (accounts, comments, favourites, likes, subscriptions, posts) is kept in memory.
 */
package portal;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.*;

public class PortalServer {
	static final Path DIR = Paths.get(System.getProperty("portal.dir", "stubs/portal"));
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	final HttpServer http;
	final JsonObject d;
	final Map<String, byte[]> uploads = new HashMap<>();
	int seq = 100;

	PortalServer(int port) throws IOException {
		d = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static PortalServer start(int port) {
		try {
			return new PortalServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/index.php";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	synchronized void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "text/html; charset=utf-8";
		byte[] out = new byte[0];
		try {
			String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
			host = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
			Object r = null;
			if (path.startsWith("/files/")) {
				String name = path.substring(7);
				out = uploads.get(name);
				if (out == null && name.matches("[\\w-]+\\.\\w+") && Files.exists(DIR.resolve("files").resolve(name)))
					out = Files.readAllBytes(DIR.resolve("files").resolve(name));
				type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".apk")
						? "application/vnd.android.package-archive" : name.endsWith(".mp4") ? "video/mp4" : type;
				r = out;
			} else if (path.equals("/index.php") || path.equals("/")) {
				Map<String, String> p = new HashMap<>();
				Map<String, byte[]> f = new HashMap<>();
				form(x.getRequestURI().getRawQuery(), p);
				byte[] body = x.getRequestBody().readAllBytes();
				String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
				if (ct.startsWith("multipart/")) multipart(body, ct, p, f);
				else if (ct.contains("urlencoded")) form(new String(body, UTF_8), p);
				r = route(p, f);
			}
			if (r == null) {
				code = 404;
				out = new byte[0];
			} else if (r instanceof JsonElement) {
				type = "application/json; charset=utf-8";
				out = GSON.toJson(abs((JsonElement) r, host)).getBytes(UTF_8);
			} else if (!(r instanceof byte[])) out = r.toString().getBytes(UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = new byte[0];
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		if (out.length > 0) x.getResponseBody().write(out);
		x.close();
	}

	/** The answer to one call: a JsonElement, a plain text, or null (404). */
	Object route(Map<String, String> p, Map<String, byte[]> f) {
		String a = p.getOrDefault("a", ""), act = p.getOrDefault("action", ""), id = p.get("id"), uid = p.get("userid");
		String now = "" + System.currentTimeMillis() / 1000;
		int pg = Math.max(1, num(p.get("page")));
		JsonObject u = find("users", "userid", uid);
		if ("content".equals(p.get("m"))) { // the article pages named by the items' url
			JsonObject o = find(a.equals("lifeshow") ? "life" : "news", "id", id);
			return o == null ? null : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + s(o, "title")
					+ "</title></head><body><h1>" + s(o, "title") + "</h1>" + s(o, "content") + "</body></html>";
		}
		if (!"app".equals(p.get("m")) || !"call".equals(p.get("c"))) return null;
		switch (a) {
		case "appad": case "appdy":
			return d.getAsJsonObject(a).has(id) ? d.getAsJsonObject(a).get(id) : new JsonArray();
		case "category":
			return arr(rows("categories").filter(eq("parentid", p.get("catid"))));
		case "lists": case "lifelists": {
			List<String> cats = new ArrayList<>(Arrays.asList(p.getOrDefault("catid", "").split(",")));
			rows("categories").filter(o -> cats.contains(s(o, "parentid"))).forEach(o -> cats.addAll(Arrays.asList(s(o, "arrchildid").split(","))));
			String q = p.getOrDefault("q", "");
			return page(rows(a.equals("lists") ? "news" : "life").filter(o -> cats.contains(s(o, "catid")) && s(o, "title").contains(q))
					.map(o -> pick(withUrl(o, a), "id", "catid", "title", "description", "thumb", "author", "updatetime", "url")), pg);
		}
		case "show": case "lifeshow": {
			JsonObject o = find(a.equals("show") ? "news" : "life", "id", id), post = find("posts", "id", id);
			if (o == null && post != null && s(post, "status").equals("99")) { // an approved post reads as an item
				o = pick(post, "id", "catid", "title", "description", "thumb", "content", "pictureurls");
				o.addProperty("updatetime", s(post, "inputtime"));
			}
			if (o == null && a.equals("show") && (o = find("topicitems", "id", id)) != null) return pick(o, "title", "updatetime", "content"); // a topic page kept as a favourite
			return o == null ? null : withUrl(o, a);
		}
		case "add_comment":
			if (u == null || blank(p.get("commentid")) || blank(p.get("content"))) return "-1";
			d.getAsJsonArray("comments").add(obj("commentid", p.get("commentid"), "userid", uid, "content", p.get("content"), "creat_at", now));
			return "1";
		case "comment": {
			String k = p.containsKey("commentid") ? "commentid" : "userid";
			return page(newest("comments").filter(eq(k, p.get(k))).map(c -> {
				JsonObject w = find("users", "userid", s(c, "userid")), r = pick(c, "commentid", "content", "creat_at");
				r.addProperty("username", w == null ? "" : s(w, "username"));
				r.addProperty("avatar", w == null ? "" : s(w, "avatar"));
				return r;
			}), pg);
		}
		case "registerapp": {
			String n = p.getOrDefault("username", "").trim(), pw = p.getOrDefault("password", "");
			if (!n.matches("[\\w\\u4e00-\\u9fa5]{2,20}")) return "-6";
			if (d.getAsJsonArray("banned").contains(new JsonPrimitive(n.toLowerCase()))) return "-4";
			if (find("users", "username", n) != null) return "-1";
			if (pw.length() < 6 || pw.length() > 20) return "-8";
			JsonObject w = newUser(n, pw, blank(p.get("nickname")) ? n : p.get("nickname"), p.getOrDefault("intro", ""), "", "", "");
			if (f.containsKey("file")) w.addProperty("avatar", save(f.get("file"), p.get("file")));
			return s(w, "userid");
		}
		case "loginapp": {
			JsonObject w = find("users", "username", p.get("username"));
			return w == null ? "-1" : s(w, "password").isEmpty() || !s(w, "password").equals(p.get("password")) ? "-2" : login(w);
		}
		case "loginnewapp": {
			String from = p.getOrDefault("from", ""), cid = p.getOrDefault("connectid", ""), n = p.getOrDefault("username", "");
			JsonObject w = rows("users").filter(eq("from", from).and(eq("connectid", cid))).findFirst().orElse(null);
			if (w == null) w = newUser(blank(n) || find("users", "username", n) != null ? from + "_" + cid : n, "", n, "",
					p.getOrDefault("headurl", ""), from, cid);
			return login(w);
		}
		case "account_manage_info_app":
			if (u == null) return "-1";
			if (p.containsKey("nickname")) u.addProperty("nickname", p.get("nickname"));
			if (p.containsKey("info[intro]")) u.addProperty("intro", p.get("info[intro]"));
			if (f.containsKey("file")) u.addProperty("avatar", save(f.get("file"), p.get("file")));
			return login(u);
		case "account_manage_password":
			if (u == null || blank(p.get("info[newpassword]"))) return "-1";
			if (!s(u, "password").equals(p.get("info[password]"))) return "-2";
			u.addProperty("password", p.get("info[newpassword]"));
			return "1";
		case "favorite":
			if (u == null) return act.equals("list") ? new JsonArray() : "0";
			if (act.equals("add")) {
				String fid = p.getOrDefault("fid", "");
				if (!fid.matches("(content|yp)_(\\d+|null)-\\d+-1")) return "0";
				if (rows("favorites").anyMatch(eq("userid", uid).and(eq("fid", fid)))) return "-1";
				d.getAsJsonArray("favorites").add(obj("id", "" + ++seq, "userid", uid, "fid", fid, "title", p.getOrDefault("title", ""),
						"url", p.getOrDefault("url", ""), "adddate", now));
				return "1";
			}
			if (act.equals("list")) return page(newest("favorites").filter(eq("userid", uid)).map(o -> {
				JsonObject r = pick(o, "id", "fid", "title"), it = item(s(o, "fid"));
				r.addProperty("description", it == null ? "" : s(it, "description"));
				r.addProperty("thumb", it == null ? "" : s(it, "thumb"));
				return r;
			}), pg);
			if (act.equals("delete")) {
				List<String> ids = Arrays.asList(p.getOrDefault("ids", "").split(","));
				return d.getAsJsonArray("favorites").asList().removeIf(o -> s((JsonObject) o, "userid").equals(uid)
						&& ids.contains(s((JsonObject) o, "id"))) ? "1" : "-1";
			}
			return null;
		case "mood": {
			String k = p.getOrDefault("moodid", "");
			JsonObject likes = d.getAsJsonObject("likes");
			if (act.equals("add") && !k.isEmpty()) likes.addProperty(k, num(s(likes, k)) + 1);
			return act.equals("add") ? (k.isEmpty() ? "-1" : "1") : act.equals("show") ? "" + num(s(likes, k)) : null;
		}
		case "appsubscribe": {
			String imei = p.getOrDefault("imei", ""), sid = p.getOrDefault("sid", "");
			if (act.equals("add")) {
				if (!sid.matches("_|\\d+(_\\d+)*")) return "-1";
				d.getAsJsonObject("subscriptions").addProperty(imei, sid.equals("_") ? "" : sid);
				return "1";
			}
			return act.equals("list") ? arr(Stream.of(obj("subscribe", s(d.getAsJsonObject("subscriptions"), imei)))) : null;
		}
		case "special":
			return arr(rows("topics").filter(o -> !"1".equals(p.get("elite")) || s(o, "elite").equals("1"))
					.map(o -> pick(o, "id", "title", "thumb", "description")));
		case "speciallist":
			return arr(rows("topicitems").filter(eq("specialid", p.get("specialid")))
					.map(o -> pick(o, "id", "title", "thumb", "description", "isdata", "curl")));
		case "specialshow": {
			JsonObject o = find("topicitems", "id", id);
			return o == null ? null : pick(o, "title", "updatetime", "content");
		}
		case "content":
			if (act.equals("add")) {
				if (u == null || blank(p.get("info[title]")) || blank(p.get("info[catid]"))) return "-1";
				JsonArray pics = new JsonArray();
				f.keySet().stream().filter(k -> k.matches("pictureurls\\d+")).sorted(Comparator.comparingInt(k -> num(k.substring(11))))
						.forEach(k -> pics.add(obj("url", save(f.get(k), p.get(k)))));
				String text = p.getOrDefault("info[content]", "");
				JsonObject o = obj("id", "" + ++seq, "userid", uid, "catid", p.get("info[catid]"), "title", p.get("info[title]"),
						"description", text.length() > 60 ? text.substring(0, 60) : text, "content", text,
						"thumb", pics.isEmpty() ? "" : s(pics.get(0).getAsJsonObject(), "url"), "status", "1", "inputtime", now);
				o.add("pictureurls", pics);
				d.getAsJsonArray("posts").add(o);
				return "2";
			}
			return act.equals("list") ? page(newest("posts").filter(eq("userid", uid))
					.map(o -> pick(o, "id", "catid", "title", "description", "thumb", "status")), pg) : null;
		case "app_install":
			d.getAsJsonArray("installs").add(obj("version", p.getOrDefault("version", ""), "imei", p.getOrDefault("imei", ""), "time", now));
			return "1";
		case "appsetting":
			return arr(Stream.of(d.getAsJsonObject("setting")));
		case "appversion":
			return arr(Stream.of(d.getAsJsonObject("version")));
		default:
			return null;
		}
	}

	JsonObject newUser(String name, String pw, String nick, String intro, String headurl, String from, String cid) {
		JsonObject w = obj("userid", "" + ++seq, "username", name, "password", pw, "nickname", nick, "intro", intro,
				"headurl", headurl, "avatar", "", "from", from, "connectid", cid);
		d.getAsJsonArray("users").add(w);
		return w;
	}

	JsonObject login(JsonObject w) {
		JsonObject r = obj("success", "true");
		r.add("userinfo", pick(w, "userid", "username", "nickname", "intro", "headurl"));
		r.addProperty("avatar", s(w, "avatar"));
		return r;
	}

	/** The news or life item a favourite or comment key ("content_C-I-1" / "yp_C-I-1") names. */
	JsonObject item(String key) {
		String[] k = key.split("[_-]");
		return k.length < 3 ? null : find(k[0].equals("yp") ? "life" : "news", "id", k[2]);
	}

	JsonObject withUrl(JsonObject o, String a) {
		JsonObject r = o.deepCopy();
		r.addProperty("url", "/index.php?m=content&c=index&a=" + (a.startsWith("life") ? "lifeshow" : "show") + "&catid="
				+ s(o, "catid") + "&id=" + s(o, "id"));
		return r;
	}

	String save(byte[] b, String filename) {
		String name = "up" + ++seq + (filename != null && filename.matches(".*\\.\\w+") ? filename.replaceAll(".*(\\.\\w+)$", "$1") : ".jpg");
		uploads.put(name, b);
		return "/files/" + name;
	}

	Stream<JsonObject> rows(String name) {
		return d.getAsJsonArray(name).asList().stream().map(JsonElement::getAsJsonObject);
	}

	Stream<JsonObject> newest(String name) {
		List<JsonObject> l = rows(name).collect(Collectors.toList());
		Collections.reverse(l);
		return l.stream();
	}

	JsonObject find(String name, String key, String value) {
		return rows(name).filter(eq(key, value)).findFirst().orElse(null);
	}

	static Predicate<JsonObject> eq(String key, String value) {
		return o -> value != null && value.equals(s(o, key));
	}

	// The app asks for the next page once more than 10 rows show and takes fewer than 10 as the last.
	static final int PAGE = 11;

	static JsonArray page(Stream<JsonObject> s, int page) {
		return arr(s.skip((page - 1) * (long) PAGE).limit(PAGE));
	}

	static JsonArray arr(Stream<JsonObject> s) {
		JsonArray r = new JsonArray();
		s.forEach(r::add);
		return r;
	}

	static JsonObject obj(String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
		return o;
	}

	static JsonObject pick(JsonObject o, String... keys) {
		JsonObject r = new JsonObject();
		for (String k : keys) if (o.has(k)) r.add(k, o.get(k));
		return r;
	}

	static String s(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static boolean blank(String v) {
		return v == null || v.trim().isEmpty();
	}

	static int num(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** A copy in which every text naming a served address ("/...") is made absolute on the asked host. */
	static JsonElement abs(JsonElement e, String host) {
		if (e.isJsonArray()) {
			JsonArray r = new JsonArray();
			e.getAsJsonArray().forEach(c -> r.add(abs(c, host)));
			return r;
		}
		if (e.isJsonObject()) {
			JsonObject r = new JsonObject();
			e.getAsJsonObject().entrySet().forEach(en -> r.add(en.getKey(), abs(en.getValue(), host)));
			return r;
		}
		return e.isJsonPrimitive() && e.getAsString().startsWith("/") ? new JsonPrimitive(host + e.getAsString()) : e;
	}

	static void form(String q, Map<String, String> p) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	/** Text parts go to p; file parts to f, with their file name in p. */
	static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> f) {
		String sep = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Pattern name = Pattern.compile("(?<![\\w])name=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(sep))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher n = name.matcher(h < 0 ? "" : part.substring(0, h)), fn = file.matcher(h < 0 ? "" : part.substring(0, h));
			if (!n.find()) continue;
			String v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (fn.find()) {
				if (v.isEmpty()) continue;
				f.put(n.group(1), v.getBytes(ISO_8859_1));
				p.put(n.group(1), fn.group(1));
			} else p.put(n.group(1), new String(v.getBytes(ISO_8859_1), UTF_8));
		}
	}
}
