/*
 * Round-trips TransactionRecord through toJsonString and fromJsonString in three cases: a virtual
 * purchase, no purchase at all and a real-money purchase. Each case checks which purchase subtype
 * comes back, its fields and the adjustment list. The virtual case needs currencies cached in
 * LocalStorage, which tearDown destroys after every test. CatalogTest.describe renders the
 * adjustments as one comparable string.
 */
package com.meldelix.sdk.economy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord.Type;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionRecordTest {

	/**
	 * A fixed instant, so the dates can be compared for equality after the round trip.
	 */
	private static final Date DATE = new Date(1700000000000L);

	@After
	public void tearDown() {
		LocalStorage.getInstance().onDestroy();
	}

	@Test
	public void virtualPurchaseRecordRoundTripsWithMergedAdjustments() throws Exception {
		// The assertion at the end expects the item's coins price to be 10. That is the first
		// value of virtual_prices, and coins is first in this currency list.
		LocalStorage.getInstance().getInMemoryCache().setCurrencies(Arrays.asList(
				new Currency("coins", "Coin", "Coins"), new Currency("gems", "Gem", "Gems")));
		Item item = new Item(new JSONObject("{'item_code':'sword','processor_sku':'sku.sword','variant_code':'v1',"
				+ "'name':'Sword','virtual_prices':[10,0]}"), true);
		Purchase purchase = new VirtualPurchase(item, item.getVirtualPrice("coins"), 2);
		purchase.setTransactionIdentifier("tx-1");
		// Only the id, date, purchase, reason and digest are read back below; the numeric, null
		// and false arguments are not asserted.
		TransactionRecord record = new TransactionRecord("tx-1", DATE, TransactionRecord.Status.INCURRED, purchase,
				"purchase", 3, 1, null, null, false, "digest");
		// By the time the copy is read, records for the same code are netted. Coins give 5 - 3 =
		// 2, a grant of 2. Gems give 3 - 5 = -2, shown as a reduce of 2. The sword gives 2 - 2 =
		// 0, kept as a grant of 0. The timed sword grant stays a separate fourth entry because its
		// last value, 60000, differs.
		record.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "coins", 5));
		record.addAdjustment(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, "coins", 3));
		record.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "gems", 3));
		record.addAdjustment(new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, "gems", 5));
		record.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, "sword", 2));
		record.addAdjustment(new AccountAdjustmentRecord(Type.REMOVE_GOOD, "sword", 2));
		record.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_GOOD, "sword", 1, 60000));

		TransactionRecord copy = TransactionRecord.fromJsonString(record.toJsonString());

		assertEquals("[GRANT_CURRENCY coins 2 0, REDUCE_CURRENCY gems 2 0, GRANT_GOOD sword 0 0, GRANT_GOOD sword 1 60000]",
				CatalogTest.describe(copy.getAdjustmentRecords()));
		// The second entry is the gems reduction, so its signed amount is negative even though
		// describe shows 2.
		assertEquals(-2, copy.getAdjustmentRecords().get(1).getAmountPlusOrMinus());
		// The copy must restore a VirtualPurchase, which the cast below also needs.
		assertTrue(copy.isVirtualPurchase());
		assertFalse(copy.isRealPurchase());
		VirtualPurchase copied = (VirtualPurchase) copy.getPurchase();
		assertEquals("tx-1", copied.getTransactionIdentifier());
		assertEquals("sku.sword", copied.getItemSku());
		assertEquals("sword", copied.getItemCode());
		assertEquals(2, copied.getQuantity());
		// assertEquals needs Price equality by value: the restored price must equal a fresh Price
		// of 10 coins.
		assertEquals(new Price(10, "coins", false), copied.getItemPrice());
		assertEquals(DATE, copy.getDate());
		assertEquals("digest", copy.getEconomyDigest());
	}

	@Test
	public void recordWithoutPurchaseRoundTrips() throws Exception {
		// With a null purchase and a null digest the JSON must still round-trip, and the reason
		// string must carry through.
		TransactionRecord record = new TransactionRecord("tx-3", DATE, TransactionRecord.Status.INCURRED, null,
				"reward", 2, 1, null, null, false, null);
		record.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "coins", 5));

		TransactionRecord copy = TransactionRecord.fromJsonString(record.toJsonString());

		assertNull(copy.getPurchase());
		assertEquals("reward", copy.getReason());
		assertEquals("[GRANT_CURRENCY coins 5 0]", CatalogTest.describe(copy.getAdjustmentRecords()));
	}

	@Test
	public void realMoneyPurchaseRecordRoundTrips() throws Exception {
		// The second Price, 4.49 EUR, is the one read back as getItemLocalizedPrice.
		RealMoneyPurchase purchase = new RealMoneyPurchase("gems.pack", "v1", "Gem pack", "Many gems", 1, DATE, "tx-2",
				new JSONObject("{'k':'v'}"), false, "sku.gems", new Price(4.99, "USD", true), new Price(4.49, "EUR", true),
				"receipt", "signature", "payload", "notification", "user", null, "tracking");
		TransactionRecord record = new TransactionRecord("tx-2", DATE, TransactionRecord.Status.PENDING, purchase,
				"iap", -1, -1, null, null, false, null);
		record.addAdjustment(new AccountAdjustmentRecord(Type.GRANT_CURRENCY, "gems", 100));

		TransactionRecord copy = TransactionRecord.fromJsonString(record.toJsonString());

		assertTrue(copy.isRealPurchase());
		assertFalse(copy.isVirtualPurchase());
		RealMoneyPurchase copied = (RealMoneyPurchase) copy.getPurchase();
		assertEquals("tx-2", copied.getTransactionIdentifier());
		assertEquals("gems.pack", copied.getItemCode());
		assertEquals("v1", copied.getItemVariantCode());
		// The extra data is rebuilt from JSON, so it is checked by key rather than by identity.
		assertEquals("v", copied.getItemXData().getString("k"));
		assertEquals(DATE, copied.getTimestamp());
		assertEquals("sku.gems", copied.getItemSku());
		assertEquals(new Price(4.49, "EUR", true), copied.getItemLocalizedPrice());
		assertEquals("receipt", copied.getReceiptData());
		assertEquals("[GRANT_CURRENCY gems 100 0]", CatalogTest.describe(copy.getAdjustmentRecords()));
	}
}
