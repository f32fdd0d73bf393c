/*
 * Keeps a local SQLite copy of an account: ordinary and real-spend currency balances, good
 * quantities, good expiry dates, and cohort codes with names. The set methods take a full map or
 * list, compare it with a snapshot read from the same table, and insert, update or remove rows
 * inside one transaction. processAccountAdjustment applies one signed change, and
 * processTransactionRecord applies every adjustment of a record either as absolute values or as
 * deltas over snapshots taken at its start. Real-spend balances live in the same table as ordinary
 * ones and differ only by a name suffix. The nested helper class builds the tables on creation and
 * adds missing ones on upgrade.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several write helpers begin their own transaction. When a sync method calls them, that
 * transaction nests inside the caller's. Under Android's nested-transaction rules, an inner
 * transaction that ends without being marked successful makes the outer one roll back as well.
 */
class UserAccountDataHome extends DataHome implements LocalStorageConstants
{
    /**
     * Tag passed to EconomyLog for every error logged here.
     */
    private static final String LOG_TAG = UserAccountDataHome.class.getSimpleName();

    /**
     * Suffix that marks a real-spend balance row in account_balances. For example, "gold" holds
     * the ordinary balance and "gold__RealSpend" holds the real-spend one.
     */
    private static final String REAL_SPEND = "__RealSpend";

    /**
     * Only the open helper is built here. Every other method works through mDatabase, so that must
     * be open before any of them runs.
     */
    public UserAccountDataHome(Context context)
    {
    	mDatabaseHelper = new UserAccountDbHelper(context);
    }

    /**
     * Deletes every balance, inventory, expiry and cohort row in one transaction.
     */
    public void wipe()
    {
        // Rows are removed but the tables stay. If any delete throws, setTransactionSuccessful is
        // skipped, so none of the deletes take effect.
        mDatabase.beginTransaction();
        try
        {
            mDatabase.delete("account_balances", null, null);
            mDatabase.delete("account_inventory", null, null);
            mDatabase.delete("account_inventory_expiries", null, null);
            mDatabase.delete("account_cohorts", null, null);
            mDatabase.setTransactionSuccessful();
        }
        finally
        {
            mDatabase.endTransaction();
        }
    }

    /**
     * Brings ordinary balances in line with the given map and returns false on any exception.
     * Stored currencies that are missing from the map keep their rows and amounts; unlike
     * setInventory, nothing is zeroed.
     */
    public boolean setBalances(Map<String, Long> balances)
    {
    	mDatabase.beginTransaction();

    	try
    	{
	    	// The snapshot is read inside the transaction, so it and the writes below see the same
	    	// state.
	    	Map<String, Long> localBalances = getBalances();

	    	for (String currID : balances.keySet())
	    	{
	    	    // Only a known currency with a different amount is written, through the
	    	    // update-only setBalance. For example, stored 100 and given 100 writes nothing,
	    	    // while given 120 updates the row.
	    	    if (localBalances.get(currID) != null)
	    	    {
	    	        if (localBalances.get(currID).longValue() != balances.get(currID).longValue())
	    	        {
	    	            setBalance(currID, balances.get(currID), false);
	    	        }
	    	    }

	    	    else
	    	    {
	    	        // A currency with no stored row is inserted directly, under its plain id.
	    	        ContentValues balanceValues = new ContentValues();
	    	        balanceValues.put("currency_identifier", currID);
	    	        balanceValues.put("amount", balances.get(currID));

	                mDatabase.insert("account_balances", null, balanceValues);
	    	    }
	    	}

	    	mDatabase.setTransactionSuccessful();
    	}

    	catch (Exception ex)
		{
			// Returning here still runs the finally block, which ends the transaction without
			// success, so every write made so far is rolled back.
			EconomyLog.e(LOG_TAG, "Could not sync balances with local database", ex);
			return false;
		}

    	finally
		{
			mDatabase.endTransaction();
		}

    	return true;
    }
                    
    /**
     * Same reconciliation as setBalances, but for real-spend balances. Map keys are plain ids; the
     * suffix is added only when rows are written, so "gold" maps to the row "gold__RealSpend".
     */
    public boolean setBalancesFromRealSpend(Map<String, Long> balances)
    {
        mDatabase.beginTransaction();

        try
        {
            // This snapshot is keyed by stripped ids, so it lines up with the plain keys of the
            // input map.
            Map<String, Long> localBalances = getBalancesFromRealSpend();

            for (String currID : balances.keySet())
            {
                if (localBalances.get(currID) != null)
                {
                    if (localBalances.get(currID).longValue() != balances.get(currID).longValue())
                    {
                        setBalance(currID, balances.get(currID), true);
                    }
                }

                else
                {
                    ContentValues balanceValues = new ContentValues();
                    // The insert path adds the suffix itself. The update path gets it from
                    // setBalance with isRealSpend set.
                    balanceValues.put("currency_identifier", currID + REAL_SPEND);
                    balanceValues.put("amount", balances.get(currID));

                    mDatabase.insert("account_balances", null, balanceValues);
                }
            }

            mDatabase.setTransactionSuccessful();
        }

        catch (Exception ex)
        {
            EconomyLog.e(LOG_TAG, "Could not sync balances with local database", ex);

            return false;
        }

        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Makes the cohort table match the given list exactly. New codes are inserted, changed names
     * are updated, and stored codes that are absent from the list are deleted, all in one
     * transaction.
     */
    public boolean setCohorts(List<Cohort> cohorts)
    {
        mDatabase.beginTransaction();

        try
        {
            List<Cohort> localCohorts = getCohorts();
            // If two stored rows share a code, the one read last replaces the other in this map.
            Map<String, Cohort> localCohortsMap = new HashMap<String, Cohort>();

            for (Cohort cohort : localCohorts)
            {
                localCohortsMap.put(cohort.getCode(), cohort);
            }

            for (Cohort cohort : cohorts)
            {
                String cohortCode = cohort.getCode();

                if (localCohortsMap.get(cohortCode) == null)
                {
                    ContentValues cohortValues = new ContentValues();

                    cohortValues.put("code", cohortCode);
                    cohortValues.put("name", cohort.getName());

                    mDatabase.insert("account_cohorts", null, cohortValues);
                }

                else
                {
                    if (localCohortsMap.get(cohortCode).getName().equals(cohort.getName()) == false)
                    {
                        updateCohortName(cohortCode, cohort.getName());
                    }
                    // Matched codes are removed, so that after the loop the map holds only stored
                    // cohorts that are absent from the input.
                    localCohortsMap.remove(cohortCode);
                }
            }

            // Leftover cohorts are deleted by code. This removes every row carrying that code.
            for (String cohortCode : localCohortsMap.keySet())
            {
                deleteCohort(cohortCode);
            }

            mDatabase.setTransactionSuccessful();
        }

        catch (Exception ex)
        {
            EconomyLog.e(LOG_TAG, "Could not sync cohorts with local database", ex);

            return false;
        }

        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }
    
    /**
     * Makes stored quantities match the given map. New goods are inserted, known goods are
     * overwritten, and stored goods that are absent from the map are set to 0 rather than deleted.
     */
    public boolean setInventory(Map<String, Integer> inventory)
    {
    	mDatabase.beginTransaction();

    	try
    	{
	    	Map<String, Integer> localInventory = getInventory();

	    	for (String goodID : inventory.keySet())
	    	{
	    	    if (localInventory.get(goodID) == null)
	    	    {
	    	        ContentValues inventoryValues = new ContentValues();

	    	        inventoryValues.put("good_identifier", goodID);
	    	        inventoryValues.put("quantity", inventory.get(goodID));

	                mDatabase.insert("account_inventory", null, inventoryValues);
	    	    }

	    	    else
	    	    {
                    // Known goods are written even when the quantity is unchanged. The good is
                    // then removed from the snapshot, which marks it as seen.
                    setGoodQuantity(goodID, inventory.get(goodID));
                    localInventory.remove(goodID);
	    	    }
	    	}

	    	// Whatever is still in the snapshot was absent from the input. Its row stays with
	    	// quantity 0, so getInventory still returns it.
	    	for (String goodID : localInventory.keySet())
	    	{
                setGoodQuantity(goodID, 0);
	    	}

	    	mDatabase.setTransactionSuccessful();
    	}

    	catch (Exception ex)
		{
			EconomyLog.e(LOG_TAG, "Could not sync inventory with local database", ex);
			return false;
		}

    	finally
		{
			mDatabase.endTransaction();
		}

    	return true;
    }

    /**
     * Makes the expiry table match the given map. New goods are inserted, known ones get the new
     * date, and goods that are absent from the map lose their expiry rows.
     */
    public boolean setInventoryExpiries(Map<String, Date> inventory)
    {
        mDatabase.beginTransaction();

        try
        {
            Map<String, Date> localInventory = getInventoryExpiries();

            for (String goodID : inventory.keySet())
            {
                if (localInventory.get(goodID) == null)
                {
                    ContentValues inventoryValues = new ContentValues();

                    inventoryValues.put("good_identifier", goodID);
                    // Expiries are stored as ISO 8601 text, and getInventoryExpiries parses them
                    // back with DateUtils.
                    String expiryDate = DateUtils.dateToISO8601(inventory.get(goodID));
                    inventoryValues.put("expiry", expiryDate);

                    mDatabase.insert("account_inventory_expiries", null, inventoryValues);
                }

                else
                {
                    adjustGoodExpiry(goodID, inventory.get(goodID));
                    localInventory.remove(goodID);
                }
            }

            // Unlike setInventory, leftovers are deleted here rather than kept with a neutral
            // value.
            for (String goodID : localInventory.keySet())
            {
                deleteInventoryExpiry(goodID);
            }

            mDatabase.setTransactionSuccessful();
        }

        catch (Exception ex)
        {
            EconomyLog.e(LOG_TAG, "Could not sync inventory expiries with local database", ex);
            return false;
        }

        finally
        {
            mDatabase.endTransaction();
        }

        return true;
    }

    /**
     * Removes every expiry row with this good id. It joins whatever transaction the caller holds.
     */
    private void deleteInventoryExpiry(String goodID)
    {
        String whereClause = "good_identifier = ?";
        String[] whereArgs = new String[] { goodID };

        mDatabase.delete("account_inventory_expiries", whereClause, whereArgs);
    }

    /**
     * Reads all balance rows and keeps only those whose id does not end with the real-spend
     * suffix. For example, rows "gold" = 100 and "gold__RealSpend" = 5 give {gold=100}.
     */
    public Map<String, Long> getBalances()
    {
        // The capacity is only a sizing hint; the map grows as needed.
        Map<String, Long> ret = new HashMap<String, Long>(10);

        Cursor cursor = mDatabase.query("account_balances", null, null, null, null, null, null);

        try
        {
            while (cursor.moveToNext())
            {
                String currencyIdentifier = cursor.getString(cursor.getColumnIndex("currency_identifier"));
                Long amount = cursor.getLong(cursor.getColumnIndex("amount"));

                if (!currencyIdentifier.endsWith(REAL_SPEND))
                {
                    ret.put(currencyIdentifier, amount);
                }
            }
        }

        finally
        {
            cursor.close();
        }

        return ret;
    }

    /**
     * Keeps only suffixed rows and strips the suffix from their keys. For example, the row
     * "gold__RealSpend" = 5 gives {gold=5}. replace removes every occurrence of the suffix, not
     * only the last one.
     */
    public Map<String, Long> getBalancesFromRealSpend()
    {
        Map<String, Long> ret = new HashMap<String, Long>(10);

        Cursor cursor = mDatabase.query("account_balances", null, null, null, null, null, null);

        try
        {
            while (cursor.moveToNext())
            {
                String currencyIdentifier = cursor.getString(cursor.getColumnIndex("currency_identifier"));
                Long amount = cursor.getLong(cursor.getColumnIndex("amount"));

                if (currencyIdentifier.endsWith(REAL_SPEND))
                {
                    ret.put(currencyIdentifier.replace(REAL_SPEND, ""), amount);
                }
            }
        }

        finally
        {
            cursor.close();
        }

        return ret;
    }

    /**
     * Rows come back in whatever order the cursor yields, since no ordering is requested.
     */
    public List<Cohort> getCohorts()
    {
        List<Cohort> ret = new ArrayList<Cohort>();

        Cursor cursor = mDatabase.query("account_cohorts", null, null, null, null, null, null);

        try
        {
            while (cursor.moveToNext())
            {
                String cohortCode = cursor.getString(cursor.getColumnIndex("code"));
                String cohortName = cursor.getString(cursor.getColumnIndex("name"));

                ret.add(new Cohort(cohortCode, cohortName));
            }
        }

        finally
        {
            cursor.close();
        }

        return ret;
    }

    /**
     * Includes goods whose quantity is 0, such as those zeroed by setInventory.
     */
    public Map<String, Integer> getInventory()
    {
        Map<String, Integer> ret = new HashMap<String, Integer>();

        Cursor cursor = mDatabase.query("account_inventory", null, null, null, null, null, null);

        try
        {
        	while (cursor.moveToNext())
        	{
        		String goodIdentifier = cursor.getString(cursor.getColumnIndex("good_identifier"));
        		int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));

        		ret.put(goodIdentifier, quantity);
        	}
        }

        finally
        {
        	cursor.close();
        }

        return ret;
    }
    
    /**
     * Each stored ISO 8601 string is turned back into a Date through DateUtils.
     */
    public Map<String, Date> getInventoryExpiries()
    {
        Map<String, Date> ret = new HashMap<String, Date>();

        Cursor cursor = mDatabase.query("account_inventory_expiries", null, null, null, null, null, null);

        try
        {
            while (cursor.moveToNext())
            {
                String goodIdentifier = cursor.getString(cursor.getColumnIndex("good_identifier"));
                String expiryDateString = cursor.getString(cursor.getColumnIndex("expiry"));

                Date expiryDate = DateUtils.dateFromISO8601(expiryDateString);

                ret.put(goodIdentifier, expiryDate);
            }
        }

        finally
        {
            cursor.close();
        }

        return ret;
    }
    
    /**
     * Applies one signed change. A currency goes to adjustBalance on the ordinary balance and may
     * insert a row; a good goes to adjustGoodQuantity with the amount cast to int. Each path runs
     * in its own transaction.
     */
    public boolean processAccountAdjustment(AccountAdjustmentRecord aar)
    {
    	boolean ret = true;

    	if (aar.isCurrencyAdjustment() == true)
    	{
    		ret = adjustBalance(aar.getCode(), aar.getAmountPlusOrMinus(), false);
    	}

    	else
    	{
    		ret = adjustGoodQuantity(aar.getCode(), (int) aar.getAmountPlusOrMinus());
    	}

    	return ret;
    }
    
    /**
     * Applies all adjustments of one record in a single transaction. Returns true only if every
     * checked write succeeded; otherwise the transaction is left unmarked and all of its writes
     * roll back.
     */
    public boolean processTransactionRecord(TransactionRecord tr, boolean absolute)
    {
        try
        {
            mDatabase.beginTransaction();

        	boolean success = true;

        	// The snapshots are read once, before the loop, and are not refreshed as rows are
        	// written.
        	Map<String, Long> localBalances = getBalances();
        	Map<String, Integer> localInventory = getInventory();
        	Map<String, Date> localInventoryExpiries = getInventoryExpiries();

        	for (AccountAdjustmentRecord aar : tr.getAdjustmentRecords())
        	{
        	    // Absolute mode stores the adjustment amount itself as the new value.
        	    if (absolute)
        	    {
        	        if (aar.isCurrencyAdjustment() == true)
        	        {
        	            // Once success is false, the short-circuit skips later currency writes.
        	            if ((success == false) || (setBalance(aar.getCode(), aar.getAmountPlusOrMinus()) == false))
        	            {
        	                success = false;
        	            }
        	        }

        	        else
        	        {
        	            // In absolute mode a timed good only gets its expiry row written; its
        	            // quantity row is left as it is.
        	            if (aar.getDuration() > 0)
        	            {
                            writeGoodExpiry(tr, aar, localInventoryExpiries);
        	            }

        	            else
        	            {
                            // A good absent from the snapshot is inserted. Otherwise it is
                            // overwritten through the update-only setGoodQuantity, whose result is
                            // not checked.
                            if (localInventory.get(aar.getCode()) == null)
                            {
                                ContentValues inventoryValues = new ContentValues();

                                inventoryValues.put("good_identifier", aar.getCode());
                                inventoryValues.put("quantity", (int)aar.getAmountPlusOrMinus());

                                mDatabase.insert("account_inventory", null, inventoryValues);
                            }

                            else
                            {
                                setGoodQuantity(aar.getCode(), (int) aar.getAmountPlusOrMinus());
                            }
        	            }
        	        }
        	    }

        	    else
                {
                    // Relative mode: the new value is the snapshot value plus the signed delta.
                    // For example, a snapshot of 100 and a delta of -30 store 70. A transfer's
                    // delta is taken off the sender.
                    long delta = tr.getAmountForPlayer(aar);
                    if (aar.isCurrencyAdjustment() == true)
                    {
                        if (localBalances.get(aar.getCode()) != null)
                        {
                            if ((success == false) ||
                                (setBalance(aar.getCode(), localBalances.get(aar.getCode()) + delta) == false))
                            {
                                success = false;
                            }
                        }

                        else
                        {
                            if ((success == false) ||
                                (setBalance(aar.getCode(), delta) == false))
                            {
                                success = false;
                            }
                        }
                    }

                    else
                    {
                        if (localInventory.get(aar.getCode()) != null)
                        {
                            if ((success == false) ||
                                (setGoodQuantity(aar.getCode(), localInventory.get(aar.getCode()) + (int) delta, false) == false))
                            {
                                success = false;
                            }
                        }

                        else
                        {
                            if ((success == false) ||
                                (setGoodQuantity(aar.getCode(), (int) delta, true) == false))
                            {
                                success = false;
                            }
                        }

                        // A timed good is counted and also expires, as on the server.
                        if (aar.getDuration() > 0)
                        {
                            writeGoodExpiry(tr, aar, localInventoryExpiries);
                        }
                    }
                }
        	}

        	// Without this mark, endTransaction in the finally block rolls back every write made
        	// in the loop.
        	if (success)
        	{
        	    mDatabase.setTransactionSuccessful();
        	}

        	return success;
        }

        finally
        {
            mDatabase.endTransaction();
        }
    }

    // PRIVATE METHODS

    // Inserts the good's expiry row, or updates it when the snapshot had one.
    private void writeGoodExpiry(TransactionRecord tr, AccountAdjustmentRecord aar, Map<String, Date> localInventoryExpiries)
    {
        // Chooses between insert and update from the snapshot, not from a fresh query.
        if (localInventoryExpiries.get(aar.getCode()) == null)
        {
            ContentValues inventoryExpiryValues = new ContentValues();

            inventoryExpiryValues.put("good_identifier", aar.getCode());
            // The duration is added to the millisecond timestamp of the record date. For example,
            // a date at t and a duration of 86400000 store t plus one day.
            String expiryDate = DateUtils.dateToISO8601(new Date(tr.getDate().getTime() + aar.getDuration()));
            inventoryExpiryValues.put("expiry", expiryDate);

            mDatabase.insert("account_inventory_expiries", null, inventoryExpiryValues);
        }

        else
        {
            adjustGoodExpiry(aar.getCode(), new Date(tr.getDate().getTime() + aar.getDuration()));
        }
    }

    private boolean setBalance(String currencyID, long balance)
	{
		// Overwrites an ordinary balance by exact currency id. It has no transaction of its own
		// and joins the caller's. An unknown currency gets a new row.
		boolean success = true;

		try
		{		    
	        ContentValues balanceValues = new ContentValues();

	        balanceValues.put("amount", balance);

	        String whereClause = "currency_identifier = ?";
	        String[] whereArgs = new String[] { currencyID };

	        // update returns the number of rows matched. Zero means the currency is unknown, and
	        // that leads to the insert.
	        if (mDatabase.update("account_balances", balanceValues, whereClause, whereArgs) == 0)
	        {
	            balanceValues.put("currency_identifier", currencyID);
	            mDatabase.insert("account_balances", null, balanceValues);
	        }
		}

		catch (Exception ex)
		{
			// The failure is only logged and reported. The caller's transaction carries on, and
			// the caller decides whether to mark it successful.
			EconomyLog.e(LOG_TAG, "Could not update balance in local db", ex);
			success = false;
		}

		return success;
	}
    
    // Inserts a new row when isNew is set, otherwise updates the existing row.
    private boolean setGoodQuantity(String goodIdentifier, int quantity, boolean isNew)
	{
		boolean success = true;

		try
		{
		    // Opens no transaction of its own, so it joins the caller's. Its write rolls back with
		    // the caller's transaction.
		    if (isNew)
		    {
		        ContentValues inventoryValues = new ContentValues();

		        inventoryValues.put("good_identifier", goodIdentifier);
		        inventoryValues.put("quantity", quantity);

                mDatabase.insert("account_inventory", null, inventoryValues);
		    }

		    else
		    {
		        ContentValues inventoryValues = new ContentValues();

		        inventoryValues.put("quantity", quantity);

		        String whereClause = "good_identifier = ?";
		        String[] whereArgs = new String[] { goodIdentifier };

		        // The updated-row count is ignored, so a good with no row stays absent and true is
		        // still returned.
		        mDatabase.update("account_inventory", inventoryValues, whereClause, whereArgs);
		    }
		}

		catch (Exception ex)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db", ex);
			success = false;
		}

		return success;
	}

    /**
     * Opens a nested transaction of its own. When called from setCohorts, a failure here also
     * rolls back the outer sync.
     */
    private boolean updateCohortName(String cohortCode, String cohortName)
    {
        boolean success = true;

        mDatabase.beginTransaction();

        try
        {
            ContentValues cohortValues = new ContentValues();

            cohortValues.put("name", cohortName);

            String whereClause = "code = ?";
            String[] whereArgs = new String[] { cohortCode };

            mDatabase.update("account_cohorts", cohortValues, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();
        }

        catch (Exception ex)
        {
            EconomyLog.e(LOG_TAG, "Could not update cohort name in local db", ex);
            success = false;
        }

        finally
        {
            mDatabase.endTransaction();
        }

        return success;
    }

    /**
     * Deletes every row with the code. It joins the caller's transaction.
     */
    private void deleteCohort(String cohortCode)
    {
        String whereClause = "code = ?";
        String[] whereArgs = new String[] { cohortCode };

        mDatabase.delete("account_cohorts", whereClause, whereArgs);
    }

    /**
     * Adds a signed amount to the stored balance. A missing row reads as 0, and a new row is then
     * inserted.
     */
    private boolean adjustBalance(String currencyID, long amount, boolean isRealSpend)
	{
		boolean success = true;

		// The current value is read before the transaction begins. For example, stored 100 and
		// amount -30 store 70; no row and amount 50 insert 50.
		long balance = amount + (isRealSpend ? getBalanceFromRealSpend(currencyID) : getBalance(currencyID));
		mDatabase.beginTransaction();

		try
		{
	        ContentValues balanceValues = new ContentValues();

	        balanceValues.put("amount", balance);

	        String whereClause = "currency_identifier = ?";
	        // whereArgs[0] holds the exact stored id, suffixed for real-spend. The insert below
	        // reuses it so that the new row matches later lookups.
	        String[] whereArgs = new String[] { isRealSpend ? (currencyID + REAL_SPEND) : currencyID };

	        if (mDatabase.update("account_balances", balanceValues, whereClause, whereArgs) == 0)
	        {
	            balanceValues.put("currency_identifier", whereArgs[0]);
	            mDatabase.insert("account_balances", null, balanceValues);
	        }

	        mDatabase.setTransactionSuccessful();
		}

		catch (Exception ex)
		{
			EconomyLog.e(LOG_TAG, "Could not update balance in local db", ex);
			return false;
		}

		finally
		{
			mDatabase.endTransaction();
		}

		return success;
}

    /**
     * Update-only overwrite in its own nested transaction. The set methods reach it only for ids
     * already in their snapshot. For an id with no row, nothing changes and true is returned.
     */
    private boolean setBalance(String currencyID, long amount, boolean isRealSpend)
    {
        boolean success = true;

        mDatabase.beginTransaction();

        try
        {
            ContentValues balanceValues = new ContentValues();

            balanceValues.put("amount", amount);

            String whereClause = "currency_identifier = ?";
            String[] whereArgs = new String[] { isRealSpend ? (currencyID + REAL_SPEND) : currencyID };

            mDatabase.update("account_balances", balanceValues, whereClause, whereArgs);

            mDatabase.setTransactionSuccessful();
        }

        catch (Exception ex)
        {
            EconomyLog.e(LOG_TAG, "Could not update balance in local db", ex);
            return false;
        }

        finally
        {
            mDatabase.endTransaction();
        }

        return success;
    }
    
    private boolean setGoodQuantity(String goodIdentifier, int quantity)
	{
		boolean success = true;
        // The int is widened to long before it is stored; the value itself does not change.
        long quant = quantity;

		mDatabase.beginTransaction();

		try
		{
	        ContentValues inventoryValues = new ContentValues();

	        inventoryValues.put("quantity", quant);

	        String whereClause = "good_identifier = ?";
	        String[] whereArgs = new String[] { goodIdentifier };

	        mDatabase.update("account_inventory", inventoryValues, whereClause, whereArgs);

	        mDatabase.setTransactionSuccessful();
		}

		catch (Exception ex)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db", ex);
			return false;
		}

		finally
		{
			mDatabase.endTransaction();
		}

		return success;
	}
    
    private boolean adjustGoodQuantity(String goodIdentifier, int quantity)
	{
		boolean success = true;
		// A missing row reads as 0. For example, stored 3 and a delta of -1 write 2. Only goods
		// that already have a row change, because nothing is inserted here.
		long quant = getGoodQuantity(goodIdentifier) + quantity;

		mDatabase.beginTransaction();

		try
		{
	        ContentValues inventoryValues = new ContentValues();

	        inventoryValues.put("quantity", quant);

	        String whereClause = "good_identifier = ?";
	        String[] whereArgs = new String[] { goodIdentifier };

	        mDatabase.update("account_inventory", inventoryValues, whereClause, whereArgs);

	        mDatabase.setTransactionSuccessful();
		}

		catch (Exception ex)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory in local db", ex);
			return false;
		}

		finally
		{
			mDatabase.endTransaction();
		}

		return success;
	}

    private boolean adjustGoodExpiry(String goodIdentifier, Date newExpiry)
	{
		boolean success = true;

		mDatabase.beginTransaction();

		// The date is formatted after the transaction has begun, so a formatting failure would
		// throw past this method's catch.
		String expiryDateString = DateUtils.dateToISO8601(newExpiry);

		try
		{
	        ContentValues inventoryExpiryValues = new ContentValues();

	        inventoryExpiryValues.put("expiry", expiryDateString);

	        String whereClause = "good_identifier = ?";
	        String[] whereArgs = new String[] { goodIdentifier };

	        mDatabase.update("account_inventory_expiries", inventoryExpiryValues, whereClause, whereArgs);

	        mDatabase.setTransactionSuccessful();
		}

		catch (Exception ex)
		{
			EconomyLog.e(LOG_TAG, "Could not update inventory expiries in local db", ex);
			return false;
		}

		finally
		{
			mDatabase.endTransaction();
		}

		return success;
	}

    /**
     * Looks up the exact id, so a real-spend row never matches a plain id. Returns 0 when no row
     * exists.
     */
    private long getBalance(String currencyID)
	{
		long ret = 0L;

		String whereClause = "currency_identifier = ?";
		String[] whereArgs = new String[] { currencyID };

		Cursor cursor = mDatabase.query("account_balances", null, whereClause, whereArgs, null, null, null);

		try
		{
		    // Only the first matching row is read if several share the id.
		    if (cursor.moveToFirst())
		    {
		        ret = cursor.getLong(cursor.getColumnIndex("amount"));
		    }
		}

		finally
		{
			cursor.close();
		}

		return ret;
	}

    /**
     * Same as getBalance, but it appends the suffix before the lookup.
     */
    private long getBalanceFromRealSpend(String currencyID)
    {
        long ret = 0L;

        String whereClause = "currency_identifier = ?";
        String[] whereArgs = new String[] { currencyID + REAL_SPEND };

        Cursor cursor = mDatabase.query("account_balances", null, whereClause, whereArgs, null, null, null);

        try
        {
            if (cursor.moveToFirst())
            {
                ret = cursor.getLong(cursor.getColumnIndex("amount"));
            }
        }

        finally
        {
            cursor.close();
        }

        return ret;
    }

    private int getGoodQuantity(String goodIdentifier)
	{
    	// A good with no row reads as quantity 0.
    	int ret = 0;

		String whereClause = "good_identifier = ?";
		String[] whereArgs = new String[] { goodIdentifier };

		Cursor cursor = mDatabase.query("account_inventory", null, whereClause, whereArgs, null, null, null);

		try
		{
		    if (cursor.moveToFirst())
		    {
		        ret = cursor.getInt(cursor.getColumnIndex("quantity"));
		    }
		}

		finally
		{
			cursor.close();
		}

		return ret;
	}
    
    // USER_ACCOUNT_DB_HELPER
    private static class UserAccountDbHelper extends SQLiteOpenHelper
 	{
 		public UserAccountDbHelper(Context context)
 		{
 			// Opens "account.db" at schema version 20. onUpgrade runs when the stored version is
 			// older than this.
 			super(context, "account.db", null, 20);
 		}

 		@Override
 		public void onCreate(SQLiteDatabase db)
 		{
 		    // A new database gets all four tables at once, so none of the upgrade steps apply to
 		    // it.
 		    createTable(db, "account_balances", getCreateBalancesTableStatement());
 		    createTable(db, "account_inventory", getCreateInventoryTableStatement());
 		    createTable(db, "account_cohorts", getCreateCohortsTableStatement());
            createTable(db, "account_inventory_expiries", getCreateInventoryExpiriesTableStatement());
 			alterTablesOnCreation(db);
 		}

 		/**
 		 * An empty hook that is called after creation; subclasses may add schema changes here.
 		 */
 		public void alterTablesOnCreation(SQLiteDatabase db)
 		{
 		}

 		/**
 		 * Steps are cumulative. For example, from version 3 the first step drops three tables and
 		 * recreates two, and the next two steps add cohorts and expiries. From version 12 only the
 		 * expiry table is added; from 17 onward nothing changes.
 		 */
 		@Override
 		public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion)
 		{
 			if (oldVersion < 4)
 			{
 				// account_cohorts is dropped here but not recreated in this step, because any
 				// version below 4 also passes the check for versions below 12.
 				dropTable(db, "account_balances");
 				dropTable(db, "account_inventory");
 				dropTable(db, "account_cohorts");

 	 		    createTable(db, "account_balances", getCreateBalancesTableStatement());
 	 		    createTable(db, "account_inventory", getCreateInventoryTableStatement());
 			}

 			if (oldVersion < 12)
 			{
 			    createTable(db, "account_cohorts", getCreateCohortsTableStatement());
 			}

 			if (oldVersion < 17)
 			{
                createTable(db, "account_inventory_expiries", getCreateInventoryExpiriesTableStatement());
 			}
 		}
 	}
    
    // CREATE TABLE
    private static String getCreateBalancesTableStatement()
    {
        // There is no uniqueness constraint on currency_identifier. One row per id is kept only by
        // the update-then-insert and snapshot checks in the write methods.
        StringBuilder createQuery = new StringBuilder();

        createQuery.append("CREATE TABLE ").append("account_balances");
        createQuery.append("(");
        createQuery.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
        createQuery.append("currency_identifier").append(" TEXT").append(", ");
        // NUMERIC affinity stores whole amounts as integers, and getLong reads them back.
        createQuery.append("amount").append(" NUMERIC");        
        createQuery.append(")");

        return createQuery.toString();
    }

    private static String getCreateInventoryTableStatement()
    {
        // Same layout as balances, keyed by good id with a quantity column. Uniqueness is again
        // kept only by the write methods.
        StringBuilder createQuery = new StringBuilder();

        createQuery.append("CREATE TABLE ").append("account_inventory");
        createQuery.append("(");
        createQuery.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
        createQuery.append("good_identifier").append(" TEXT").append(", ");
        createQuery.append("quantity").append(" NUMERIC");        
        createQuery.append(")");
        
        return createQuery.toString();
    }

    private static String getCreateInventoryExpiriesTableStatement()
    {
        // expiry is TEXT because dates are written as ISO 8601 strings.
        StringBuilder createQuery = new StringBuilder();

        createQuery.append("CREATE TABLE ").append("account_inventory_expiries");
        createQuery.append("(");
        createQuery.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT").append(", ");
        createQuery.append("good_identifier").append(" TEXT").append(", ");
        createQuery.append("expiry").append(" TEXT");
        createQuery.append(")");

        return createQuery.toString();
    }

    private static String getCreateCohortsTableStatement()
    {
        // This table has no primary-key column. Rows are matched only by code in updates and
        // deletes.
        StringBuilder createQuery = new StringBuilder();

        createQuery.append("CREATE TABLE ").append("account_cohorts");
        createQuery.append("(");
        createQuery.append("code").append(" TEXT").append(", ");
        createQuery.append("name").append(" TEXT");
        createQuery.append(")");
        
        return createQuery.toString();
    }
}
