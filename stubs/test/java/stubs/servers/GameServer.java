/*
 * Stand-in for the game's servers (not in this repo), on this machine at the port that
 * assets/settings.properties names. The push server serves the messages it is given:
 * GET /push/messages.json?...&t=T answers those whose lastModified is after T, or 304 when there
 * are none. The payment server answers POST /pay/checkorder (sid=...) with the state it is given
 * for that order. Every request is kept as "METHOD path?query body".
 */
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {

	public static final int PORT = 18765;

	private static GameServer sInstance;

	private final List<String> mPushMessages = new CopyOnWriteArrayList<String>();
	private final Map<String, String> mOrderStates = new ConcurrentHashMap<String, String>();
	private final List<String> mRequests = new CopyOnWriteArrayList<String>();
	private volatile int mPushStatus;

	/**
	 * The one server of this test run, started at the first call and emptied at every call.
	 */
	public static synchronized GameServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new GameServer();
		}
		sInstance.mPushMessages.clear();
		sInstance.mOrderStates.clear();
		sInstance.mRequests.clear();
		sInstance.mPushStatus = 0;
		return sInstance;
	}

	private GameServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/push/messages.json", exchange -> handle(exchange, this::answerMessages));
		server.createContext("/pay/checkorder", exchange -> handle(exchange, this::answerCheckOrder));
		server.start();
	}

	public void addPushMessage(String messageJson) {
		mPushMessages.add(messageJson);
	}

	/**
	 * Makes the push server answer every request with this status (0: serve as usual).
	 */
	public void setPushStatus(int status) {
		mPushStatus = status;
	}

	public void setOrderState(String sid, String orderStateJson) {
		mOrderStates.put(sid, orderStateJson);
	}

	public List<String> requests() {
		return mRequests;
	}

	private interface Answer {
		Object[] answer(Map<String, String> params) throws JSONException;
	}

	private void handle(HttpExchange exchange, Answer answer) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = read(exchange.getRequestBody());
		mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
				+ (query != null ? "?" + query : "") + " " + body);
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		parse(query, params);
		parse(body, params);
		Object[] status;
		try {
			status = answer.answer(params);
		} catch (JSONException e) {
			status = new Object[] { 500, e.toString() };
		}
		byte[] bytes = ((String) status[1]).getBytes("UTF-8");
		int code = (Integer) status[0];
		exchange.sendResponseHeaders(code, code == 304 ? -1 : bytes.length);
		if (code != 304) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}

	private Object[] answerMessages(Map<String, String> params) throws JSONException {
		if (mPushStatus != 0) {
			return new Object[] { mPushStatus, "" };
		}
		long since = Long.parseLong(params.getOrDefault("t", "0"));
		JSONArray result = new JSONArray();
		for (String message : mPushMessages) {
			if (new JSONObject(message).optLong("lastModified") > since) {
				result.put(new JSONObject(message));
			}
		}
		return result.length() == 0 ? new Object[] { 304, "" } : new Object[] { 200, result.toString() };
	}

	private Object[] answerCheckOrder(Map<String, String> params) {
		String state = mOrderStates.get(params.getOrDefault("sid", ""));
		return new Object[] { 200, state != null ? state : "{\"errcode\":0,\"errdesc\":\"no such order\"}" };
	}

	private static void parse(String form, Map<String, String> params) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
