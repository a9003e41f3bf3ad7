package com.yy.gamesdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.yy.android.udbopensdk.OpenUdbSdk;
import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.LoginAck2;
import com.yy.gamesdk.StandInRun;
import com.yy.gamesdk.data.GuestInfo;
import com.yy.gamesdk.data.SdkResponse;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameSdkServerStandIn;
import standin.HttpStandIn;
import standin.UdbGatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class SdkServerProxyImpTest {
	private final SdkServerProxyImp proxy = SdkServerProxyImp.getInstance();

	static final class Answer<T> {
		volatile boolean done;
		int code;
		String msg;
		T data;
	}

	private static <T> Answer<T> call(Consumer<ISdkServerCallback<T>> request) {
		final Answer<T> answer = new Answer<T>();
		request.accept(new ISdkServerCallback<T>() {
			@Override
			public void onResult(int code, String msg, T data) {
				answer.code = code;
				answer.msg = msg;
				answer.data = data;
				answer.done = true;
			}
		});
		StandInRun.until(() -> answer.done);
		return answer;
	}

	/** Signs in at the sign-in gateway and gives the jump token for the SDK server. */
	private static String signIn() throws Exception {
		UdbGatewayStandIn.start(0);
		UdbManager.getInstance();
		OpenUdbSdk.INSTANCE.init(RuntimeEnvironment.getApplication());
		String user = "guest" + System.nanoTime();
		UdbGatewayStandIn.addAccount(user, "secret1", false);
		final IUdbResult[] ack = new IUdbResult[1];
		OpenUdbSdk.INSTANCE.LoginWithPassword(user, "secret1", UdbManager.jumpAppids, UdbManager.jumpSessionids, "", new OnResultListener() {
			@Override
			public void onResult(IUdbResult result) {
				ack[0] = result;
			}

			@Override
			public void onFail(String msg) {
			}
		});
		StandInRun.until(() -> ack[0] != null);
		return ((LoginAck2) ack[0]).loginData.jumpTokens.get(0).token;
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
	public void guestIsCreatedLogsInIsRecoveredAndConverted() throws Exception {
		Answer<GuestInfo> created = call(cb -> proxy.guestCreate("1001", "device-a", cb));
		assertEquals(1, created.code);
		GuestInfo guest = created.data;
		assertFalse(guest.userId.isEmpty() || guest.pwd.isEmpty() || guest.retCode.isEmpty());

		Answer<GuestInfo> again = call(cb -> proxy.guestCreate("1001", "device-a", cb));
		assertEquals(-16, again.code);
		assertEquals(guest.pwd, again.data.pwd);

		Answer<SdkResponse> login = call(cb -> proxy.guestLogin(guest.userId, guest.pwd, "1001", cb));
		assertEquals(1, login.code);
		assertFalse(login.data.sid.isEmpty());
		assertEquals(guest.userId, UserManagerImp.getInstance().getGuestInfo().userId);

		Answer<GuestInfo> recovered = call(cb -> proxy.guestRetrieve(guest.userId, guest.retCode, cb));
		assertEquals(1, recovered.code);
		assertEquals(guest.pwd, recovered.data.pwd);

		JSONObject reg = new JSONObject(SdkServerProxyImp.getGuestReg());
		String token = signIn();
		Answer<SdkResponse> converted = call(cb -> proxy.guestConvert("1001", guest.userId, guest.pwd, token,
				reg.optString("id1"), reg.optString("id2"), reg.optString("id3"), "", reg.optString("stat"),
				reg.optString("sig"), cb));
		assertEquals(1, converted.code);
	}

	@Test
	public void serverErrorUndecryptableAnswerAndNoAnswerEndInCodeZero() throws Exception {
		HttpStandIn.route("gamesdk.example", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		assertEquals(0, SdkServerProxyImpTest.<SdkResponse>call(cb -> proxy.guestLogin("1", "p", "1001", cb)).code);

		HttpStandIn.route("gamesdk.example", exchange -> {
			byte[] plain = "{\"sta\":1}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, plain.length);
			exchange.getResponseBody().write(plain);
			exchange.close();
		});
		assertEquals(0, SdkServerProxyImpTest.<GuestInfo>call(cb -> proxy.guestCreate("1001", "device-b", cb)).code);
		assertEquals(0, SdkServerProxyImpTest.<GuestInfo>call(cb -> proxy.guestRetrieve("1", "code", cb)).code);

		HttpStandIn.route("gamesdk.example", exchange -> exchange.close());
		Answer<SdkResponse> dropped = call(cb -> proxy.yyLogin("1001", "udb-token", cb));
		assertEquals(0, dropped.code);
		assertNull(dropped.data);
	}
}
