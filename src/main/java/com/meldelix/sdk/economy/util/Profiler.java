/*
 * A keyed timing contract: start, checkpoint and stop-and-print share one key per profile.
 */
package com.meldelix.sdk.economy.util;

/**
 * Times named stretches of work, with checkpoints along the way.
 */
public interface Profiler {
	void startProfile(String key);

	void checkpoint(String key, String message);

	void stopProfileAndPrint(String key, boolean success);
}
