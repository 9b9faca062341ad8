/*
 * Stand-in for the app's server (not available): one HTTP server on 127.0.0.1 that keeps users,
 * tokens, linked social accounts, uploads and events. Every POST is a multipart form (action_data
 * JSON, an optional file, koe_token) dispatched on action_data's "action"; answers are
 * {"success":true,"data":{...}} or {"success":false,"error":{"code":..,"message":..}}, plus
 * "meta":{"koe_token":..} with a fresh token when the given one is not the user's. It also serves
 * the Twitter sign-in page: GET .../twitter/signin?callback=URL answers 302 to URL with a fresh
 * access token pair, and each user's picture (its picture_url, GET .../picture/ID): a plain
 * placeholder PNG of one colour, its hue taken from the user's id.
 */
package com.meldatia.host;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	public static class User {
		public final String id;
		public String name;
		public boolean anon;
		/** the tokens given out since the last login; a stale token adds one, a logout clears them */
		public final Set<String> tokens = new HashSet<>();
		/** network -> social identity (network:token[:secret]) */
		public final Map<String, String> socials = new HashMap<>();
		public final Map<String, String> permissions = new HashMap<>();

		User(String id, String name, boolean anon) {
			this.id = id;
			this.name = name;
			this.anon = anon;
		}
	}

	public static class Upload {
		public String userId;
		public byte[] picture;
		public JSONObject metadata;
	}

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final Map<String, User> users = new LinkedHashMap<>();
	/** social identity -> user id */
	private final Map<String, String> links = new HashMap<>();
	private final Map<String, Upload> uploads = new LinkedHashMap<>();
	private final List<String> events = new ArrayList<>();
	private String lastUserAgent;
	private int errorCode;
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** While not 0, every POST answers HTTP 500 with this error code. */
	public synchronized void setErrorCode(int code) {
		errorCode = code;
	}

	public synchronized Map<String, User> users() {
		return new LinkedHashMap<>(users);
	}

	public synchronized Map<String, Upload> uploads() {
		return new LinkedHashMap<>(uploads);
	}

	public synchronized List<String> events() {
		return new ArrayList<>(events);
	}

	public synchronized String lastUserAgent() {
		return lastUserAgent;
	}

	/** Signs in with a social account as the app would, e.g. to link it to some other user first. */
	public synchronized User socialLogin(String network, String token, String secret) {
		return login(network, identity(network, token, secret), null, null);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		try {
			if (ex.getRequestMethod().equals("GET")) {
				String path = ex.getRequestURI().getPath();
				if (path.startsWith("/picture/") && users.containsKey(path.substring(9))) {
					ex.getResponseHeaders().set("Content-Type", "image/png");
					respond(ex, 200, picture(users.get(path.substring(9))));
					return;
				}
				String query = ex.getRequestURI().getRawQuery();
				if (!ex.getRequestURI().getPath().endsWith("/twitter/signin") || query == null
						|| !query.startsWith("callback=")) {
					respond(ex, 404, new byte[0]);
					return;
				}
				String callback = URLDecoder.decode(query.substring(9), "UTF-8");
				ex.getResponseHeaders().set("Location", callback + "?access_token=" + newToken()
						+ "&access_token_secret=" + newToken());
				respond(ex, 302, new byte[0]);
				return;
			}
			Map<String, byte[]> parts = parts(ex);
			JSONObject request = new JSONObject(new String(parts.get("action_data"), StandardCharsets.UTF_8));
			byte[] token = parts.get("koe_token");
			lastUserAgent = ex.getRequestHeaders().getFirst("User-Agent");
			JSONObject answer;
			if (errorCode != 0) {
				status = 500;
				answer = error(errorCode, "server error");
			} else {
				answer = answer(request, token == null ? null : new String(token, StandardCharsets.UTF_8), parts.get("file"));
			}
			respond(ex, status, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			respond(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(JSONObject request, String token, byte[] file) throws JSONException {
		String action = request.getString("action");
		String network = request.optString("network");
		if (action.equals("send_events")) {
			JSONArray list = request.getJSONArray("events");
			for (int i = 0; i < list.length(); i++)
				events.add(list.getString(i));
			return ok(null);
		}
		if (action.equals("register_login")) {
			if (network.equals("anon")) {
				User user = new User(String.valueOf(users.size() + 1), null, true);
				user.name = "user" + user.id;
				users.put(user.id, user);
				return ok(userData(user, newToken(user)));
			}
			if (!network.equals("facebook") && !network.equals("twitter"))
				return error(104, "unknown network");
			User current = users.get(request.optString("user_id"));
			if (current != null && !(current.anon && current.tokens.contains(token)))
				current = null;
			String identity = identity(network, request.optString("token"), request.optString("token_secret", null));
			User user = login(network, identity, request.optString("permissions"), current);
			return ok(userData(user, newToken(user)));
		}
		User user = users.get(request.optString("user_id"));
		if (user == null)
			return error(101, "unknown user");
		if (!user.tokens.contains(token))
			return error(102, "koe_token expired").put("meta", new JSONObject().put("koe_token", newToken(user)));
		switch (action) {
		case "add_soc":
			String identity = identity(network, request.optString("token"), request.optString("token_secret", null));
			String owner = links.get(identity);
			if (owner != null && !owner.equals(user.id))
				return error(110, "social account linked to another user");
			link(user, network, identity, request.optString("permissions"));
			return ok(userData(user, token));
		case "logout":
			user.tokens.clear();
			return ok(null);
		case "user_upload_picture":
			if (file == null)
				return error(105, "no picture");
			upload(request.getString("upload_hash"), user).picture = file;
			return ok(null);
		case "user_upload_picture_metadata":
			upload(request.getString("upload_hash"), user).metadata = request;
			return ok(null);
		default:
			return error(100, "unknown action");
		}
	}

	/** The user linked to the identity, else the given anonymous user, else a new one; older tokens end. */
	private User login(String network, String identity, String permissions, User current) {
		User user = users.get(links.get(identity));
		if (user == null)
			user = current;
		if (user == null) {
			user = new User(String.valueOf(users.size() + 1), displayName(network, identity), false);
			users.put(user.id, user);
		}
		user.tokens.clear();
		link(user, network, identity, permissions);
		return user;
	}

	private void link(User user, String network, String identity, String permissions) {
		links.remove(user.socials.get(network));
		user.socials.put(network, identity);
		user.permissions.put(network, permissions);
		links.put(identity, user.id);
		user.anon = false;
	}

	private Upload upload(String hash, User user) {
		Upload upload = uploads.computeIfAbsent(hash, h -> new Upload());
		upload.userId = user.id;
		return upload;
	}

	private JSONObject userData(User user, String token) throws JSONException {
		int pictures = 0;
		for (Upload upload : uploads.values())
			if (user.id.equals(upload.userId))
				pictures++;
		JSONObject data = new JSONObject().put("user_id", user.id).put("user_name", user.name)
				.put("koe_token", token).put("num_of_pics", String.valueOf(pictures))
				.put("picture_url", url() + "picture/" + user.id);
		for (String network : user.socials.keySet())
			data.put(network + "_display_name", displayName(network, user.socials.get(network)));
		return data;
	}

	/** The user's picture: 48 px of a hue of its own. */
	private static byte[] picture(User user) {
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.HSVToColor(new float[] {Math.floorMod(user.id.hashCode() * 47, 360), 0.6f, 0.8f}));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String identity(String network, String token, String secret) {
		return network + ":" + token + (secret == null ? "" : ":" + secret);
	}

	private static String displayName(String network, String identity) {
		return network + "_" + Integer.toHexString(identity.hashCode());
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String newToken(User user) {
		String token = newToken();
		user.tokens.add(token);
		return token;
	}

	private static JSONObject ok(JSONObject data) throws JSONException {
		return new JSONObject().put("success", true).put("data", data == null ? new JSONObject() : data);
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("success", false)
				.put("error", new JSONObject().put("code", code).put("message", message));
	}

	/** The parts of a multipart/form-data body by name; bytes kept as sent. */
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.replaceAll(".*boundary=([^;]+).*", "$1");
		String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part.substring(0, Math.max(end, 0)));
			if (end >= 0 && name.find())
				parts.put(name.group(1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
		}
		return parts;
	}

	private static void respond(HttpExchange ex, int status, byte[] body) throws IOException {
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
