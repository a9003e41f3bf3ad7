/*
 * Drives voice login end to end under Robolectric. Each test takes the one shared VoiceTestRig
 * session, with its handler, client and server. It acts on that session, then waits on the main
 * looper with idleUntil, awaitScript or awaitStarted. The wait ends when the client's state, the
 * server's online list or the script lines evaluated through Cocos2dxJavascriptJavaBridge show the
 * outcome. The session and ServiceVoiceHandler's static flags are shared by every test, so each
 * test that breaks the login logs in again or waits for the restart before it returns.
 */
package com.duowan.voicegame.sdkinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.sdk.ILogCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.VoicePeer;
import standin.VoiceTestRig;

/**
 * Voice login through ServiceVoiceHandler against the voice server stand-in: login, a refused
 * login, a dropped connection that comes back, being kicked by another login of the same user;
 * and YYMobileClient's own calls around login: the SOCKS5 proxy it is given (Debian's dante-server
 * as the proxy), the log callback that service logs come back through. Each test leaves the shared
 * session logged in again.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceLoginTest {

	/** The shared session, its pending start callbacks run. */
	private static VoiceTestRig rig() throws Exception {
		// The shared session is kept across tests, so every test starts from whatever the previous
		// test left behind. Idling lets isStarted and getMyUid read settled state before any
		// assertion.
		VoiceTestRig rig = VoiceTestRig.shared();
		ShadowLooper.idleMainLooper();
		return rig;
	}

	/**
	 * Logs the fixed USER back in through the game-side handler and blocks until the client
	 * reports started. Tests call it last so the next test gets a logged-in session.
	 */
	private static void loginAgain(final VoiceTestRig rig) throws Exception {
		rig.handler.loginVoice(VoiceTestRig.USER);
		VoiceTestRig.awaitStarted("login again", rig.client);
	}

	@Test
	public void loginThroughServiceVoiceHandler() throws Exception {
		VoiceTestRig rig = rig();
		// The server's uid for USER must be non-zero and equal to the client's own uid, and the
		// server must list it online, so client and server agree on one session.
		int uid = rig.server.uidOf(VoiceTestRig.USER);
		assertTrue(rig.client.isStarted());
		assertTrue(uid != 0);
		assertEquals(uid, rig.client.getMyUid());
		assertTrue(rig.server.isOnline(uid));
	}

	@Test
	public void refusedLoginReachesTheGame() throws Exception {
		VoiceTestRig rig = rig();
		// scriptMark is an index into the evaluated bridge lines, so awaitScript and the
		// skip(mark) count below look only at lines the game got after this point.
		int mark = VoiceTestRig.scriptMark();
		// The name "two words" gets a refused login. The refusal must reach the game as the
		// failure callback and leave the client stopped.
		rig.handler.loginVoice("two words");
		VoiceTestRig.awaitScript(mark, "ServiceVoiceHandlerCallback.onLoginVoiceServiceFailed();");
		assertFalse(rig.client.isStarted());
		// the session the new login replaced logs out on its own connection
		VoiceTestRig.idleUntil("the old session gone", () -> !rig.server.isOnline(rig.server.uidOf(VoiceTestRig.USER)));
		loginAgain(rig);
	}

	@Test
	public void aRoomAskedForDuringARefusedLoginIsNotRetriedIntoMoreLogins() throws Exception {
		VoiceTestRig rig = rig();
		int mark = VoiceTestRig.scriptMark();
		rig.handler.loginVoice("two words");
		// The room is asked for before the refusal arrives, so the request is still pending when
		// the login fails.
		rig.handler.creatGameRoom("local-1", "room1", 8, 1, 0, "", 0);
		VoiceTestRig.awaitScript(mark, "ServiceVoiceHandlerCallback.onLoginVoiceServiceFailed();");
		// Two seconds of wall time give any retry of the queued room enough time to send another
		// login. That login would fail again and add a second failure line to the count below.
		long end = System.currentTimeMillis() + 2000;
		VoiceTestRig.idleUntil("two seconds", () -> System.currentTimeMillis() > end);
		// the queued room is dropped with the refused login, not retried into more logins
		assertEquals(1, Cocos2dxJavascriptJavaBridge.evaluated().stream().skip(mark)
				.filter(line -> line.contains(".onLoginVoiceServiceFailed()")).count());
		// Same wait as in the refused-login test: the replaced session must leave the server
		// before loginAgain, or the old and new logins would overlap.
		VoiceTestRig.idleUntil("the old session gone", () -> !rig.server.isOnline(rig.server.uidOf(VoiceTestRig.USER)));
		loginAgain(rig);
	}

	@Test
	public void droppedConnectionComesBack() throws Exception {
		final VoiceTestRig rig = rig();
		// Waiting first for isDisConnected and then for it to clear with the client started again
		// shows the reconnect path really ran, rather than the client just staying up.
		rig.server.dropConnection(VoiceTestRig.USER);
		VoiceTestRig.idleUntil("onClientReconnecting", () -> ServiceVoiceHandler.isDisConnected);
		VoiceTestRig.idleUntil("onClientStarted again",
				() -> rig.client.isStarted() && !ServiceVoiceHandler.isDisConnected);
		assertTrue(rig.server.isOnline(rig.server.uidOf(VoiceTestRig.USER)));
	}

	@Test
	public void kickedTwiceEndsInConnectClientError() throws Exception {
		final VoiceTestRig rig = rig();
		final int uid = rig.server.uidOf(VoiceTestRig.USER);
		// isReconnected is static and shared, so it is cleared before the kicks and again at the
		// end. Otherwise a stale true would satisfy the first wait at once.
		ServiceVoiceHandler.isReconnected = false;
		int mark = VoiceTestRig.scriptMark();
		// the first kick: the game logs in again once, which kicks the other device in turn
		VoicePeer other = VoicePeer.login(rig.server.lbsPort(), VoiceTestRig.USER);
		VoiceTestRig.idleUntil("login again after the kick", () -> ServiceVoiceHandler.isReconnected && rig.client.isStarted());
		// The other device is closed before the next one logs in, so the second kick comes from a
		// fresh login.
		other.close();
		// the second kick is reported to the game
		VoicePeer third = VoicePeer.login(rig.server.lbsPort(), VoiceTestRig.USER);
		VoiceTestRig.awaitScript(mark, "ServiceVoiceHandlerCallback.onConnectClientError();");
		assertFalse(rig.client.isStarted());
		third.close();
		// USER's uid leaves the server only after the third peer closes; only then can the normal
		// login restore the session.
		VoiceTestRig.idleUntil("the other device gone", () -> !rig.server.isOnline(uid));
		ServiceVoiceHandler.isReconnected = false;
		loginAgain(rig);
	}

	@Test
	public void loginThroughSocks5Proxy() throws Exception {
		final VoiceTestRig rig = rig();
		int port;
		// Binding port 0 asks the system for a free port, and closing the socket at once frees
		// that number for danted to bind.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File conf = File.createTempFile("danted", ".conf");
		// danted listens on that loopback port, connects out from loopback and needs no
		// authentication. It writes a log line for each connect to stderr, and the reader thread
		// below collects that output.
		Files.write(conf.toPath(), ("logoutput: stderr\ninternal: 127.0.0.1 port = " + port
				+ "\nexternal: 127.0.0.1\nclientmethod: none\nsocksmethod: none\nuser.privileged: root\n"
				+ "user.unprivileged: nobody\nclient pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
				+ "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 log: connect }\n").getBytes(StandardCharsets.UTF_8));
		// redirectErrorStream merges stderr into getInputStream, so the connect log lines arrive
		// on out.
		Process danted = new ProcessBuilder("/usr/sbin/danted", "-f", conf.getPath()).redirectErrorStream(true).start();
		// A StringBuffer is used because the reader thread appends to it while the test thread
		// reads toString in the wait below.
		final StringBuffer proxyLog = new StringBuffer();
		final InputStream out = danted.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				// Ends when danted's output closes and read returns -1.
				for (int n; (n = out.read(b)) > 0;) {
					proxyLog.append(new String(b, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// danted ended
			}
		});
		reader.start();
		try {
			final int proxyPort = port;
			// Polls with a plain TCP connect until danted accepts, so setProxy and the login are
			// not tried before the proxy is up.
			VoiceTestRig.idleUntil("danted listening", () -> {
				try (Socket s = new Socket("127.0.0.1", proxyPort)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			rig.client.setProxy("127.0.0.1", port, false, "", "");
			loginAgain(rig);
			// The greedy pattern cuts everything up to the last "linkd " in the server's first log
			// line. What is left is the linkd address to look for among the proxy's connects.
			String linkd = rig.server.log().get(0).replaceAll(".*linkd ", "");
			VoiceTestRig.idleUntil("the linkd connection in the proxy's log", () -> proxyLog.toString().contains("." + linkd));
		} finally {
			// Stops danted, deletes the config and clears the proxy (empty host, port 0) even when
			// a wait fails, so the shared client is not left pointing at a dead proxy.
			danted.destroy();
			conf.delete();
			rig.client.setProxy("", 0, false, "", "");
		}
		// Logs in once more without the proxy, so the next test's session does not run through a
		// stopped proxy.
		loginAgain(rig);
	}

	@Test
	public void serviceLogsReachTheLogCallback() throws Exception {
		final VoiceTestRig rig = rig();
		// CopyOnWriteArrayList because the callback may add entries from another thread while the
		// wait below reads the list.
		final List<String> logs = new CopyOnWriteArrayList<String>();
		rig.client.setLogCallback(new ILogCallback() {
			public void onLog(int level, String tag, String msg) {
				logs.add(tag + ": " + msg);
			}

			// Throwing logs are kept by tag and message only; the Throwable plays no part in the
			// match.
			public void onLogThrow(int level, String tag, String msg, Throwable tr) {
				logs.add(tag + ": " + msg);
			}
		});
		// Dropping the connection forces a fresh linkd login, whose service log line is what the
		// wait looks for.
		rig.server.dropConnection(VoiceTestRig.USER);
		VoiceTestRig.idleUntil("the service's log of the new login",
				() -> rig.client.isStarted() && logs.toString().contains("lorlator-svc: linkd logged in"));
		// Unsets the callback so later tests do not keep appending to this test's list.
		rig.client.setLogCallback(null);
		assertTrue(rig.client.isStarted());
	}
}
