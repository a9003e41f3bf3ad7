package standin;

import com.sun.net.httpserver.HttpExchange;
import com.yy.sdk.report.entity.ReportProtoc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in: the stats server that ConstDefine.URL names
 * (http://stat.example/data.do?__yafm=pbgzip). Registered on HttpStandIn for
 * stat.example; it takes the POSTed body, un-gzips it, decodes it with the
 * report's own schema (ReportProtoc.ReportData) and keeps what it got, so a
 * run or a test can read the sessions and events back.
 */
public final class StatsStandIn {
	public static final String HOST = "stat.example";

	private static final List<ReportProtoc.ReportData> sReceived = new ArrayList<ReportProtoc.ReportData>();

	private StatsStandIn() {
	}

	/** Starts HttpStandIn (once) and serves stat.example on it. */
	public static void start() throws IOException {
		HttpStandIn.start(0);
		HttpStandIn.route(HOST, StatsStandIn::handle);
	}

	/** The reports received so far, in order. */
	public static List<ReportProtoc.ReportData> received() {
		synchronized (sReceived) {
			return new ArrayList<ReportProtoc.ReportData>(sReceived);
		}
	}

	/** Every event received so far, each with the session it came under. */
	public static List<ReportProtoc.SessionEvents> events() {
		List<ReportProtoc.SessionEvents> events = new ArrayList<ReportProtoc.SessionEvents>();
		for (ReportProtoc.ReportData data : received()) {
			for (ReportProtoc.SessionEvents group : data.getDataList()) {
				for (ReportProtoc.Event event : group.getEventList()) {
					events.add(ReportProtoc.SessionEvents.newBuilder().setSession(group.getSession())
							.addEvent(event).build());
				}
			}
		}
		return events;
	}

	public static void clear() {
		synchronized (sReceived) {
			sReceived.clear();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		if (!"POST".equals(exchange.getRequestMethod()) || !"/data.do".equals(exchange.getRequestURI().getPath())
				|| query == null || !query.contains("__yafm=pbgzip")) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		ReportProtoc.ReportData data;
		try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
			data = ReportProtoc.ReportData.parseFrom(in);
		} catch (IOException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		synchronized (sReceived) {
			sReceived.add(data);
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
