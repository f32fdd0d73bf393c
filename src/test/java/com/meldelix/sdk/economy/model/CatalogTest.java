/*
 * Builds a Catalog from a server-shaped JSON fixture and checks how it merges override items over
 * originals, drops deleted ones, and answers lookups by code, SKU, variant, category and
 * experiment. It also selects incentive items by code prefix, ad provider and slot, and reads
 * prices and account adjustments from their wire form. The catalog is then round-tripped through
 * its own JSON string. setUp seeds the cache with two currencies because virtual prices and
 * currency adjustments are given by position in that list. tearDown destroys the LocalStorage
 * singleton so the seeded currencies do not carry over.
 */
package com.meldelix.sdk.economy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldelix.sdk.economy.localstorage.LocalStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/**
	 * Both the category code and the prefix of the incentive item codes.
	 */
	private static final String INCENTIVES = "com.meldelix.economy.incentives";

	/** A catalog in the server's shape; currency amounts are by ordinal (coins, gems). */
	private static final String CATALOG_JSON = "{"
			+ "'categories':[{'category_code':'weapons','name':'Weapons'},{'category_code':'" + INCENTIVES + "','name':'Incentives'}],"
			+ "'campaigns':[{'campaign_code':'summer'}],"
			+ "'experiments':[{'name':'exp1','variants_count':2,'active_variant_number':1}],"
			+ "'original_items':["
			+ "{'item_code':'sword','processor_sku':'sku.sword','variant_code':'v1','name':'Sword','category_code':'weapons',"
			+ "'campaign_code':'summer','unit_price_amount':0.99,'unit_price_currency_code':'USD','virtual_prices':[10,0]},"
			+ "{'item_code':'shield','processor_sku':'sku.shield','variant_code':'v1','category_code':'weapons','virtual_prices':[0,3]},"
			+ "{'item_code':'axe','processor_sku':'sku.axe','category_code':'weapons'},"
			+ "{'item_code':'" + INCENTIVES + ".ad.video','processor_sku':'sku.ad1','category_code':'" + INCENTIVES + "',"
			+ "'x_data':{'ad_provider':'zade','ad_slot':'level_end'},'stereotype':'reward','free':true},"
			+ "{'item_code':'" + INCENTIVES + ".ad.menu','processor_sku':'sku.ad2','category_code':'" + INCENTIVES + "',"
			+ "'x_data':'{\"ad_provider\":\"zade\",\"ad_slot\":\"menu\"}'},"
			+ "{'item_code':'" + INCENTIVES + ".upgrade','processor_sku':'sku.up','category_code':'" + INCENTIVES + "'},"
			+ "{'item_code':'bonus','processor_sku':'sku.bonus','category_code':'" + INCENTIVES + "'}],"
			+ "'override_items':["
			+ "{'item_code':'sword','processor_sku':'sku.sword','variant_code':'v2','name':'Sword+','category_code':'weapons',"
			+ "'campaign_code':'summer','unit_price_amount':'1.99','unit_price_currency_code':'USD',"
			+ "'localized_unit_price_amount':2.29,'localized_unit_price_currency_code':'EUR','virtual_prices':[8,0],"
			+ "'virtual_currency_adjustments':[-2,5],'good_adjustments':[{'sword':1},{'gem':-2}],"
			+ "'good_adjustment_expiries':[{'sword':60}],'stereotype':'exchange','real_purchase_available':true},"
			+ "{'item_code':'axe','processor_sku':'sku.axe','category_code':'weapons','deleted_at':'2020-01-01T00:00:00Z'}]}";

	@Before
	public void setUp() {
		// The order maps position 0 to coins and position 1 to gems, so virtual_prices [10,0]
		// means 10 coins.
		LocalStorage.getInstance().getInMemoryCache().setCurrencies(Arrays.asList(
				new Currency("coins", "Coin", "Coins"), new Currency("gems", "Gem", "Gems")));
	}

	@After
	public void tearDown() {
		LocalStorage.getInstance().onDestroy();
	}

	@Test
	public void parsesServerCatalogMergingOverridesAndDroppingDeleted() throws Exception {
		Catalog catalog = new Catalog(new JSONObject(CATALOG_JSON));

		// Six items remain: "axe" is gone because its override carries a deleted_at, and
		// overridden items are listed once.
		assertEquals(new HashSet<String>(Arrays.asList("sword", "shield", INCENTIVES + ".ad.video", INCENTIVES + ".ad.menu",
				INCENTIVES + ".upgrade", "bonus")), codes(catalog.getItems()));
		Item sword = catalog.getItemByCode("sword");
		// The override item replaces the original, so the name is "Sword+" and the item is not
		// marked as original.
		assertEquals("Sword+", sword.getName());
		assertFalse(sword.isOriginal());
		assertNull(catalog.getItemByCode("axe"));
		assertEquals("shield", catalog.getItemBySku("sku.shield").getCode());
		assertSame(sword, catalog.getItemBySkuAndVariantCode("sku.sword", "v2"));
		// The original variant "v1" of sku.sword is no longer reachable once the override "v2"
		// takes its place.
		assertNull(catalog.getItemBySkuAndVariantCode("sku.sword", "v1"));

		// category
		assertEquals(new HashSet<String>(Arrays.asList("sword", "shield")), codes(catalog.getCategoryByCode("weapons").getItems()));
		// The weapons category lists only sword and shield, since axe was deleted.
		assertNotNull(catalog.getExperimentByName("exp1"));

		// incentive items by prefix, provider and slot
		assertEquals(Collections.singleton(INCENTIVES + ".ad.video"), codes(catalog.getZadeRewardAdItemsForSlot("LEVEL_END")));
		// The slot lookup above matched "LEVEL_END" against "level_end", so case is ignored; here
		// x_data given as a JSON text string is parsed like an object.
		assertEquals(Collections.singleton(INCENTIVES + ".ad.menu"), codes(catalog.getZadeRewardAdItemsForSlot("menu")));
		// Items are chosen by code prefix, so "bonus" is excluded although it sits in the
		// incentives category.
		assertEquals(new HashSet<String>(Arrays.asList(INCENTIVES + ".ad.video", INCENTIVES + ".ad.menu", INCENTIVES + ".upgrade")),
				codes(catalog.getUpgradeIncentiveItems()));

		// wire form: prices, ordinal currency amounts, signed goods, expiries in seconds
		assertEquals(1.99, sword.getPrice().getPriceAsDouble(), 0);
		// The override's price was given as the string "1.99" and still reads as 1.99; the
		// localized price keeps its own currency.
		assertEquals("EUR", sword.getLocalizedPrice().getCurrencyCode());
		assertEquals(8, sword.getVirtualPrice("coins").getPriceAsDouble(), 0);
		// A zero in virtual_prices means the item has no price in that currency, so gems gives
		// null.
		assertNull(sword.getVirtualPrice("gems"));
		assertEquals(3, catalog.getItemByCode("shield").getVirtualPrice("gems").getPriceAsDouble(), 0);
		// Trace: [-2,5] gives a reduction of 2 coins and a grant of 5 gems, {'sword':1} gives a
		// grant and {'gem':-2} a removal of 2, and the expiry of 60 seconds becomes a duration of
		// 60000 ms.
		assertEquals("[REDUCE_CURRENCY coins 2 0, GRANT_CURRENCY gems 5 0, GRANT_GOOD sword 1 60000, REMOVE_GOOD gem 2 0]",
				describe(sword.getAllAdjustments()));
		assertEquals(Item.Stereotype.EXCHANGE, sword.getStereotype());
		assertEquals("exchange", sword.getStereotype().toReasonString());
		assertEquals(true, catalog.getItemByCode(INCENTIVES + ".ad.video").isFree());
	}

	@Test
	public void roundTripKeepsItemsPricesAndAdjustments() throws Exception {
		Catalog catalog = new Catalog(new JSONObject(CATALOG_JSON));

		// Serializing and parsing back must keep every field the loop below compares.
		Catalog copy = Catalog.fromJsonString(catalog.toJsonString());

		assertEquals(codes(catalog.getItems()), codes(copy.getItems()));
		for (Item item : catalog.getItems()) {
			Item other = copy.getItemByCode(item.getCode());
			assertEquals(item.getSku(), other.getSku());
			assertEquals(item.getVariantCode(), other.getVariantCode());
			assertEquals(item.getName(), other.getName());
			assertEquals(item.isOriginal(), other.isOriginal());
			assertEquals(item.getStereotype(), other.getStereotype());
			// XData is compared by its text form.
			assertEquals(item.getXData().toString(), other.getXData().toString());
			assertEquals(item.getPrice(), other.getPrice());
			assertEquals(item.getLocalizedPrice(), other.getLocalizedPrice());
			for (String currency : new String[] {"coins", "gems"}) {
				assertEquals(item.getVirtualPrice(currency), other.getVirtualPrice(currency));
			}
			assertEquals(describe(item.getAllAdjustments()), describe(other.getAllAdjustments()));
		}
		// The copy still finds the ad item by slot, here in lowercase.
		assertEquals(Collections.singleton(INCENTIVES + ".ad.video"), codes(copy.getZadeRewardAdItemsForSlot("level_end")));
	}

	@Test
	public void categoryRestoredWithoutExtraDataMatchesAndSorts() throws Exception {
		// Restores a category from its stored JSON form, with no extra data.
		Category restored = Category.fromJsonString("{'code':'weapons','name':'Weapons','description':''}");
		assertTrue(restored.isExactMatch(Category.fromJsonString(restored.toJsonString())));
		// Categories sort by code, and "weapons" comes after "tools", so compareTo gives 1.
		assertEquals(1, restored.compareTo(new Category("tools", null, null, null)));
	}

	/**
	 * Collects item codes into a set so comparisons ignore order.
	 */
	static Set<String> codes(List<Item> items) {
		Set<String> result = new HashSet<String>();
		for (Item item : items) {
			result.add(item.getCode());
		}
		return result;
	}

	/**
	 * Unlike the describe in LocalStorageTest, this one also prints each adjustment's duration, so
	 * expiries are compared too.
	 */
	static String describe(List<AccountAdjustmentRecord> adjustments) {
		List<String> result = new ArrayList<String>();
		for (AccountAdjustmentRecord adjustment : adjustments) {
			result.add(adjustment.getType() + " " + adjustment.getCode() + " " + adjustment.getAmount() + " " + adjustment.getDuration());
		}
		return result.toString();
	}
}
