/*
 * Checks that Economy.createSnid inverts each Snid's numeric toString, given as an int or a
 * string.
 */
package com.meldelix.sdk.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EconomyTest {

	@Test
	public void createSnidMapsEachIdBackToItsConstant() {
		for (Economy.Snid snid : Economy.Snid.values()) {
			assertEquals(snid, Economy.createSnid(Integer.parseInt(snid.toString())));
			assertEquals(snid, Economy.createSnid(snid.toString()));
		}
		// An unknown id of 2, a name instead of a number, and null all give null.
		assertNull(Economy.createSnid(2));
		assertNull(Economy.createSnid("FACEBOOK"));
		assertNull(Economy.createSnid((String) null));
	}
}
