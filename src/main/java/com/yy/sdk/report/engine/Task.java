/*
 * A unit of work ordered by an int set through setOrder, lowest first, with a flag that lets a
 * queued task be skipped instead of run.
 */
package com.yy.sdk.report.engine;

/**
 * 调度任务：按加入引擎的顺序（order）先进先出执行
 */
public abstract class Task implements Comparable<Task> {

	private final String mName;

	private int mOrder;

	private volatile boolean mQuit;

	public Task() {
		this("task");
	}

	public Task(String name) {
		mName = name;
	}

	public abstract void execute();

	public void setOrder(int order) {
		mOrder = order;
	}

	/**
	 * 取消尚未执行的任务
	 */
	public void quit() {
		mQuit = true;
	}

	boolean isQuit() {
		return mQuit;
	}

	@Override
	public int compareTo(Task another) {
		// Compares rather than subtracts, so extreme orders cannot overflow: Integer.MIN_VALUE
		// minus 1 would wrap to a positive number and invert the result.
		return mOrder < another.mOrder ? -1 : (mOrder == another.mOrder ? 0 : 1);
	}

	@Override
	public String toString() {
		return mName;
	}
}
