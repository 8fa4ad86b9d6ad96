/*
 * Stand-in for the maker's ad server, not the real one: a loopback HTTP server on the JDK's
 * com.sun.net.httpserver. A GET serves the file of that path from the folder it is given (ad rules,
 * game list, logos, an APK), or answers 404; a POST (a log) is recorded in logs and answered with
 * what was recorded. It listens on a free port of the loopback address; url() tells where.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
	/** The body of each POST, oldest first. */
	public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public AdServer(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = new byte[0];
				int code = 200;
				File file = new File(root, exchange.getRequestURI().getPath());
				if ("POST".equals(exchange.getRequestMethod())) {
					body = exchange.getRequestBody().readAllBytes();
					logs.add(new String(body, StandardCharsets.UTF_8));
				} else if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				} else {
					code = 404;
				}
				exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
	}

	/** The server's address, ending in '/'. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
