/*
 * A single shared instance builds the arguments for each economy request, checks the airplane and
 * stopped flags, adds the zid and runs the call asynchronously. The public methods differ only in
 * the server method and in how they build the arguments: from the configuration at startup, as a
 * body nested under one key, or as the caller's params copied whole. Every outcome, including a
 * request that is never sent, reaches the listener through deliver or refuse, so a listener hears
 * back even when nothing goes out.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;

import com.meldelix.sdk.economy.core.ApiCall;
import com.meldelix.sdk.economy.core.MeldelixError;
import com.meldelix.sdk.economy.core.ResponseListener;
import com.meldelix.sdk.economy.core.Session;
import com.meldelix.sdk.economy.core.TaskPool;
import com.meldelix.sdk.economy.core.TaskResult;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants.DapiFields;
import com.meldelix.sdk.economy.util.EconomyConstants.JsonFields;
import com.meldelix.sdk.economy.util.EconomyConstants.ServerMethods;
import com.meldelix.sdk.economy.util.EconomyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every economy server call as a Meldelix API call, with the player's zid in its args and
 * the configuration's session. The listener is called on a pool thread: onSuccess with the call's
 * result, or onError with the call's code, message and error body. A failure of the whole batch
 * gives code 0 (or the HTTP status) and no body.
 */
public class RemoteService
{
	private static final String LOG_TAG = "RemoteService";

	/**
	 * Created on the first getInstance call and kept afterwards; onDestroy clears its state but
	 * not the instance.
	 */
	private static RemoteService mInstance = null;

	private Context mContext;
	/**
	 * Either flag keeps requests from going out; their listeners get onError with code 0.
	 */
	private volatile boolean mAirplaneMode = false;
	private volatile boolean mRemoteServiceStopped = false;

	private RemoteService()
	{
	}

	/**
	 * Synchronized so that two threads asking at the same moment for the first time still share
	 * one instance.
	 */
	public static synchronized RemoteService getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new RemoteService();
		}
		return mInstance;
	}

	public void initialize(Context context)
	{
		// Only stores the context; sendRequest does not check it, so requests made before
		// initialize are still sent.
		mContext = context;
	}

	/**
	 * Keeps the airplane mode the game set and the stopped mark of EconomyManager.stop (the next
	 * startup clears it). The context stays for the next startup.
	 */
	public void wipeAll()
	{
	}

	/**
	 * Drops the context and the flags; initialize must run again.
	 */
	public void onDestroy()
	{
		// Clearing both flags means the next startup begins online and not stopped, unlike
		// wipeAll, which keeps them.
		mAirplaneMode = false;
		mRemoteServiceStopped = false;
		mContext = null;
	}

	public boolean isAirplaneMode()
	{
		return mAirplaneMode;
	}

	public void setAirplaneMode(boolean airplaneMode)
	{
		// The field is volatile, so a change made on one thread is seen by the next request from
		// any thread.
		mAirplaneMode = airplaneMode;
	}

	public void setRemoteServiceStopped(boolean stopped)
	{
		mRemoteServiceStopped = stopped;
	}

	// =========================================================================
	// Startup and player data
	// =========================================================================

	/**
	 * Result: player, game_config and its signature, virtual_currency_config, goods, catalog,
	 * timestamps, catalog_version and serverTime.
	 */
	public void fetchStartupData(RemoteRequestListener listener)
	{
		try
		{
			sendRequest(ServerMethods.STARTUP, startupArgs(), listener);
		}
		catch (JSONException e)
		{
			// A JSON failure while building the arguments is reported like an unsent request: on a
			// pool thread, with code 0.
			refuse(ServerMethods.STARTUP, "Could not build the arguments: " + e, listener);
		}
	}

	/**
	 * The startup request with the other account to merge into this one; answered like startup.
	 */
	public void mergePlayerData(RemoteRequestListener listener)
	{
		EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
		try
		{
			JSONObject args = startupArgs();
			// The snid is sent as its toString text; the null check avoids calling toString on a
			// missing value, and the null then leaves the key out.
			args.put(DapiFields.OTHER_SNID, configuration.getOtherSnid() == null ? null : configuration.getOtherSnid().toString());
			args.put(DapiFields.OTHER_ZID, configuration.getOtherZid());
			args.put(DapiFields.OTHER_PLAYER_ID, configuration.getOtherPlayerId());
			args.put(DapiFields.OTHER_TOKEN, configuration.getOtherToken());
			sendRequest(ServerMethods.MERGE, args, listener);
		}
		catch (JSONException e)
		{
			refuse(ServerMethods.MERGE, "Could not build the arguments: " + e, listener);
		}
	}

	/**
	 * What the server needs at startup from the configuration. A null value leaves its key out.
	 */
	private JSONObject startupArgs() throws JSONException
	{
		EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();
		JSONObject args = new JSONObject();
		args.put(DapiFields.TRACK_SNID, configuration.getTrackSnid() == null ? null : configuration.getTrackSnid().toString());
		args.put(DapiFields.TRACK_CLIENT_ID, configuration.getTrackClientId());
		// Either the current time when the request is built, or the fixed client time from the
		// configuration when useCurrentClientTime is off.
		args.put(DapiFields.CLIENT_TIME, configuration.isUseCurrentClientTime() ? DateUtils.currentDateStringInISO8601() : configuration.getClientTime());
		args.put(DapiFields.DEVELOPER_MODE, configuration.isDeveloperMode());
		args.put(DapiFields.ENVIRONMENT, configuration.getTestEnvironment() == null ? null : configuration.getTestEnvironment().toString());
		args.put(DapiFields.LAST_CATALOG_FETCH_DATE, configuration.getLastCatalogFetchDate());
		args.put(DapiFields.LAST_GOODS_FETCH_DATE, configuration.getLastGoodsFetchDate());
		// The codes of the messages returned by getPlayerMessages(true) are sent; with none, an
		// empty array is still sent under the key.
		JSONArray acknowledged = new JSONArray();
		for (PlayerMessage message : LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(true))
		{
			acknowledged.put(message.getCode());
		}
		args.put(DapiFields.ACKNOWLEDGED_PLAYER_MESSAGES, acknowledged);
		args.put(DapiFields.CONTACT_TOKEN, configuration.getPushNotificationContactToken());
		args.put(DapiFields.CHECKPOINT, configuration.getLastSyncedCheckpoint());
		return args;
	}

	/** Result: the catalog (categories, original_items, ..., last_items_timestamp, catalog_version). */
	public void fetchItemCatalog(RemoteRequestListener listener)
	{
		// Sends the last catalog fetch date under its key; with no stored date the key is dropped
		// and the args hold only the zid.
		sendRequest(ServerMethods.LIST_ITEM_CATALOG, DapiFields.LAST_CATALOG_FETCH_DATE,
				EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate(), listener);
	}

	/** Result: the currency config keys, goods, last_goods_timestamp and catalog_version. */
	public void fetchCurrenciesAndGoods(RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.LIST_CURRENCIES_AND_GOODS, DapiFields.LAST_GOODS_FETCH_DATE,
				EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate(), listener);
	}

	/** Result: {"player": signed player data}. */
	public void fetchUserAccountData(RemoteRequestListener listener)
	{
		// No key and no body give empty args, so the call carries only the zid.
		sendRequest(ServerMethods.LIST_USER_ACCOUNT, null, null, listener);
	}

	/** Result: {"player": {"transactions": [purchase rows]}}. params may be null. */
	public void fetchRealMoneyPurchases(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.REAL_MONEY_PURCHASE_HISTORY, null, params, listener);
	}

	// =========================================================================
	// Virtual transactions and incentives
	// =========================================================================

	/**
	 * A coupon (params with "coupon_code") or the transaction manager's batch (params with
	 * "transactions"); the params are the call's args.
	 */
	public void createVirtualTransaction(JSONObject params, RemoteRequestListener listener)
	{
		// With no key the params are copied whole as the args, so the server sees "coupon_code" or
		// "transactions" at the top level.
		sendRequest(ServerMethods.VIRTUAL_TRANSACTIONS, null, params, listener);
	}

	/** params: track and checkpoint. Result: {"player": ...}. */
	public void revertTransactions(JSONObject params, RemoteRequestListener listener)
	{
		// Unlike createVirtualTransaction, the params are nested under the revert key instead of
		// being sent at the top level.
		sendRequest(ServerMethods.REVERT_TRANSACTIONS, DapiFields.REVERT_TRANSACTION, params, listener);
	}

	/** Result: {"prepared": bool}. */
	public void prepareIncentive(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.PREPARE_INCENTIVE, DapiFields.INCENTIVE, params, listener);
	}

	/** Applies a prepared incentive as a virtual transaction. Result: {"player": ...}. */
	public void applyIncentive(JSONObject params, RemoteRequestListener listener)
	{
		// Uses the same server method as createVirtualTransaction but nests the params under the
		// incentive key.
		sendRequest(ServerMethods.VIRTUAL_TRANSACTIONS, DapiFields.INCENTIVE, params, listener);
	}

	// =========================================================================
	// Custom attributes, counters and events
	// =========================================================================

	/** params: empty, or "blobKey". Result: {"custom_attributes": {blob: {name: value}}}. */
	public void fetchAllCustomAttributes(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.GET_CUSTOM_ATTRIBUTES, null, params, listener);
	}

	/** params: {blob: {name: value}}. Result as fetchAllCustomAttributes. */
	public void storeCustomAttributes(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.SET_CUSTOM_ATTRIBUTES, DapiFields.CUSTOM_ATTRIBUTES, params, listener);
	}

	/** counters: {day: {name: value}}. */
	public void storeCounters(JSONObject counters, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.SET_PLAYER_COUNTERS, DapiFields.PLAYER_COUNTERS, counters, listener);
	}

	public void recordEvents(JSONArray events, RemoteRequestListener listener)
	{
		// An array body needs a key: with key null, the copy step would parse the array's text as
		// an object, fail and refuse the request.
		sendRequest(ServerMethods.RECORD_EVENT, DapiFields.EVENTS, events, listener);
	}

	// =========================================================================
	// In-app purchases
	// =========================================================================

	/** params: the item's sku, variant and prices. Result: {"reject": bool}. */
	public void screenIAPPurchase(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.TRANSACTIONS_SCREEN, DapiFields.IAP_PURCHASE, params, listener);
	}

	/**
	 * params: {"purchase": {...}}, the call's args. Result: transaction_identifier, economy_digest
	 * and player.
	 */
	public void handleInAppPurchase(JSONObject params, RemoteRequestListener listener)
	{
		// The params already hold the "purchase" wrapper, so they are copied as the whole args.
		sendRequest(ServerMethods.CREATE_TRANSACTION, null, params, listener);
	}

	/** params: {"purchase": {"transaction_identifier"}}. */
	public void finishInAppPurchase(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.FINISH_TRANSACTION, null, params, listener);
	}

	/** params: {"purchase": {..., "error_reason"}}. */
	public void recordFailedInAppPurchase(JSONObject params, RemoteRequestListener listener)
	{
		sendRequest(ServerMethods.FAIL_TRANSACTION, null, params, listener);
	}

	// =========================================================================
	// Transport
	// =========================================================================

	/**
	 * The args are {key: body}, or a copy of the body object when key is null.
	 */
	private void sendRequest(String method, String key, Object body, RemoteRequestListener listener)
	{
		JSONObject args;
		try
		{
			if (key != null)
			{
				// A null body makes put drop the key, so the args end up holding only the zid
				// added later.
				args = new JSONObject().put(key, body);
			}
			else
			{
				// The body is copied by reparsing its text, so adding the zid below never changes
				// the caller's object; a body whose text is not a JSON object fails here and is
				// refused.
				args = body == null ? new JSONObject() : new JSONObject(body.toString());
			}
		}
		catch (JSONException e)
		{
			refuse(method, "Could not build the arguments: " + e, listener);
			return;
		}
		sendRequest(method, args, listener);
	}

	private void sendRequest(final String method, JSONObject args, final RemoteRequestListener listener)
	{
		// Checked before anything is sent. Airplane mode supplies the message when both flags are
		// set, and both give code 0, which store fronts treat as a transient failure.
		if (mAirplaneMode || mRemoteServiceStopped)
		{
			refuse(method, mAirplaneMode ? "Airplane mode is on" : "The remote service is stopped", listener);
			return;
		}
		String zid = EconomyConfiguration.sharedConfiguration().getZid();
		try
		{
			// Without a zid the request still goes out, just without that field.
			if (zid != null)
			{
				args.put(JsonFields.ZID, zid);
			}
		}
		catch (JSONException e)
		{
			refuse(method, "Could not add the zid: " + e, listener);
			return;
		}
		EconomyLog.d(LOG_TAG, "Sending " + method);
		// Each request gets a new call carrying the configuration's session as it is at send time;
		// the answer goes to deliver.
		new RemoteApiCall(method, args, EconomyConfiguration.sharedConfiguration().getSession()).execute(new ResponseListener<JSONObject>()
		{
			@Override
			public void onComplete(TaskResult<JSONObject> result)
			{
				deliver(method, result, listener);
			}
		});
	}

	/**
	 * Hands a call's answer to the listener: the batch error, the call's "error" entry, or its
	 * "result".
	 */
	private static void deliver(String method, TaskResult<JSONObject> result, RemoteRequestListener listener)
	{
		MeldelixError error = result.getError();
		JSONObject response = result.getResult();
		// The order matters: a batch error wins over any body, and a call's "error" entry wins
		// over a "result" in the same response.
		if (error != null)
		{
			EconomyLog.w(LOG_TAG, method + " failed: " + error);
			// Only an HTTP status is passed on; network and parse failures give 0.
			boolean httpStatus = error.getDomain() == MeldelixError.Domain.HTTP && error.getCode() >= 100;
			// For example, an HTTP-domain error with code 503 arrives as onError(503, message,
			// null), while an error from any other domain arrives with code 0.
			listener.onError(httpStatus ? error.getCode() : 0, error.getMessage(), null);
		}
		else if (response != null && response.optJSONObject("error") != null)
		{
			JSONObject callError = response.optJSONObject("error");
			EconomyLog.w(LOG_TAG, method + " refused: " + callError);
			// A missing numeric code reads as 0, so a refusal without one looks transient to a
			// store front, which counts only codes other than 0 and below 500 as rejections.
			listener.onError(callError.optInt("code"), callError.optString("message"), callError.optJSONObject("data"));
		}
		else if (response != null && response.optJSONObject("result") != null)
		{
			// The result has to be a JSON object; an array or a plain value under "result" falls
			// through to the no-result error.
			listener.onSuccess(response.optJSONObject("result"));
		}
		else
		{
			EconomyLog.w(LOG_TAG, method + " had no result: " + response);
			// A response with neither entry, or no response at all, is reported as code 0 with no
			// body.
			listener.onError(0, "No result for " + method, null);
		}
	}

	/**
	 * Calls onError on a pool thread, like an answered request.
	 */
	private static void refuse(String method, final String message, final RemoteRequestListener listener)
	{
		EconomyLog.w(LOG_TAG, "Not sending " + method + ": " + message);
		// Runs on the pool even though the failure is already known, so a refused request reaches
		// its listener from a pool thread and not from inside the method the caller just called.
		TaskPool.INSTANCE.execute(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onError(0, message, null);
			}
		});
	}

	/**
	 * Each request creates its own instance, so the synchronized execute only stops two execute
	 * calls on that same instance from overlapping.
	 */
	private static class RemoteApiCall extends ApiCall
	{
		RemoteApiCall(String method, JSONObject args, Session session)
		{
			super(method, args, session);
		}

		@Override
		public synchronized void execute(ResponseListener<JSONObject> listener)
		{
			super.execute(listener);
		}
	}
}
