/*
 * Moves a real-money purchase's record in LocalStorage through the server's answers.
 * createPurchase stores and sends the purchase, the RemoteService callbacks change its status, and
 * finishPurchase, reconcileFinishedPurchase and recordFailedPurchase send the later steps. Each
 * step finds the record by the purchase's transaction identifier, which createPurchase sets to the
 * request identifier, so every later call needs a purchase that carries it. Server answers arrive
 * on a pool thread, and the game listener hears about rejections and finished purchases from
 * there.
 */
package com.meldelix.sdk.economy.stores;

import android.content.Context;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every store front shares: the context and listener, billing support, and the way of a
 * real-money purchase through the economy server. A purchase is stored as a PENDING record and
 * sent to the server; an accepted one becomes PROCESSED, a refused one FAILED. Once the game has
 * granted it, it is closed at the store and finished at the server.
 */
public abstract class BaseStoreFront implements StoreFront {
	private static final String LOG_TAG = BaseStoreFront.class.getSimpleName();

	private Context mContext;
	private EconomyListener mListener;

	/** Cleared by a store front that learns the store cannot bill this user. */
	protected boolean mIsBillingSupported = true;

	@Override
	public void initialize(Context context, EconomyListener listener) {
		// Must run before any purchase callback, since the callbacks report through getListener.
		mContext = context;
		mListener = listener;
	}

	/** Nothing to release here; store fronts holding a store connection drop it. */
	@Override
	public void onDestroy() {
	}

	protected Context getContext() {
		return mContext;
	}

	protected EconomyListener getListener() {
		return mListener;
	}

	protected boolean isBillingSupported() {
		return mIsBillingSupported;
	}

	/**
	 * Stores a new purchase as a PENDING record under requestId, taking the item's details from
	 * the catalog and dropping its purchase_queue entry, then sends it to the server. A purchase
	 * whose record exists (a PENDING one sent again, or one the store hands back on restore) is
	 * only sent, under the same identifier. Network failures leave the record PENDING, so the
	 * transaction sender tries again.
	 */
	@Override
	public void createPurchase(final RealMoneyPurchase purchase, final String requestId) {
		LocalStorage localStorage = LocalStorage.getInstance();
		// Set before the record lookup, so the record, the server call and every later step use
		// requestId as the transaction identifier.
		purchase.setTransactionIdentifier(requestId);
		// Only a new purchase takes catalog details and gets a record, so sending a PENDING
		// purchase again never adds a second record.
		if (localStorage.getTransactionRecord(requestId) == null) {
			// The variant code comes from the purchase info stored under requestId; without one,
			// findItem matches by SKU alone.
			purchase.populatePurchaseFromItem(findItem(purchase.getItemSku(), localStorage.getItemPurchaseVariantCode(requestId)));
			localStorage.addTransactionRecord(new TransactionRecord(requestId, new Date(), TransactionRecord.Status.PENDING, purchase,
					Item.Stereotype.PURCHASABLE.toReasonString(), -1, -1, null, null, false, null));
			// Deleted only after the record is added, so the variant code has already been read.
			localStorage.deleteItemPurchaseInfo(requestId);
		}

		RemoteService.getInstance().handleInAppPurchase(purchaseParams(purchase, null), new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject result) {
				// A missing economy_digest is stored as null.
				LocalStorage.getInstance().updateTransactionEconomyDigest(requestId, result.optString("economy_digest", null));
				// Only the record and the tracking event change here; the game listener is not
				// called on acceptance.
				LocalStorage.getInstance().updateTransactionStatus(requestId, TransactionRecord.Status.PROCESSED);
				track(purchase, PurchaseTrackingEvent.PurchaseEventName.PURCHASE_SUCCEEDED, null);
			}

			@Override
			public void onError(int errorCode, String errorMessage, JSONObject data) {
				// Code 0 (no answer, airplane mode, a stopped service or an error with no code)
				// and codes of 500 or more leave the record PENDING for another send. For example,
				// 503 is transient, while 400 marks the record FAILED and tells the listener.
				if (errorCode == 0 || errorCode >= 500) {
					track(purchase, PurchaseTrackingEvent.PurchaseEventName.CREATE_PURCHASE_FAILED_TRANSIENTLY, errorMessage);
					return;
				}
				LocalStorage.getInstance().updateTransactionStatus(requestId, TransactionRecord.Status.FAILED);
				track(purchase, PurchaseTrackingEvent.PurchaseEventName.PURCHASE_REJECTED, errorMessage);
				getListener().onPurchaseError(purchase.getItemSku(), EconomyErrorCode.ServerRejectedRequest, errorMessage);
			}
		});
	}

	/**
	 * Runs once the game has granted the purchase: closes it at the store, tells the server and
	 * then the listener.
	 */
	@Override
	public void finishPurchase(RealMoneyPurchase purchase) {
		// The store side is closed before the server is told, and the listener hears once the
		// server answers, whatever the answer is.
		closePurchase(purchase);
		sendFinishedPurchase(purchase, true);
	}

	/**
	 * Tells the server again about a FINISHED purchase whose finish did not reach it.
	 */
	@Override
	public void reconcileFinishedPurchase(RealMoneyPurchase purchase) {
		// notifyListener is false, because finishPurchase already told the game on either outcome.
		sendFinishedPurchase(purchase, false);
	}

	/**
	 * Reports a FAILED purchase to the server, with the record's reason as the error reason, and
	 * removes the record once the server has it. Otherwise the record stays for the next try.
	 */
	@Override
	public void recordFailedPurchase(RealMoneyPurchase purchase) {
		final String transactionIdentifier = purchase.getTransactionIdentifier();
		TransactionRecord record = LocalStorage.getInstance().getTransactionRecord(transactionIdentifier);
		// With no record the reason is null, and purchaseParams then leaves error_reason out of
		// the request.
		String reason = (record == null) ? null : record.getReason();

		RemoteService.getInstance().recordFailedInAppPurchase(purchaseParams(purchase, reason), new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject result) {
				// Deleting only on success keeps the record for the next try when the request
				// fails or is never sent.
				LocalStorage.getInstance().deleteTransactionRecord(transactionIdentifier);
			}

			@Override
			public void onError(int errorCode, String errorMessage, JSONObject data) {
				EconomyLog.w(LOG_TAG, "Could not record failed purchase " + transactionIdentifier + ": " + errorMessage);
			}
		});
	}

	/**
	 * Keeps a purchase the store failed as a FAILED record with the store's reason, and reports it.
	 * Without a purchase, one is made for the SKU and item under a new transaction identifier.
	 */
	protected void createFailedPurchase(RealMoneyPurchase purchase, String sku, Item item, String reason, String trackingId) {
		if (purchase == null) {
			purchase = new RealMoneyPurchase(sku, null, UUID.randomUUID().toString(), null, null, null, null, trackingId);
			purchase.populatePurchaseFromItem(item);
		}
		// The FAILED record must exist before recordFailedPurchase, which looks it up by
		// transaction identifier to read this reason.
		LocalStorage.getInstance().addTransactionRecord(new TransactionRecord(purchase.getTransactionIdentifier(), new Date(),
				TransactionRecord.Status.FAILED, purchase, reason, -1, -1, null, null, false, null));
		recordFailedPurchase(purchase);
	}

	private void sendFinishedPurchase(final RealMoneyPurchase purchase, final boolean notifyListener) {
		final String transactionIdentifier = purchase.getTransactionIdentifier();
		JSONObject params = new JSONObject();
		try {
			// put fails only for a null key or a non-finite number, and neither can occur here, so
			// the exception is rethrown unchecked.
			params.put("purchase", new JSONObject().put("transaction_identifier", transactionIdentifier));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}

		RemoteService.getInstance().finishInAppPurchase(params, new RemoteRequestListener() {
			@Override
			public void onSuccess(JSONObject result) {
				// RECONCILED is set only after the server confirms the finish.
				LocalStorage.getInstance().updateTransactionStatus(transactionIdentifier, TransactionRecord.Status.RECONCILED);
				track(purchase, PurchaseTrackingEvent.PurchaseEventName.FINISH_PURCHASE_SUCCEEDED, null);
				if (notifyListener) {
					getListener().onPurchaseFinished(purchase);
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage, JSONObject data) {
				// The record stays FINISHED, and the transaction sender reconciles it later.
				track(purchase, PurchaseTrackingEvent.PurchaseEventName.FINISH_PURCHASE_FAILED_TRANSIENTLY, errorMessage);
				// The game is told even on failure, so it is not held up by the server;
				// reconciling later sends no second notice.
				if (notifyListener) {
					getListener().onPurchaseFinished(purchase);
				}
			}
		});
	}

	/**
	 * The catalog item a purchase is for. Without a variant code, the SKU alone decides.
	 */
	private Item findItem(String sku, String variantCode) {
		Catalog catalog = LocalStorage.getInstance().getCatalog();
		// A missing catalog or SKU gives null instead of a lookup.
		if (catalog == null || sku == null) {
			return null;
		}
		return (variantCode == null) ? catalog.getItemBySku(sku) : catalog.getItemBySkuAndVariantCode(sku, variantCode);
	}

	/**
	 * The server call's arguments: {"purchase": {...}} with the receipt, prices and tracking id,
	 * and the error reason when one is given.
	 */
	private JSONObject purchaseParams(RealMoneyPurchase purchase, String errorReason) {
		JSONObject json = new JSONObject();
		try {
			// Null values drop their keys, so a missing receipt field, variant or reason is simply
			// not sent.
			json.put("transaction_identifier", purchase.getTransactionIdentifier());
			json.put("item_code", purchase.getItemCode());
			json.put("processor_sku", purchase.getItemSku());
			json.put("variant_code", purchase.getItemVariantCode());
			json.put("receipt_data", purchase.getReceiptData());
			json.put("receipt_signature", purchase.getReceiptSignature());
			json.put("receipt_user", purchase.getReceiptUser());
			Price price = purchase.getItemPrice();
			// Each price is sent as a double amount plus a currency code, and only when present; a
			// purchase without a localized price sends only the total_price pair.
			if (price != null) {
				json.put("total_price_amount", price.getPriceAsDouble());
				json.put("total_price_currency_code", price.getCurrencyCode());
			}
			Price localizedPrice = purchase.getItemLocalizedPrice();
			if (localizedPrice != null) {
				json.put("localized_total_price_amount", localizedPrice.getPriceAsDouble());
				json.put("localized_total_price_currency_code", localizedPrice.getCurrencyCode());
			}
			json.put("quantity", purchase.getQuantity());
			json.put("tracking_id", purchase.getTrackingId());
			json.put("error_reason", errorReason);
			return new JSONObject().put("purchase", json);
		} catch (JSONException e) {
			// As in sendFinishedPurchase, a JSON failure is rethrown unchecked instead of reaching
			// a listener.
			throw new IllegalStateException(e);
		}
	}

	private void track(RealMoneyPurchase purchase, PurchaseTrackingEvent.PurchaseEventName eventName, String error) {
		// Each step queues an event with the purchase's tracking id and, for failures, the
		// server's message.
		EconomyEventManager.getInstance().addToEventQueue(
				new PurchaseTrackingEvent(purchase.getTrackingId(), eventName, null, error, null, -1, null));
	}
}
