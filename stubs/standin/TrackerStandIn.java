package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the ad install tracker (api.tracker.example) to which
 * com.yy.sdk.report.handler.AdviewTracker posts its install report, on
 * HttpStandIn. It accepts each POST to /lorlator/install.do and keeps its
 * query parameters (token, imei, androidid, mac) for a run to read back.
 */
public final class TrackerStandIn {
	public static final String HOST = "api.tracker.example";

	private static final List<Map<String, String>> sReports = new ArrayList<Map<String, String>>();

	private TrackerStandIn() {
	}

	/** Starts HttpStandIn (once) and serves api.tracker.example on it. */
	public static void start() throws IOException {
		HttpStandIn.start(0);
		HttpStandIn.route(HOST, TrackerStandIn::handle);
	}

	/** The install reports received so far, each its parameters, in order. */
	public static List<Map<String, String>> reports() {
		synchronized (sReports) {
			return new ArrayList<Map<String, String>>(sReports);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (!"POST".equals(exchange.getRequestMethod())
				|| !"/lorlator/install.do".equals(exchange.getRequestURI().getPath()) || query == null) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		Map<String, String> report = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			report.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		synchronized (sReports) {
			sReports.add(report);
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
