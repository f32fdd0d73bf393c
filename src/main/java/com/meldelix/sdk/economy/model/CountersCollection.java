package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is used for aggregating counters in ready to sync queue.
 * 
 */
public class CountersCollection {

	private static final String LOG_TAG = CountersCollection.class.getSimpleName();

	/**
	 * Day key "yyyy-MM-dd" maps to counter name, which maps to the summed value.
	 */
	private Map<String, Map<String, Integer>> mCollection = new HashMap<String, Map<String, Integer>>();

	/**
	 * Locale.US keeps the key format independent of the device locale. SimpleDateFormat is not
	 * thread-safe, so it is used only under the lock.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);

	/**
	 * Aggregate ready to sync counters queue data. 
	 * 
	 * @param readyToSyncCounters
	 * 			Ready to sync counters to aggregate.
	 */
	public void addAll(List<Counter> readyToSyncCounters) {
	    synchronized (mCollection) {
	        String dateKey = null;
	        String counterKey = null;

	        // Counters are summed per name and day. Example: x=2 and x=3 on the same day give x=5
	        // under that day's key.
	        for(Counter counter : readyToSyncCounters) {
	            dateKey = mDateFormat.format(counter.getDate());
	            EconomyLog.i(LOG_TAG, "counter :: Date-key " + dateKey);

	            counterKey = counter.getName();

	            if (mCollection.containsKey(dateKey)) {
	                int val = 0;
	                if (mCollection.get(dateKey).containsKey(counterKey)) {
	                    val = mCollection.get(dateKey).get(counterKey);
	                    val = val + counter.getValue();
	                    mCollection.get(dateKey).put(counterKey, val);

	                } else {
	                    val = counter.getValue();
	                    mCollection.get(dateKey).put(counterKey, val);
	                }

	            } else {
	                int val = counter.getValue();
	                Map<String, Integer> newMap = new HashMap<String, Integer>();
	                newMap.put(counterKey, val);

	                mCollection.put(dateKey, newMap);
	            }
	        }
	    }
        //clear all counters in ready to sync queue.
        LocalStorage.getInstance().getInMemoryCache().clearReadyToSyncCounters();
	}

	/**
	 * Clear all aggregated counters.
	 */
	public void clearAll() {
		synchronized (mCollection) {
			mCollection.clear();
		}
	}

	/**
	 * This method can be used to load aggregated counters from persistent
	 * storage.
	 * 
	 * @param countersCollection
	 * 			Persisted aggregated counters.
	 */
	public void loadCountersFromMap(
			Map<String, Map<String, Integer>> countersCollection) {
		synchronized (mCollection) {
			// For a day already present, the loaded map replaces that day's map instead of being
			// summed into it.
			mCollection.putAll(countersCollection);
		}
	}

	/**
	 * Fetch aggregated counters.
	 * 
	 * @return
	 * 		Returns a map containing aggregated counters.
	 */
	public Map<String, Map<String, Integer>> getCountersCollection() {
		synchronized (mCollection) {
			// Only the outer map is copied; the per-day maps are still shared.
			return new HashMap<String, Map<String, Integer>>(mCollection);
		}
	}

	/**
	 * Detect whether any aggregated counter is present in the cache.
	 * 
	 * @return
	 * 		True if no counter is present in the cache false otherwise.
	 */
	public boolean isEmpty() {
		synchronized (mCollection) {
			return mCollection.isEmpty();
		}
	}

	/**
	 * This method converts aggregated counters to JSONObject.
	 * 
	 * @return
	 * 		Aggregated counters keyed by date.
	 */
	public JSONObject toJson() {

	    synchronized (mCollection) {
	        EconomyLog.i(LOG_TAG, "counter :: TO_JSON METHOD");
	        JSONObject result = new JSONObject();
	        Iterator<String> iterator = mCollection.keySet().iterator();

	        while (iterator.hasNext()) {
	            String key = iterator.next();
	            Map<String, Integer> value = mCollection.get(key);
	            // JSONObject copies the map's entries, so the JSON does not track later changes.
	            JSONObject tmp = new JSONObject(value);
	            try {
	                result.put(key, tmp);
	            } catch (JSONException e) {
	                EconomyLog.i(LOG_TAG, "counter :: FAILED TO GET JSON");
	                // Rethrown unchecked so callers never receive a partial JSON.
	                throw new IllegalStateException("Failed to instantiate counters JSON", e);
	            }
	        }
	        return result;
	    }
	}
}
