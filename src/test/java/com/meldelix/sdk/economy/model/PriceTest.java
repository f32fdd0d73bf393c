/*
 * Fills the in-memory currency cache, then checks that a virtual Price uses the singular currency
 * name for an amount of 1 and the plural name otherwise. tearDown destroys LocalStorage so the
 * cached currencies don't reach other tests.
 */
package com.meldelix.sdk.economy.model;

import static org.junit.Assert.assertEquals;

import com.meldelix.sdk.economy.localstorage.LocalStorage;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceTest {

	@After
	public void tearDown() {
		LocalStorage.getInstance().onDestroy();
	}

	@Test
	public void virtualPriceShowsSingularOrPluralCurrencyName() {
		LocalStorage.getInstance().getInMemoryCache().setCurrencies(Arrays.asList(
				new Currency("coins", "Coin", "Coins"), new Currency("gems", "Gem", "Gems")));

		assertEquals("1 Gem", new Price(1, "gems", false).getPriceDisplayString());
		assertEquals("5 Coins", new Price(5, "coins", false).getPriceDisplayString());
	}
}
