/*
 * Fills two static fields when initCpuInfo runs: the processor count from the runtime, and cpu0's
 * top frequency read from sysfs.
 */
package com.yy.sdk.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The device's processor count and top frequency (kHz), read once.
 */
public class CpuInfo {
	public static int CPU_COUNT = 0;
	public static int CPU_FREQ = 0;

	public static void initCpuInfo() {
		CPU_COUNT = Runtime.getRuntime().availableProcessors();
		try (BufferedReader r = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
			CPU_FREQ = Integer.parseInt(r.readLine().trim());
		} catch (IOException | RuntimeException e) {
			// This is reached when the file is missing, empty (readLine gives null) or not a
			// number.
			CPU_FREQ = 0;
		}
	}
}
