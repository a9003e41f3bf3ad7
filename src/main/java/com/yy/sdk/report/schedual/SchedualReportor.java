/*
 * Calls ReportHandler.doReport() every sReportFrequency seconds (30 by default, so 30,000 ms)
 * while enabled, logging a false result as nothing to report. Ticks keep being rescheduled while
 * paused and stop only after quit().
 */
package com.yy.sdk.report.schedual;

import android.content.Context;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.handler.ReportHandler;

/**
 * 定时上报，每 sReportFrequency 秒执行一次上报。
 */
public class SchedualReportor extends SchedualHandler {

	public static int sReportFrequency = 30;

	public SchedualReportor(Context context) {
		super(context);
	}

	@Override
	public boolean doAction() {
		ReportLog.d("SchedualReportor:doAction()-workenable:" + mWorkenable);
		if (mWorkenable) {
			final boolean result = ReportHandler.doReport();
			if (result)
				ReportLog.d("schedual report success.");
			else {
				ReportLog.d("no datas to report.");
			}
		}
		if (!mQuit) {
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, sReportFrequency
					* UNIT_OF_TIME_SECONDS);
		}
		return true;
	}
}
