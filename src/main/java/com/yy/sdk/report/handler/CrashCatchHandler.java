/*
 * Uncaught-exception handler that reports a crash as an event and then hands the exception on.
 * uncaughtException prefixes the stack text with the session's machine and version, and it hashes
 * a line-number-free form of that text into an error id. Outside debug mode it sends the event
 * with the time elapsed since this handler was built. fillDefaultHandler captures the previous
 * default handler for forwarding.
 */
package com.yy.sdk.report.handler;

import android.content.Context;

import com.yy.sdk.report.YYBaseAnalyseAgent;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.utils.ConstDefine;
import com.yy.sdk.report.utils.Debug;
import com.yy.sdk.report.utils.Md5;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashCatchHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

	private Context mContext;

	private static String mEmptyStack = "empty-stack";

	private String mErrorId = ConstDefine.EVENTID_ERROR;

	private long mBeginTime;

	private YYBaseAnalyseAgent mAgent;

	public CrashCatchHandler(final Context context, YYBaseAnalyseAgent agent) {
		this.mContext = context;
		
		this.mAgent = agent;

		mBeginTime = System.currentTimeMillis();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// The header lines are part of the hashed text, so the same crash on another machine or
		// app version gets a different id.
		String stackInfo = "machine:" + mAgent.mSession.getMachine() + "\nverName:" + mAgent.mSession.getIve() + ";\n" + getExceptionStack(ex);

		String errorId = mErrorId + "/" + getErrorCode(stackInfo);

		try {
			if (!Debug.debugMode) {

				ExtraInfo error = new ExtraInfo(ConstDefine.CONTENT, stackInfo);

				long duration = System.currentTimeMillis() - mBeginTime;

				// Report failures are caught so the previous handler is still reached.
				ReportHandler.update(mAgent.mSession, ReportHandler.buildEvent(mAgent.mSession, mContext, errorId, null, duration, 0, error) );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mDefaultExceptionHandler != null)
			mDefaultExceptionHandler.uncaughtException(thread, ex);
	}

	/**
	 * 获取异常栈信息
	 */
	public static String getExceptionStack(Throwable ex) {

		if (ex == null) {
			return "uncaughtException(Thread thread, Throwable ex)'s param ex is null value.";
		}

		PrintWriter aPrintWriter = null;

		String stackInfo = null;

		try {

			Writer aStringWriter = new StringWriter();

			aPrintWriter = new PrintWriter(aStringWriter);

			ex.printStackTrace(aPrintWriter);
			Throwable cause = ex.getCause();

			if (cause != null) {
				aPrintWriter.append("\n");
			}

			while (cause != null) {
				cause.printStackTrace(aPrintWriter);
				cause = cause.getCause();
			}

			stackInfo = aStringWriter.toString();

		} catch (Exception e) {
			e.printStackTrace();
			stackInfo = mEmptyStack;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			stackInfo = mEmptyStack;
		} finally {

			if (aPrintWriter != null) {
				aPrintWriter.close();
			}
		}
		return stackInfo;
	}

	/**
	 * 栈信息中的方法行号只表示方法定位的偏移地址，并不代表具体的行号，不同平台跑同一个Apk得到的行号是不一样的，
	 * 所以除本应用包名下的栈行外，错误定位只用包名+类名+方法名进行定位
	 */
	private String getErrorCode(String stackInfo) {

		String packageName = mContext.getPackageName();

		String[] stacks = stackInfo.split("\n");
		String stack = "";
		// Lines naming the app's own package stay whole; others are cut at the first "(". For
		// example, at android.os.Handler.dispatchMessage(Handler.java:99) becomes at
		// android.os.Handler.dispatchMessage, and lines without "(" stay whole. As a result,
		// platform line offsets do not change the hash.
		for (int i = 0; i < stacks.length; i++) {

			String line = stacks[i];
			if (line.contains(packageName)) {
				stack += line;
				stack += "\n";
			} else {
				int index = line.indexOf("(");
				if (index < 0) {
					stack += line;
					stack += "\n";
				} else {
					String subLine = line.substring(0, index);
					stack += subLine;
					stack += "\n";
				}
			}
		}

		return Md5.encode(stack);
	}

	public void fillDefaultHandler() {
		// Call this before installing this handler as the default. Called afterwards, it returns
		// this handler, and uncaughtException would forward to itself.
		mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
}
