/*
 * Stand-in: the one local HTTP endpoint behind which every stand-in for the
 * code's HTTP servers sits. It is set as Java's http.proxyHost/http.proxyPort,
 * so the code's URLs stay as they are and reach this machine; each stand-in
 * registers the host names it serves.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class HttpStandIn {
	private static HttpServer sServer;
	private static final Map<String, HttpHandler> sHosts = new ConcurrentHashMap<String, HttpHandler>();

	private HttpStandIn() {
	}

	/** Starts the endpoint once (port 0: any free port) and points Java's HTTP proxy setting at it. */
	public static synchronized int start(int port) throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			sServer.createContext("/", HttpStandIn::dispatch);
			sServer.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
		}
		return sServer.getAddress().getPort();
	}

	/** Serves the given host name with the handler. */
	public static void route(String host, HttpHandler handler) {
		sHosts.put(host, handler);
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
		}
		HttpHandler handler = host == null ? null : sHosts.get(host.replaceAll(":\\d+$", ""));
		if (handler == null) {
			exchange.sendResponseHeaders(502, -1);
			exchange.close();
			return;
		}
		handler.handle(exchange);
	}
}
