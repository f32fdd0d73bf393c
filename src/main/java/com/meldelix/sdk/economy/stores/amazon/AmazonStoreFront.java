/*
 * Connects the SDK's store abstraction to the Amazon in-app purchasing library. startup registers
 * a purchasing observer and asks for the user id. The observer's callbacks turn the library's
 * responses into catalog price updates, purchase records, tracking events and listener errors.
 * purchase, restoreNonConsumablePurchases and updateItemPrices only start requests, and their
 * results arrive later through those callbacks. The id of the latest request is kept in
 * mRequestId, and receipt handling uses it to find the variant code, extra properties and tracking
 * id stored by purchase. The restore position is an Offset kept in a small JSON file in the cache
 * directory, so a later restore continues from where the last one finished.
 */
package com.meldelix.sdk.economy.stores.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyEventManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonStoreFront extends BaseStoreFront {
    private static final String LOG_TAG = AmazonStoreFront.class.getSimpleName();

    /**
     * Created once by startup. Null means not started, and onDestroy resets it so a later startup
     * can register a fresh observer.
     */
    private BasePurchasingObserver mPurchasingObserver;
    /**
     * Id of whichever request was started last, by either purchase or
     * restoreNonConsumablePurchases; each new request overwrites it.
     */
    private String mRequestId;
    /**
     * Position in the purchase-updates stream. loadConfig sets it, each updates page advances it,
     * and writeConfig persists it.
     */
    private Offset mOffset;
    private static final String AMAZON_CONFIG_JSON = "amazon_config.json";
    private static final String JSON_FIELD_OFFSET = "offset";

    @Override
    public synchronized void startup() {
        // The null check makes repeated startup calls do nothing until onDestroy clears the
        // observer.
        if (mPurchasingObserver == null) {
            // Runs before any restore request can be made, so mOffset holds either the saved
            // position or BEGINNING.
            loadConfig();
            mPurchasingObserver = new BasePurchasingObserver(getContext()) {
                @Override
                public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
                    // A null response or any non-successful status turns billing support off. A
                    // successful response leaves the flag as it was.
                    if (getUserIdResponse == null || getUserIdResponse.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                        mIsBillingSupported = false;
                    }
                }

                @Override
                public void onItemDataResponse(ItemDataResponse response) {
                    // Success with unavailable SKUs is handled like full success. Only the items
                    // actually returned get a price, and the others keep their stored price.
                    if (response != null
                            && (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                                || response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS)) {
                        // Maps SKU to the store's price string. For example, two returned items
                        // produce two entries that are handed to local storage in one update.
                        Map<String, String> prices = new HashMap<String, String>();

                        Map<String, Item> data = response.getItemData();
                        for (Item item : data.values()) {
                            prices.put(item.getSku(), item.getPrice());
                        }
                        LocalStorage.getInstance().updatePricesFromPaymentProvider(prices);
                    } else {
                        EconomyLog.i(LOG_TAG, "Amazon returned with no SKUS");
                    }
                }
                @Override
                public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                    // With no response there is no receipt, so the error is reported with a null
                    // SKU.
                    if (purchaseResponse == null) {
                        onError(null);
                    } else {
                        if (mRequestId == null ||
                                purchaseResponse == null
                                        || !mRequestId.equals(purchaseResponse.getRequestId())) {
                            onError(purchaseResponse == null ? null : purchaseResponse.getReceipt());
                        }

                        Receipt receipt = purchaseResponse.getReceipt();
                        // The tracking id is looked up by the response's own request id, not by
                        // mRequestId.
                        String eventTrackingIdentifier = LocalStorage.getInstance()
                                .getEventTrackingIdentifierFromQueueTable(purchaseResponse.getRequestId());
                        switch (purchaseResponse.getPurchaseRequestStatus()) {
                            // An item the user already owns is recorded the same way as a new
                            // purchase, so it is still granted.
                            case SUCCESSFUL:
                            case ALREADY_ENTITLED:
                                processReceipt(
                                        receipt.getPurchaseToken(),
                                        receipt.getSku(),
                                        purchaseResponse.getUserId()
                                );
                                break;
                            // Both statuses take the same path: a PAYMENT_FAILED tracking event, a
                            // failed purchase record, and an InvalidItemSKU error sent to the
                            // listener.
                            case INVALID_SKU:
                            case FAILED:
                                EconomyLog.d(LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
                                // The variant code saved by purchase, together with the receipt
                                // SKU, picks the exact catalog item for the failed record.
                                String itemVariantCode = LocalStorage.getInstance()
                                        .getItemPurchaseVariantCode(purchaseResponse.getRequestId());
                                EconomyEventManager.getInstance().addToEventQueue(
                                        new PurchaseTrackingEvent(eventTrackingIdentifier,
                                                PurchaseTrackingEvent.PurchaseEventName.PAYMENT_FAILED,
                                                null,
                                                "Amazon Purchase Response failed due to INVALID_SKU",
                                                null, -1, null));
                                createFailedPurchase(
                                        null,
                                        receipt.getSku(),
                                        LocalStorage.getInstance().getCatalog().getItemBySkuAndVariantCode(receipt.getSku(), itemVariantCode),
                                        purchaseResponse.getPurchaseRequestStatus().toString(), eventTrackingIdentifier);
                                getListener().onPurchaseError(receipt != null ? receipt.getSku() : null, EconomyErrorCode.InvalidItemSKU,
                                        "Amazon Purchase Response failed due to INVALID_SKU");
                                break;
                            // Any other status reports an unknown error with no SKU.
                            default:
                                onError(null);
                                break;
                        }
                    }
                }

                // Shared by the purchase path and the restore path. Stored info is read by
                // mRequestId, so during a restore it is looked up under the updates request's id.
                private void processReceipt(String purchaseToken, String itemSku, String storeUserId) {
                    EconomyLog.d(LOG_TAG, "Amazon Purchase Response successful! sku: " + itemSku + " token: " + purchaseToken);
                    EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                    String itemVariantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(mRequestId);
                    JSONObject xData = LocalStorage.getInstance().getItemPurchaseAdditionalProperties(mRequestId);
                    String eventTrackingIdentifier = LocalStorage.getInstance()
                            .getEventTrackingIdentifierFromQueueTable(mRequestId);
                    // If building the data object throws, the same PAYMENT_COMPLETED event is
                    // queued without the store response attached.
                    try {
                        EconomyEventManager.getInstance().addToEventQueue(
                                new PurchaseTrackingEvent(eventTrackingIdentifier,
                                        PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED,
                                        new JSONObject().put("storefront_response", purchaseToken),
                                        "Amazong Purchase Response failed due to INVALID_SKU",
                                        null, -1, null));
                    } catch (JSONException e) {
                        EconomyEventManager.getInstance().addToEventQueue(
                                new PurchaseTrackingEvent(eventTrackingIdentifier,
                                        PurchaseTrackingEvent.PurchaseEventName.PAYMENT_COMPLETED,
                                        null,
                                        "Amazon Purchase Response failed due to INVALID_SKU",
                                        null, -1, null));
                    }
                    // Combines the receipt data with the stored variant code, properties and
                    // tracking id, then passes the record to createPurchase under mRequestId.
                    RealMoneyPurchase purchase = new RealMoneyPurchase(itemSku,
                            itemVariantCode, mRequestId, null, purchaseToken, storeUserId, xData, eventTrackingIdentifier);
                    createPurchase(purchase, mRequestId);
                }

                @Override
                public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                    // On a null or failed response the offset is left unchanged and nothing is
                    // written, so a retry starts from the same position.
                    if ((purchaseUpdatesResponse == null)
                            || (PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED
                            == purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())) {
                        getListener().onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "An unknown server error occurred");
                        return;
                    }

                    // Process receipts
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        // Each returned receipt is recorded as a purchase through the same path as
                        // a live purchase.
                        processReceipt(receipt.getPurchaseToken(), receipt.getSku(), purchaseUpdatesResponse.getUserId());
                    }

                    // The offset is advanced before the next request is chosen. For example, with
                    // two pages, the first sets mOffset and requests again from there; the second
                    // has isMore false, so the final offset is saved and the listener is told the
                    // restore finished.
                    mOffset = purchaseUpdatesResponse.getOffset();
                    boolean isMore = purchaseUpdatesResponse.isMore();
                    if (isMore) {
                        restoreNonConsumablePurchases();
                    } else {
                        writeConfig();
                        getListener().onRestoreNonConsumablePurchasesInitiated();
                    }
                }

                // Reports an unknown purchase error, using the receipt's SKU when a receipt
                // exists.
                private void onError(Receipt receipt) {
                    getListener().onPurchaseError(receipt == null ? null : receipt.getSku(), EconomyErrorCode.UnknownError,
                            "Error completing purchase");
                }
            };

            // The observer is registered before the user id request so that its response reaches
            // onGetUserIdResponse.
            PurchasingManager.registerObserver(mPurchasingObserver);
            PurchasingManager.initiateGetUserIdRequest();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the observer lets a later startup register a new one.
        mPurchasingObserver = null;
    }

    @Override
    public void purchase(final com.meldelix.sdk.economy.model.Item item, Activity activity, Map<String, String> xData, String eventTrackingIdentifier) {
        // The purchase is requested only if billing is supported. Otherwise the listener is given
        // a BillingNotSupported error straight away.
        if (isBillingSupported()) {
            // The returned request id is the key under which the item info is stored below.
            // Callbacks later use that key to find the variant code and tracking id.
            mRequestId = PurchasingManager.initiatePurchaseRequest(item.getSku());

            JSONObject jsonObject = null;
            // If no extra data is given, null is stored as the additional properties.
            if (xData != null) {
                jsonObject = new JSONObject(xData);
            }

            EconomyEventManager.getInstance().addToEventQueue(
                    new PurchaseTrackingEvent(eventTrackingIdentifier,
                            PurchaseTrackingEvent.PurchaseEventName.PAYMENT_INITIATED,
                            null,
                            "Amazon Purchase Response failed due to INVALID_SKU",
                            null, -1, null));

            LocalStorage.getInstance().addItemPurchaseInfo(item.getSku(), item.getVariantCode(), mRequestId, jsonObject, eventTrackingIdentifier);
        } else {
            // The null check on item applies only to this branch; the branch above dereferences
            // item directly.
            getListener().onPurchaseError(item != null ? item.getSku() : null, EconomyErrorCode.BillingNotSupported,
                    "Billing is not supported");
        }
    }


    /**
     * No closing step is done for Amazon purchases.
     */
    @Override
    public void closePurchase(RealMoneyPurchase purchase) {
        //nothing to do here
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // Starts from the current offset, and results arrive in onPurchaseUpdatesResponse. Storing
        // the id here overwrites any pending purchase's request id.
        mRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
    }

    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // No activity is started for Amazon purchases, so no result is ever claimed.
        return false;
    }

    /**
     * @return The request code used for opening a UI. Should be used in conjunction with handleActivityResult.
     */
    @Override
    public int getActivityRequestCode() {
        // -1 signals that there is no request code to match in handleActivityResult.
        return -1;
    }

    @Override
    public void updateItemPrices() {
        EconomyLog.i(LOG_TAG, "fetchItemInfo method called");
        // A set, so an SKU shared by several variants is requested once. Null items and items not
        // sold for real money are skipped.
        final Set<String> skus = new HashSet<String>();
        for (com.meldelix.sdk.economy.model.Item item : LocalStorage.getInstance().getCatalog().getItems()){
            if(item != null && item.isRealPurchaseAvailable()) {
                skus.add(item.getSku());
            }
        }
        // Prices come back asynchronously through onItemDataResponse.
        PurchasingManager.initiateItemDataRequest(skus);
    }

    /**
     * Restores the saved offset. Any missing file or read or parse failure falls through to
     * BEGINNING.
     */
    private void loadConfig() {
        File configFile = new File(getContext().getCacheDir(), AMAZON_CONFIG_JSON);
        if (configFile.exists()) {
            try {
                JSONObject amazonConfig = new JSONObject(readFile(configFile));
                String offset = amazonConfig.optString(JSON_FIELD_OFFSET);
                if (offset != null) {
                    mOffset = Offset.fromString(offset);
                    return;
                }
            } catch (Exception e) {
            }
        }

        // The default is written at once, so the next startup finds a config file.
        mOffset = Offset.BEGINNING;
        writeConfig();
    }

    private void writeConfig() {
        try {
            File configFile = new File(getContext().getCacheDir(), AMAZON_CONFIG_JSON);
            // An existing file is replaced, so the file holds only the latest offset.
            if (configFile.exists()) {
                configFile.delete();
                configFile.createNewFile();
            }

            FileWriter fstream = new FileWriter(configFile);
            try {
                JSONObject amazonConfig = new JSONObject();
                // Stored as the offset's string form, which loadConfig reads back with
                // Offset.fromString. Any failure while writing is swallowed and leaves the
                // in-memory offset as it is.
                amazonConfig.put(JSON_FIELD_OFFSET, mOffset.toString());
                fstream.write(amazonConfig.toString());
                fstream.flush();
            } finally {
                fstream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the platform line separator after every line, including the last. This is harmless
     * for the JSON parser, which ignores surrounding whitespace.
     */
    private String readFile(final File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            final StringBuilder stringBuilder = new StringBuilder();
            final String lineSeparator = System.getProperty("line.separator");
            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(lineSeparator);
            }

            return stringBuilder.toString();
        } finally {
            if (reader != null) {
                // Closing in finally releases the file even when a read throws, and the
                // IOException still reaches the caller.
                reader.close();
            }
        }
    }
}
