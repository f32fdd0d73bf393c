/*
 * Persists the catalog in a local SQLite table that every write empties before inserting, so it
 * keeps a single row. setCatalog either stores an incoming catalog as it is or first merges it
 * into the cached one by code. The two price updaters read the stored catalog, patch the items
 * that match a SKU and write the result back. All reads and writes go through mDatabase, which
 * this class never assigns; the constructor only sets mDatabaseHelper.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Experiment;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the item catalog in catalog.db as one row holding the catalog's JSON text
 * (Catalog.toJsonString), read back with Catalog.fromJsonString.
 */
class CatalogDataHome extends DataHome implements LocalStorageConstants {
    private static final String LOG_TAG = CatalogDataHome.class.getSimpleName();

    /**
     * Creating the helper opens nothing; SQLiteOpenHelper waits to open the file until a database
     * is requested.
     */
    public CatalogDataHome(Context context) {
        mDatabaseHelper = new CatalogDbHelper(context);
    }

    /**
     * Returns a boxed Boolean, but never null.
     */
    public Boolean clearCatalog() {
        // With the delete inside a transaction, a failure leaves the stored catalog in place;
        // endTransaction in finally commits only after setTransactionSuccessful has run.
        mDatabase.beginTransaction();
        try {
            mDatabase.delete("catalog", null, null);
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not clear the local catalog database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * With replaceAll (or no cached catalog) the incoming catalog is stored as it is. Otherwise
     * incoming items replace cached items with the same code, incoming deleted items remove theirs,
     * and categories, campaigns and experiments are merged the same way by code (experiments by
     * name). Returns false, with the stored catalog unchanged, when writing fails.
     */
    public boolean setCatalog(Catalog cached, Catalog incoming, boolean replaceAll) {
        Catalog catalog = incoming;
        if (!replaceAll && cached != null) {
            // A LinkedHashMap keyed by code keeps its first position when a later put replaces a
            // value, so cached order survives and new codes go at the end. Example: cached A, B
            // with incoming A2 (code A), B marked deleted and C gives A2, C.
            Map<String, Item> items = new LinkedHashMap<String, Item>();
            for (Item item : cached.getItems()) {
                items.put(item.getCode(), item);
            }
            // Originals come before overrides, so an incoming override wins as in Catalog.getItems.
            for (Item item : incoming.getAllItems()) {
                if (item.isDeleted()) {
                    items.remove(item.getCode());
                } else {
                    items.put(item.getCode(), item);
                }
            }
            // These three have no deletion step, so an incoming entry can only replace or add one,
            // never remove it.
            Map<String, Category> categories = new LinkedHashMap<String, Category>();
            for (Category category : cached.getCategories()) {
                categories.put(category.getCode(), category);
            }
            for (Category category : incoming.getCategories()) {
                categories.put(category.getCode(), category);
            }
            Map<String, Campaign> campaigns = new LinkedHashMap<String, Campaign>();
            for (Campaign campaign : cached.getCampaigns()) {
                campaigns.put(campaign.getCode(), campaign);
            }
            for (Campaign campaign : incoming.getCampaigns()) {
                campaigns.put(campaign.getCode(), campaign);
            }
            Map<String, Experiment> experiments = new LinkedHashMap<String, Experiment>();
            for (Experiment experiment : cached.getExperiments()) {
                experiments.put(experiment.getName(), experiment);
            }
            for (Experiment experiment : incoming.getExperiments()) {
                experiments.put(experiment.getName(), experiment);
            }
            // A new Catalog is built from the merged values; merging happens only when cached is
            // not null.
            catalog = new Catalog(new ArrayList<Category>(categories.values()), new ArrayList<Campaign>(campaigns.values()),
                    new ArrayList<Item>(items.values()), new ArrayList<Experiment>(experiments.values()));
        }
        return storeCatalog(catalog);
    }

    /**
     * An empty catalog when none is stored or the stored text cannot be read.
     */
    public Catalog getCatalog() {
        // Only the first row is read, which holds the whole catalog because storeCatalog keeps one
        // row. The finally block closes the cursor even when the method returns from inside the
        // try.
        Cursor cursor = mDatabase.query("catalog", null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return Catalog.fromJsonString(cursor.getString(cursor.getColumnIndexOrThrow("catalog_json")));
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not read the local catalog", e);
        } finally {
            cursor.close();
        }
        // Reached when the table is empty or the stored JSON fails to parse.
        return new Catalog((JSONObject) null);
    }

    /**
     * Sets the display price of the localized price of every stored item with this SKU.
     */
    public void updateLocalizedPriceFromPaymentSource(String sku, Price price) {
        // Works on a catalog freshly parsed from the stored text, so a Catalog held elsewhere does
        // not see the change until it is reloaded. sku must not be null, since it is the receiver
        // of equals, and the result of storeCatalog is ignored.
        Catalog catalog = getCatalog();
        for (Item item : catalog.getAllItems()) {
            if (sku.equals(item.getSku())) {
                item.getLocalizedPrice().setDisplayPrice(price.getDisplayPrice());
            }
        }
        storeCatalog(catalog);
    }

    /**
     * Sets the display price of the original localized price of every stored item with this SKU.
     */
    public void updateOriginalPriceFromPaymentSource(String sku, Price price) {
        // Same read, patch and write cycle as the localized update, but on the original price;
        // every item sharing the SKU is changed, not just the first.
        Catalog catalog = getCatalog();
        for (Item item : catalog.getAllItems()) {
            if (sku.equals(item.getSku())) {
                item.getOriginalLocalizedPrice().setDisplayPrice(price.getDisplayPrice());
            }
        }
        storeCatalog(catalog);
    }

    private boolean storeCatalog(Catalog catalog) {
        // Delete and insert share one transaction: if toJsonString or either statement throws,
        // endTransaction rolls back and the previous row stays.
        mDatabase.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("catalog_json", catalog.toJsonString());
            mDatabase.delete("catalog", null, null);
            mDatabase.insert("catalog", null, values);
            mDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not write the catalog to local database", e);
            return false;
        } finally {
            mDatabase.endTransaction();
        }
    }

    private static String getCreateCatalogTableStatement() {
        return "CREATE TABLE " + "catalog" + "(" + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "catalog_json" + " TEXT" + ")";
    }

    /**
     * Nested sub-class to facilitate DB creation and upgrades
     */
    private static class CatalogDbHelper extends SQLiteOpenHelper {

        public CatalogDbHelper(Context context) {
            // The file name and schema version go to SQLiteOpenHelper; raising the version makes
            // onUpgrade run on databases that already exist.
            super(context, "catalog.db", null, 20);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db, "catalog", getCreateCatalogTableStatement());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade runs the same createTable call as a fresh install, with no steps that
            // depend on oldVersion.
            createTable(db, "catalog", getCreateCatalogTableStatement());
        }
    }

}
