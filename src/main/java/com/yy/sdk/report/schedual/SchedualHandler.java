/*
 * Base class for timers that run doAction() on a background HandlerThread. TimerHandler calls
 * doAction() for every message, and subclasses reschedule message 0 themselves. mWorkenable gates
 * the work and is cleared by onPause, mQuit stops rescheduling, and isSessionTimeOut makes the
 * next onResume restart the timer through start().
 */
package com.yy.sdk.report.schedual;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.YYBaseAnalyseAgent;

abstract public class SchedualHandler {

	protected TimerHandler mHandler;
	protected Context mContext;
	protected YYBaseAnalyseAgent mAgent;
	protected boolean mWorkenable = true;
	protected boolean mQuit;
	protected boolean isSessionTimeOut;
	/*-------------------每秒的毫秒数---------------------*/
	public static int UNIT_OF_TIME_SECONDS = 1000;

	public SchedualHandler(Context context) {
		this.mContext = context;
	}

	public SchedualHandler(Context context, YYBaseAnalyseAgent agent) {
		this.mContext = context;
		this.mAgent = agent;
	}

	protected class TimerHandler extends Handler {
		public TimerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doAction();
		}
	}

	public void onResume() {
		this.mWorkenable = true;
		mQuit = false;
		// A flagged timeout makes resume call start(), re-arming the tick; the flag is cleared
		// afterwards either way.
		if(isSessionTimeOut) {
			start();
			ReportLog.d("session time out , producer a heartbeat.");
		}
		isSessionTimeOut = false;
	}

	public void onPause() {
		this.mWorkenable = false;
	}

	public void start() {
		mQuit = false;
		mWorkenable = true;
		// The thread is created once and reused by later starts.
		if (mHandler == null) {
			final HandlerThread ht = new HandlerThread("HeartBeatEvent");
			ht.start();
			mHandler = new TimerHandler(ht.getLooper());
		}
		mHandler.removeMessages(0);
		// The first tick comes after 500 ms; removing pending message 0 first keeps one
		// outstanding tick.
		mHandler.sendEmptyMessageDelayed(0, 500);
	}

	public abstract boolean doAction();

	public void quit() {
		// This only stops rescheduling: a pending tick still fires once and the looper thread
		// keeps running.
		mQuit = true;
	}

	public void setSessionTimeOut(final boolean isSessionTimeOut) {
		this.isSessionTimeOut = isSessionTimeOut;
	}
}
