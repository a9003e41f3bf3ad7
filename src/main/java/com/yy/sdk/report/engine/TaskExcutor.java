/*
 * A worker loop that blocks on the shared priority queue, runs each task it takes unless that task
 * was quit, and stops once quit() is set.
 */
package com.yy.sdk.report.engine;

import com.yy.sdk.common.ReportLog;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 任务执行线程：依次取出队列中的任务执行；单个任务出错不影响后面的任务
 */
public class TaskExcutor implements Runnable {

	private final PriorityBlockingQueue<Task> mQueue;

	private volatile boolean mQuit;

	private Thread mThread;

	public TaskExcutor(PriorityBlockingQueue<Task> queue) {
		mQueue = queue;
	}

	@Override
	public void run() {
		// Recorded so quit() can interrupt a take() that is blocked; the interrupt is swallowed
		// and the loop re-checks mQuit.
		mThread = Thread.currentThread();
		while (!mQuit) {
			Task task;
			try {
				task = mQueue.take();
			} catch (InterruptedException e) {
				continue;
			}
			if (task.isQuit()) {
				continue;
			}
			try {
				task.execute();
			} catch (Throwable t) {
				ReportLog.e("task %s failed: %s", task, t);
			}
		}
	}

	public void quit() {
		mQuit = true;
		if (mThread != null) {
			mThread.interrupt();
		}
	}
}
