/*
 * Declares every callback the SDK makes to the game, and the game implements all of them.
 * EconomyTransactionManager reports the server's answer to each queued virtual transaction to the
 * primary listener through onTransactionFinished or onTransactionFailed.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * The game's listener for transactions, real-money purchases, restores and syncs. EconomyManager
 * calls it on a new thread for each callback.
 */
public interface EconomyListener {
	/**
	 * Called with ServerRejectedRequest and the server's error_reason (null if absent) when the
	 * server answers a queued record with ok false.
	 */
	void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String message);

	void onTransactionWarning(TransactionRecord transaction);

	/**
	 * Called after the server answers a queued record ok; by then the record is FINISHED and has
	 * left the queue.
	 */
	void onTransactionFinished(TransactionRecord transaction);

	void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage);

	void onRestoreNonConsumablePurchasesInitiated();

	void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage);

	void onPurchaseSuccessPendingGrant(String itemSku);

	void onPurchaseCancel(String itemSku);

	void onPurchaseWarning(String itemSku);

	/**
	 * Hands a purchase the server accepted to the game, which grants it and then calls
	 * EconomyManager.finishPurchase.
	 */
	boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest);

	void onPurchaseFinished(RealMoneyPurchase purchase);

	void onSyncFailed(EconomyErrorCode errorCode, String errorMessage);

	void onSync(boolean fullSync);
}
