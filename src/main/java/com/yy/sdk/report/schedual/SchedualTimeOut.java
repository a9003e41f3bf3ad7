/*
 * Detects a session timeout: onPause arms one message SESSION_TIME_OUT seconds ahead and onResume
 * cancels it. If it fires while still paused, onTimeOut() runs once; nothing reschedules it.
 */
package com.yy.sdk.report.schedual;

import android.content.Context;
import android.os.HandlerThread;

/**
 * 会话超时处理：onPause 之后 SESSION_TIME_OUT 秒内未 onResume，
 *  则回调 onTimeOut()。
 */
abstract public class SchedualTimeOut extends SchedualHandler {

	
	public static long SESSION_TIME_OUT = 30; //S

	public SchedualTimeOut(Context context) {
		super(context);
		// Creating the thread here lets onPause and onResume use mHandler without start() being
		// called.
		final HandlerThread ht = new HandlerThread("HeartBeatEvent");
		ht.start();
		mHandler = new TimerHandler(ht.getLooper());
	}

	@Override
    public void onResume() {
		mWorkenable = true;
		mQuit = false;
		isSessionTimeOut = false;
		mHandler.removeMessages(0);
    }

	@Override
    public void onPause() {
    	super.onPause();
    	mHandler.removeMessages(0);
    	// With the default 30, the check fires 30,000 ms after the last pause.
    	mHandler.sendEmptyMessageDelayed(0, SESSION_TIME_OUT * UNIT_OF_TIME_SECONDS);
    }

    @Override
	public boolean doAction() {
		if (!mWorkenable) {
			onTimeOut();
		}
		return true;
	}

	public abstract void onTimeOut();

}
