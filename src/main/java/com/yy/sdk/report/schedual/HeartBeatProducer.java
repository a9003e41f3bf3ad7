/*
 * Produces a periodic heartbeat event on its own handler thread. start() posts an immediate tick,
 * and each tick builds a heartbeat event carrying the time since the agent's session start, stores
 * it in the agent's session, and reports at once under the immediate strategy. It then reschedules
 * itself every sHeartbeatFrequencey seconds until quit() is called. Pausing stops event creation
 * but keeps the timer ticking.
 */
package com.yy.sdk.report.schedual;

import android.content.Context;
import android.os.HandlerThread;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.YYBaseAnalyseAgent;
import com.yy.sdk.report.entity.ReportProtoc;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.ReportHandler;
import com.yy.sdk.report.utils.ConstDefine;

/**
 * 心跳上报。 默认 60秒。
 * 
 */
public class HeartBeatProducer extends SchedualHandler {

	/**
	 * Period in seconds; being static, a change applies to every instance at its next reschedule.
	 */
	public static int sHeartbeatFrequencey = 60;

	public HeartBeatProducer(Context context, YYBaseAnalyseAgent agent) {
		super(context, agent);
	}

	public void start() {
		mQuit = false;
		if (mHandler == null) {
			final HandlerThread ht = new HandlerThread(
					"HeartBeatEvent");
			ht.start();
			mHandler = new TimerHandler(ht.getLooper());
		}
		mWorkenable = true;
		mHandler.removeMessages(0);
		// Unlike the base start(), which waits 500 ms, this posts at once so a heartbeat follows
		// start immediately.
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public boolean doAction() {
		ReportLog.d("HeartBeatReportor:doAction()-workenable:" + mWorkenable);
		if(mWorkenable) {
			// Example: a session that started 90,000 ms ago gives dur 90000.
			final long dur = System.currentTimeMillis() - mAgent.mSessionStartTime;
			ReportProtoc.Event event = ReportHandler.buildEvent(mAgent.mSession, mContext, ConstDefine.EVENTID_HEARTBEAT, null, dur, 0);
			ReportHandler.update(mAgent.mSession, event);
            final StrategyEnum strategy = mAgent.getStrategy();
            if(strategy == StrategyEnum.STRATEGY_OF_IMMEDITALY) {
                final boolean result = ReportHandler.doReport();
                ReportLog.d("SchedualHandler:heart beat envet produced. %s ", String.valueOf(result));
            }
		}
		if(!mQuit) {
			// Clearing first keeps a single pending tick; with 60 seconds the next tick is posted
			// 60,000 ms ahead.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0,
					sHeartbeatFrequencey * UNIT_OF_TIME_SECONDS);
		}
		return true;
	}
}
