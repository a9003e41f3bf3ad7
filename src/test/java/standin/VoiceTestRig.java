package standin;

import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.duowan.voicegame.sdkinterface.ServiceVoiceHandler;
import com.lorlator.mobile.mediasdk.YYMediaService;
import com.yy.sdk.YYMobileClient;
import com.yy.sdk.YYMobileSDK;
import com.yy.sdk.service.LorlaTorService;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test set-up shared by the voice tests: the voice servers with their group part, the app's own
 * services (the voice session, the media service) handed to Robolectric's bindService,
 * AppActivity (which creates ServiceVoiceHandler) and the game's login through
 * ServiceVoiceHandler. The app side keeps process-wide singletons (the client, the controllers,
 * the handler), so one session is set up per test class, shared by its tests and released after
 * them (one voice server runs per JVM); a test adds other users as VoicePeers.
 */
public final class VoiceTestRig {
	/** The game's user of the shared session. */
	public static final String USER = "player";
	private static VoiceTestRig sShared;

	public final VoiceServer server = new VoiceServer();
	public GroupStandIn groups;
	public LorlaTorService service;
	public YYMediaService media;
	public ServiceVoiceHandler handler;
	public YYMobileClient client;

	/** The shared session, set up by the first caller after a release. */
	public static synchronized VoiceTestRig shared() throws Exception {
		if (sShared == null) {
			sShared = start(USER);
		} else {
			sShared.hostServices();
		}
		return sShared;
	}

	/** Ends the shared session: the client logs out and lets the service go; the server stops. */
	public static synchronized void release() {
		if (sShared != null) {
			sShared.client.stop();
			sShared.server.stop();
			sShared = null;
		}
	}

	/**
	 * Hands the services' binders to Robolectric's bindService; Robolectric forgets them after
	 * each test. One binder per intent: the plain setter keeps only the last binder, for every
	 * service.
	 */
	private void hostServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent session = new Intent(app, LorlaTorService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(session, session.getComponent(),
				service.onBind(session));
		Intent mediaIntent = new Intent(app, YYMediaService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mediaIntent,
				mediaIntent.getComponent(), media.onBind(mediaIntent));
	}

	/** Starts the servers, binds the service and logs the game's user in. */
	private static VoiceTestRig start(String user) throws Exception {
		VoiceTestRig rig = new VoiceTestRig();
		rig.server.start();
		try {
			rig.groups = GroupStandIn.addTo(rig.server, 0);
			Application app = RuntimeEnvironment.getApplication();
			app.getSharedPreferences("lbsIndex", Context.MODE_PRIVATE).edit().putInt("lbsIndex", 1).commit();
			rig.service = Robolectric.setupService(LorlaTorService.class);
			rig.media = Robolectric.buildService(YYMediaService.class).create().get();
			rig.hostServices();
			Robolectric.buildActivity(AppActivity.class).setup();
			rig.handler = (ServiceVoiceHandler) ServiceVoiceHandler.getVoiceHanlder();
			rig.client = YYMobileSDK.getSDKClient(AppActivity.getContext());
			rig.handler.loginVoice(user);
			awaitStarted("login of " + user, rig.client);
		} catch (Exception | AssertionError e) {
			// a session that did not come up leaves no server behind for the next one
			if (rig.client != null) {
				rig.client.stop();
			}
			rig.server.stop();
			throw e;
		}
		return rig;
	}

	/**
	 * Waits until the client is started and the handler has heard of it: the started client tells
	 * its listener through the main looper, which ends the handler's login.
	 */
	public static void awaitStarted(String what, final YYMobileClient client) throws InterruptedException {
		idleUntil(what, () -> client.isStarted()
				&& !(Boolean) ReflectionHelpers.getStaticField(ServiceVoiceHandler.class, "isLogining"));
	}

	/**
	 * Runs the main looper, its clock moving with real time, until cond holds; fails after 20 s.
	 */
	public static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
		long last = System.currentTimeMillis();
		long end = last + 20000;
		while (!cond.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now > end) {
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
			Thread.sleep(5);
		}
	}

	/** How many lines of script the app has handed to the engine so far. */
	public static int scriptMark() {
		return Cocos2dxJavascriptJavaBridge.evaluated().size();
	}

	/** Waits for a line of script after mark that contains part, and returns it. */
	public static String awaitScript(final int mark, final String part) throws InterruptedException {
		final String[] found = new String[1];
		idleUntil("script " + part, new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				List<String> lines = Cocos2dxJavascriptJavaBridge.evaluated();
				for (int i = mark; i < lines.size(); i++) {
					if (lines.get(i).contains(part)) {
						found[0] = lines.get(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}
}
