// Stand-in for the utilities check server that SignedAppUtils posts the device's JSON to (the real
// one is outside and can't be had): a small HTTPS server on 127.0.0.1 in this process, reached through
// a small proxy beside it that tunnels the app's CONNECT to it.
package com.zalmetix.utilcheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * start() binds an HTTPS server and a proxy on free ports of 127.0.0.1 and sets the JVM's
 * https.proxyHost/https.proxyPort to the proxy, so the app's fixed check URL reaches this server
 * unchanged: the proxy answers the CONNECT and pipes the TLS bytes both ways to the server. The
 * server's certificate, for util.vendor.example, is made with the JDK's keytool once per JVM, and
 * start() sets HttpsURLConnection's default socket factory to one that trusts that certificate alone.
 * Every request is answered with the body the run gave through setResponse (an empty body until then)
 * and its "json" form field is kept. stop() closes the server and the proxy and puts the proxy
 * properties and the socket factory back.
 */
public class CheckServer {

	private static final String HOST = "util.vendor.example";
	private static final String PASSWORD = "checkserver";
	private static File sKeyStore = null;

	private final HttpsServer mServer;
	private final ServerSocket mProxy;
	private final List<Socket> mSockets = new ArrayList<Socket>();
	private final SSLSocketFactory mSocketFactory;
	private final SSLSocketFactory mOldSocketFactory;
	private final String mOldProxyHost;
	private final String mOldProxyPort;

	private volatile String mResponse = "";
	private volatile String mLastJson = null;
	private volatile String mLastRequestUri = null;

	private CheckServer() throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStore());
		keys.load(in, PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD.toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keyManagers.getKeyManagers(), null, null);

		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry(HOST, keys.getCertificate("check"));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trustManagers.getTrustManagers(), null);
		mSocketFactory = clientContext.getSocketFactory();

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Inside the tunnel the request line has only the path; the Host header names the host.
				mLastRequestUri = "https://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
				mLastJson = getJsonField(readAll(exchange.getRequestBody()));
				byte[] body = mResponse.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mProxy = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		mOldSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		mOldProxyHost = System.getProperty("https.proxyHost");
		mOldProxyPort = System.getProperty("https.proxyPort");
	}

	public static CheckServer start() throws IOException {
		CheckServer server;
		try {
			server = new CheckServer();
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.mServer.start();
		Thread proxy = new Thread() {
			@Override
			public void run() {
				server.serveProxy();
			}
		};
		proxy.setDaemon(true);
		proxy.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.mSocketFactory);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.mProxy.getLocalPort()));
		return server;
	}

	public void stop() {
		close(mProxy);
		synchronized (mSockets) {
			for (Socket socket : mSockets) {
				close(socket);
			}
		}
		mServer.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(mOldSocketFactory);
		restoreProperty("https.proxyHost", mOldProxyHost);
		restoreProperty("https.proxyPort", mOldProxyPort);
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
	 * The app's full URL of the last request, from its Host header and request URI.
	 */
	public String getLastRequestUri() {
		return mLastRequestUri;
	}

	/**
	 * Answers each CONNECT and pipes the tunnel's bytes to the HTTPS server and back.
	 */
	private void serveProxy() {
		while (true) {
			Socket client;
			try {
				client = mProxy.accept();
			} catch (IOException e) {
				return;
			}
			keep(client);
			try {
				if (!readHead(client.getInputStream()).startsWith("CONNECT ")) {
					close(client);
					continue;
				}
				Socket server = keep(new Socket(InetAddress.getByName("127.0.0.1"), mServer.getAddress().getPort()));
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				pipe(client, server);
				pipe(server, client);
			} catch (IOException e) {
				close(client);
			}
		}
	}

	private Socket keep(Socket socket) {
		synchronized (mSockets) {
			mSockets.add(socket);
		}
		return socket;
	}

	private static void pipe(final Socket from, final Socket to) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				int read;
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						out.flush();
					}
				} catch (IOException e) {
					// either side closed
				}
				close(from);
				close(to);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The proxy request's lines, read up to the blank line that ends them.
	 */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int last = 0;
		int read;
		while ((read = in.read()) != -1) {
			bytes.write(read);
			last = (last << 8) | read;
			if (last == 0x0d0a0d0a) {
				break;
			}
		}
		return bytes.toString("US-ASCII");
	}

	/**
	 * A PKCS12 key store in a temporary file with a new key pair for util.vendor.example, made once.
	 */
	private static synchronized File keyStore() throws IOException {
		if (sKeyStore == null) {
			File dir = Files.createTempDirectory("checkserver").toFile();
			File file = new File(dir, "check.p12");
			dir.deleteOnExit();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "check", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + HOST,
					"-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", file.getPath(),
					"-storepass", PASSWORD).redirectErrorStream(true).start();
			String output = readAll(keytool.getInputStream());
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool: " + output);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			sKeyStore = file;
		}
		return sKeyStore;
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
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
