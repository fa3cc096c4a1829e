// Stand-in for the utilities check server that SignedAppUtils posts the device's JSON to (the real
// one is outside and can't be had): a small HTTP server on 127.0.0.1 in this process.
package com.zalmetix.utilcheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * start() binds a free port on 127.0.0.1 and sets the JVM's http.proxyHost/http.proxyPort to it, so
 * the app's fixed check URL reaches this server unchanged. Every request is answered with the body the
 * run gave through setResponse (an empty body until then) and its "json" form field is kept.
 * stop() closes the server and puts the proxy properties back.
 */
public class CheckServer {

	private final HttpServer mServer;
	private final String mOldProxyHost;
	private final String mOldProxyPort;

	private volatile String mResponse = "";
	private volatile String mLastJson = null;
	private volatile String mLastRequestUri = null;

	private CheckServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Through a proxy the request line carries the full URL of the app's request.
				mLastRequestUri = exchange.getRequestURI().toString();
				mLastJson = getJsonField(readAll(exchange.getRequestBody()));
				byte[] body = mResponse.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mOldProxyHost = System.getProperty("http.proxyHost");
		mOldProxyPort = System.getProperty("http.proxyPort");
	}

	public static CheckServer start() throws IOException {
		CheckServer server = new CheckServer();
		server.mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
		return server;
	}

	public void stop() {
		mServer.stop(0);
		restoreProperty("http.proxyHost", mOldProxyHost);
		restoreProperty("http.proxyPort", mOldProxyPort);
	}

	/**
	 * The body sent back to every later check, e.g. {"addonpackageid":"...","appstore":1}.
	 */
	public void setResponse(String responseBody) {
		mResponse = responseBody;
	}

	/**
	 * The decoded "json" field of the last POST, or null before any.
	 */
	public String getLastJson() {
		return mLastJson;
	}

	/**
	 * The request URI of the last request, the app's full URL when it came through the proxy.
	 */
	public String getLastRequestUri() {
		return mLastRequestUri;
	}

	private static void restoreProperty(String name, String value) {
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static String getJsonField(String form) throws IOException {
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals("json")) {
				return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
			}
		}
		return null;
	}
}
