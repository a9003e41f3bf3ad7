package standin;

import com.sun.net.httpserver.HttpExchange;
import com.yy.yymeet.external.RequestService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in: the third-party login server (thirdlogin.example, HTTPS behind
 * standin.HttpStandIn). /open/otplogin.do takes a token that the other app's
 * stand-in (com.yy.yymeet.external.RequestService) handed out, once, and answers
 * rcode 1 with the passport that app is signed in with and the sign-in gateway's
 * account info for it (UdbGatewayStandIn.accountInfo); the error rcodes are
 * E_UdbOtpCode's: -10001 no token, -20303 an unknown or used token, -10015 no
 * account signed in.
 */
public final class ThirdLoginStandIn {
	private static final Set<String> sUsed = ConcurrentHashMap.newKeySet();

	private ThirdLoginStandIn() {
	}

	/** Starts the HTTP endpoint if needed and serves thirdlogin.example. */
	public static void start() throws IOException {
		HttpStandIn.start(0);
		HttpStandIn.route("thirdlogin.example", ThirdLoginStandIn::otpLogin);
	}

	private static void otpLogin(HttpExchange exchange) throws IOException {
		if (!"/open/otplogin.do".equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String token = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("tokenid=")) {
				token = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
			}
		}
		String passport = RequestService.account;
		JSONObject answer = new JSONObject();
		try {
			if (token == null || token.isEmpty()) {
				answer.put("rcode", -10001);
			} else if (!RequestService.TOKENS.contains(token) || !sUsed.add(token)) {
				answer.put("rcode", -20303);
			} else if (passport == null) {
				answer.put("rcode", -10015);
			} else {
				answer.put("rcode", 1).put("username", passport).put("accountinfo", UdbGatewayStandIn.accountInfo(passport));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
