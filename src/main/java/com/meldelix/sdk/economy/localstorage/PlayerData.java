/*
 * Carries one snapshot of a player's account between the parts that read it: the constructor fills
 * every field once and the getters hand back the same objects. The fields are final, but the lists
 * and maps are stored and returned exactly as passed in. A caller that changes one after
 * construction therefore changes what every later reader sees, including the data the signatures
 * were computed over.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.Cohort;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Player data as the server sends it: balances by currency ordinal, inventory, expiries and
 * cohorts, with the signatures that checkPlayerDataSignatures verifies.
 */
public class PlayerData {
    private final List<Long> mBalances;
    private final List<Long> mBalancesFromRealSpend;
    private final Map<String, Integer> mInventory;
    private final List<Cohort> mCohorts;
    private final Map<String, Date> mInventoryExpiries;
    private final String mBalanceSignature;
    private final String mInventorySignature;
    private final String mInventoryExpiriesSignature;
    private final String mZid;
    private final int mTrack;

    /**
     * Takes all ten values by position. Nothing is validated or copied, and null arguments are
     * stored as null and returned as null by the getters.
     */
    public PlayerData(List<Long> balances, List<Long> balancesFromRealSpend, Map<String, Integer> inventory,
                      List<Cohort> cohorts, Map<String, Date> inventoryExpiries, String balanceSignature,
                      String inventorySignature, String inventoryExpiriesSignature, String zid, int track) {
        mBalances = balances;
        mBalancesFromRealSpend = balancesFromRealSpend;
        mInventory = inventory;
        mCohorts = cohorts;
        mInventoryExpiries = inventoryExpiries;
        mBalanceSignature = balanceSignature;
        mInventorySignature = inventorySignature;
        mInventoryExpiriesSignature = inventoryExpiriesSignature;
        mZid = zid;
        mTrack = track;
    }

    public List<Long> getBalances() {
        return mBalances;
    }

    public List<Long> getBalancesFromRealSpend() {
        return mBalancesFromRealSpend;
    }

    public Map<String, Integer> getInventory() {
        return mInventory;
    }

    public List<Cohort> getCohorts() {
        return mCohorts;
    }

    public Map<String, Date> getInventoryExpiries() {
        return mInventoryExpiries;
    }

    public String getBalanceSignature() {
        return mBalanceSignature;
    }

    public String getInventorySignature() {
        return mInventorySignature;
    }

    public String getInventoryExpiriesSignature() {
        return mInventoryExpiriesSignature;
    }

    public String getZid() {
        return mZid;
    }

    public int getTrack() {
        return mTrack;
    }

    @Override
    public String toString() {
        // Leaves the three signatures out, so a logged snapshot shows only the data; the labels
        // and values run together with no separators.
        return "Zid:" + mZid + "Track:" + mTrack + "Balances:" + mBalances + "RealBalances:" + mBalancesFromRealSpend
                + "Inventory:" + mInventory + "InventoryExpiries:" + mInventoryExpiries + "Cohorts:" + mCohorts;
    }
}
