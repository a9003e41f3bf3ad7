package com.lorlator.mobile.audio.statistics;

import android.os.Process;
import android.os.SystemClock;

/**
 * CPU and memory use of this process, asked for by the engine (YYMediaJniProxy.getCPUUsage /
 * getMemoryUsage).
 */
public class CPUMemoryStatistics {
	private long mLastCpuTime = Process.getElapsedCpuTime();
	private long mLastWallTime = SystemClock.elapsedRealtime();

	/** Used heap in KB. */
	public int getMemoryUsage() {
		Runtime rt = Runtime.getRuntime();
		return (int) ((rt.totalMemory() - rt.freeMemory()) / 1024);
	}

	/** Percent of one CPU used by this process since the last call. */
	public synchronized int getCPUUsage() {
		long cpu = Process.getElapsedCpuTime();
		long wall = SystemClock.elapsedRealtime();
		long dWall = wall - mLastWallTime;
		int usage = dWall > 0 ? (int) ((cpu - mLastCpuTime) * 100 / dWall) : 0;
		mLastCpuTime = cpu;
		mLastWallTime = wall;
		return usage;
	}
}
