/*
 * Drives the gas and pas analytics agents from YYAnalyseProxy and reads back what StatsStandIn
 * receives. The agents sit in static fields and are configured once, in the first setUp, with a
 * channel, source description, heartbeat interval, immediate strategy and essential info. Each
 * setUp then starts StatsStandIn, flushes leftover work and clears what was received. Tests
 * trigger events and poll the received session events by event id through await, which also
 * advances Robolectric's main looper because the agents' timers follow Android's clock.
 */
package com.yy.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.common.EssentialInfo;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.JSMethodHandler;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.StatsStandIn;
import standin.TrackerStandIn;

/**
 * The agents as com.yy.gamesdk.logic.Report sets them up and drives them, read
 * back from the stats stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportAgentTest {

	private static final String APP_ID = "game01";
	/**
	 * Created by the first setUp and reused by every later test, so a test that changes an agent's
	 * settings restores them in finally.
	 */
	private static IAnalyseAgent sGas;
	private static IAnalyseAgent sPas;
	private Context mContext;

	@Before
	public void initLikeReport() throws Exception {
		StatsStandIn.start();
		mContext = RuntimeEnvironment.getApplication();
		if (sGas == null) {
			sGas = YYAnalyseProxy.getGasInstance(0, mContext);
			sPas = YYAnalyseProxy.getPasInstance(1, mContext);
			for (IAnalyseAgent agent : new IAnalyseAgent[] { sGas, sPas }) {
				agent.setChannelDesc("YY");
				agent.setHeatbeatInterval(300);
				agent.setExternalSourceDesc("桌面");
				agent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
				agent.setEssentialInfo(info(APP_ID));
			}
		}
		// Flushing before clearing makes work queued by the previous test go out now and be
		// discarded, instead of turning up in this test's results.
		flush(sGas);
		StatsStandIn.clear();
	}

	private static EssentialInfo info(String gamecode) {
		EssentialInfo info = new EssentialInfo();
		info.channel = "YY";
		info.product = "phgame_no";
		info.rso = "FROM_PH_DESKLINK";
		info.gamecode = gamecode;
		return info;
	}

	@Test
	public void agentsAreCachedPerKindAndSendEventsAtOnce() throws Exception {
		assertSame(sGas, YYAnalyseProxy.getGasInstance(0, mContext));
		assertNotEquals(sGas, sPas);
		sGas.onEvent(mContext, "startup", null);
		sPas.onEvent(mContext, "Android/4.0.0/startup", null);

		ReportProtoc.SessionEvents gas = await("startup", 1).get(0);
		assertEquals("gas", gas.getSession().getDty());
		assertEquals(APP_ID, gas.getSession().getGam());
		assertEquals("YY", gas.getSession().getCha());
		assertEquals("YY", gas.getSession().getChannelDesc());
		assertEquals("FROM_PH_DESKLINK", gas.getSession().getRso());
		assertEquals("桌面", gas.getSession().getRsoDesc());
		assertEquals("phgame_no", gas.getSession().getPro());
		assertEquals("/session_data", gas.getSession().getAct());
		assertEquals("/event", gas.getEvent(0).getAct());
		assertEquals("pas", await("Android/4.0.0/startup", 1).get(0).getSession().getDty());
	}

	@Test
	public void errorIsStoredAndGoesWithTheNextReport() throws Exception {
		sGas.onError("pay", "失败", "no money");
		sGas.onEvent(mContext, "next", null);
		await("next", 1);
		ReportProtoc.Event error = null;
		// Finds the report that carried the 'next' event and takes the first event of that
		// report's first group, where the stored error is expected ahead of it.
		for (ReportProtoc.ReportData report : StatsStandIn.received()) {
			for (ReportProtoc.SessionEvents group : report.getDataList()) {
				for (ReportProtoc.Event event : group.getEventList()) {
					if (event.getEid().equals("next")) {
						error = report.getData(0).getEvent(0);
					}
				}
			}
		}
		// The error key gets the prefix error/ to form the eid, and the message goes into the
		// first extra under the key content.
		assertEquals("error/pay", error.getEid());
		assertEquals("错误/失败", error.getEidDesc());
		assertEquals("content", error.getExtra(0).getKey());
		assertEquals("no money", error.getExtra(0).getValue());
	}

	@Test
	public void javaScriptObjectOfTheWebViewReportsEvents() throws Exception {
		WebView webView = new WebView(mContext);
		sGas.setWebView(mContext, webView);
		// setWebView registers a JSMethodHandler on the WebView under the name duowanreport;
		// Robolectric's shadow hands it back so the test can call it as page script would.
		JSMethodHandler js = (JSMethodHandler) Shadows.shadowOf(webView).getJavascriptInterface("duowanreport");
		// The third argument is JSON whose fields become extras and the fourth is the count:
		// {"money":6} with 3 gives extra money=6 and num 3.
		js.onEventValue("pay/page", "支付", "{\"money\":6}", 3);
		// The string undefined as extras yields an event with no extras at all.
		js.onEvent("pay/close", "关闭", "undefined");

		ReportProtoc.Event value = await("pay/page", 1).get(0).getEvent(0);
		assertEquals(3, value.getNum());
		assertEquals("money", value.getExtra(0).getKey());
		assertEquals("6", value.getExtra(0).getValue());
		assertEquals(0, await("pay/close", 1).get(0).getEvent(0).getExtraCount());
	}

	@Test
	public void heartbeatComesEveryInterval() throws Exception {
		sGas.setHeatbeatInterval(1);
		try {
			sGas.setEssentialInfo(info(APP_ID));
			List<ReportProtoc.SessionEvents> beats = await("heartbeat", 3);
			assertEquals("gas", beats.get(0).getSession().getDty());
		} finally {
			sGas.setHeatbeatInterval(300);
		}
	}

	@Test
	public void scheduledReportSendsStoredEvents() throws Exception {
		// The scheduled strategy holds events until the report interval passes, and interval 1
		// keeps the wait short; both are undone in finally, followed again by setEssentialInfo.
		sPas.setDefaultStrategy(StrategyEnum.STRATEGY_OF_SCHEDUAL);
		sPas.setReportInterval(1);
		try {
			sPas.setEssentialInfo(info(APP_ID));
			sPas.onEvent(mContext, "scheduled", null);
			await("scheduled", 1);
		} finally {
			sPas.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
			sPas.setEssentialInfo(info(APP_ID));
		}
	}

	@Test
	public void pageTimeAndSessionTimeOut() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).create().get();
		// A time-out of 1 lets the session expire within the test; 30 is restored afterwards.
		sGas.setSessionTimeOut(1);
		try {
			sGas.onResume(page);
			// Real time passes between resume and pause, so the page view's dur extra is at least
			// 50.
			Thread.sleep(50);
			sGas.onPause(page);
			ReportProtoc.SessionEvents view = await("pageview/Activity", 1).get(0);
			assertEquals("dur", view.getEvent(0).getExtra(0).getKey());
			assertTrue(Long.parseLong(view.getEvent(0).getExtra(0).getValue()) >= 50);
			assertEquals("", await("heartbeat", 1).get(0).getEvent(0).getEidDesc());

			// the time-out runs on its own thread once Android's clock has passed it, and starts a new session
			ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
			// Polls for up to 20 seconds of wall time until the agent's current session id, read
			// from YYBaseAnalyseAgent.mSession, differs from the one the page view was sent with.
			long end = System.currentTimeMillis() + 20000;
			while (view.getSession().getSessionId().equals(((YYBaseAnalyseAgent) sGas).mSession.getSessionId())
					&& System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			sGas.onResume(page);
			sGas.onEvent(mContext, "after/timeout", null);
			String session = await("after/timeout", 1).get(0).getSession().getSessionId();
			assertNotEquals(view.getSession().getSessionId(), session);
		} finally {
			sGas.setSessionTimeOut(30);
		}
	}

	@Test
	public void appsReportEnabledPostsInstallReportToTracker() throws Exception {
		TrackerStandIn.start();
		Activity page = Robolectric.buildActivity(Activity.class).create().get();
		sGas.setAppsReportEnable(true);
		try {
			sGas.onResume(page);
			long end = System.currentTimeMillis() + 20000;
			while (TrackerStandIn.reports().isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			Map<String, String> report = TrackerStandIn.reports().get(0);
			assertEquals("YOUR_ADVIEW_TOKEN", report.get("token"));
			assertTrue(report.containsKey("androidid"));
		} finally {
			sGas.setAppsReportEnable(false);
			sGas.onPause(page);
		}
	}

	@Test
	public void flushSendsWhatIsPendingThenCallsBack() throws Exception {
		// flush must send the pending error before calling back, so the count taken inside the
		// callback is already one.
		sGas.onError("exit", null, "pending");
		final List<Integer> seen = new ArrayList<Integer>();
		final CountDownLatch done = new CountDownLatch(1);
		sGas.flush(() -> {
			seen.add(events("error/exit").size());
			done.countDown();
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(1, (int) seen.get(0));
	}

	@Test
	public void flushWithNothingPendingStillCallsBack() throws Exception {
		// setUp already flushed and cleared, so this flush has nothing to send and no report
		// arrives, yet the callback still ends the helper's wait.
		flush(sGas);
		assertEquals(0, StatsStandIn.received().size());
	}

	@Test
	public void uncaughtExceptionIsStoredAsCrashRecordForBothSessions() throws Exception {
		assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
		// The thread dies with an unhandled exception, so the default handler receives it; join
		// makes sure this happened before the flush sends the stored records.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crash.start();
		crash.join();
		flush(sGas);
		List<ReportProtoc.SessionEvents> records = new ArrayList<ReportProtoc.SessionEvents>();
		for (ReportProtoc.SessionEvents e : StatsStandIn.events()) {
			if (e.getEvent(0).getEid().startsWith("error/crash/")) {
				records.add(e);
			}
		}
		List<String> kinds = new ArrayList<String>();
		for (ReportProtoc.SessionEvents e : records) {
			kinds.add(e.getSession().getDty());
		}
		assertTrue(kinds.toString(), kinds.contains("gas") && kinds.contains("pas"));
		assertTrue(records.get(0).getEvent(0).getEid().matches("error/crash/[0-9a-f]{32}"));
		assertTrue(records.get(0).getEvent(0).getExtra(0).getValue().contains("boom"));
	}

	@Test
	public void essentialInfoMissingIsRefused() {
		IAnalyseAgent fresh = YYAnalyseProxy.getGasInstance(9, mContext);
		try {
			fresh.onResume(Robolectric.buildActivity(Activity.class).get());
			fail("onResume without essential info");
		} catch (RuntimeException expected) {
		}
		try {
			fresh.setEssentialInfo(info(""));
			fail("essential info without game code");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void quickPassportChangesEachStartANewSession() throws Exception {
		sGas.setPassport("first");
		flush(sGas);
		// the engine is busy while the user switches account and back
		final CountDownLatch busy = new CountDownLatch(1);
		sGas.flush(() -> {
			try {
				busy.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		sGas.setPassport("second");
		sGas.onEvent(mContext, "as/second", null);
		sGas.setPassport("first");
		sGas.onEvent(mContext, "as/first", null);
		busy.countDown();
		assertNotEquals(await("as/second", 1).get(0).getSession().getSessionId(),
				await("as/first", 1).get(0).getSession().getSessionId());
	}

	@Test
	public void failingTaskLeavesTheEngineRunning() throws Exception {
		sGas.onEvent(mContext, null, null);
		sGas.onEvent(mContext, "after/failure", null);
		await("after/failure", 1);
	}

	private static void flush(IAnalyseAgent agent) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		agent.flush(done::countDown);
		assertTrue("flush ended", done.await(20, TimeUnit.SECONDS));
	}

	/**
	 * Scans everything StatsStandIn has received and keeps the session events whose first event
	 * has this id; only the first event of each group is looked at.
	 */
	private static List<ReportProtoc.SessionEvents> events(String eid) {
		List<ReportProtoc.SessionEvents> found = new ArrayList<ReportProtoc.SessionEvents>();
		for (ReportProtoc.SessionEvents e : StatsStandIn.events()) {
			if (eid.equals(e.getEvent(0).getEid())) {
				found.add(e);
			}
		}
		return found;
	}

	/**
	 * Polls every 50 ms for up to 20 seconds of wall time until at least count matches have
	 * arrived, then asserts; it returns all matches, which can be more than count.
	 */
	private static List<ReportProtoc.SessionEvents> await(String eid, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		List<ReportProtoc.SessionEvents> found = events(eid);
		while (found.size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			// the agents' timers run on Android's clock, which Robolectric moves on
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			found = events(eid);
		}
		assertTrue(eid + " reached the stats server " + found.size() + " times", found.size() >= count);
		return found;
	}
}
