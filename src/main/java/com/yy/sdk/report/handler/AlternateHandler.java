/*
 * A Handler that collects tasks through addTask and, on any message, runs all of them on its
 * looper's thread, sorted by order.
 */
package com.yy.sdk.report.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.engine.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 任务队列不可用时代替引擎，在自己的线程上按顺序执行任务
 */
public class AlternateHandler extends Handler {

	private final List<Task> mTasks = new ArrayList<Task>();

	public AlternateHandler(Looper looper) {
		super(looper);
	}

	public void addTask(Task task) {
		synchronized (mTasks) {
			mTasks.add(task);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		List<Task> tasks;
		synchronized (mTasks) {
			// Copies and clears under the lock, then runs outside it, so addTask is never blocked
			// by a running task; tasks added meanwhile wait for the next message.
			tasks = new ArrayList<Task>(mTasks);
			mTasks.clear();
		}
		Collections.sort(tasks);
		for (Task task : tasks) {
			try {
				task.execute();
			} catch (Throwable t) {
				ReportLog.e("task %s failed: %s", task, t);
			}
		}
	}
}
