/*
 * Starts a test player through a default GameHarness. It then checks that EconomyTrack.logCount
 * with null arguments still sends the stub server a track.logCount call whose counter is "levels"
 * and whose zid is the started player. waitUntil polls the stub's call log until such a call
 * appears.
 */
package com.meldelix.sdk.economy.util;

import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.GameHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EconomyTrackTest {
	private GameHarness game;

	@Before
	public void setUp() throws Exception {
		game = new GameHarness();
		assertTrue(game.startup("test-player").succeeded());
	}

	@After
	public void tearDown() {
		game.close();
	}

	@Test
	public void countWithoutArgsStillNamesTheCounterAndThePlayer() throws Exception {
		EconomyTrack.logCount("levels", null);
		GameHarness.waitUntil(() -> {
			for (JSONObject call : game.server.getReceivedCalls("track.logCount")) {
				if ("levels".equals(call.optString("counter")) && "test-player".equals(call.optString("zid"))) {
					return true;
				}
			}
			return false;
		});
	}
}
