/*
 * Exercises SdkServerProxyImp's guestCreate, guestLogin, guestRetrieve and yyLogin requests
 * against a local HTTP server, turning each callback into a result the test can wait on. The call
 * helper hands one request a fresh callback, then polls until onResult has filled in the code and
 * data. HttpStandIn.route swaps the handler for the gamesdk host, either to inspect the transport
 * or to return broken answers. The teardown restarts GameSdkServerStandIn so the next test finds
 * the normal server again.
 */
package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpsExchange;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.SdkResponse;
import com.yy.gamesdk.data.YYUserInfo;
import com.yy.gamesdk.utils.DES3;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameSdkServerStandIn;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class SdkServerProxyImpTest {
	private final SdkServerProxyImp proxy = SdkServerProxyImp.getInstance();

	/**
	 * Filled in on whichever thread runs the callback and polled from the test thread. done is
	 * volatile and written last, so code and data are visible once it reads true.
	 */
	static final class Answer<T> {
		volatile boolean done;
		int code;
		T data;
	}

	private static <T> Answer<T> call(Consumer<ISdkServerCallback<T>> request) {
		final Answer<T> answer = new Answer<T>();
		request.accept(new ISdkServerCallback<T>() {
			@Override
			public void onResult(int code, String msg, T data) {
				answer.code = code;
				answer.data = data;
				answer.done = true;
			}
		});
		// Blocks until the callback has run; a request that never calls back keeps the test
		// waiting here.
		StandInRun.until(() -> answer.done);
		return answer;
	}

	@Before
	public void setUp() throws Exception {
		StandInRun.start();
	}

	@After
	public void tearDown() throws Exception {
		GameSdkServerStandIn.start();
	}

	@Test
	public void aDeviceThatHasAGuestGetsTheSameGuestBack() {
		// A per-run device id stops this guest from meeting one made by an earlier run.
		String device = "device-" + System.nanoTime();
		Answer<GuestInfo> created = call(cb -> proxy.guestCreate("1001", device, cb));
		assertEquals(1, created.code);
		Answer<GuestInfo> again = call(cb -> proxy.guestCreate("1001", device, cb));
		// -16 marks the repeat while the guest data is still returned, so both answers can be
		// compared field by field.
		assertEquals(-16, again.code);
		assertEquals(created.data.userId, again.data.userId);
		assertEquals(created.data.pwd, again.data.pwd);
	}

	@Test
	public void aGuestIsCreatedAndLogsInOverTls() throws Exception {
		GameSdkServerStandIn server = GameSdkServerStandIn.start();
		List<Boolean> tls = new CopyOnWriteArrayList<Boolean>();
		HttpStandIn.route("gamesdk.example", exchange -> {
			// Records, per exchange, whether it came over TLS before passing it to the server's
			// normal handler.
			tls.add(exchange instanceof HttpsExchange);
			server.handle(exchange);
		});
		GuestInfo guest = SdkServerProxyImpTest.<GuestInfo>call(cb -> proxy.guestCreate("1001", "device-" + System.nanoTime(), cb)).data;
		assertEquals(1, SdkServerProxyImpTest.<SdkResponse>call(cb -> proxy.guestLogin(guest.userId, guest.pwd, "1001", cb)).code);
		// Exactly two exchanges, create and login, both over TLS.
		assertEquals(Arrays.asList(true, true), tls);
	}

	@Test
	public void serverErrorUndecryptableAnswerAndNoAnswerEndInCodeZero() throws Exception {
		HttpStandIn.route("gamesdk.example", exchange -> {
			// Status 500 with length -1 sends no body at all.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		assertEquals(0, SdkServerProxyImpTest.<SdkResponse>call(cb -> proxy.guestLogin("1", "p", "1001", cb)).code);

		HttpStandIn.route("gamesdk.example", exchange -> {
			// A plain, unencrypted JSON body cannot be decrypted, which both guest calls report as
			// code 0, the same as a server error.
			byte[] plain = "{\"sta\":1}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, plain.length);
			exchange.getResponseBody().write(plain);
			exchange.close();
		});
		assertEquals(0, SdkServerProxyImpTest.<GuestInfo>call(cb -> proxy.guestCreate("1001", "device-b", cb)).code);
		assertEquals(0, SdkServerProxyImpTest.<GuestInfo>call(cb -> proxy.guestRetrieve("1", "code", cb)).code);

		// Closing without any headers drops the connection; the callback still runs, with code 0
		// and null data.
		HttpStandIn.route("gamesdk.example", exchange -> exchange.close());
		Answer<SdkResponse> dropped = call(cb -> proxy.yyLogin("1001", "udb-token", cb));
		assertEquals(0, dropped.code);
		assertNull(dropped.data);
	}

	@Test
	public void yyLoginKeepsAUserIdBeyondTheIntRange() throws Exception {
		// 5000000001 is above Integer.MAX_VALUE (2147483647), so it survives only if parsed as a
		// long. The body is DES3-encrypted the way the proxy reads real answers.
		byte[] answer = DES3.encryptThreeDESECB("{\"sta\":1,\"data\":{\"sid\":\"s\",\"time\":\"1\",\"udbid\":5000000001,"
				+ "\"yyuid\":5000000001}}").getBytes("UTF-8");
		HttpStandIn.route("gamesdk.example", exchange -> {
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		Answer<SdkResponse> login = call(cb -> proxy.yyLogin("1001", "udb-token", cb));
		assertEquals(5000000001L, ((YYUserInfo) login.data.userInfo).yyuid);
	}
}
