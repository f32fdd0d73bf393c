/*
 * Round-trips a player gift message through toJsonString and fromJsonString, then checks that the
 * currency and good adjustments, the type and the sender come back. CatalogTest.describe turns
 * each adjustment into type, code, amount and a fourth number, so whole lists compare as one
 * string.
 */
package com.meldelix.sdk.economy.model;

import static org.junit.Assert.assertEquals;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerMessageTest {

	@Test
	public void messageWithAdjustmentsRoundTrips() throws Exception {
		PlayerMessage message = new PlayerMessage("msg-1", PlayerMessage.PlayerMessageType.PLAYER_GIFT, new Date(1700000000000L),
				"Gift", "From a friend", null, "zid-2",
				Arrays.asList(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "coins", 10), new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, "gems", 1)),
				Collections.singletonList(new AccountAdjustmentRecord(Type.GRANT_GOOD, "sword", 1, 3600000)), false, "digest");

		PlayerMessage copy = PlayerMessage.fromJsonString(message.toJsonString());

		// Records built with three arguments show 0 as the fourth number. The REDUCE_CURRENCY
		// entry keeps its unsigned amount 1 in this text.
		assertEquals("[GRANT_CURRENCY coins 10 0, REDUCE_CURRENCY gems 1 0]", CatalogTest.describe(copy.getCurrencyAdjustments()));
		assertEquals("[GRANT_GOOD sword 1 3600000]", CatalogTest.describe(copy.getGoodAdjustments()));
		assertEquals(PlayerMessage.PlayerMessageType.PLAYER_GIFT, copy.getType());
		assertEquals("zid-2", copy.getSenderZid());
	}
}
