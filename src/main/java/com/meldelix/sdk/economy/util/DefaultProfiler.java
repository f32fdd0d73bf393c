/*
 * Measures named spans of work in milliseconds: startProfile records a start time under a key,
 * checkpoint logs the time so far without ending the span, and stopProfileAndPrint removes the key
 * and logs the total. All three share one map under the instance lock, and keys never started log
 * nothing.
 */
package com.meldelix.sdk.economy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs elapsed times, only while EconomyConstants.PROFILER_MODE is set.
 */
public class DefaultProfiler implements Profiler {

	private static final String LOG_TAG = "DefaultProfiler";
	private static final DefaultProfiler INSTANCE = new DefaultProfiler();

	/**
	 * Stays empty while profiling is off, since only startProfile adds entries.
	 */
	private final Map<String, Long> mStartTimes = new HashMap<String, Long>();

	public static Profiler getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized void startProfile(String key) {
		if (EconomyConstants.PROFILER_MODE) {
			mStartTimes.put(key, System.currentTimeMillis());
		}
	}

	@Override
	public synchronized void checkpoint(String key, String message) {
		Long start = mStartTimes.get(key);
		if (EconomyConstants.PROFILER_MODE && start != null) {
			EconomyLog.d(LOG_TAG, key + ": " + message + " after " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	@Override
	public synchronized void stopProfileAndPrint(String key, boolean success) {
		Long start = mStartTimes.remove(key);
		if (EconomyConstants.PROFILER_MODE && start != null) {
			EconomyLog.d(LOG_TAG, key + (success ? " succeeded" : " failed") + " in " + (System.currentTimeMillis() - start) + " ms");
		}
	}
}
