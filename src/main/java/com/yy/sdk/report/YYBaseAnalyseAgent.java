/*
 * Collects analytics for an Android app. It keeps a session record of device, app version and user
 * identity, and attaches events, page views, errors and installed-app lists to it through
 * ReportHandler for upload. Most changes are queued as Tasks on a TaskEngine, where the shared
 * builder is merged from the current mSession, changed and rebuilt into a new mSession.
 * setEssentialInfo must come before onResume: it starts the heartbeat and picks either an upload
 * after each event or a SchedualReportor. When SchedualTimeOut fires, pending data is uploaded, a
 * fresh session is queued, and the heartbeat and scheduled reporter are stopped.
 */
package com.yy.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.duowan.system.hardware.DeviceScreen;
import com.yy.sdk.common.CommonTools;
import com.yy.sdk.common.EssentialInfo;
import com.yy.sdk.common.ReportLog;
import com.yy.sdk.common.UuidManager;
import com.yy.sdk.report.engine.Task;
import com.yy.sdk.report.engine.TaskEngine;
import com.yy.sdk.report.entity.AppInfoEx;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.AdviewTracker;
import com.yy.sdk.report.handler.CrashCatchHandler;
import com.yy.sdk.report.handler.JSMethodHandler;
import com.yy.sdk.report.handler.ReportHandler;
import com.yy.sdk.report.interf.FlushCallback;
import com.yy.sdk.report.interf.IAnalyseAgent;
import com.yy.sdk.report.schedual.HeartBeatProducer;
import com.yy.sdk.report.schedual.SchedualReportor;
import com.yy.sdk.report.schedual.SchedualTimeOut;
import com.yy.sdk.report.utils.ConstDefine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Needed because setWebView turns JavaScript on for the WebView it is given.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class YYBaseAnalyseAgent implements IAnalyseAgent {

	/**
	 * Name under which setWebView exposes a JSMethodHandler to page JavaScript.
	 */
	protected static final String JS_INTERFACE = "duowanreport";
	/**
	 * With this default, onEvent, onEventValue and onPageEnd upload right after recording.
	 * initReportProcesser reads it inside setEssentialInfo, so setDefaultStrategy must be called
	 * before that to change the reporter.
	 */
	protected StrategyEnum mStrategy = StrategyEnum.STRATEGY_OF_IMMEDITALY;
	/**
	 * Concurrent because onPageStart writes on the caller's thread while onPageEnd reads inside a
	 * queued task.
	 */
	protected Map<String, Long> mPageStartTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * Set by the timeout callback and cleared by the next onResume, which then restarts the
	 * session clock.
	 */
	private boolean mSessionTimeOut;
	/**
	 * Page of the last onPageEnd, sent as parent_eid of the next page view; empty until the first
	 * page ends.
	 */
	private String mParent = "";
	private Context mContext;
	/**
	 * Base for the elapsed time given to buildEvent; reset by renewSession and by onResume after a
	 * timeout.
	 */
	public long mSessionStartTime;
	/**
	 * Never changed in place: tasks build a replacement from mSessionBuilder and assign it here.
	 */
	public ReportProtoc.SessionData mSession;
	public boolean isAppsCollectable = false;// 用户是否调用开放接口开启所有装应用的收集功能,外部调用初始化方法
	/**
	 * Static, so the handler from the most recently constructed agent is the one installed as
	 * default.
	 */
	private static CrashCatchHandler sCrashReport;
	protected TaskEngine mTaskEngine;
	protected HeartBeatProducer mHeartbeat;
	/**
	 * Static and shared by all agents; initReportProcesser reuses it or quits and drops it.
	 */
	protected static SchedualReportor mSchedualReportor;
	protected SchedualTimeOut mSchedualTimeOut;
	/**
	 * Scratch builder shared by all tasks; each one merges mSession into it first so earlier
	 * updates are kept.
	 */
	protected ReportProtoc.SessionData.Builder mSessionBuilder;
	protected EssentialInfo mEssentialInfo;

	public YYBaseAnalyseAgent(Context context) {
		// The application context is kept so the agent holds no Activity.
		mContext = context.getApplicationContext();
		mSessionStartTime = System.currentTimeMillis();
		ReportHandler.build(mContext);
		mTaskEngine = TaskEngine.buildEngine();
		mSessionBuilder = ReportProtoc.SessionData.newBuilder();
		// An empty session exists before the timeout callback or initParams can read mSession.
		mSession = mSessionBuilder.build();
		mSchedualTimeOut = new SchedualTimeOut(mContext) {
			@Override
			public void onTimeOut() {
				mSessionTimeOut = true;
				// Uploads what is pending directly, while createNewSession only queues the id
				// change, so that data still carries the old session id.
				ReportHandler.doReport();
				ReportLog.d("On Time Out,Application exit.");
				createNewSession("SchedualTimeOut()");
				if (mHeartbeat != null) {
					mHeartbeat.setSessionTimeOut(true);
					mHeartbeat.quit();
				}
				if (mSchedualReportor != null) {
					mSchedualReportor.setSessionTimeOut(true);
					mSchedualReportor.quit();
				}
				// A Toast must be shown on the main thread, hence the Handler on the main Looper.
				if(ReportLog.DEBUG){
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(mContext, "Session Time Out",Toast.LENGTH_LONG).show();
							ReportLog.d("On Time Out,toast message.");
	
						}
					});
	
				}
			}
		};
		// Fills the builder and mSession synchronously, so every task queued afterwards sees
		// device and version fields.
		initParams(context);
		// The crash handler is created and installed on the task engine, not during construction.
		mTaskEngine.add(new Task("initParams()") {

			@Override
			public void execute() {
				sCrashReport = new CrashCatchHandler(mContext,YYBaseAnalyseAgent.this);
				sCrashReport.fillDefaultHandler();
				Thread.setDefaultUncaughtExceptionHandler(sCrashReport);
				ReportHandler.setDebugMode();
			}
		});
	}

	public void setReportInterval(int seconds) {
		// Static field: it affects every agent and is read by SchedualReportor, not by this class.
		SchedualReportor.sReportFrequency = seconds;
	}

	public void setHeatbeatInterval(int seconds) {
		HeartBeatProducer.sHeartbeatFrequencey = seconds;
	}

	public void setSessionTimeOut(int seconds) {
		SchedualTimeOut.SESSION_TIME_OUT = seconds;
	}

	public void setDefaultStrategy(StrategyEnum strategy) {
		mStrategy = strategy;
	}

	/**
	 * Under the scheduled strategy the shared reportor is created once and started. Otherwise any
	 * old reportor is quit and a single upload is queued after a 500 ms pause.
	 */
	protected void initReportProcesser() {

		ReportLog.d("initReportProcesser...");
		if (mStrategy == StrategyEnum.STRATEGY_OF_SCHEDUAL) {
			if (mSchedualReportor == null) {
				mSchedualReportor = new SchedualReportor(mContext);
			}
			mSchedualReportor.start();
		} else {
			if (mSchedualReportor != null) {
				mSchedualReportor.quit();
				mSchedualReportor = null;
			}
			mTaskEngine.add(new Task("doReportOnStart()") {

				@Override
				public void execute() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ReportHandler.doReport();
				}
			});
		}
	}

	protected void startHeartBeat() {
		// Precondition: the setEssentialInfo task sets cha, rso and pro just before calling this,
		// so a call from anywhere that runs earlier throws.
		if (TextUtils.isEmpty(mSession.getCha())) {
			throw new RuntimeException(
					"please  call the method \"setEssentialInfo()\" to init basic channel info.");
		} else if (TextUtils.isEmpty(mSession.getRso())) {
			throw new RuntimeException(
					"please  call the method \"setEssentialInfo()\" to init extenal source info.");
		} else if (TextUtils.isEmpty(mSession.getPro())) {
			throw new RuntimeException(
					"please  call the method \"setEssentialInfo()\" to init product info.");
		}
		// Created once and reused; later calls only start the existing producer.
		if (mHeartbeat == null) {
			mHeartbeat = new HeartBeatProducer(mContext, this);
			ReportLog.d("startHeartBeat mHeartbeat create...");
		}
		mHeartbeat.start();
	}

	@Override
	public void onEvent(final Context context, final String eventId,
			final String eveDesc, final ExtraInfo... extra) {
		// Elapsed time is taken when the task runs, not when onEvent is called. For example, a
		// task that runs 10,000 ms after the session start sends 10000. The value is 0.
		mTaskEngine.add(new Task("onEvent():" + eventId) {

			@Override
			public void execute() {
				ReportProtoc.Event event = ReportHandler.buildEvent(mSession,
						context, eventId, eveDesc, System.currentTimeMillis()
								- mSessionStartTime, 0, extra);
				ReportHandler.update(mSession, event);
				if (mStrategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
					ReportHandler.doReport();
				}
			}
		});

	}

	@Override
	public void onEventValue(final Context context, final String eventId,
			final String eveDesc, final int num, final ExtraInfo... extra) {
		// Same as onEvent, except num is sent as the event value.
		mTaskEngine.add(new Task("onEvent():" + eventId) {

			@Override
			public void execute() {
				ReportProtoc.Event event = ReportHandler.buildEvent(mSession,
						context, eventId, eveDesc, System.currentTimeMillis()
								- mSessionStartTime, num, extra);
				ReportHandler.update(mSession, event);
				if (mStrategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
					ReportHandler.doReport();
				}
			}
		});

	}

	@Override
	public void setEssentialInfo(final EssentialInfo info) {
		// Stored before validation, so after a throw below, onResume still sees non-null essential
		// info.
		mEssentialInfo = info;
		if (TextUtils.isEmpty(info.channel)) {
			throw new RuntimeException(
					"the variable channel of parm (EssentialInfo)info couldn't be null.");
		} else if (TextUtils.isEmpty(info.product)) {
			throw new RuntimeException(
					"the variable product of parm (EssentialInfo)info couldn't be null.");
		} else if (TextUtils.isEmpty(info.rso)) {
			throw new RuntimeException(
					"the variable rso of parm (EssentialInfo)info couldn't be null.");
		}
		// On the task engine like every other session update, so a task running meanwhile cannot
		// put back a session without these fields before the heartbeat checks them.
		mTaskEngine.add(new Task("setEssentialInfo()") {

			@Override
			public void execute() {
				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setCha(info.channel);
				mSessionBuilder.setRso(info.rso);
				mSessionBuilder.setPro(info.product);
				mSession = mSessionBuilder.build();
				startHeartBeat();
			}
		});
		// Runs on the caller's thread while the queued task above may not yet have set the session
		// fields.
		initReportProcesser();
		// ive and uve come from initParams; if either is empty, an event is queued to report it.
		if(TextUtils.isEmpty(mSession.getIve())||TextUtils.isEmpty(mSession.getUve())){
			onEvent(mContext, "VersionCodeUnNormal", "版本号不正常");
		}
	}

	@Override
	public void setChannelDesc(final String des) {
		// Empty or null descriptions are ignored and leave the session unchanged.
		if (TextUtils.isEmpty(des)) {
			return;
		}
		mTaskEngine.add(new Task("setChannelDesc()") {

			@Override
			public void execute() {

				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setChannelDesc(des);
				mSession = mSessionBuilder.build();

			}
		});

	}

	@Override
	public void setPassport(final String passport) {
		if (TextUtils.isEmpty(passport))
			return;
		mTaskEngine.add(new Task("setPassport()") {

			@Override
			public void execute() {

				mSessionBuilder.mergeFrom(mSession);
				// A different passport replaces the session id and clock before it is stored. "a"
				// then "b" renews the session, "a" then "a" does not, and a first value set on an
				// empty field does not.
				if (!TextUtils.isEmpty(mSessionBuilder.getPas()) && !mSessionBuilder.getPas().equals(passport) ) {
					ReportLog.d("setPassport -> new session");
					renewSession();
				}
				mSessionBuilder.setPas(passport);
				mSession = mSessionBuilder.build();
			}
		});

	}

	@Override
	public void setUdbId(final String udbId) {
		if (TextUtils.isEmpty(udbId)) {
			return;
		}
		mTaskEngine.add(new Task("setUdbId()") {

			@Override
			public void execute() {

				mSessionBuilder.mergeFrom(mSession);
				// Same rule as setPassport: only a change from one non-empty udbid to another
				// starts a new session.
				if (!TextUtils.isEmpty(mSessionBuilder.getUdbid()) && !mSessionBuilder.getUdbid().equals(udbId)) {
					ReportLog.d("setUdbId -> new session");
					renewSession();
				}
				mSessionBuilder.setUdbid(udbId);
				mSession = mSessionBuilder.build();

			}
		});

	}

	public void onError(final String eid, final String desc, final String error) {

		// Unlike onEvent, the strategy is not checked, so the event waits for the next doReport.
		// The eid gets an "error/" prefix, and a null desc stays null.
		mTaskEngine.add(new Task("onError()") {

			@Override
			public void execute() {
				ReportProtoc.Event event = ReportHandler
						.buildEvent(mSession, mContext, "error/" + eid,
								desc == null ? null : "错误/" + desc,
								System.currentTimeMillis() - mSessionStartTime,
								0, new ExtraInfo(ConstDefine.CONTENT, error));
				ReportHandler.update(mSession, event);
			}
		});
	}

	public void onError(final String eid, final String desc, final Throwable e) {
		// A null throwable is ignored; otherwise its stack text from getExceptionStack is sent as
		// the content extra.
		if (e == null)
			return;
		mTaskEngine.add(new Task("onError()") {

			@Override
			public void execute() {

				ReportProtoc.Event event = ReportHandler
						.buildEvent(mSession, mContext, "error/" + eid,
								desc == null ? null : "错误/" + desc,
								System.currentTimeMillis() - mSessionStartTime,
								0, new ExtraInfo(ConstDefine.CONTENT, CrashCatchHandler
										.getExceptionStack(e)));
				ReportHandler.update(mSession, event);
			}
		});
	}

	@Override
	public void setExternalSourceDesc(final String desc) {
		if (TextUtils.isEmpty(desc))
			return;
		mTaskEngine.add(new Task("setExternalSourceDesc()") {

			@Override
			public void execute() {
				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setRsoDesc(desc);
				mSession = mSessionBuilder.build();
			}
		});

	}

	@Override
	public void flush(final FlushCallback callback) {
		// Queued, so the upload includes every update queued before it; the callback, if any, runs
		// inside the task afterwards.
		mTaskEngine.add(new Task("flush()") {

			@Override
			public void execute() {
				ReportHandler.doReport();
				if (callback != null) {
					callback.onFlushEnd();
				}
			}
		});
	}

	@Override
	public void setAppKey(final String appKey) {
		if (TextUtils.isEmpty(appKey)) {
			return;
		}
		mTaskEngine.add(new Task("setAppKey()") {

			@Override
			public void execute() {

				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setAppkey(appKey);
				mSession = mSessionBuilder.build();

			}
		});

	}

	@Override
	public void setYYUid(final String yyuid) {
		if (TextUtils.isEmpty(yyuid))
			return;
		mTaskEngine.add(new Task("setYYUid()") {

			@Override
			public void execute() {

				mSessionBuilder.mergeFrom(mSession);
				// Same rule as setPassport: only a change from one non-empty yyuid to another
				// starts a new session.
				if (!TextUtils.isEmpty(mSessionBuilder.getYyuid()) && !mSessionBuilder.getYyuid().equals(yyuid) ) {
					ReportLog.d("setYYuid -> new session");
					renewSession();
				}
				mSessionBuilder.setYyuid(yyuid);
				mSession = mSessionBuilder.build();
				ReportLog.d("yyuid was set %s " + yyuid);
			}
		});

	}



	@Override
	public void setReference(String ref) {
	}

	@Override
	public void setRefDescription(String refdes) {
	}

	protected void createNewSession(final String from) {
		mTaskEngine.add(new Task("createNewSession() be called by " + from) {

			@Override
			public void execute() {

				// Merging first keeps the current fields, so renewSession changes only the id and
				// clock.
				mSessionBuilder.mergeFrom(mSession);
				renewSession();
				mSession = mSessionBuilder.build();
			}
		});

	}

	/**
	 * Gives the session builder a new session id and restarts the session clock. Runs on the task
	 * engine, after mergeFrom(mSession), so what was queued earlier is already in.
	 */
	protected void renewSession() {
		mSessionBuilder.setSessionId(UUID.randomUUID().toString().replace("-", ""));
		mSessionStartTime = System.currentTimeMillis();
	}

	@Override
	public void setLongitude(String longitude) {
		// Passed straight to ReportHandler rather than queued, so it applies before any pending
		// task.
		ReportHandler.setLongitude(longitude);
	}

	@Override
	public void setLatitude(String latitude) {
		ReportHandler.setLatitude(latitude);
	}

	@Override
	public void setWebView(Context context, WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSMethodHandler(context, this),
				JS_INTERFACE);
	}

	/**
	 * Precondition: setEssentialInfo must have been called, or this throws.
	 */
	@Override
	public void onResume(Context context) {
		if (mEssentialInfo == null) {
			throw new RuntimeException(
					"Please initialize essential info with the method of setEssesialInfo(EssentialInfo info).");
		}
		if (mSessionTimeOut) {
			mSessionTimeOut = false;
			// The new session id was already queued by the timeout callback; here only the clock
			// restarts.
			mSessionStartTime = System.currentTimeMillis();
		}
		if (mHeartbeat != null) {
			mHeartbeat.onResume();
		}
		if (mSchedualReportor != null) {
			mSchedualReportor.onResume();
		}
		// Recorded synchronously, so the queued onPageEnd for this page finds the start time.
		onPageStart(getPageName(context));
		mSchedualTimeOut.onResume();
		// Has no effect unless setAppsReportEnable(true) was called, and collects at most once a
		// day.
		collectInstalledApps();
	}

	@Override
	public void onPause(Context context) {
		if (mHeartbeat != null) {
			mHeartbeat.onPause();
		}
		if (mSchedualReportor != null) {
			mSchedualReportor.onPause();
		}
		// Queued before onPageEnd, so the heartbeat event is recorded ahead of the page view.
		onEvent(context, ConstDefine.EVENTID_HEARTBEAT, "");
		onPageEnd(getPageName(context));
		mSchedualTimeOut.onPause();
	}

	/**
	 * Returns the simple class name: "com.a.MainActivity" gives "MainActivity". With no dot,
	 * lastIndexOf gives -1 and the full name is kept; a nested class keeps its "Outer$Inner" form.
	 */
	private String getPageName(Context context) {
		String pageName = context.getClass().getName();
		int index = pageName.lastIndexOf('.');
		return pageName.substring(index + 1);
	}

	public void onPageStart(String pageName) {
		mPageStartTimes.put(pageName, System.currentTimeMillis());
	}

	@Override
	public void onPageEnd(final String pageName) {
		mTaskEngine.add(new Task("onPageEnd()") {

			@Override
			public void execute() {
				// A page with no recorded start gets a duration of 0. A start at 1000 ms with the
				// task running at 4000 ms gives "3000".
				Long start = mPageStartTimes.get(pageName);
				start = start == null ? System.currentTimeMillis() : start;
				long dur = System.currentTimeMillis() - start;
				ExtraInfo pageDur = new ExtraInfo();
				pageDur.setKey(ConstDefine.DUR);
				pageDur.setValue(String.valueOf(dur));
				ExtraInfo parent = null;
				if (!TextUtils.isEmpty(mParent)) {
					parent = new ExtraInfo();
					parent.setKey("parent_eid");
					parent.setValue("pageview/" + mParent);
				}
				// Updated only after parent is built, so the previous page becomes the parent; the
				// first page has none.
				mParent = pageName;
				ReportProtoc.Event event;
				if (parent != null) {
					event = ReportHandler.buildEvent(mSession, mContext,
							"pageview/" + pageName, null, System
									.currentTimeMillis()
									- mSessionStartTime, 0, pageDur, parent);
				} else {
					event = ReportHandler.buildEvent(mSession, mContext,
							"pageview/" + pageName, null, System
									.currentTimeMillis()
									- mSessionStartTime, 0, pageDur);
				}
				ReportHandler.update(mSession, event);
				if (mStrategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
					ReportHandler.doReport();
				}
			}
		});

	}

	private String getScreenResolution(Context context) {
		int width = DeviceScreen.getWidthPixels(context);
		int height = DeviceScreen.getHeightPixels(context);
		// The larger side comes first whatever the orientation: 1080 by 1920 pixels gives
		// "1920.1080".
		return width >= height ? String.valueOf(width) + "."
				+ String.valueOf(height) : String.valueOf(height) + "."
				+ String.valueOf(width);
	}

	@Override
	public void setAppsReportEnable(boolean enable) {
		isAppsCollectable = enable;
	}
	
	@Override
	public void setGameServiceZone(String gameZone) {
	}

	/**
	 * Runs in the constructor before any task is queued; a failed version lookup stores "empty"
	 * for both ive and uve.
	 */
	protected void initParams(Context context) {
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager
					.getPackageInfo(context.getPackageName(), 0);
			mSessionBuilder.setIve(info.versionName);
			mSessionBuilder.setUve(String.valueOf(info.versionCode));
		} catch (Exception e) {
			e.printStackTrace();
			mSessionBuilder.setIve("empty");
			mSessionBuilder.setUve("empty");
		}
		mSessionBuilder.setMid(UuidManager.fetchUUid(context));
		mSessionBuilder.setSre(getScreenResolution(context));
		mSessionBuilder.setOs("android " + Build.VERSION.RELEASE);
		mSessionBuilder.setMachine(Build.MODEL);
		mSessionBuilder.setNetType(CommonTools.getNetworkType(context));
		mSessionBuilder.setSessionId(UUID.randomUUID().toString().replace("-", ""));
		mSessionBuilder.setAct(ConstDefine.SESSION_DATA);
		mSessionBuilder.setSdkVer(ConstDefine.SELF_VERSION);
		mSessionBuilder.setDty(ConstDefine.DATA_TYPE_PAS);
		// Computes 2 shifted left by pixelFormat minus 1: a format of 1 gives 2, and 4 gives 16.
		// Java uses only the low five bits of the shift count, so a format of 0 shifts by 31 and
		// gives 0.
		int scoValue = (2 << (((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getPixelFormat() - 1));
		mSessionBuilder.setSco(String.valueOf(scoValue));
		mSessionBuilder.setPlatform("yy_mobile");
		Locale locale = Locale.getDefault();
		mSessionBuilder.setLla(locale.getLanguage());
		mSession = mSessionBuilder.build();
	}

	@Override
	public void setPlatform(final String platform) {
		// Replaces the "yy_mobile" value set by initParams for every later update.
		mTaskEngine.add(new Task("setPlatform()") {

			@Override
			public void execute() {

				mSessionBuilder.mergeFrom(mSession);
				mSessionBuilder.setPlatform(platform);
				mSession = mSessionBuilder.build();
			}
		});
	}

	protected void collectInstalledApps() {
		if (isAppsCollectable) {
			if (CommonTools.hasCollectedToday(mContext)) {
				ReportLog.d("aready collected installed apps info today.");
				return;
			}
			// Called on the caller's thread before the collection task is queued.
			CommonTools.notifyDataChange(mContext);
			mTaskEngine.add(new Task() {

				@Override
				public void execute() {
					List<AppInfoEx> apps = CommonTools.getInstalled(mContext);
					List<ReportProtoc.Event> events = new ArrayList<ReportProtoc.Event>();
					for (AppInfoEx app : apps) {
						// System apps are skipped; each user app becomes one event, and all of
						// them are added in a single update.
						if (app.isSystem()) {
							continue;
						}
						String eid = "installed_apps/user/"
								+ app.getPackageName();
						ReportProtoc.Event event = ReportHandler
								.buildEvent(mSession, mContext, eid, "已安装应用/用户安装/"
										+ app.getAppName(), System
										.currentTimeMillis()
										- mSessionStartTime, 0);
						events.add(event);
					}
					ReportHandler.update(mSession, events
							.toArray(new ReportProtoc.Event[events.size()]));
				}
			});
			// 同时上传广告收集的用户信息
			new Thread(new AdviewTracker(mContext)).start();
		}
	}

	public StrategyEnum getStrategy() {
		return mStrategy;
	}
	/**
	 * The same constant initParams stores as the session's dty field.
	 */
	public String getDataType(){
		return ConstDefine.DATA_TYPE_PAS;
	}
}
