/*
 * Turns SDK milestones and failures into calls to EconomyTrack.logCount. Each public method fixes
 * one event name and passes it, with an optional detail, to the private count helper, which builds
 * the JSON args and makes the single call. The methods keep nothing between calls and can be
 * called in any order. Milestone methods pass null, failure methods pass their argument through,
 * and logVirtualTransactionInitiated turns its enum into the detail.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the SDK's milestones and failures through EconomyTrack.logCount, each under a stable
 * counter name ("economy_" plus the event). A detail, such as an error code or the name of what
 * failed, goes in "value". With no session, EconomyTrack logs and sends nothing.
 */
public class EconomyTrackHelper {

	private static final String LOG_TAG = "EconomyTrackHelper";
	/**
	 * Joined to every event name in count, so logStartupSuccess is counted as
	 * "economy_startup_success".
	 */
	private static final String PREFIX = "economy_";
	private static final String VALUE = "value";

	/**
	 * The kinds a virtual transaction can start as; logVirtualTransactionInitiated sends the
	 * constant's name in lower case as the detail.
	 */
	public enum VirtualTransactionType {
		PURCHASE, REWARD, SPEND, EXCHANGE, GIFT
	}

	private static Context mContext;

	private EconomyTrackHelper() {
	}

	public static void initialize(Context context) {
		mContext = context;
	}

	/**
	 * EconomyTrack adds the zid and the counter name to the args.
	 */
	private static void count(String event, String value) {
		JSONObject args = new JSONObject();
		// A null value leaves args empty rather than storing a JSON null under "value".
		if (value != null) {
			try {
				args.put(VALUE, value);
			} catch (JSONException e) {
				// A failed put is logged and the counter is still sent, just without its detail.
				EconomyLog.e(LOG_TAG, "Could not add " + value + " to " + event, e);
			}
		}
		EconomyTrack.logCount(PREFIX + event, args);
	}

	public static void logVirtualTransactionInitiated(VirtualTransactionType type) {
		// Locale.US fixes the lower-casing: under a Turkish default locale GIFT would turn into
		// "gıft" with a dotless i, but here it always gives "gift".
		count("virtual_transaction_initiated", type.name().toLowerCase(Locale.US));
	}

	public static void logStartupInitiated() {
		count("startup_initiated", null);
	}

	public static void logStartupSuccess() {
		count("startup_success", null);
	}

	public static void logStartupNewUser() {
		count("startup_new_user", null);
	}

	public static void logStartupExistingUser() {
		count("startup_existing_user", null);
	}

	public static void logStartupDifferentUser() {
		count("startup_different_user", null);
	}

	public static void logDatabaseInitializationError() {
		count("database_initialization_error", null);
	}

	public static void LogStartupDataFetchInitiated() {
		count("startup_data_fetch_initiated", null);
	}

	public static void LogStartupDataFetchSuccess() {
		count("startup_data_fetch_success", null);
	}

	public static void logClearData() {
		count("clear_data", null);
	}

	public static void logCatalogFetchInitiated() {
		count("catalog_fetch_initiated", null);
	}

	public static void logCatalogFetchSuccess() {
		count("catalog_fetch_success", null);
	}

	public static void logCurrenciesAndGoodsFetchInitiated() {
		count("currencies_and_goods_fetch_initiated", null);
	}

	public static void logCurrenciesAndGoodsFetchSuccess() {
		count("currencies_and_goods_fetch_success", null);
	}

	public static void logPlayerDetailsFetchInitiated() {
		count("player_details_fetch_initiated", null);
	}

	public static void logPlayerDetailsFetchSuccess() {
		count("player_details_fetch_success", null);
	}

	public static void logRealMoneyPurchaseInitiated() {
		count("real_money_purchase_initiated", null);
	}

	public static void logRealMoneyPurchaseScreenRejected() {
		count("real_money_purchase_screen_rejected", null);
	}

	public static void LogRealMoneyPurchaseCallPaymentProcessor() {
		count("real_money_purchase_call_payment_processor", null);
	}

	public static void logRealMoneyPurchaseSuccess() {
		count("real_money_purchase_success", null);
	}

	public static void LogRealMoneyPurchaseSuccessPendingGrant() {
		count("real_money_purchase_success_pending_grant", null);
	}

	public static void logRealMoneyPurchaseCancelled() {
		count("real_money_purchase_cancelled", null);
	}

	public static void LogScreenInitiated() {
		count("screen_initiated", null);
	}

	public static void LogScreenSuccess() {
		count("screen_success", null);
	}

	/**
	 * Counts only the event; no amount is sent with it.
	 */
	public static void logVirtualTransactionTooLarge() {
		count("virtual_transaction_too_large", null);
	}

	public static void logVirtualTransactionInsufficientFunds() {
		count("virtual_transaction_insufficient_funds", null);
	}

	/**
	 * From here down, the failure events forward their caller's detail unchanged, so a null detail
	 * still counts the event, with empty args.
	 */
	public static void logStartupFailure(String value) {
		count("startup_failure", value);
	}

	public static void LogStartupDataFetchFailure(String value) {
		count("startup_data_fetch_failure", value);
	}

	public static void logParseError(String value) {
		count("parse_error", value);
	}

	public static void logSignatureError(String value) {
		count("signature_error", value);
	}

	public static void logCatalogFetchFailure(String value) {
		count("catalog_fetch_failure", value);
	}

	public static void logCurrenciesAndGoodsFetchFailure(String value) {
		count("currencies_and_goods_fetch_failure", value);
	}

	public static void logPlayerDetailsFetchFailure(String value) {
		count("player_details_fetch_failure", value);
	}

	public static void logRealMoneyPurchaseFailure(String value) {
		count("real_money_purchase_failure", value);
	}

	public static void logPurchaseRestoreFailure(String value) {
		count("purchase_restore_failure", value);
	}

	public static void LogScreenFailure(String value) {
		count("screen_failure", value);
	}
}
