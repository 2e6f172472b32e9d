// Stand-in for the game's update server (the version XML and the APK it names): serves given
// bytes by path on 127.0.0.1, and points the JVM's HTTP proxy at itself so that the code's
// fixed URLs reach it.
package org.syvirex.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		// Unlike the real network, plain-HTTP requests to outside hosts anywhere in this JVM come
		// here; HTTPS is not redirected.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void serve(String path, byte[] body) {
		files.put(path, body);
	}

	public void stop() {
		server.stop(0);
	}
}
