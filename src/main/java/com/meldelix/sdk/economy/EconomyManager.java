package com.meldelix.sdk.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.meldelix.sdk.economy.Economy.Snid;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.GameConfigData;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.StoreFront;
import com.meldelix.sdk.economy.stores.amazon.AmazonStoreFront;
import com.meldelix.sdk.economy.stores.cn360.Cn360StoreFront;
import com.meldelix.sdk.economy.stores.google.GooglePlayStoreFront;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyConstants.DefaultRuntimeValues;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.Profiler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EconomyManager {

    // =========================================================================
    // ENUMERATIONS
    // =========================================================================

    public enum TestEnvironment
    {
        /**
         * Only STAGING_HTTP_DIRECT and DEVELOPMENT change the URL and network mode in
         * setUseTestEnvironment. The other values are passed only to the configuration.
         */
        NONE,
        SMOKE,
        STAGING,
        STAGING_HTTP_DIRECT,
        DEVELOPMENT,
        STAGING_HYBRID,
        SMOKE_HYBRID
    }

    /**
     * Selects the store front in initialize. APPLE_APP_STORE makes initialize throw.
     */
    public enum InstallationSource
    {
        GOOGLE_PLAY_STORE,
        AMAZON_APP_STORE,
        APPLE_APP_STORE,
        CN_360
    }

    // =========================================================================
    // PRIVATE CLASSES
    // =========================================================================

    private class SyncData extends TimerTask {
        /**
         * Task behind the sync timer. Each run does at most one of three things: a full startup
         * re-fetch, a player-data fetch, or nothing.
         */
        private final String LOG_TAG = SyncData.class.getSimpleName();

        /**
         * Waits while transactions are being sent, polling every 5000 ms for at most 300000 ms,
         * which is about 60 polls. On interrupt or timeout the whole cycle is skipped, so no sync
         * overlaps an in-flight send.
         */
        public void run() {
            //We need to wait for the transactions to get sent first, if any are processing
            long waitTime = 300000; //5 minutes
            // The timeout is checked after each sleep, so the longest wait is a little over 305000
            // ms.
            long startTime = System.currentTimeMillis();
            boolean failedToWait = false;
            while (EconomyTransactionManager.getInstance().isSendingTransactionToServer()) {
                EconomyLog.i(LOG_TAG, "Waiting for transactions to send to server");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    EconomyLog.e(LOG_TAG, "Failed to wait for transactions to send to server.");
                    failedToWait = true;
                    break;
                }
                if (System.currentTimeMillis() - startTime > waitTime) {
                    EconomyLog.e(LOG_TAG, "Timed out waiting for transactions to send to server.");
                    failedToWait = true;
                    break;
                }
            }
            if (!failedToWait)
            {
                // Captured before the fetch starts. On success the last-run dates become the start
                // of this attempt, not its completion.
                final Date currentDate = new Date();
                // A full sync takes priority over a player-data sync. With a threshold of 1800000
                // and an interval of 600000, the third tick after a full sync does another full
                // sync, and the ticks between fetch player data only.
                if (currentDate.getTime() - mFullSyncLastRun.getTime() >= mFullSyncThreshold) {
                    EconomyLog.i(LOG_TAG, "Sync full data");
                    // Sending stays paused while the fetch is in flight. Both callbacks must
                    // unpause, or queued transactions are never sent again.
                    EconomyTransactionManager.getInstance().pauseSendingTransactions();
                    fetchStartupData(new GenericRequestListener() {
                        @Override
                        public void onSuccess() {
                            EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                            checkSyncTimeout(true, true, currentDate);
                        }

                        @Override
                        public void onError(EconomyErrorCode errorCode, String errorMessage) {
                            EconomyLog.e(LOG_TAG, "Failed to complete full re-sync on timer fired. " +
                                    "fetchStartupData failed with error: " + errorCode + " - " + errorMessage);
                            EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                            checkSyncTimeout(false, true, currentDate);
                        }
                    });

                } else if (currentDate.getTime() - mSyncLastRun.getTime() >= mPlayerDataSyncInterval) {
                    EconomyLog.i(LOG_TAG, "Sync player data");
                    EconomyTransactionManager.getInstance().pauseSendingTransactions();
                    fetchPlayerDetails(new GenericRequestListener() {
                        @Override
                        public void onSuccess() {
                            EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                            checkSyncTimeout(true, false, currentDate);
                        }

                        @Override
                        public void onError(EconomyErrorCode errorCode, String errorMessage) {
                            EconomyLog.e(LOG_TAG, "Failed to re-sync inventory & balances on timer fired. " +
                                    "fetchUserAccountData failed with error: " + errorCode + " - " + errorMessage);
                            EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                            checkSyncTimeout(false, false, currentDate);
                        }
                    });
                } else {
                    EconomyLog.i(LOG_TAG, "Skip sync economy.  Not necessary.");
                }
            }
        }
    }

    /**
     * Runs TransactionSenderTask every mDelay ms, 60000 by default. start, stop and resetDelay are
     * synchronized. disableTimer and reenableTimer pause and resume the timer without touching
     * mIsRunning.
     */
    private class PeriodicTransactionSender {
        private Timer mTimer;
        /**
         * overrideDefaultRuntimeValues compares the server interval against this value and changes
         * the delay only when they differ.
         */
        private static final long DELAY = DefaultRuntimeValues.TRANSACTION_SENDER_INTERVAL;
        private TransactionSenderTask mTransactionSenderTask;
        private long mPreviousTimerFireDate;
        private boolean mDisabledTimer = false;

        // Used to make sure we don't continue processing after we've been stopped (only really matters
        // for our StoreFront specific worker threads).
        private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

        private long mDelay = DELAY;

        PeriodicTransactionSender() {
        }

        /**
         * Stopping first keeps at most one Timer per sender.
         */
        synchronized void start() {
            stop();
            mTimer = new Timer();

            mTransactionSenderTask = new TransactionSenderTask();
            // Fixed-delay scheduling. The first run comes mDelay ms after start, and later runs
            // follow mDelay ms after the previous run ends.
            mTimer.schedule(mTransactionSenderTask, mDelay, mDelay);
            mIsRunning.set(true);
        }

        /**
         * The flag is cleared first, so a task that is already running stops dispatching at its
         * next check. A stopped timer can only be rebuilt by start, not by reenableTimer.
         */
        synchronized void stop() {
            mIsRunning.set(false);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Does nothing unless a timer exists, so a second call has no effect. It saves the
         * scheduled time of the task's most recent run for reenableTimer and leaves mIsRunning as
         * it was.
         */
        public void disableTimer() {
            if (mTimer != null) {
                mPreviousTimerFireDate = mTransactionSenderTask.scheduledExecutionTime();
                mTimer.cancel();
                mTimer = null;

                mTransactionSenderTask.cancel();
                mTransactionSenderTask = null;

                mDisabledTimer = true;

                EconomyLog.i(LOG_TAG, "Disabled transaction sender timer");
            }
        }

        /**
         * Acts only after disableTimer. A sender ended by stop() stays stopped because
         * mDisabledTimer is false.
         */
        public void reenableTimer() {
            if (mDisabledTimer) {
                mDisabledTimer = false;

                mTimer = new Timer();

                mTransactionSenderTask = new TransactionSenderTask();

                long now = System.currentTimeMillis();
                // A saved time at or before now means the task fires immediately. Otherwise it
                // waits out the rest: a saved time 4000 ms ahead gives a 4000 ms delay, then one
                // run every mDelay ms.
                long delay = (mPreviousTimerFireDate <= now) ? 0 : mPreviousTimerFireDate - now;

                mTimer.schedule(mTransactionSenderTask, delay, mDelay);

                EconomyLog.i(LOG_TAG, "Reenabled transaction sender timer");
            }
        }

        /**
         * The new delay is kept even while stopped, so the next start uses it. A running sender is
         * restarted at once, with its first run after the new delay.
         */
        synchronized void resetDelay(long millis) {
            // Restart any existing timer with our new delay; hanging onto this value so if we're
            // stopped and started, we ensure the correct delay is used.
            boolean isRunning = mIsRunning.get();
            mDelay = millis;
            if (isRunning) {
                start();
            }
        }

        /**
         * Order on each tick: PROCESSED records go to the listener. If a store front exists,
         * PENDING, FINISHED and FAILED records go to it. Last, queued virtual transactions are
         * sent to the server. mIsRunning is rechecked before every record, so a stop ends the pass
         * early.
         */
        private class TransactionSenderTask extends TimerTask {
            @Override
            public void run() {
                // Keeping any StoreFront specific transaction processing within its own Thread() in case
                // they're doing expensive stuff (we don't want to block processing the other types).
                if (mIsRunning.get())
                {
                    // Each pass hands every PROCESSED real-money record to the primary listener,
                    // one thread per record. Nothing in this pass changes a record's status. A
                    // record that has not been finished yet is therefore handed over again on the
                    // next pass, once every mDelay ms.
                    List<TransactionRecord> processedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PROCESSED);
                    EconomyLog.i(LOG_TAG, "handle processed transactions : " + processedTransactions.size());
                    for (final TransactionRecord record : processedTransactions)
                    {
                        if (mIsRunning.get()) {
                            if (record.isRealPurchase() && record.getPurchase() != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        EconomyManager.getSharedManager().getPrimaryListener().handlePurchase((RealMoneyPurchase) record.getPurchase(), record.getEconomyDigest());
                                    }
                                }).start();
                            }
                        } else {
                            // stop() was called mid-pass. Returning here also skips
                            // sendTransactionsToServer for this tick.
                            return;
                        }
                    }

                    if (mStoreFront != null)
                    {
                        // Pending records go to the store front only when one exists, and so do
                        // the finished and failed records below. Records that are not real-money
                        // purchases, or have no purchase, are skipped without ending the loop.
                        List<TransactionRecord> pendingTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING);
                        EconomyLog.i(LOG_TAG, "handle pending transactions : " + pendingTransactions.size());
                        for (final TransactionRecord record : pendingTransactions)
                        {
                            if (mIsRunning.get()) {
                                if (record.isRealPurchase() && record.getPurchase() != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStoreFront.createPurchase((RealMoneyPurchase) record.getPurchase(), record.getTransactionIdentifier());
                                        }
                                    }).start();
                                    // Only the first eligible record per status is dispatched on
                                    // each pass. With three pending purchases and the default
                                    // 60000 ms delay, the last one is handed to createPurchase no
                                    // sooner than the third pass. The finished and failed loops
                                    // below follow the same rule.
                                    break;
                                }
                            } else {
                                return;
                            }
                        }

                        List<TransactionRecord> finishedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FINISHED);
                        EconomyLog.i(LOG_TAG, "handle finished transactions : " + finishedTransactions.size());
                        for (final TransactionRecord record : finishedTransactions)
                        {
                            if (mIsRunning.get()) {
                                if (record.isRealPurchase() && record.getPurchase() != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStoreFront.reconcileFinishedPurchase((RealMoneyPurchase) record.getPurchase());
                                        }
                                    }).start();
                                    break;
                                }
                            }else {
                                return;
                            }
                        }

                        List<TransactionRecord> failedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FAILED);
                        EconomyLog.i(LOG_TAG, "handle failed transactions : " + failedTransactions.size());
                        for (final TransactionRecord record : failedTransactions)
                        {
                            if (mIsRunning.get()) {
                                if (record.isRealPurchase() && record.getPurchase() != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStoreFront.recordFailedPurchase((RealMoneyPurchase) record.getPurchase());
                                        }
                                    }).start();
                                    break;

                                }
                            } else {
                                return;
                            }
                        }
                    }

                    // Virtual transactions are flushed after the real-money records were
                    // dispatched. The dispatch threads started above may still be running at this
                    // point.
                    EconomyTransactionManager.getInstance().sendTransactionsToServer();
                }
            }
        }
    }

    /**
     * Same lifecycle as the transaction sender. Each tick starts a thread that sends the event
     * queue.
     */
    private class PeriodicEventSender {
        private Timer mTimer;
        private long mPreviousTimerFireDate;
        private static final long DELAY = DefaultRuntimeValues.EVENT_SENDER_INTERVAL;
        private EventSenderTask mEventSenderTask;
        private boolean mDisabledTimer = false;

        // Used to make sure we don't continue processing after we've been stopped.
        private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

        private long mDelay = DELAY;

        PeriodicEventSender()
        {

        }

        synchronized void resetDelay(long millis) {
            // Restart any existing timer with our new delay; hanging onto this value so if we're
            // stopped and started, we ensure the correct delay is used.
            boolean isRunning = mIsRunning.get();
            mDelay = millis;
            if (isRunning) {
                start();
            }
        }

        synchronized void start()
        {
            stop();
            if (mDelay == 0) {
                return; // event_send_interval 0 leaves the sender off; Timer rejects a period of 0
            }
            mTimer = new Timer();

            mEventSenderTask = new EventSenderTask();
            mTimer.schedule(mEventSenderTask, mDelay, mDelay);
            mIsRunning.set(true);
        }

        synchronized void stop()
        {
            mIsRunning.set(false);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        public void disableTimer() {
            if (mTimer != null) {
                mPreviousTimerFireDate = mEventSenderTask.scheduledExecutionTime();
                mTimer.cancel();
                mTimer = null;

                mEventSenderTask.cancel();
                mEventSenderTask = null;

                mDisabledTimer = true;

                EconomyLog.i(LOG_TAG, "Disabled event sender timer");
            }
        }

        public void reenableTimer() {
            if (mDisabledTimer) {
                mDisabledTimer = false;

                mTimer = new Timer();

                mEventSenderTask = new EventSenderTask();

                long now = System.currentTimeMillis();
                long delay = (mPreviousTimerFireDate <= now) ? 0 : mPreviousTimerFireDate - now;

                mTimer.schedule(mEventSenderTask, delay, mDelay);

                EconomyLog.i(LOG_TAG, "Reenabled event sender timer");
            }
        }

        private class EventSenderTask extends TimerTask {
            @Override
            public void run() {
                // Send the event queue on its own thread so the timer is not blocked
                if (mIsRunning.get()) {
                    // The send runs on its own thread so the Timer thread is never held. A slow
                    // send can still be running when the next tick starts another.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EconomyEventManager.getInstance().sendEventQueue();
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Sends counters every 180000 ms (3 minutes). Unlike the other senders it has no resetDelay,
     * so the interval is fixed.
     */
    private class PeriodicCounterSender {

        private Timer mTimer;
        private static final long DELAY = 1000 * 60 * 3; //Timer fires every 3 minutes
        private CounterSenderTask mCounterSenderTask;
        private final String LOG_TAG = PeriodicCounterSender.class.getSimpleName();
        private long mDelay;
        private long mPreviousTimerFireDate;
        private boolean mDisabledTimer = false;

        // Used to make sure we don't continue processing after we've been stopped.
        private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

        PeriodicCounterSender()
        {
            EconomyLog.i(LOG_TAG,"counter :: periodic counter sender initiailized");
            mDelay = DELAY;
        }

        synchronized void start()
        {
            //Restart the timer and cancel existing one
            stop();
            mTimer = new Timer();
            // Schedule the task that sends the counters to the server
            mCounterSenderTask = new CounterSenderTask();
            mTimer.schedule(mCounterSenderTask, mDelay , mDelay);

            mIsRunning.set(true);
            EconomyLog.i(LOG_TAG,"counter :: Timer has started");
        }

        synchronized void stop()
        {
            mIsRunning.set(false);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            EconomyLog.i(LOG_TAG,"counter :: Timer has stopped");
        }

        public void disableTimer() {
            if (mTimer != null) {
                mPreviousTimerFireDate = mCounterSenderTask.scheduledExecutionTime();
                mTimer.cancel();
                mTimer = null;

                mCounterSenderTask.cancel();
                mCounterSenderTask = null;

                mDisabledTimer = true;

                EconomyLog.i(LOG_TAG, "Disabled counter sender timer");
            }
        }

        public void reenableTimer() {
            if (mDisabledTimer) {
                mDisabledTimer = false;

                mTimer = new Timer();

                mCounterSenderTask = new CounterSenderTask();

                long now = System.currentTimeMillis();
                long delay = (mPreviousTimerFireDate <= now) ? 0 : mPreviousTimerFireDate - now;

                mTimer.schedule(mCounterSenderTask, delay, mDelay);

                EconomyLog.i(LOG_TAG, "Reenabled counter sender timer");
            }
        }

        private class CounterSenderTask extends TimerTask {

            @Override
            public void run() {
                if (mIsRunning.get()) {
                    EconomyLog.i(LOG_TAG,"counter :: Sending task has started");
                } else {
                    return;
                }

                // A send happens only if new counters are flagged for sync or counters from
                // earlier passes or from disk are still held.
                boolean shouldSyncCountersOnTimer = LocalStorage.getInstance().getInMemoryCache().shouldSyncCountersOnTimer();
                boolean arePendingCountersFromDiskPresent = (LocalStorage.getInstance().getInMemoryCache().getCountersCollection().isEmpty())? false : true;
                EconomyLog.i(LOG_TAG, "counter :: Are new counters present? (" +shouldSyncCountersOnTimer+ ") and are pending counters present? (" +arePendingCountersFromDiskPresent+ ")");
                if (shouldSyncCountersOnTimer || arePendingCountersFromDiskPresent) {
                    EconomyLog.i(LOG_TAG, "counter :: We should sync with server");

                    // Counters that are ready to sync are merged into the collection, so a single
                    // request carries both old and new counters.
                    final List<Counter> readyToSyncCounters = LocalStorage.getInstance().getInMemoryCache().getCountersToSync();

                    if (!readyToSyncCounters.isEmpty()) {
                        EconomyLog.i(LOG_TAG, "counter :: ready to sync queue is not empty");
                        LocalStorage.getInstance().getInMemoryCache().getCountersCollection().addAll(readyToSyncCounters);
                    }
                    // publish counters
                    final JSONObject jsonCounters = LocalStorage.getInstance().getInMemoryCache().getCountersCollection().toJson();

                    // jsonCounters is a snapshot taken before the request. On error exactly that
                    // snapshot is written to disk for a later pass, and on success all counters
                    // are cleared from disk and memory.
                    RemoteService.getInstance().storeCounters(jsonCounters, new RemoteRequestListener() {
                        @Override
                        public void onSuccess(JSONObject jsonResponse) {
                            EconomyLog.i(LOG_TAG, "counter :: successfully sent counters to server, deleting old counters if present (on disk and in-memory");
                            LocalStorage.getInstance().clearCounters();
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                            EconomyLog.i(LOG_TAG, "counter :: failed to send counters to disk, saving them to disk with error " + errorCode + ": " + errorMessage);
                            boolean isSaved = LocalStorage.getInstance().writeCountersToDisk(jsonCounters);
                            EconomyLog.i(LOG_TAG, "counter :: Did file get saved? " + isSaved);
                        }
                    });
                }
            }
        }
    }

    /**
     * Wraps the app's listener so that every callback runs on a new thread and the caller never
     * blocks on app code. Two callbacks have no guaranteed order relative to each other.
     */
    private class MobileEconomyListenerProxy implements EconomyListener {

        private final EconomyListener mListener;

        public MobileEconomyListenerProxy(EconomyListener listener) {
            mListener = listener;
        }

        @Override
        public void onTransactionFailed(final TransactionRecord transaction, final EconomyErrorCode errorCode, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionFailed(transaction, errorCode, message);
                }
            }).start();
        }

        @Override
        public void onTransactionWarning(final TransactionRecord transaction) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionWarning(transaction);
                }
            }).start();
        }

        @Override
        public void onTransactionFinished(final TransactionRecord transaction) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionFinished(transaction);
                }
            }).start();
        }

        @Override
        public void onRestoreNonConsumablePurchasesError(final EconomyErrorCode errorCode, final String errorMessage) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRestoreNonConsumablePurchasesError(errorCode, errorMessage);
                }
            }).start();
        }

        @Override
        public void onRestoreNonConsumablePurchasesInitiated() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRestoreNonConsumablePurchasesInitiated();
                }
            }).start();
        }

        /**
         * errorCode must not be null, because its toString() runs on the new thread before the
         * app's listener is called.
         */
        @Override
        public void onPurchaseError(final String itemSku, final EconomyErrorCode errorCode, final String errorMessage) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyTrackHelper.logRealMoneyPurchaseFailure(errorCode.toString());
                    mListener.onPurchaseError(itemSku, errorCode, errorMessage);
                }
            }).start();
        }

        @Override
        public void onPurchaseSuccessPendingGrant(final String itemSku) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                    mListener.onPurchaseSuccessPendingGrant(itemSku);
                }
            }).start();
        }

        @Override
        public void onPurchaseCancel(final String itemSku) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyTrackHelper.logRealMoneyPurchaseCancelled();
                    mListener.onPurchaseCancel(itemSku);
                }
            }).start();
        }

        @Override
        public void onPurchaseWarning(final String itemSku) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchaseWarning(itemSku);
                }
            }).start();
        }

        /**
         * The true answer comes from the app on another thread, so false is returned at once. A
         * true from the app leads to finishPurchase here, and a false leaves the app to call
         * finishPurchase later.
         */
        @Override
        public boolean handlePurchase(final RealMoneyPurchase purchase, final String economyDigest) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean finished = mListener.handlePurchase(purchase, economyDigest);
                    if (finished) {
                        EconomyManager.getSharedManager().finishPurchase(purchase);
                    }
                }
            }).start();
            return false;
        }

        @Override
        public void onPurchaseFinished(final RealMoneyPurchase purchase) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchaseFinished(purchase);
                }
            }).start();
        }

        @Override
        public void onSyncFailed(final EconomyErrorCode errorCode, final String errorMessage) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSyncFailed(errorCode, errorMessage);
                }
            }).start();
        }

        @Override
        public void onSync(final boolean fullSync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSync(fullSync);
                }
            }).start();
        }
    }

    /**
     * Handles both the startup and the merge responses. The player data and game config signatures
     * must both verify, or onError fires before anything is stored. The finally block clears
     * mFetchingStartupData on every path.
     */
    public class fetchStartupDataRemoteRequestListener implements RemoteRequestListener
    {
        private GenericRequestListener listener;

        fetchStartupDataRemoteRequestListener(GenericRequestListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onSuccess(JSONObject jsonResponse)
        {
            EconomyLog.i(LOG_TAG, "Fetch startup data success");
            EconomyTrackHelper.logStartupSuccess();
            try
            {
                JSONObject playerJson = jsonResponse.getJSONObject("player");
                PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                // A bad player signature returns ServerCommunicationError before any data is
                // stored.
                boolean signatureCheck = LocalStorage.getInstance().checkPlayerDataSignatures(playerData);
                if (!signatureCheck)
                {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    return;
                }

                GameConfigData gameConfigData = LocalStorage.getInstance().parseGameConfigData(jsonResponse);
                // A config that fails to parse (null) is treated like a config with a bad
                // signature.
                if (gameConfigData == null || !LocalStorage.getInstance().CheckGameConfigDataSignature(gameConfigData))
                {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    return;
                }
                EconomyConfiguration.sharedConfiguration().setGameConfig(gameConfigData);
                // Must follow setGameConfig, because it reads the game config that was just
                // stored.
                EconomyManager.getSharedManager().overrideDefaultRuntimeValues();

                JSONObject currencyConfigJson = jsonResponse.getJSONObject("virtual_currency_config");

                List<com.meldelix.sdk.economy.model.Currency> currencies = LocalStorage.getInstance().parseCurrency(currencyConfigJson);
                LocalStorage.getInstance().setCurrencyConfig(currencies);

                // While transactions are still queued, the server player data is not stored, only
                // its zid. Local balances stay as they are until a sync happens with an empty
                // queue.
                if (!EconomyTransactionManager.getInstance().hasTransactions()) {
                    // Local transactions are replayed onto the server snapshot before it becomes
                    // the stored player data.
                    EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);

                    LocalStorage.getInstance().setPlayerData(playerData);
                } else {
                    EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
                    LocalStorage.getInstance().setServerZid(playerData.getZid());
                }

                //if we didn't have a zid before, set it now that we got it from the server
                if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                    EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                }
                LocalStorage.getInstance().updateGoods(jsonResponse);
                LocalStorage.getInstance().updateCatalog(jsonResponse);
                LocalStorage.getInstance().updatePlayerMessages(playerJson);

                LocalStorage.getInstance().loadCountersIfPresent();

                LocalStorage.getInstance().syncServerTime(jsonResponse);

                if (listener != null) {
                    // The flag is cleared before the listener runs, so the listener may start
                    // another fetch.
                    mFetchingStartupData.set(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EconomyTrackHelper.LogStartupDataFetchSuccess();
                            listener.onSuccess();
                        }
                    }).start();
                }

                if (jsonResponse != null)
                {
                    handleCatalogVersion(jsonResponse.optString("catalog_version"));
                }
            }catch (final JSONException e)
            {
                // A JSONException leaves in place whatever was stored before the failing key, such
                // as the game config. Nothing is rolled back.
                EconomyTrackHelper.logParseError("startup");
                EconomyLog.e(LOG_TAG, "Could not parse startup json properly", e);
                mFetchingStartupData.set(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                    }
                }).start();
            }
            finally
            {
                mFetchingStartupData.set(false);
            }
        }

        /**
         * The listener is notified on a new thread. The catalog version is still taken from the
         * error body when one is present.
         */
        @Override
        public void onError(int errorCode, final String errorMessage, final JSONObject jsonError)
        {
            EconomyLog.e(LOG_TAG, "Fetch Startup failure: " + errorMessage);

            EconomyTrackHelper.LogStartupDataFetchFailure(Integer.toString(errorCode));
            mFetchingStartupData.set(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                }
            }).start();

            if (jsonError != null)
            {
                handleCatalogVersion(jsonError.optString("catalog_version"));
            }

        }
    }

    // =========================================================================
    // STATIC VARIABLES
    // =========================================================================

    private static final String LOG_TAG = EconomyManager.class.getSimpleName();

    /**
     * Profile keys. The start, checkpoint and stop calls for one operation must use the same key.
     */
    private static final String MANAGER_INIT = "EconomyManager.initialize";
    private static final String FETCH_CATALOG = "EconomyManager.fetchCatalog";
    private static final String FETCH_CURRENCIES_AND_GOODS = "EconomyManager.fetchCurrenciesAndGoods";
    private static final String FETCH_PLAYER = "EconomyManager.fetchUserAcountData";
    private static final String FETCH_CUSTOM_ATTRIBUTES = "EconomyManager.fetchCustomAttributes";
    private static final String STORE_CUSTOM_ATTRIBUTES = "EconomyManager.storeCustomAttributes";

    /**
     * Created lazily by getSharedManager. close and onDestroy reset state but keep this same
     * instance.
     */
    private static EconomyManager mInstance = null;

    // =========================================================================
    // PRIVATE VARIABLES
    // =========================================================================

    private double mFullSyncThreshold, mPlayerDataSyncInterval;
    /**
     * Both dates are set in startSyncTimer before the sync timer is scheduled. checkSyncTimeout
     * moves them forward only on success.
     */
    private Date mFullSyncLastRun, mSyncLastRun;
    private Timer mSyncTimer;
    private SyncData mSyncTimerTask;
    /**
     * Milliseconds. It is used only to decide what checkSyncTimeout logs.
     */
    private int mSyncTimeoutThreshold;
    private EconomyListener mPrimaryListener;
    private Context mContext;
    /**
     * Volatile because timer and callback threads read it. It is true until startup syncs, and
     * stop and onDestroy set it again. While it is true, checkStartupHasFinished throws.
     */
    private volatile boolean mNeedToReSyncPlayerData = true;
    /**
     * Guards a single startup fetch at a time. runStartup and retryStartup claim it with
     * getAndSet(true), and every completion path sets it back to false.
     */
    private final AtomicBoolean mFetchingStartupData = new AtomicBoolean(false);
    private StoreFront mStoreFront;
    private Profiler mProfiler;
    private PeriodicTransactionSender mPeriodicTransactionSender;
    private PeriodicCounterSender mPeriodicCounterSender;
    private PeriodicEventSender mPeriodicEventSender;
    /**
     * Transaction ids that finishPurchase has seen once while duplicate handling is on. This class
     * only ever adds to it.
     */
    private Set<String> mDuplicateSeenTransactions;
    private boolean mAllowsOfflineAccountCreation;
    private Map<String, Long> mInitialCurrencyGrants;
    private Map<String, Integer> mInitialGoodGrants;
    private List<String> mCurrencyCodes;
    private String mLastSeenCatalogVersion;
    private boolean mDisabledSyncTimer;
    private long mPreviousTimerFireDate;
    /**
     * True after startup fell back to an offline account or to stale cache. retryStartup requires
     * it.
     */
    private boolean mDidOfflineAccountCreation;

    // =========================================================================
    // SINGLETON
    // =========================================================================

    private EconomyManager() {
        mProfiler = DefaultProfiler.getInstance();
        mDuplicateSeenTransactions = new HashSet<String>();
        mAllowsOfflineAccountCreation = false;
        mLastSeenCatalogVersion = "";
        mDisabledSyncTimer = false;
        mDidOfflineAccountCreation = false;
    }

    /**
     * Synchronized so that threads racing on the first call all get the same instance.
     */
    public synchronized static EconomyManager getSharedManager() {
        if (mInstance == null) {
            mInstance = new EconomyManager();
        }
        return mInstance;
    }


    // =========================================================================
    // CONFIGURATION
    // =========================================================================

    public int getGameId()
    {
        return EconomyConfiguration.sharedConfiguration().getGameId();
    }

    public int getGameSkuId() {
        return EconomyConfiguration.sharedConfiguration().getGameSkuId();
    }

    public String getApplicationVersion()
    {
        return EconomyConfiguration.sharedConfiguration().getGameVersion();
    }

    public String getClientReceiptKey() {
        return EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
    }

    public Snid getSnid() {
        return EconomyConfiguration.sharedConfiguration().getSnid();
    }

    public String getSnuid() {
        return EconomyConfiguration.sharedConfiguration().getSnuid();
    }

    public String getZid()
    {
        return EconomyConfiguration.sharedConfiguration().getZid();
    }

    public String getPlayerId() { return EconomyConfiguration.sharedConfiguration().getPlayerId(); }

    public String getServerZid()
    {
        return LocalStorage.getInstance().getServerZid();
    }

    public int getLastSyncedCheckpoint(){
        return EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint();
    }

    public int getCurrentCheckpoint(){
        return EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
    }

    /**
     * True from initialize until close or onDestroy clears mContext.
     */
    public boolean hasInitialized() {
        return mContext != null;
    }

    /**
     * Throws IllegalArgumentException for a null context and IllegalStateException when already
     * initialized. After close or onDestroy it can run again. Order: configuration, store front,
     * senders, then remote service, local storage and tracking.
     */
    public void initialize(Context context, EconomyListener listener, String gameVersion, int gameId, int gameSkuId, InstallationSource installationSource, String hmacSecret)
    {
        EconomyLog.i(LOG_TAG, "Initializing the Economy Manager - AAAAAAAA");

        mProfiler.startProfile(MANAGER_INIT);

        if (context == null)
        {
            throw new IllegalArgumentException("context can not be null");
        }

        if (mContext != null)
        {
            throw new IllegalStateException("Cannot initialize mobile economy manager more than once.");
        }
        // The application context is kept instead of the caller's context, so an Activity passed
        // in is not retained.
        mContext = context.getApplicationContext();

        mPrimaryListener = new MobileEconomyListenerProxy(listener);

        //Try to read the public key from the meta-data
        try {
            // When the manifest has no meta-data, aBundle is null and getString throws a
            // NullPointerException. That exception is caught below, and initialization goes on
            // without a key.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            String myApiKey = aBundle.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
            if (myApiKey != null)
            {
                EconomyLog.i(LOG_TAG, "Google Play Public Key is "+myApiKey);
                EconomyConfiguration.sharedConfiguration().setGooglePlayBase64EncodedPublicKey(myApiKey);
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            EconomyLog.w(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            EconomyLog.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        EconomyConfiguration.sharedConfiguration().initialize(gameVersion, gameId, gameSkuId, installationSource, hmacSecret);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyConfiguration.initialize");

        // The source is read back from the configuration initialized just above. APPLE_APP_STORE
        // throws, and by then mContext is already set.
        switch (EconomyConfiguration.sharedConfiguration().getInstallationSource()) {
            case GOOGLE_PLAY_STORE:
                mStoreFront = new GooglePlayStoreFront();
                break;
            case AMAZON_APP_STORE:
                mStoreFront = new AmazonStoreFront();
                break;
            case APPLE_APP_STORE:
                throw new RuntimeException("Apple is not supported on Android");
            case CN_360:
                mStoreFront = new Cn360StoreFront();
                break;
        }

        mStoreFront.initialize(mContext, mPrimaryListener);

        EconomyLog.i(LOG_TAG, "counter :: Initialize economy manager!!");

        // Only one set of periodic senders is alive at a given time.
        mPeriodicTransactionSender = new PeriodicTransactionSender();
        mPeriodicCounterSender = new PeriodicCounterSender();
        mPeriodicEventSender = new PeriodicEventSender();

        RemoteService.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished RemoteService.initialize");
        LocalStorage.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished LocalStorage.initialize");
        EconomyTrackHelper.initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyTrackHelper.initialize");

        mProfiler.stopProfileAndPrint(MANAGER_INIT, true);
    }

    /**
     * Works before or after initialize. Only STAGING_HTTP_DIRECT and DEVELOPMENT set an override
     * URL and HTTP mode here. Other values do not clear a URL set earlier.
     */
    public void setUseTestEnvironment(TestEnvironment testEnvironment)
    {

        EconomyConfiguration.sharedConfiguration().setUseTestEnvironment(testEnvironment);

        if (testEnvironment == TestEnvironment.STAGING_HTTP_DIRECT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.staging.economy.example/v2/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        } else if (testEnvironment == TestEnvironment.DEVELOPMENT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.meco.10.0.2.2.xip.io/v2/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        }

        //Re-initialize the remote service if we are already initialized
        if (mContext != null) {
            // Once initialized, the remote service is set up again so the new URL and mode take
            // effect.
            RemoteService.getInstance().initialize(mContext);
        }
    }

    public void setUseDeveloperMode(boolean developerModeEnabled) {
        EconomyConfiguration.sharedConfiguration().setUseDeveloperMode(developerModeEnabled);
    }

    public void setClientTime(String clientTime) {
        EconomyConfiguration.sharedConfiguration().setClientTime(clientTime);
    }

    public void setUseCurrentClientTime(boolean enableUseCurrentClientTime) {
        EconomyConfiguration.sharedConfiguration().setUseCurrentClientTime(enableUseCurrentClientTime);
    }

    public void enableLogging()
    {
        EconomyLog.enableLogging();
    }

    public void disableLogging()
    {
        EconomyLog.disableLogging();
    }

    /**
     * Needs both a completed sync and data in the in-memory cache.
     */
    public boolean hasStarted()
    {
        return !mNeedToReSyncPlayerData && hasData();
    }

    public void setTrackSnid(Snid snid)
    {
        EconomyConfiguration.sharedConfiguration().setTrackSnid(snid);
    }

    public void setTrackClientId(int trackClientId)
    {
        EconomyConfiguration.sharedConfiguration().setTrackClientId(trackClientId);
    }

    /**
     * The lists and maps are stored as passed, without copying, so later changes by the caller
     * show up in doOfflineStartup. currencyCodes must not be null, since doOfflineStartup iterates
     * it.
     */
    public void allowOfflineAccountCreation(List<String> currencyCodes, Map<String, Long> initialCurrencyGrants, Map<String, Integer> initialGoodGrants)
    {
        mAllowsOfflineAccountCreation = true;
        mInitialCurrencyGrants = initialCurrencyGrants;
        mInitialGoodGrants = initialGoodGrants;
        mCurrencyCodes = currencyCodes;
    }

    public void disallowOfflineAccountCreation()
    {
        mAllowsOfflineAccountCreation = false;
        mInitialCurrencyGrants = null;
        mInitialGoodGrants = null;
        mCurrencyCodes = null;
    }

    // =========================================================================
    // AUTHENTICATION
    // =========================================================================
    public void startup(Snid snid, String snuid, String token, String zid, String playerId, final double syncInterval, final double fullSyncThreshold, final StartupListener listener)
    {
        // Credentials are stored first. runStartup receives a null zid, so the login identity
        // comes from playerId, or else from snid and snuid. A checkpoint of -1 selects
        // single-device mode.
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, token, zid, playerId);
        runStartup(snid, null, snuid, playerId, syncInterval, fullSyncThreshold, -1, listener );
    }

    /**
     * A non-negative checkpoint turns on multi-device mode, where new transactions start INCURRED.
     */
    public void startup(Snid snid, String snuid, String token, String zid, String playerId, final double syncInterval, final double fullSyncThreshold, int lastSyncedCheckpoint, final StartupListener listener){
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, token, zid, playerId);
        runStartup(snid, null, snuid, playerId, syncInterval, fullSyncThreshold, lastSyncedCheckpoint, listener );
    }

    /**
     * Merge function to ask server to merge all the data, currencies and items from a user account
     * @param otherSnid The Snid of the other user account
     * @param otherZid The Zid of the other user account
     * @param otherPlayerId The player id of the other user account
     * @param token The token of the other user account
     * @param listener The completion listener used to determine if the request succeeded or failed
     */
    public void merge(Snid otherSnid, String otherZid, String otherPlayerId, String token, final StartupListener listener)
    {
        // Stopping first halts the timers and senders. It also makes the API throw until the merge
        // or its offline fallback completes.
        stop();
        EconomyConfiguration.sharedConfiguration().setOtherSnidZidPlayerIdAndToken(otherSnid, otherZid, otherPlayerId, token);
        runMerge(listener);
    }

    /**
     * Starts the timer to sync items, currency and inventory with the server at different points in time.
     * If syncInterval is not greater than 0, no timer is scheduled.
     *
     * @param syncInterval
     * @param fullSyncThreshold
     */
    public void startSyncTimer(double syncInterval, double fullSyncThreshold) {
        int defaultSyncTimeoutThreshold = 0;

        // Developer mode skips these floors. Positive values below a floor are raised to it:
        // 600000 ms (10 minutes) for the interval and 1800000 ms (30 minutes) for the full sync.
        // Zero and negative values pass through unchanged.
        if (!EconomyConfiguration.sharedConfiguration().isDeveloperMode()) {
            if (syncInterval < 600000 && syncInterval > 0)
            {
                EconomyLog.w(LOG_TAG, "Player Data Sync Interval can't be less than 5 minutes. Adjusting to 5 minutes.");
                syncInterval = 600000;
            }

            if (fullSyncThreshold < 1800000 && fullSyncThreshold > 0)
            {
                EconomyLog.w(LOG_TAG, "Full Sync Interval can't be less than 30 minutes. Adjusting to 30 minutes.");
                fullSyncThreshold = 1800000;
            }

            if (defaultSyncTimeoutThreshold < 21600000 && defaultSyncTimeoutThreshold > 0)
            {
                EconomyLog.w(LOG_TAG, "Time out interval can't be less than 6 hours.  Adjusting to 6 hours.");
                defaultSyncTimeoutThreshold = 21600000;
            }
        }

        mPlayerDataSyncInterval = syncInterval;
        mFullSyncThreshold = fullSyncThreshold;
        mSyncTimeoutThreshold = defaultSyncTimeoutThreshold;
        // Both dates are reset to now, so the next full sync is due one whole threshold from this
        // call.
        mFullSyncLastRun = new Date();
        mSyncLastRun = new Date();

        //Refresh timer, in case threshold was changed
        if (mSyncTimer != null)
        {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }

        // If it's not greater than 0, don't even make a timer
        if (mPlayerDataSyncInterval > 0) {
            mSyncTimerTask = new SyncData();
            mSyncTimer = new Timer();
            // Fixed rate with no initial delay. The first run happens at once but syncs nothing
            // unless a threshold is 0, since both dates were just set. A late run is followed by
            // catch-up runs, and the interval's fraction of a millisecond is dropped.
            mSyncTimer.scheduleAtFixedRate(mSyncTimerTask, 0, (long) mPlayerDataSyncInterval);
        }
    }

    /**
     * Used to stop the sync timer.
     */
    public void stopSyncTimer() {
        // mDisabledSyncTimer is left unset, so reenableTimers does not bring this timer back.
        if (mSyncTimer != null) {
            mSyncTimer.cancel();
            mSyncTimer = null;
        }
    }

    /**
     * Disables the timers
     */
    public void disableTimers()
    {
        // Pauses the sync timer and all three senders and remembers their fire times. Pair it with
        // reenableTimers. Senders that do not exist yet are skipped.
        disableSyncTimer();
        if (mPeriodicTransactionSender != null)
        {
            mPeriodicTransactionSender.disableTimer();
        }

        if (mPeriodicCounterSender != null)
        {
            mPeriodicCounterSender.disableTimer();
        }

        if (mPeriodicEventSender != null)
        {
            mPeriodicEventSender.disableTimer();
        }
    }

    /**
     * Reenables the timers
     */
    public void reenableTimers()
    {

        // Restarts only the timers paused by disableTimers. Any that were stopped stay stopped.
        reenableSyncTimer();
        if (mPeriodicTransactionSender != null)
        {
            mPeriodicTransactionSender.reenableTimer();
        }
        if (mPeriodicCounterSender != null)
        {
            mPeriodicCounterSender.reenableTimer();
        }
        if (mPeriodicEventSender != null)
        {
            mPeriodicEventSender.reenableTimer();
        }
    }

    /**
     * Disables the sync timer, saves its fire date
     */
    private void disableSyncTimer()
    {
        if (mSyncTimer != null)
        {
            // mSyncTimerTask is always set together with mSyncTimer, so it is non-null here.
            mPreviousTimerFireDate = mSyncTimerTask.scheduledExecutionTime();
            mSyncTimer.cancel();
            mSyncTimer = null;

            mSyncTimerTask.cancel();
            mSyncTimerTask = null;

            mDisabledSyncTimer = true;

            EconomyLog.i(LOG_TAG, "Disabled sync timer");
        }
    }

    /**
     * Reenables the sync timer from since last enqueued
     */
    private void reenableSyncTimer()
    {
        if (mDisabledSyncTimer) {

            mDisabledSyncTimer = false;

            mSyncTimer = new Timer();

            mSyncTimerTask = new SyncData();

            long now = System.currentTimeMillis();
            // A saved time at or before now gives a delay of 0. For example, a saved time 2000 ms
            // ahead waits 2000 ms.
            long delay = (mPreviousTimerFireDate <= now) ? 0 : mPreviousTimerFireDate - now;

            // Unlike startSyncTimer, the last-run dates are not reset here, so a sync that has
            // become due runs on the first tick.
            mSyncTimer.scheduleAtFixedRate(mSyncTimerTask, delay, (long) mPlayerDataSyncInterval);

            EconomyLog.i(LOG_TAG, "Reenabled sync timer");
        }
    }

    /**
     * Stops the sync timer and the periodic senders and marks the remote service as stopped
     *
     */
    public void stop()
    {
        // Stored data is kept. Public calls throw until the next startup syncs, and the remote
        // service is marked stopped.
        EconomyLog.i(LOG_TAG, "Stop Economy Manager");

        if (mPeriodicTransactionSender != null)
        {
            mPeriodicTransactionSender.stop();
        }

        if (mPeriodicCounterSender != null)
        {
            mPeriodicCounterSender.stop();
        }

        if (mPeriodicEventSender != null)
        {
            mPeriodicEventSender.stop();
        }

        stopSyncTimer();

        //Stop rpc here
        RemoteService.getInstance().setRemoteServiceStopped(true);

        mNeedToReSyncPlayerData = true;
    }

    /**
     * Wipes stored data, then closes. initialize must be called again before further use.
     */
    public void tearDown()
    {
        EconomyLog.w(LOG_TAG, "Tearing down Economy Manager");
        clearAllData();
        close();
    }

    /**
     * Completely nukes the Economy Manager
     */
    public void close() {
        // Drops the context and the listener, so hasInitialized() turns false. The store front,
        // the configuration and the fetch flag are left as they are.
        EconomyLog.i(LOG_TAG, "Close Economy Manager");
        stop();
        mContext = null;
        mPrimaryListener = null;
        LocalStorage.getInstance().onDestroy();
        RemoteService.getInstance().onDestroy();
    }

    /**
     * Gets the Final Price associated with an item purchase, factors in the store-side informaiton
     * @param price
     * @return
     */
    public String getPriceInStoreLocale(Price price)
    {
        // A display price from the store wins. Otherwise the price is formatted from its amount
        // and currency code.
        if(price.getDisplayPrice() != null)
            return price.getDisplayPrice();
        return getPriceInStoreLocale(price.getPriceAsDouble(), price.getCurrencyCode());
    }

    /**
     * Formats the given price in the given currency
     * @param price
     * @param localCurrencyCode
     * @return
     */
    public String getPriceInStoreLocale(double price, String localCurrencyCode)
    {
        // The default locale decides symbol placement and grouping, while the code decides the
        // currency: 0.99 with "USD" under Locale.US gives "$0.99". Currency.getInstance throws
        // IllegalArgumentException for an unknown code and NullPointerException for null.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(localCurrencyCode);
        EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: GOT CURRENCY") ;
        if (currency == null)
        {
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NULL CURRENCY") ;
            EconomyLog.e(LOG_TAG, Double.toString(price)) ;
            EconomyLog.e(LOG_TAG, localCurrencyCode) ;
            return Double.toString(price) + " " + localCurrencyCode;
        }
        else
        {
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NOT NULL CURRENCY") ;
            format.setCurrency(currency);
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: AFTER FORMATTER") ;
            String returnString = format.format(price);
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: RESULT STRING: " + returnString) ;
            return returnString;
        }
    }

    /**
     * Asynchronously fetches catalog settings from the server and writes them to local storage.
     * You do not need delay the app until this has been fetched. To be notified when the fetch is
     * complete, the application may provide a {@link GenericRequestListener}.
     *
     */

    public void fetchCatalog(final GenericRequestListener listener)
    {
        // Throws before startup has synced. The listener must not be null.
        mProfiler.startProfile(FETCH_CATALOG);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CATALOG, "checkStartupHasFinished() has finished");

        mProfiler.checkpoint(FETCH_CATALOG, "checkCatalogMode() has finished");

        EconomyTrackHelper.logCatalogFetchInitiated();

        RemoteService.getInstance().fetchItemCatalog(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {

                LocalStorage.getInstance().updateCatalog(data);

                // Runs after the new catalog is stored, so store prices are applied to the new
                // items too.
                mStoreFront.updateItemPrices();

                EconomyTrackHelper.logCatalogFetchSuccess();
                listener.onSuccess();

                mProfiler.stopProfileAndPrint(FETCH_CATALOG, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                EconomyTrackHelper.logCatalogFetchFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                mProfiler.stopProfileAndPrint(FETCH_CATALOG, false);
            }
        });
    }

    /**
     * Asynchronously fetches currency and good definitions from the server and writes them to
     * local storage.
     * The application may specify a {@link GenericRequestListener} to be notified of
     * success and errors during the request to fetch currency and good definitions.
     *
     */

    public void fetchCurrenciesAndGoods(final GenericRequestListener listener)
    {
        // Throws before startup has synced. A parse error reaches the listener as ParseError.
        mProfiler.startProfile(FETCH_CURRENCIES_AND_GOODS);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkStartupHasFinished() has finished");

        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkCatalogMode() has finished");

        EconomyTrackHelper.logCurrenciesAndGoodsFetchInitiated();

        RemoteService.getInstance().fetchCurrenciesAndGoods(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try
                {
                    List<com.meldelix.sdk.economy.model.Currency> currencies = LocalStorage.getInstance().parseCurrency(jsonResponse);
                    LocalStorage.getInstance().setCurrencyConfig(currencies);

                    LocalStorage.getInstance().updateGoods(jsonResponse);

                    EconomyTrackHelper.logCurrenciesAndGoodsFetchSuccess();
                    listener.onSuccess();

                    if (jsonResponse != null)
                    {
                        handleCatalogVersion(jsonResponse.optString("catalog_version"));
                    }
                }
                catch (JSONException e)
                {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                EconomyTrackHelper.logCurrenciesAndGoodsFetchFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, false);

                if (jsonError != null)
                {
                    handleCatalogVersion(jsonError.optString("catalog_version"));
                }
            }
        });
    }
    /**
     * Asynchronously fetches account details from the server and updates local storage, including
     * inventory quantities, currency balances and player messages.
     * To be notified when the fetch is complete, the application may provide a {@link GenericRequestListener}.
     *
     */
    public void fetchPlayerDetails(final GenericRequestListener listener)
    {
        // Has no startup check, so the sync timer can call it. It does require a non-null
        // listener.
        mProfiler.startProfile(FETCH_PLAYER);
        EconomyTrackHelper.logPlayerDetailsFetchInitiated();


        RemoteService.getInstance().fetchUserAccountData(new RemoteRequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        try
                        {
                            JSONObject playerJson = jsonResponse.getJSONObject("player");
                            PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                            boolean signatureCheck = LocalStorage.getInstance().checkPlayerDataSignatures(playerData);
                            if (!signatureCheck)
                            {
                                EconomyTrackHelper.logSignatureError("playerData");
                                listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                                return;
                            }

                            // Same rule as the startup response: while transactions are queued,
                            // only the zid is stored.
                            if (!EconomyTransactionManager.getInstance().hasTransactions()) {
                                //Apply offline transactions we might've done before doing this
                                EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);

                                LocalStorage.getInstance().setPlayerData(playerData);
                            } else {
                                EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
                                LocalStorage.getInstance().setServerZid(playerData.getZid());
                            }

                            //if we didn't have a zid before, set it now that we got it from the server
                            if (EconomyConfiguration.sharedConfiguration().getZid() == null)
                            {
                                EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                            }

                            LocalStorage.getInstance().updatePlayerMessages(playerJson);

                            EconomyTrackHelper.logPlayerDetailsFetchSuccess();
                            listener.onSuccess();

                            if (jsonResponse != null)
                            {
                                handleCatalogVersion(jsonResponse.optString("catalog_version"));
                            }
                        }
                        catch (JSONException e)
                        {
                            EconomyTrackHelper.logParseError("player");
                            EconomyLog.e(LOG_TAG, "Could not parse account json properly", e);
                            listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                        }

                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                        EconomyTrackHelper.logPlayerDetailsFetchFailure(Integer.toString(errorCode));
                        listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);

                        if (jsonError != null)
                        {
                            handleCatalogVersion(jsonError.optString("catalog_version"));
                        }

                    }
                }
        );
    }

    /**
      * Gets the full local catalog.
      *
      * @return the local Catalog
      *
      */
    public Catalog getCatalog() {
        // Like the other cache getters here, throws AccountDataNotAvailableException until startup
        // has synced and returns whatever the in-memory cache holds.
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCatalog();
    }


    /**
    * Gets the list of locally existing goods.
    *
    * @return
    *
    */
    public List<Good> getGoods() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGoods();
    }

    /**
     * Gets the list of locally existing goods of the given type
     *
     * @param goodsType The good type {@link Good#getType()} to filter by; null returns an empty list
     * @return
     *
     */
    public List<Good> getGoods(String goodsType) {
        // A null type gives an empty list rather than all goods. Matching is exact, and the result
        // is a new list.
        checkStartupHasFinished();
        final List<Good> goodsList = new ArrayList<Good>();
        if (goodsType == null)
        {
            return goodsList;
        }
        final List<Good> goodsFull = LocalStorage.getInstance().getInMemoryCache().getGoods();
        for (Good good : goodsFull)
        {
            if (goodsType.equals(good.getType()))
            {
                goodsList.add(good);
            }
        }
        return goodsList;
    }

    /**
     * Gets a single Good from the local catalog.
     *
     * @param goodCode
     * @return the Good with this goodCode from the local cache
     *
     */
    public Good getGoodByCode(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGood(goodCode);
    }


    // =========================================================================
    // PURCHASING
    // =========================================================================

    public boolean handleActivityResult(int requestCode, int resultcode, Intent data)
    {

        // Returns false until initialize has created a store front.
        return mStoreFront == null ? false : mStoreFront.handleActivityResult(requestCode, resultcode, data);
    }

    public int getActivityRequestCode()
    {
        return mStoreFront == null ? 0 : mStoreFront.getActivityRequestCode();
    }

    /**
     * Purchases a real money item from the store.
     * The purchase is first screened by the server; if it is rejected,
     * {@link EconomyListener#onPurchaseError(String, EconomyErrorCode, String)} is called,
     * otherwise the purchase is handed to the store front.
     *
     * @param item
     * @param activity
     * @param additionalFlags Additional properties passed to the store front
     * @throws AccountDataNotAvailableException Local account data has not yet been fetched and the operation cannot be performed.
     *
     */
    public void purchase(final Item item, final Activity activity, final Map<String, String> additionalFlags) throws AccountDataNotAvailableException {
        // One tracking id ties SCREEN_ON to whichever screen outcome follows. A rejection ends in
        // onPurchaseError, and a success or a screening failure hands the item to the store front.
        checkStartupHasFinished();
        if (item == null || item.getSku() == null)
        {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        EconomyTrackHelper.logRealMoneyPurchaseInitiated();

        PurchaseTrackingEvent event =
                new PurchaseTrackingEvent(null, PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON,
                null, null, item, 1, null);

        // The same id is passed to the store front, so its later events can be matched to this
        // purchase.
        final String trackingId = event.getPurchaseId();

        EconomyEventManager.getInstance().addToEventQueue(event);

        ScreenPurchaseListener listener = new ScreenPurchaseListener() {
            @Override
            public void onSuccess(boolean reject) {
                if (reject)
                {
                    EconomyLog.w(LOG_TAG, "Screen purchase - REJECT!");
                    EconomyTrackHelper.logRealMoneyPurchaseScreenRejected();

                    PurchaseTrackingEvent event = new PurchaseTrackingEvent(trackingId,
                            PurchaseTrackingEvent.PurchaseEventName.SCREEN_REJECTED, null, "Screen Purchase was Rejected",
                            item, 1, null);

                    EconomyEventManager.getInstance().addToEventQueue(event);

                    mPrimaryListener.onPurchaseError(item.getSku(), EconomyErrorCode.PurchaseRejected, "Purchase was rejected by screening process");
                    return;
                }
                else
                {
                    EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();

                    PurchaseTrackingEvent event =
                            new PurchaseTrackingEvent(trackingId,
                            PurchaseTrackingEvent.PurchaseEventName.SCREEN_SUCCEEDED, null, null, item, 1, null);

                    EconomyEventManager.getInstance().addToEventQueue(event);

                    mStoreFront.purchase(item, activity, additionalFlags, trackingId);
                }
            }

            // A screening error does not block the purchase. It proceeds exactly as on a
            // successful screen.
            @Override
            public void onError(EconomyErrorCode errorCode, String errorMessage) {
                EconomyLog.w(LOG_TAG, "Screen purchase - Failure (Allow anyway!)");
                EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();

                PurchaseTrackingEvent event =
                        new PurchaseTrackingEvent(trackingId,
                        PurchaseTrackingEvent.PurchaseEventName.SCREEN_TIMED_OUT_OR_FAILED, null, errorMessage, item, 1, null);

                EconomyEventManager.getInstance().addToEventQueue(event);

                mStoreFront.purchase(item, activity, additionalFlags, trackingId);
            }
        };

        screenPurchase(item, listener);
    }
    /**
     * If you return false from your
     * {@link EconomyListener#handlePurchase(RealMoneyPurchase, String)} Method
     * indicating that the purchase is not yet handled, you should invoke this
     * method in order to tell The Economy SDK that a received purchase was
     * successfully granted to the user.
     *
     * @param purchase the purchase object that was handled
     *
     */
    public void finishPurchase(RealMoneyPurchase purchase) {
        //Ignore the first time, wait for the second dupe transaction coming in
        GameConfigData economyConfig =  EconomyConfiguration.sharedConfiguration().getGameConfig();
        // When the game config turns on duplicateHandleIap, the first call for a transaction id
        // only records that id, and a later call with the same id does the finishing. For example,
        // id "t1" with the flag on: the first call adds "t1" to the set and returns, and the
        // second marks the record FINISHED and finishes it at the store front. Ids stay in the
        // set, so a third call finishes again. With the flag off, every call finishes.
        // getGameConfig() is dereferenced, so a game config must already be present. The startup
        // check runs only on the finishing branch, so the recording call works even before startup
        // has synced.
        if (economyConfig.duplicateHandleIap() && !mDuplicateSeenTransactions.contains(purchase.getTransactionIdentifier())) {
            mDuplicateSeenTransactions.add(purchase.getTransactionIdentifier());
        } else {
            checkStartupHasFinished();
            LocalStorage.getInstance().updateTransactionStatus(purchase.getTransactionIdentifier(), TransactionRecord.Status.FINISHED);
            mStoreFront.finishPurchase(purchase);
        }
    }

    /**
     * If you return false from your {@link EconomyListener#handlePurchase(RealMoneyPurchase, String)}
     * Method indicating that the purchase is not yet handled, you should invoke this
     * method in order to tell The Economy SDK that a received purchase was successfully
     * granted to the user.
     *
     * @param transactionId the value of the transactionIdentifier field of {@link TransactionRecord} associated with this RealMoneyPurchase.
     *
     */
    public void finishPurchase(String transactionId) {
        // The record for this id must exist, because tx is dereferenced straight away. An id
        // belonging to a virtual transaction is only logged, and nothing is finished.
        TransactionRecord tx = LocalStorage.getInstance().getTransactionRecord(transactionId);
        if (tx.isRealPurchase()) {
            RealMoneyPurchase purchase = (RealMoneyPurchase) tx.getPurchase();
            finishPurchase(purchase);
        } else {
            Log.e(LOG_TAG, "Could not finishPurchase, since the transactionId does not correspond to a RealMoneyPurchase");
        }
    }

    /**
     * Restores previously purchased non-consumable items for this user through the store front.
     *
     */
    public void restoreNonConsumablePurchases() {
        checkStartupHasFinished();
        mStoreFront.restoreNonConsumablePurchases();
    }

    // =========================================================================
    // CURRENCIES & GOOD
    // =========================================================================

    /**
     * Returns the list of locally existing currencies.
     *
     * @return
     *
     */
    public List<com.meldelix.sdk.economy.model.Currency> getCurrencies() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCurrencies();
    }

    /**
     * Returns a single currency.
     * @param code The code the currency corresponds to.
     * @return
     *
     */
    public com.meldelix.sdk.economy.model.Currency getCurrency(String code)
    {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCurrency(code);
    }

    /**
     * Returns a Map of currency balances, where the key is the currency code.
     *
     * @return
     *
     */
    public Map<String, Long> getVirtualBalances()
    {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalances();
    }

    /**
     * Returns a Map of currency balances from real spend, where the key is the currency code.
     *
     * @return
     *
     */
    public Map<String, Long> getVirtualBalancesFromRealSpend()
    {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalancesFromRealSpend();
    }

    /**
     * Returns the balance of the given currency.
     *
     * @param code The code the currency corresponds to.
     * @return
     *
     */
    public long getVirtualBalance(String code) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalance(code);
    }

    /**
     * Returns the balance of the given currency from real spend.
     *
     * @param code The code the currency corresponds to.
     * @return
     *
     */
    public long getVirtualBalanceFromRealSpend(String code) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalanceFromRealSpend(code);
    }

    /**
     * Returns the quantity of the given good currently owned by the player.
     * @param code The code the good corresponds to.
     * @return
     *
     */
    public int getQuantityInInventory(String code) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(code);
    }

    /**
     * Returns the full inventory of all goods
     *
     * @return
     *
     */
    public Map<String, Integer> getFullInventory(){
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getInventory();
    }

    /**
     * Returns when the given good the player owns will expire.
     * @param code The code the good corresponds to.
     * @return Date of when it will expire
     *
     */
    public Date getInventoryExpiry(String code) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getInventoryExpiries(code);
    }

    /**
     * Returns the list of cohorts this user is a member of.
     * @return The cohorts this user is a member of.
     *
     */
    public List<Cohort> getCohorts() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCohorts();
    }

    /**
     * Decides whether an item should be shown to the user or not. If a user already has the
     * durable goods of the item, then they should not be shown the offer again.
     * @param item The item to check.
     * @return True if the item should be shown to the user.
     *
     */
    public boolean shouldOfferForPurchase(Item item) {
        // An item is withheld only when every good it grants is known, durable and already owned.
        // An item with no good adjustments is always offered. Before startup, the lookups inside
        // the loop throw.
        if (item == null)
        {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }
        boolean offerForPurchase = false;

        // If the item has no good adjustments, then we'll assume that we should be offering it
        if (item.getGoodAdjustments().size() == 0) {
            // Needed because the loop below never runs for an empty list.
            offerForPurchase = true;
        }

        // For an item to be rejected from purchase, all of its good adjustments must meet the following criteria:
        // - If the associated good doesn't exist, then we should offer it
        // - If the good is not durable, then we should offer it
        // - If the quantity of the item acquired is 0, then we should offer it
        List<AccountAdjustmentRecord> goodAdjustments = item.getGoodAdjustments();
        for (AccountAdjustmentRecord goodAdjustment : goodAdjustments) {
            Good good = getGoodByCode(goodAdjustment.getCode());
            if (good == null) {
                offerForPurchase = true;
                break;
            } else if (!good.isDurable()) {
                offerForPurchase = true;
                break;
            } else if (getQuantityInInventory(good.getCode()) == 0) {
                offerForPurchase = true;
                break;
            }
        }

        return offerForPurchase;
    }
    /**
     * Purchases an item using virtual currency adjustments associated with the item.
     * @param item - The item to purchase
     * @param currencyCode - The currency code used for the purchase
     * @param quantity  - The number of times to purchase the item
     * @return An identifier to be used later during the transaction flow.
     *         For this specific call, the identifier can be ignored.
     *
     */
    public String purchaseVirtual(Item item, String currencyCode, int quantity)
    {
        checkStartupHasFinished();

        // Every call that starts a transaction bumps the checkpoint once and passes the returned
        // value along with the current track.
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().purchaseVirtual(item, currencyCode, quantity, currentCheckpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Rewards an item using virtual currency adjustments associated with the item.
     * @param item - The item to purchase
     * @param quantity  - The number of times to purchase the item
     * @return An identifier to be used later during the transaction flow.
     *         For this specific call, the identifier can be ignored.
     *
     */
    public String rewardVirtual(Item item, int quantity)
    {
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().rewardVirtual(item, quantity, currentCheckpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Spends virtual currency for an item using the currency adjustments associated with the item
     * @param item - The item to spend
     * @param quantity  - The number of times to spend the item
     * @return An identifier to be used later during the transaction flow.
     *         For this specific call, the identifier can be ignored.
     *
     */
    public String spendVirtual(Item item, int quantity)
    {
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().spendVirtual(item, quantity, currentCheckpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Exchanges an item using virtual currency adjustments associated with the item
     * @param item - The item to purchase
     * @param quantity  - The number of times to purchase the item
     * @return An identifier to be used later during the transaction flow.
     *         For this specific call, the identifier can be ignored.
     *
     */
    public String exchangeVirtual(Item item, int quantity)
    {
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().exchangeVirtual(item, quantity, currentCheckpoint, LocalStorage.getInstance().getTrack());
    }

    /**
    * Purchases an item using virtual currency adjustments associated with the item and gift to another player
    * @param item - The item to purchase
    * @param currencyCode - The currency code used for the purchase
    * @param quantity  - The number of times to purchase the item
    * @param receiverSnid - The SNID of the other player
    * @param receiverZid - The ZID of the other player
    * @return An identifier to be used later during the transaction flow.
    *         For this specific call, the identifier can be ignored.
    *
    */
    public String purchaseVirtualGift(Item item, String currencyCode, int quantity, Snid receiverSnid, String receiverZid)
    {
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().purchaseVirtualGift(item, currencyCode, quantity, currentCheckpoint, LocalStorage.getInstance().getTrack(), receiverSnid, receiverZid);
    }

    /**
     * Checks whether a user has enough balance for the given item
     * @param item The item to check
     * @param currencyCode The currency code to check against, can be null
     * @param quantity Number of items
     * @return True if the user has enough balance or false otherwise
     *
     */
    public boolean checkBalance(Item item, String currencyCode, int quantity)
    {
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().checkBalance(item, currencyCode, quantity);
    }

    /**
     * Checks whether a user has enough balance for the given item
     * @param item The item to check
     * @param quantity Number of items
     * @return True if the user has enough balance or false otherwise
     *
     */
    public boolean checkBalance(Item item, int quantity)
    {
        return checkBalance(item, null, quantity);
    }

    // =====================================================================
    // EXPERT MODE METHODS
    // =====================================================================

    /**
     * Begins an incomplete virtual transaction. In order to execute expert mode transactions, you must first begin an Economy transaction and perform sub-operations on it.
     * @param transactionType - this tag for transaction is for tracking based on categories.
     * @return the incomplete transaction object which should be used as a parameter to future expert mode calls during this transaction.
     *
     */
    public EconomyTransaction beginTransaction(String transactionType)
    {
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(transactionType, currentCheckpoint, LocalStorage.getInstance().getTrack());
    }

    public String beginVirtualTransaction(String transactionType)
    {
        checkStartupHasFinished();
        //Return as string the transaction identifier needed to track it
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(transactionType, currentCheckpoint, LocalStorage.getInstance().getTrack()).getTransactionIdentifier();
    }

    /**
     * Sets the given balances and inventory in a single committed transaction.
     * Currencies missing from the given balances are granted 0.
     * @param accountData - The currency balances, keyed by currency code
     * @param nonDurableGoods - The consumable goods to grant, can be null
     * @param durableGoods - The durable goods to grant for a duration, can be null
     * @param fromMigration - Whether this is a migration rather than a sync
     */
    public void setBalancesAndInventory(Map<String, Long> accountData,
                                        Map<String, Integer> nonDurableGoods,
                                        Map<String, Integer> durableGoods,
                                        boolean fromMigration) {
        // Changes the caller's accountData map by adding 0 for each known currency that is
        // missing. With known currencies coins and gems, {coins:100} becomes {coins:100, gems:0}.
        // The map must be non-null and writable.
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        EconomyTransaction trx = EconomyTransactionManager.getInstance().beginTransaction(fromMigration ? "__migration" : "__sync", currentCheckpoint, LocalStorage.getInstance().getTrack());

        for(com.meldelix.sdk.economy.model.Currency localCurrency : getCurrencies()) {
            if(!accountData.containsKey(localCurrency.getCode())) {
                accountData.put(localCurrency.getCode(), 0L);
            }
        }

        for (Map.Entry<String, Long> entry : accountData.entrySet()) {
            trx.grantVirtualCurrency(entry.getKey(), entry.getValue());
        }

        if(nonDurableGoods != null) {
            for(Map.Entry<String, Integer> entry : nonDurableGoods.entrySet()) {
                trx.grantGood(entry.getKey(), entry.getValue());
            }
        }

        if(durableGoods != null) {
            for(Map.Entry<String, Integer> entry : durableGoods.entrySet()) {
                trx.grantGoodForDuration(entry.getKey(), entry.getValue());
            }
        }

        trx.commitTransaction();
    }

    /**
     * The caller supplies the transaction id, and the returned id is not used.
     */
    public void beginVirtualTransaction(String transactionIdentifier, String transactionType)
    {
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        EconomyTransactionManager.getInstance().beginTransaction(transactionIdentifier, transactionType, currentCheckpoint, LocalStorage.getInstance().getTrack()).getTransactionIdentifier();
    }

    /**
     * Grants currency on the incomplete transaction passed in
     * @param transactionIdentifier
     * @param code - The currency to adjust
     * @param amount - The amount of the currency to be granted
     *
     */
    public void grantVirtualCurrency(String transactionIdentifier, String code, long amount) {

        // These id-based calls have no startup check. They act on a transaction begun earlier.
        EconomyTransactionManager.getInstance().grantVirtualCurrency(transactionIdentifier, code, amount);
    }

    /**
     * Reduces the currency on the incomplete transaction passed in
     * @param transactionObject
     * @param code - The currency to adjust
     * @param amount - The amount of the currency to be reduced
     *
     */
    public void reduceVirtualCurrency(String transactionObject, String code, long amount) {

        EconomyTransactionManager.getInstance().reduceVirtualCurrency(transactionObject, code, amount);
    }

    /**
     * Grants a good on the incomplete transaction passed in
     * @param transactionObject
     * @param goodCode - The good code to adjust
     * @param quantity - The quantity to grant
     *
     */
    public void grantGood(String transactionObject, String goodCode, int quantity) {

        EconomyTransactionManager.getInstance().grantGood(transactionObject, goodCode, quantity);
    }

    /**
     * Grants a good for a duration on the incomplete virtual transaction passed in
     * @param transactionObject
     * @param goodCode - The good code to adjust
     * @param duration - The duration of the grant
     *
     */
    public void grantGoodForDuration(String transactionObject, String goodCode, long duration) {

        EconomyTransactionManager.getInstance().grantGoodForDuration(transactionObject, goodCode, duration);
    }

    /**
     * Removes a good on the incomplete transaction passed in
     * @param transactionObject
     * @param goodCode - The good code to adjust
     * @param quantity - The quantity to remove
     *
     */
    public void removeGood(String transactionObject, String goodCode, int quantity) {

        EconomyTransactionManager.getInstance().removeGood(transactionObject, goodCode, quantity);
    }

    /**
     * Checks the balance for the given transaction
     * @param transactionObject
     *
     */
    public boolean checkBalance(String transactionObject)
    {
        return EconomyTransactionManager.getInstance().checkBalance(transactionObject);
    }


    /**
     * Commits the incomplete virtual transaction passed in
     * @param transactionObject
     *
     */
    public void commitTransaction(String transactionObject)
    {
        EconomyTransactionManager.getInstance().commitTransaction(transactionObject);
    }

    /**
     * Incurs the incomplete transaction passed in
     * @param transactionObject
     *
     */
    public void incurTransaction(String transactionObject)
    {
        EconomyTransactionManager.getInstance().incurTransaction(transactionObject);
    }

    /**
     * Commits all remaining incurred transactions
     *
     */
    public void commitIncurredTransactions()
    {
        // Commits up to the current checkpoint as it stands at this call.
        EconomyTransactionManager.getInstance().commitIncurredTransactions(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint(), true);
    }

    /**
     * Begins an incomplete transfer transaction. In order to execute transfer mode transactions,
     * you must first begin an Economy transfer transaction and perform sub-operations on it.
     * @param tag - this tag for transaction is for tracking based on categories.
     * @param receiverSnid - The network
     * @param receiverZid - The universal id of the user receiving the transfer
     *
     */
    @Deprecated
    public EconomyTransaction beginTransferTransaction(String tag, Snid receiverSnid, long receiverZid){
        // The numeric zid is passed on as its decimal string.
        return beginTransferTransaction(tag, receiverSnid, Long.toString(receiverZid));
    }

    @Deprecated
    public String beginTransferVirtualTransaction(String tag, Snid receiverSnid, long receiverZid){
        return beginTransferVirtualTransaction(tag, receiverSnid, Long.toString(receiverZid));
    }

    /**
     * Begins an incomplete transfer transaction. In order to execute transfer mode
     * transactions,
     * you must first begin an Economy transfer transaction and perform sub-operations on it.
     * @param tag - this tag for transaction is for tracking based on categories.
     * @param receiverSnid - The network
     * @param receiverZid - The universal id of the user receiving the transfer
     * @return the incomplete transaction object which should be used as a parameter to future
     * transfer mode calls during this transaction.
     *
     */
    public EconomyTransaction beginTransferTransaction(String tag, Snid receiverSnid, String receiverZid){
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(tag, currentCheckpoint, LocalStorage.getInstance().getTrack(), receiverSnid, receiverZid);
    }

    public String beginTransferVirtualTransaction(String tag, Snid receiverSnid, String receiverZid){
        checkStartupHasFinished();
        int currentCheckpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(tag, currentCheckpoint, LocalStorage.getInstance().getTrack(), receiverSnid, receiverZid).getTransactionIdentifier();
    }

    /**
     * Transfers a good on the incomplete transaction passed in
     * @param transactionObject
     * @param goodCode - The good to transfer
     * @param quantity - The quantity to transfer to the other player
     *
     */
    public void transferGood(String transactionObject, String goodCode, int quantity){
        EconomyTransactionManager.getInstance().transferGood(transactionObject, goodCode, quantity);
    }


    /**
     * Transfers currency on the incomplete transaction passed in
     * @param transactionObject
     * @param code - The currency to adjust
     * @param amount - The amount of the currency to be transferred
     *
     */
    public void transferVirtualCurrency(String transactionObject, String code, long amount){
        EconomyTransactionManager.getInstance().transferVirtualCurrency(transactionObject, code, amount);
    }

    /**
     * Returns a list of all Virtual Currency & Good transactions from the local storage
     * of the player's device.
     *
     * @param historyListener
     *
     */
    public void getLocalVirtualTransactionHistory(final TransactionHistoryListener historyListener)
    {
        checkStartupHasFinished();

        // Runs on a new thread, and the listener is called there. An exception thrown inside
        // onSuccess is also caught and reported through onError.
        Thread getLocalTransactionHistoryThread = new Thread(new Runnable() {
            public void run()
            {

                try {
                    List<TransactionRecord> transactionRecords = LocalStorage.getInstance().getAllVirtualTransactionRecords();

                    EconomyLog.d(LOG_TAG, "Sending " + transactionRecords.size() + " transactions to history listener");
                    historyListener.onSuccess(transactionRecords);

                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
                    historyListener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
                }
            }
        });
        getLocalTransactionHistoryThread.start();
    }

    /**
     * Returns a list of all real money transactions from the local storage
     * of the player's device.
     *
     * @param historyListener
     *
     */
    public void getLocalRealTransactionHistory(final TransactionHistoryListener historyListener)
    {
        checkStartupHasFinished();

        Thread getLocalTransactionHistoryThread = new Thread(new Runnable() {
            public void run()
            {

                try {
                    List<TransactionRecord> transactionRecords = LocalStorage.getInstance().getAllRealTransactionRecords();

                    EconomyLog.d(LOG_TAG, "Sending " + transactionRecords.size() + " transactions to history listener");
                    historyListener.onSuccess(transactionRecords);

                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
                    historyListener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
                }
            }
        });
        getLocalTransactionHistoryThread.start();
    }
    /**
     * Fetches a list of a player's real money transactions.
     *
     *
     * @param historyListener
     *
     */
    public void fetchRealMoneyPurchaseHistory(final RealMoneyPurchaseHistoryListener historyListener) {
        checkStartupHasFinished();

        // The thread only issues the request. Results arrive on whichever thread the remote
        // service calls back on.
        Thread fetchRealMoneyHistoryThread = new Thread(new Runnable() {

            public void run() {
                RemoteRequestListener fetchRealMoneyListener = new RemoteRequestListener() {

                    @Override
                    public void onSuccess(JSONObject jsonResponse) {
                        try {

                            JSONObject playerData = jsonResponse.getJSONObject("player");
                            JSONArray realMoneyPurchaseRecords = playerData.getJSONArray("transactions");
                            // One malformed record fails the whole call with ParseError.
                            List<RealMoneyPurchase> realMoneyPurchases = new ArrayList<RealMoneyPurchase>(realMoneyPurchaseRecords.length());
                            for (int i = 0; i < realMoneyPurchaseRecords.length(); ++i) {
                                JSONObject record = realMoneyPurchaseRecords.getJSONObject(i);
                                realMoneyPurchases.add(LocalStorage.parseRealMoneyPurchase(record));
                            }

                            historyListener.onSuccess(realMoneyPurchases);

                        } catch (JSONException e) {
                            historyListener.onError(EconomyErrorCode.ParseError, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                        historyListener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                    }
                };

                RemoteService.getInstance().fetchRealMoneyPurchases(null, fetchRealMoneyListener);
            }
        });

        fetchRealMoneyHistoryThread.start();
    }

    // =========================================================================
    // GET PLAYER MESSAGES
    // =========================================================================

    /**
     * This method retrieves the full list of player messages that are received, regardless of their acknowledgement.
     *
     * @return All player messages
     * @see #getPlayerMessages(boolean)
     *
     */
    public List<PlayerMessage> getAllPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();
    }

    /**
     * This method retrieves the list of player messages that are received by the player, either acknowledged or not acknowledged, depending
     * on the parameter passed.
     * The following example demonstrates retrieving unread player messages:
     * <br><code>List&lt;PlayerMessage&gt; unreadMessages = EconomyManager.getSharedManager().getPlayerMessages(false);</code>
     * @return Either acknowledged or non-acknowledged player messages
     * @see #getAllPlayerMessages
     *
     */
    public List<PlayerMessage> getPlayerMessages(boolean isAcknowledged) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(isAcknowledged);
    }

    /**
     * This method retrieves a single player message that is received by the player given the provided message key.
     * The following example demonstrates retrieving a single player message:
     * <code><pre>
     * PlayerMessage message = EconomyManager.getSharedManager().getPlayerMessage("message_key");
     * </pre></code>
     * @param key The key of the desired message
     * @return The desired player message
     * @see #getAllPlayerMessages
     * @see #getPlayerMessages(boolean)
     *
     */
    public PlayerMessage getPlayerMessage(final String key) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessage(key);
    }

    /**
     * Updates the local cache, marking the provided player message key as acknowledged, and
     * acknowledges it in local storage on a background thread.
     *
     * @param key The key of the player message
     * @see #getAllPlayerMessages
     * @see #getPlayerMessages(boolean)
     * @see #getPlayerMessage(java.lang.String)
     *
     */
    public boolean acknowledgePlayerMessage(final String key) {
        checkStartupHasFinished();
        // The cache is updated first and supplies the return value. The disk write runs on a
        // background thread and may finish after this method returns.
        boolean result = LocalStorage.getInstance().getInMemoryCache().acknowledgePlayerMessage(key);
        new Thread() {
            public void run() {
                LocalStorage.getInstance().acknowledgePlayerMessage(key);
            }
        }.start();
        return result;
    }




    /**
     * This method returns true if there are any unacknowledged player messages available to be displayed
     *
     *
     * @return It will return true if there are unacknowledged player messages
     * @see #getPlayerMessages(boolean)
     *
     */
    public boolean hasUnacknowledgedPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().hasUnacknowledgedPlayerMessages();
    }


    // =========================================================================
    // PUSH NOTIFICATIONS
    // =========================================================================

    /**
     * Records the push notification contact token.
     *
     * @param token The new contact token
     *
     */
    public void setPushNotificationContactToken(String token) {
        EconomyConfiguration.sharedConfiguration().setPushNotificationContactToken(token);
    }

    /**
     * Gets the currently registered push notification contact token.
     *
     * @return The previously registered push notification contact token.
     * @see #setPushNotificationContactToken
     *
     */
    public String getPushNotificationContactToken() {
        return EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
    }

    // =========================================================================
    // Offline Synchronization
    // =========================================================================

    public void discardLocalTransactions(int lastSyncedCheckpoint, StartupListener listener){

        // Needs checkpoint mode (a current checkpoint of 0 or more). Otherwise it returns without
        // calling the listener.
        if(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint()  < 0 ){
            //we didn't implement multi-device offline synchronization, so there's no reason to call this
            EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
            return;
        }

        // A negative checkpoint also returns without calling the listener.
        if(lastSyncedCheckpoint<0){
            return;
        }

        checkStartupHasFinished();

        //STORE ON LOCAL VARIABLES FIRST
        final Snid snid = getSnid();
        // Read before clearAllData wipes local storage and stops the timers. runStartup then
        // receives these values, including the zid, unlike startup.
        final String zid = getZid();
        final String snuid = getSnuid();
        final String playerId = getPlayerId();
        final double syncInterval = mPlayerDataSyncInterval;
        final double fullSyncThreshold = mFullSyncThreshold;

        //we first clear all because we're about to completely overwrite it
        clearAllData();

        // If another startup fetch is already running, runStartup returns and this listener is
        // never called.
        runStartup(snid, zid, snuid, playerId, syncInterval, fullSyncThreshold, lastSyncedCheckpoint, listener);
    }


    /**
     * Asks the server to revert to the last synced checkpoint. On success the incurred
     * transactions are given the returned track in memory and on disk, and then committed. An
     * INVALID_TRACK_CHECKPOINT error clears all local data.
     */
    public void discardServerTransactionsAndCommitIncurred(final GenericRequestListener listener){

        if(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0){
            //we didn't implement multi-device offline synchronization, so there's no reason to call this
            EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
            return;
        }

        checkStartupHasFinished();

        // Captured before the request. The same value goes to the re-tag and commit calls after
        // the response, even if newer transactions raise the checkpoint in the meantime.
        final int currentIncurredCheckpoint = EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();

        //first call revert transaction with the last synced checkpoint
        JSONObject params = new JSONObject();

        try {
            params.put("track", LocalStorage.getInstance().getTrack());
            params.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
        RemoteService.getInstance().revertTransactions(params, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if(!jsonObject.has("player")){
                        listener.onError(EconomyErrorCode.ParseError,"No player data in response");
                        return;
                    }
                    //update the track of incurred transactions on disk and in memory
                    final JSONObject playerJson = jsonObject.getJSONObject("player");
                    final int newTrack = playerJson.getInt("track");
                    LocalStorage.getInstance().setTrack(newTrack);
                    EconomyTransactionManager.getInstance().updateIncurredTransactionsTrack(newTrack, currentIncurredCheckpoint);
                    LocalStorage.getInstance().updateIncurredTransactionsTrack(newTrack, currentIncurredCheckpoint);

                    listener.onSuccess();

                    EconomyTransactionManager.getInstance().commitIncurredTransactions(currentIncurredCheckpoint, true);

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject data) {
                if (listener != null) {
                    String errorReason = null;
                    if (data != null) {
                        // The code is read from the "code" field. A missing body or field gives
                        // ServerCommunicationError.
                        errorReason = data.optString("code", "");
                    }
                    if (EqualsUtils.areEqual(errorReason, "INVALID_TRACK_CHECKPOINT")) {
                        //we first clear all because we're about to completely overwrite it
                        clearAllData();
                        listener.onError(EconomyErrorCode.InvalidRevertCheckpointError, errorMessage);
                    } else {
                        listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                    }
                }
            }
        });
    }


    // =========================================================================
    // INCENTIVES
    // =========================================================================

    /**
     * Informs the server of an incentive that is about to happen.
     * <p/>
     * The listener succeeds only if the server reports the incentive as prepared.
     *
     * @param item
     * @param payload
     * @param listener
     * @throws AccountDataNotAvailableException Local account data has not yet been fetched and the operation cannot be performed.
     * @see #applyIncentive
     *
     */
    public void prepareIncentive(final Item item, JSONObject payload, final GenericRequestListener listener) {
        // The startup check comes before argument validation. Success requires "prepared" to be
        // true in the response, and a missing field counts as false.
        checkStartupHasFinished();
        if (item == null || item.getSku() == null)
        {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }
        JSONObject jsonParams = getIncentiveData(item.getSku(), item.getVariantCode(), payload);

        RemoteService.getInstance().prepareIncentive(jsonParams, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                boolean incentivePrepared = jsonObject.optBoolean("prepared", false);
                if (incentivePrepared) {
                    listener.onSuccess();
                } else {
                    listener.onError(EconomyErrorCode.PrepareIncentiveError,
                            "Could not prepare the given incentive to the current user");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                listener.onError(EconomyErrorCode.PrepareIncentiveError, errorMessage);
            }
        });
    }

    /**
     * Applies a previously prepared incentive to the current user and stores the
     * player data returned by the server.
     *
     * @param item
     * @param payload
     * @param listener
     * @see #prepareIncentive
     *
     */
    public void applyIncentive(Item item, JSONObject payload, final GenericRequestListener listener) {
        checkStartupHasFinished();

        if (item == null || item.getSku() == null)
        {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        JSONObject jsonParams = getIncentiveData(item.getSku(), item.getVariantCode(), payload);

        RemoteService.getInstance().applyIncentive(jsonParams, new RemoteRequestListener() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject playerJson = jsonObject.getJSONObject("player");
                    PlayerData data = LocalStorage.getInstance().parsePlayerData(playerJson);
                    boolean signatureCheck = LocalStorage.getInstance().checkPlayerDataSignatures(data);
                    if (!signatureCheck) {
                        EconomyTrackHelper.logSignatureError("playerData");
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                        return;
                    }
                    // Apply any local transactions to the player data from the server
                    EconomyTransactionManager.getInstance().applyLocalTransactions(data);

                    // Unlike startup, local transactions are applied and the player data is stored
                    // even while transactions are still queued.
                    LocalStorage.getInstance().setPlayerData(data);
                    if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                        EconomyConfiguration.sharedConfiguration().setZid(data.getZid());
                    }
                    listener.onSuccess();
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Error applying incentive: " + e.getLocalizedMessage(), e);
                    listener.onError(EconomyErrorCode.ParseError,
                            "Could not apply the given incentive to the current user");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                // 428 and 422 mean the incentive itself was refused. Every other code becomes
                // ServerCommunicationError.
                if (errorCode == 428 || errorCode == 422) {
                    listener.onError(EconomyErrorCode.ApplyIncentiveError, errorMessage);
                } else {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                }
            }
        });
    }

    /**
     * Sends the given coupon code to the server as a virtual transaction, stores the
     * player data returned by the server and reports the resulting transaction.
     *
     * @param code
     * @param listener
     *
     */
    public void applyCoupon(String code, final ApplyCouponListener listener) {
        checkStartupHasFinished();

        JSONObject params = new JSONObject();
        try {
            // A fresh id on every call, so retrying the same coupon code sends a new transaction.
            params.put("transaction_identifier", UUID.randomUUID().toString());
            params.put("occurred_at", DateUtils.currentDateStringInISO8601());
            params.put("coupon_code", code);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        RemoteService.getInstance().createVirtualTransaction(params, new RemoteRequestListener(){

            @Override
            public void onSuccess(JSONObject jsonObject) {

                try {
                    JSONObject playerJson = jsonObject.getJSONObject("player");
                    PlayerData data = LocalStorage.getInstance().parsePlayerData(playerJson);
                    boolean signatureCheck = LocalStorage.getInstance().checkPlayerDataSignatures(data);
                    if (!signatureCheck) {
                        EconomyTrackHelper.logSignatureError("playerData");
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                        return;
                    }

                    // Apply any local transactions to the player data from the server
                    EconomyTransactionManager.getInstance().applyLocalTransactions(data);

                    LocalStorage.getInstance().setPlayerData(data);
                    if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                        EconomyConfiguration.sharedConfiguration().setZid(data.getZid());
                    }

                    JSONObject transactionData = jsonObject.getJSONObject("virtual_transaction");
                    if (transactionData != null) {
                        String transactionIdentifier = transactionData.getString("transaction_identifier");
                        Date occurredAt = DateUtils.dateFromISO8601(transactionData.getString("occurred_at"));
                        String reason = transactionData.getString("reason");

                        List<AccountAdjustmentRecord> adjustments = Item.parseAdjustments(
                                transactionData.optJSONArray("virtual_currency_adjustments"),
                                transactionData.optJSONArray("good_adjustments"),
                                transactionData.optJSONArray("good_adjustment_expiries")
                        );

                        TransactionRecord transaction = new TransactionRecord(
                                transactionIdentifier, occurredAt, TransactionRecord.Status.FINISHED,
                                null, reason, -1, -1, null, null, false, null
                        );

                        transaction.setAdjustments(adjustments);

                        listener.onSuccess(transaction);
                    }

                    if (jsonObject != null)
                    {
                        handleCatalogVersion(jsonObject.optString("catalog_version"));
                    }

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject data) {
                if (listener != null) {
                    String error_reason = null;
                    if (data != null) {
                        error_reason = data.optString("error_reason", "");
                    }
                    // A code used by this player and a code that is used up both map to
                    // AlreadyUsedCouponCodeError. Any other failure, including one with no body,
                    // maps to InvalidCouponCodeError.
                    if (EqualsUtils.areEqual(error_reason, "COUPON_CODE_USED_BY_PLAYER") || EqualsUtils.areEqual(error_reason, "COUPON_CODE_USED_UP")) {
                        listener.onError(EconomyErrorCode.AlreadyUsedCouponCodeError, errorMessage);
                    } else {
                        listener.onError(EconomyErrorCode.InvalidCouponCodeError, errorMessage);
                    }
                }

                if (data != null)
                {
                    handleCatalogVersion(data.optString("catalog_version"));
                }
            }
        });
    }

    // =========================================================================
    // CUSTOM ATTRIBUTES
    // =========================================================================

    /**
     * Asynchronously fetch all the custom attributes
     *
     * You can use this to retrieve attributes in custom blobs as well as in the default blob.
     *
     * @param listener response received from the server: either success or error.
     * -success: custom attributes Map, String key = blob and map(key,value) the custom attributes
     * -errors: errorCode, description of error encountered
     *
     */
    public void fetchAllCustomAttributes(final CustomAttributesListener listener) {
        fetchCustomAttributes(null, listener);
    }

    /**
     * Asynchronously fetch specific custom attributes
     *
     * @param blobKey key of the custom blob to fetch
     * @param listener response received from the server: either success or error.
     * -success: custom attributes Map, String key = blob and map(key,value)
     *  -errors: errorCode, description of error encountered
     *
     */
    public void fetchCustomAttributes(String blobKey, final CustomAttributesListener listener) {
        //Set the input parameters to get param in JSON format
        JSONObject jsonParams = new JSONObject();

        // A null key sends empty params, which is what fetchAllCustomAttributes relies on.
        if(blobKey != null) {
            try {
                jsonParams.put("blobKey", blobKey);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Problem building JSON params for attribute request");
            }
        }

        RemoteService.getInstance().fetchAllCustomAttributes(jsonParams, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    Map<String,Map<String,String>> attributes = new HashMap<String, Map<String, String>>();
                    JSONObject customAttributesObjectJSON = jsonResponse.optJSONObject("custom_attributes");

                    Iterator blobKeyIt = customAttributesObjectJSON.keys();
                    // For each blob_key
                    while (blobKeyIt.hasNext()) {
                        String blobKey = (String) blobKeyIt.next();
                        // Object blobs map each key to its string value, and array blobs map each
                        // name to "". Other value types are dropped. For example,
                        // {"a":{"x":1},"b":["y"]} gives {a:{x:"1"}, b:{y:""}}.
                        Map<String, String> attributesMap = new HashMap<String, String>();
                        // Get all the custom attribute for the current blob_key
                        if(customAttributesObjectJSON.get(blobKey) instanceof JSONObject) {
                            JSONObject attributesObjectJSON = customAttributesObjectJSON.optJSONObject(blobKey);
                            Iterator attKeyIt = attributesObjectJSON.keys();
                            while (attKeyIt.hasNext()) {
                                //get the key of the custom attribute
                                String attKey = (String) attKeyIt.next();
                                //get the value of the custom attribute
                                String attValue = attributesObjectJSON.optString(attKey);
                                attributesMap.put(attKey, attValue);
                            }
                            //add the map associated to the blobKey to the returned map
                            attributes.put(blobKey, attributesMap);
                        } else if(customAttributesObjectJSON.get(blobKey) instanceof JSONArray) {
                            JSONArray attributesObjectJSON = customAttributesObjectJSON.getJSONArray(blobKey);
                            for(int i=0; i< attributesObjectJSON.length(); i++) {
                                String attKey = attributesObjectJSON.optString(i);
                                attributesMap.put(attKey, "");
                            }
                            //add the map associated to the blobKey to the returned map
                            attributes.put(blobKey, attributesMap);
                        }
                    }
                    listener.onSuccess(attributes);

                    if (jsonResponse != null)
                    {
                        handleCatalogVersion(jsonResponse.optString("catalog_version"));
                    }
                }
                catch (JSONException e)
                {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
                mProfiler.stopProfileAndPrint(FETCH_CUSTOM_ATTRIBUTES, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                mProfiler.stopProfileAndPrint(FETCH_CUSTOM_ATTRIBUTES, false);

                if (jsonError != null)
                {
                    handleCatalogVersion(jsonError.optString("catalog_version"));
                }
            }
        });
    }

    /**
     * Asynchronously store attributes in custom blobs or in the default blob.
     *
     * @param blobKey key of the custom blob
     * @param dataRaw custom attributes to store in this blob
     * @param listener notified with the stored attributes on success, or with an error.
     *
     */
    public void storeCustomAttributes(String blobKey, Map<String, String> dataRaw, final CustomAttributesListener listener) {
        // A null blob key is stored under "default".
        Map<String, JSONObject> data = new HashMap<String, JSONObject>();
        // Use al the variables to create the JSON map used to put the attributes on the server
        data.put(blobKey == null ? "default" : blobKey, new JSONObject(dataRaw));

        RemoteService.getInstance().storeCustomAttributes(new JSONObject(data), new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    Map<String,Map<String,String>> attributes = new HashMap<String, Map<String, String>>();
                    JSONObject customAttributesObjectJSON = jsonResponse.optJSONObject("custom_attributes");

                    Iterator blobKeyIt = customAttributesObjectJSON.keys();
                    // For each blob_key
                    while (blobKeyIt.hasNext()) {
                        // Unlike the fetch, only object-valued blobs are returned here, and array
                        // blobs are left out.
                        String blobKey = (String) blobKeyIt.next();
                        // Get all the custom attribute for the current blob_key
                        if(customAttributesObjectJSON.get(blobKey) instanceof JSONObject) {
                            Map<String, String> attributesMap = new HashMap<String, String>();
                            JSONObject attributesObjectJSON = customAttributesObjectJSON.optJSONObject(blobKey);
                            Iterator attKeyIt = attributesObjectJSON.keys();
                            while (attKeyIt.hasNext()) {
                                //get the key of the custom attribute
                                String attKey = (String) attKeyIt.next();
                                //get the value of the custom attribute
                                String attValue = attributesObjectJSON.optString(attKey);
                                attributesMap.put(attKey, attValue);
                            }
                            //add the map associated to the blobKey to the returned map
                            attributes.put(blobKey, attributesMap);
                        }
                    }

                    listener.onSuccess(attributes);
                }
                catch (JSONException e)
                {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
                mProfiler.stopProfileAndPrint(STORE_CUSTOM_ATTRIBUTES, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError) {
                listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                mProfiler.stopProfileAndPrint(STORE_CUSTOM_ATTRIBUTES, false);
            }
        });
    }

    /**
     * Asynchronously store attributes in custom blobs or in the default blob.
     *
     * @param blobKey key of the custom blob
     * @param customAttrName name of the attribute to set in this blob
     * @param customAttrValue value of said attribute
     * @param listener notified with the stored attributes on success, or with an error.
     *
     */
    public void storeCustomAttribute(String blobKey, String customAttrName,
                                     String customAttrValue, CustomAttributesListener listener){

        // A null attribute name is stored under the key "default".
        Map<String, String> dataRaw = new HashMap<String, String>();
        // Use al the variables to create the JSON map used to put the attributes on the server
        dataRaw.put(customAttrName == null ? "default" : customAttrName, customAttrValue);
        storeCustomAttributes(blobKey, dataRaw, listener);
    }

    /**
     * Adds a realtime analytics counter to the in-memory cache; counters are sent by the periodic counter sender
     *
     * @param counterKey key of the counter
     * @param counterValue the value of the counter
     *
     */
    public void incrementCounter(final String counterKey, final int counterValue){

        // Only queued in memory. A later counter-sender tick sends it.
        EconomyLog.i(LOG_TAG,"counter :: Increment counter " + counterKey + " with val " + counterValue);
        //Create the counter
        Date ts = new Date();
        final Counter c = new Counter(counterKey, counterValue, ts);
        EconomyLog.i(LOG_TAG,"counter :: Date is " + ts.toString());
        //Save it to memory
        LocalStorage.getInstance().getInMemoryCache().addCounter(c);
    }

    public void incrementCounter(final String counterKey, final int counterValue, Date ts) {

        // ts must not be null, because it is logged via toString().
        final Counter c = new Counter(counterKey, counterValue, ts);
        EconomyLog.i(LOG_TAG, "counter :: Increment counter " + counterKey + " with val " + counterValue);
        EconomyLog.i(LOG_TAG, "counter :: Date is " + ts.toString());
        //Save it to memory
        LocalStorage.getInstance().getInMemoryCache().addCounter(c);
    }

    /**
     * Access to current server time.
     *
     */
    public Date getServerTime(){
        // The device clock minus the stored offset (local minus server). A device time of 1000000
        // ms with an offset of -2500 gives 1002500, so changing the device clock shifts the result too.
        long timestampOffset = LocalStorage.getInstance().getServerTimeOffset();
        Date currentServerTime = new Date(System.currentTimeMillis() - timestampOffset);
        return currentServerTime;
    }

    // =========================================================================
    // PRIVATE
    // =========================================================================
    EconomyListener getPrimaryListener()
    {
        return mPrimaryListener;
    }

    /**
     * Success moves the last-run dates forward (a full sync moves both) and fires onSync. Failure
     * keeps the dates, so the next due tick retries, and fires onSyncFailed.
     */
    private void checkSyncTimeout(boolean success, boolean fullSync, Date currentDate){
        if (success){
            if (fullSync){
                mFullSyncLastRun = currentDate;
            }
            mSyncLastRun = currentDate;

            mPrimaryListener.onSync(fullSync);
        }else{
            // The threshold only changes the log message. For example, a threshold of 21600000
            // with 20000000 ms since the last success logs 1600000 ms left.
            if (currentDate.getTime() - mSyncLastRun.getTime() >= mSyncTimeoutThreshold){
                EconomyLog.e(LOG_TAG, "MeldelixEconomy has timed out trying to resync after approximately " + mSyncTimeoutThreshold + " milliseconds. Calling back to app (if applicable).");
            }else{
                long msUntilTimeout = mSyncTimeoutThreshold - (currentDate.getTime() - mSyncLastRun.getTime());
                EconomyLog.i(LOG_TAG, "Approximately " + msUntilTimeout + " milliseconds until MeldelixEconomy times out.");
            }

            mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
        }
    }

    /**
     * The response is stored by fetchStartupDataRemoteRequestListener: config, player data, goods,
     * catalog, messages, counters and server time.
     */
    private void fetchStartupData(final GenericRequestListener listener) {
        EconomyLog.i(LOG_TAG, "Fetch startup data");
        EconomyTrackHelper.LogStartupDataFetchInitiated();
        RemoteService.getInstance().fetchStartupData(new fetchStartupDataRemoteRequestListener(listener));
    }

    private void mergePlayerData(final GenericRequestListener listener) {
        EconomyLog.i(LOG_TAG, "Merge player data");
        // The merge response is handled exactly like a startup response.
        RemoteService.getInstance().mergePlayerData(new fetchStartupDataRemoteRequestListener(listener));
    }

    /**
     * Builds placeholder currencies from the codes, so ["coins","gems"] gives currency-0 and
     * currency-1. It then sets balances and inventory from the initial grants. Returns false when
     * offline creation is not allowed.
     */
    private boolean doOfflineStartup()
    {
        if (mAllowsOfflineAccountCreation)
        {
            EconomyLog.i(LOG_TAG, "Creating account because we couldn't do it with the server");

            List<com.meldelix.sdk.economy.model.Currency> currencies = new ArrayList<com.meldelix.sdk.economy.model.Currency>();

            for (int i = 0; i < mCurrencyCodes.size(); ++i)
            {
                com.meldelix.sdk.economy.model.Currency currency = new com.meldelix.sdk.economy.model.Currency(mCurrencyCodes.get(i), "currency-" + i, "currency-" + i);
                currencies.add(currency);
            }

            LocalStorage.getInstance().setCurrencies(currencies);

            EconomyLog.i(LOG_TAG, "Granting initial amounts");
            LocalStorage.getInstance().setBalances(mInitialCurrencyGrants);
            LocalStorage.getInstance().setInventory(mInitialGoodGrants);

            EconomyLog.i(LOG_TAG, "Startup early response for cache available");
            return true;
        }

        return false;

    }

    /**
     * The senders and the transaction manager start only on the first sync after a stop, while
     * every call flushes transactions. Clearing mNeedToReSyncPlayerData makes the public API
     * usable.
     */
    private void accountSynced(boolean fromOfflineStartup)
    {
        mDidOfflineAccountCreation = fromOfflineStartup;

        if (mNeedToReSyncPlayerData)
        {
            mNeedToReSyncPlayerData = false;
            mPeriodicTransactionSender.start();
            mPeriodicCounterSender.start();
            mPeriodicEventSender.start();
            EconomyTransactionManager.getInstance().start();
        }
        EconomyTransactionManager.getInstance().sendTransactionsToServer();
    }

    /**
     * A value is applied only when it differs from its default: the sender interval against 60000,
     * the batch size against 20, the send trigger against 5, and the event interval against 60000.
     * A game config must be set.
     */
    public void overrideDefaultRuntimeValues(){
        GameConfigData data = EconomyConfiguration.sharedConfiguration().getGameConfig();
        if (data.getTransactionSenderInterval() != PeriodicTransactionSender.DELAY)
        {
            EconomyManager.getSharedManager().setTransactionSenderDelay(data.getTransactionSenderInterval());
        }
        if (data.getVirtualTransactionsMaxBatchSize() != DefaultRuntimeValues.TRANSACTION_MAX_BATCH_SIZE)
        {
            EconomyTransactionManager.getInstance().OverrideTransactionMaxBatchSize(data.getVirtualTransactionsMaxBatchSize());
        }
        if (data.getVirtualTransactionsQueueSendTrigger() != DefaultRuntimeValues.TRANSACTION_QUEUE_SEND_TRIGGER)
        {
            EconomyTransactionManager.getInstance().OverrideTransactionQueueSendTrigger(data.getVirtualTransactionsQueueSendTrigger());
        }
        if (data.eventSenderInterval() != PeriodicEventSender.DELAY)
        {
            EconomyManager.getSharedManager().setEventSenderDelay(data.eventSenderInterval());
        }
    }

    /**
     * Only one startup fetch may run at a time. A call made while mFetchingStartupData is set
     * returns without ever calling its listener. After LocalStorage starts up, the flow checks
     * identity, sets the checkpoint mode, decides on the cache and always asks the server.
     */
    private void runStartup(final Snid snid, final String zid, final String snuid, final String playerId, final double syncInterval, final double fullSyncThreshold, final int currentCheckpoint, final StartupListener listener)
    {
        EconomyTrackHelper.logStartupInitiated();


        if (EconomyManager.getSharedManager().mFetchingStartupData.getAndSet(true))
        {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
            return;
        }

        LocalStorage.getInstance().startup(new GenericRequestListener() {
            @Override
            public void onSuccess() {
                // The locale display name is part of the stored identity. A change of device
                // language alone therefore produces a different string, and that case is handled
                // below by resetting only the timestamps.
                final String locale = Locale.getDefault().getDisplayName();

                final String loginIdentification;
                final String loginIdentificationNoLocale;
                // Identity priority is playerId, then zid, then snid with snuid, then UNKNOWN. For
                // example, player "42" under an en_US default locale gives
                // "PLAYERID-42-LOCALE-English (United States)" and the no-locale form
                // "PLAYERID-42".
                if (playerId != null && playerId.length() > 0)
                {
                    loginIdentification = "PLAYERID-" + playerId + "-LOCALE-" + locale;
                    loginIdentificationNoLocale = "PLAYERID-" + playerId;
                }
                else if (zid != null && zid.length() > 0)
                {
                    loginIdentification = "SNID-" + snid + "-ZID-" + zid + "-LOCALE-" + locale;
                    loginIdentificationNoLocale = "SNID-" + snid + "-ZID-" + zid;
                }
                else if (snid != null && snuid != null && snuid.length() > 0)
                {
                    loginIdentification = "SNID-" + snid + "-SNUID-" + snuid + "-LOCALE-" + locale;
                    loginIdentificationNoLocale = "SNID-" + snid + "-SNUID-" + snuid;
                }
                else
                {
                    loginIdentification = "UNKNOWN-LOCALE-" + locale;
                    loginIdentificationNoLocale = "UNKNOWN";
                }

                // No stored identity means this is treated as a new install. The identity is
                // stored and nothing is wiped.
                if (LocalStorage.getInstance().getLoginIdentification() == null)
                {
                    EconomyLog.i(LOG_TAG, "New install detected: " + loginIdentification);
                    LocalStorage.getInstance().setLoginIdentification(loginIdentification);
                    EconomyTrackHelper.logStartupNewUser();
                } else {
                    // Stored and new identities are compared only when neither is UNKNOWN. When
                    // either one is UNKNOWN, the new identity is adopted and the cached data is
                    // kept.
                    if (!LocalStorage.getInstance().getLoginIdentification().startsWith("UNKNOWN") && !loginIdentification.startsWith("UNKNOWN")) {
                        if (LocalStorage.getInstance().getLoginIdentification().equals(loginIdentification)) {
                            EconomyLog.i(LOG_TAG, "Existing user detected: " + loginIdentification + ".  Will continue using stored data");
                            EconomyTrackHelper.logStartupExistingUser();
                        } else {
                            EconomyLog.i(LOG_TAG, "Different user detected: " + loginIdentification + " (Old: " + LocalStorage.getInstance().getLoginIdentification() + ")");
                            // A stored identity that begins with the new no-locale form and "-LOCALE-"
                            // counts as the same account in a new locale, so only the timestamps are reset.
                            // Any other mismatch wipes all local data before the new identity is
                            // stored.
                            if (LocalStorage.getInstance().getLoginIdentification().startsWith(loginIdentificationNoLocale + "-LOCALE-")) {
                                EconomyLog.i(LOG_TAG, "Wiping timestamps data to start with new locale");
                                //same user with a different locale, so we only need to reset the timestamps
                                LocalStorage.getInstance().setTimestamps("", LocalStorage.BOTH_TIMESTAMPS);
                            } else {
                                EconomyLog.i(LOG_TAG, "Wiping all data to start fresh");
                                LocalStorage.getInstance().wipeAll();
                            }

                            LocalStorage.getInstance().setLoginIdentification(loginIdentification);
                            EconomyTrackHelper.logStartupDifferentUser();
                        }
                    }
                    else
                    {
                        EconomyLog.i(LOG_TAG, "Hooking up existing unknown user: " + loginIdentification);
                        LocalStorage.getInstance().setLoginIdentification(loginIdentification);
                        EconomyTrackHelper.logStartupExistingUser();
                    }
                }

                // The given checkpoint becomes the last synced checkpoint. A negative value
                // selects single-device mode: the current checkpoint is -1 and new transactions
                // start PENDING.
                EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(currentCheckpoint);
                if (currentCheckpoint < 0) {// Not doing multi-device sync
                    EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(-1);
                    EconomyTransaction.setInitialStatus(TransactionRecord.Status.PENDING);

                } else {
                    // In checkpoint mode the current checkpoint is the larger of the highest
                    // incurred one and the given one. For example, given 10 with highest incurred
                    // 14 gives 14, and given 10 with highest incurred 3 gives 10. New transactions
                    // then start INCURRED.
                    int maxCheckpointValue = LocalStorage.getInstance().getHighestIncurredCheckpoint();
                    if (maxCheckpointValue < currentCheckpoint) {
                        // We might still have no incurred transactions, in which case
                        // the current checkpoint should be the passed in checkpoint
                        EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(currentCheckpoint);
                        EconomyLog.w(LOG_TAG, String.format("Highest incurred checkpoint (%s) less than lastSyncedCheckpoint (%s), using lastSyncedCheckpoint as current checkpoint", maxCheckpointValue, currentCheckpoint));
                    } else {
                        EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(maxCheckpointValue);
                    }
                    EconomyTransaction.setInitialStatus(TransactionRecord.Status.INCURRED);
                }

                //Here we have to figure out whether or not we should force the fetch
                boolean justCreated = EconomyConfiguration.sharedConfiguration().getZid() == null
                        && EconomyConfiguration.sharedConfiguration().getSnid() != Snid.GWF;
                // Comes from the previous startup in this process. It is false until some startup
                // fell back to an offline account or to stale cache.
                boolean usesOfflineAccounts = mDidOfflineAccountCreation;

                boolean hasItemsOrCurrency = LocalStorage.getInstance().getInMemoryCache().getGoods().size() != 0 ||
                        (LocalStorage.getInstance().getInMemoryCache().getCatalog() != null && LocalStorage.getInstance().getInMemoryCache().getCatalog().getAllItems().size() != 0);

                // A fetch is forced only when all three are false: a new account without a zid
                // (and a snid other than GWF), an offline-created account, and cached goods or
                // catalog items. An existing account with an empty cache is the case that forces
                // it.
                boolean needsForceFetch = (justCreated || usesOfflineAccounts || hasItemsOrCurrency) ? false : true;

                //if forcing fetch, reset the timestamps
                if (needsForceFetch)
                {
                    LocalStorage.getInstance().setTimestamps("", LocalStorage.BOTH_TIMESTAMPS);
                }

                final boolean isCacheAvailable = hasData();

                EconomyLog.i(LOG_TAG, "Cache Available is " + isCacheAvailable);
                EconomyLog.i(LOG_TAG, "Force Fetch is " + needsForceFetch);

                // With usable cache and no forced fetch, startup reports success at once from the
                // cache. The server fetch below then runs in the background, and its
                // FetchStartupDataListener skips a second onSuccess.
                if (isCacheAvailable && !needsForceFetch)
                {
                    EconomyLog.i(LOG_TAG, "Startup succeeded with cache data");
                    mFetchingStartupData.set(false);

                    EconomyTrackHelper.logStartupSuccess();
                    accountSynced(false);

                    EconomyLog.i(LOG_TAG, "Start the store front");
                    mStoreFront.startup();
                    startSyncTimer(syncInterval, fullSyncThreshold);
                    listener.onSuccess();
                }


                //Mark the remote service as running again
                RemoteService.getInstance().setRemoteServiceStopped(false);

                //Always fetch startup data, even when cached data was used
                fetchStartupData(new FetchStartupDataListener(isCacheAvailable, needsForceFetch, syncInterval, fullSyncThreshold, listener));

            }

            @Override
            public void onError(EconomyErrorCode errorCode, String errorMessage) {
                // Local storage could not start. No server fetch is attempted and the listener
                // receives the error.
                EconomyLog.e(LOG_TAG, "Startup failed: " + errorMessage);
                mFetchingStartupData.set(false);

                EconomyTrackHelper.logDatabaseInitializationError();
                EconomyTrackHelper.logStartupFailure(errorCode.toString());

                listener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * No single-flight claim is made here. cacheAvailable is false and forceFetch true, so success
     * completes startup and failure falls back to offline creation. The intervals are 0 before any
     * startSyncTimer, which means no sync timer.
     */
    private void runMerge(final StartupListener listener)
    {
        //Mark the remote service as running again
        RemoteService.getInstance().setRemoteServiceStopped(false);

        mergePlayerData(new FetchStartupDataListener(false, true, mPlayerDataSyncInterval, mFullSyncThreshold, listener));
    }

    /**
     * Finishes startup or merge once the server fetch ends. If startup already succeeded from
     * cache (cacheAvailable without forceFetch), a success only refreshes prices and reports
     * onSync(true).
     */
    public class FetchStartupDataListener implements GenericRequestListener
    {
        private boolean cacheAvailable, forceFetch;
        private double syncInterval, fullSyncThreshold;
        private StartupListener listener;

        FetchStartupDataListener(boolean cacheAvailable, boolean forceFetch, double syncInterval, double fullSyncThreshold, StartupListener listener)
        {
            this.cacheAvailable = cacheAvailable;
            this.forceFetch = forceFetch;
            this.syncInterval = syncInterval;
            this.fullSyncThreshold = fullSyncThreshold;
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            EconomyLog.i(LOG_TAG, "Startup succeeded.  Cache Available? " + cacheAvailable);
            // The catalog version is reset, so the version in the next response is taken as the
            // initial one instead of triggering a catalog refetch.
            mLastSeenCatalogVersion = "";

            if (!cacheAvailable || forceFetch)
            {
                EconomyLog.i(LOG_TAG, "Startup succeeded");
                mFetchingStartupData.set(false);

                accountSynced(false);

                EconomyLog.i(LOG_TAG, "Start the store front");
                mStoreFront.startup();
                startSyncTimer(syncInterval, fullSyncThreshold);
                EconomyTrackHelper.logStartupSuccess();

                listener.onSuccess();
            }

            // Store prices are refreshed on every successful fetch, including background refreshes
            // after a cached startup.
            mStoreFront.updateItemPrices();

            if (mPrimaryListener != null)
            {
                mPrimaryListener.onSync(true);
            }
        }

        @Override
        public void onError(EconomyErrorCode errorCode, String errorMessage) {
            EconomyLog.i(LOG_TAG, "Startup failed.  Cache Available? " + cacheAvailable);

            // Without cache, the fallback is an offline account when one is allowed, and otherwise
            // the error goes to the listener. With cache but a forced fetch, startup still
            // succeeds on the cached data. With cache and no forced fetch, startup already
            // succeeded, and only onSyncFailed is reported.
            if (!cacheAvailable)
            {
                boolean success = doOfflineStartup();
                mFetchingStartupData.set(false);

                if (success)
                {
                    EconomyLog.w(LOG_TAG, "Initial Startup failed - Using offline startup " + errorMessage);
                    accountSynced(true);

                    EconomyLog.i(LOG_TAG, "Start the store front");
                    mStoreFront.startup();
                    startSyncTimer(syncInterval, fullSyncThreshold);

                    EconomyTrackHelper.logStartupSuccess();
                    listener.onSuccess();
                }
                else
                {
                    EconomyLog.e(LOG_TAG, "Initial Startup failed - Could not fetch data from server " + errorMessage);
                    EconomyTrackHelper.logStartupFailure(errorCode.toString());

                    listener.onError(errorCode, errorMessage);
                }
            }else{
                if (cacheAvailable && forceFetch){
                    EconomyLog.w(LOG_TAG, "Initial Startup completed though force fetch of catalog did not succeed");
                    // Passing true sets mDidOfflineAccountCreation even though the account came
                    // from cache. That lets retryStartup run later and keeps the next runStartup
                    // from forcing a fetch.
                    accountSynced(true);

                    EconomyLog.i(LOG_TAG, "Start the store front");
                    mStoreFront.startup();
                    startSyncTimer(syncInterval, fullSyncThreshold);

                    EconomyTrackHelper.logStartupSuccess();
                    listener.onSuccess();
                }
            }

            if (mPrimaryListener != null)
            {
                mPrimaryListener.onSyncFailed(errorCode, errorMessage);
            }
        }
    }

    /**
     * The first version seen is stored as it is. A later different version is stored and triggers
     * a background catalog fetch, but only once startup has synced.
     */
    public void handleCatalogVersion(String version)
    {
        // Initial check
        if (mLastSeenCatalogVersion == null || mLastSeenCatalogVersion.equals(""))
        {
            EconomyLog.i(LOG_TAG, "Initial catalog version: " + version);
            mLastSeenCatalogVersion = version;
        }
        else if (!mLastSeenCatalogVersion.equals(version))
        {
            mLastSeenCatalogVersion = version;

            // The new version is recorded even though no fetch happens, so this change will not
            // trigger a fetch later.
            if (mNeedToReSyncPlayerData)
            {
                EconomyLog.i(LOG_TAG, "New catalog version: " + version + ", not updating because need resync.");
            }
            else
            {
                EconomyLog.i(LOG_TAG, "New catalog version: " + version + ", updating catalog");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EconomyManager.getSharedManager().fetchCatalog(new GenericRequestListener() {
                            @Override
                            public void onSuccess() {
                                EconomyLog.i(LOG_TAG, "Update catalog succeeded.");
                            }

                            @Override
                            public void onError(EconomyErrorCode errorCode, String errorMessage) {
                                EconomyLog.i(LOG_TAG, "Update catalog failed: " + errorMessage);
                            }
                        });
                    }
                }).start();

            }
        }
    }

    /**
     * A null variant code leaves that key out, since org.json removes a key put with null. The
     * payload is nested under "x_data" only when one is given.
     */
    private JSONObject getIncentiveData(String sku, String variantCode, JSONObject payload)
    {
        JSONObject data = new JSONObject();

        try {
            data.put("processor_sku", sku);
            data.put("variant_code", variantCode);

            if (payload != null)
            {
                data.put("x_data", payload);
            }
        }
        catch (JSONException ex)
        {
            EconomyLog.e(LOG_TAG, "Unable to serialize incentive create request for " + sku, ex);
            throw new IllegalStateException("Could not create JSON object", ex);
        }

        return data;
    }

    /**
     * Throws IllegalArgumentException when the sku or either price is missing. The SCREEN_ON event
     * was already queued by purchase at that point.
     */
    private void screenPurchase(Item item, final ScreenPurchaseListener listener)
    {
        checkStartupHasFinished();
        if (item.getSku() == null)
        {
            throw new IllegalArgumentException("Item does not contain sku");
        }
        if (item.getPrice() == null)
        {
            throw new IllegalArgumentException("Item does not contain realPrice");
        }
        if (item.getLocalizedPrice() == null)
        {
            throw new IllegalArgumentException("Item does not contain localizedRealPrice");
        }

        EconomyTrackHelper.LogScreenInitiated();

        JSONObject data = getTransactionData(item.getSku(), item.getVariantCode(), item.getPrice(), item.getLocalizedPrice());

        RemoteService.getInstance().screenIAPPurchase(data, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse)
            {
                // A response without "reject" counts as not rejected.
                boolean doReject = jsonResponse.optBoolean("reject", false);

                EconomyTrackHelper.LogScreenSuccess();
                listener.onSuccess(doReject);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject jsonError)
            {
                EconomyTrackHelper.LogScreenFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
            }
        });
    }

    public boolean isInAirplaneMode()
    {
        return RemoteService.getInstance().isAirplaneMode();
    }

    public void setAirplaneMode(boolean airplaneMode) {
        EconomyLog.w(LOG_TAG, "Changing to airplane mode enabled = " + airplaneMode);
        RemoteService.getInstance().setAirplaneMode(airplaneMode);
    }

    public boolean isAirplaneMode()
    {
        return RemoteService.getInstance().isAirplaneMode();
    }

    /**
     * Both the base and the localized price are sent as code and amount pairs, with the amounts as
     * doubles.
     */
    private JSONObject getTransactionData(String sku, String variantCode, Price realPrice, Price localizedRealPrice)
    {
        JSONObject data = new JSONObject();
        try
        {
            data.put("processor_sku", sku);
            data.put("variant_code", variantCode);
            data.put("unit_price_currency_code", realPrice.getCurrencyCode());
            data.put("unit_price_amount", realPrice.getPriceAsDouble());
            data.put("localized_unit_price_currency_code", localizedRealPrice.getCurrencyCode());
            data.put("localized_unit_price_amount", localizedRealPrice.getPriceAsDouble());
        } catch (JSONException e)
        {
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + sku, e);
            throw new IllegalStateException("Could not create JSON object", e);
        }
        return data;
    }

    /**
     * The gate for the public API. It throws until accountSynced clears the flag, and again after
     * stop or onDestroy.
     */
    private void checkStartupHasFinished() throws AccountDataNotAvailableException
    {
        if (mNeedToReSyncPlayerData)
        {
            throw new AccountDataNotAvailableException();
        }
    }

    private boolean hasData()
    {
        return LocalStorage.getInstance().getInMemoryCache().hasData();
    }

    /**
     * Unlike close, this destroys the store front and the configuration and clears the fetch flag.
     */
    public void onDestroy()
    {
        if (mStoreFront != null)
        {
            mStoreFront.onDestroy();
        }
        if (mPeriodicTransactionSender != null)
        {
            mPeriodicTransactionSender.stop();
        }
        if (mPeriodicCounterSender != null)
        {
            mPeriodicCounterSender.stop();
        }
        if (mPeriodicEventSender != null)
        {
            mPeriodicEventSender.stop();
        }

        mContext = null;
        mFetchingStartupData.set(false);
        mNeedToReSyncPlayerData = true;
        LocalStorage.getInstance().onDestroy();
        EconomyConfiguration.sharedConfiguration().onDestroy();
        RemoteService.getInstance().onDestroy();
    }

    /**
     * Needs initialize to have run, since the senders are created there.
     */
    public void setTransactionSenderDelay(long delayMillis)
    {
        mPeriodicTransactionSender.resetDelay(delayMillis);
    }

    public void setEventSenderDelay(long delayMillis)
    {
        // Stopping first means resetDelay sees a stopped sender and does not restart it, because
        // Timer rejects a period of 0.
        if(delayMillis == 0)
        {
            mPeriodicEventSender.stop();
        }
        mPeriodicEventSender.resetDelay(delayMillis);
    }

    /**
     * Stop runs first so that no timer or sender writes while storage is being wiped. startup must
     * run again afterwards.
     */
    public void clearAllData()
    {
        EconomyLog.w(LOG_TAG, "clearMobileEconomyCache called");
        EconomyTrackHelper.logClearData();
        stop();
        LocalStorage.getInstance().wipeAll();
        RemoteService.getInstance().wipeAll();
        EconomyTransactionManager.getInstance().clear();
    }

    public void setOverrideApiUrl(String overrideApiUrl)
    {
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(overrideApiUrl);
    }

    /**
     * Runs only when offline creation is allowed, no server zid exists and the account was created
     * offline. Otherwise it returns without calling the listener. Success does not change
     * mDidOfflineAccountCreation.
     */
    public void retryStartup(final GenericRequestListener listener)
    {
        // Don't retry if it's not wanted
        if (!mAllowsOfflineAccountCreation)
        {
            return;
        }

        // Make sure we still don't have a server zid
        if (getServerZid() != null)
        {
            return;
        }

        // Only retry after an offline account creation
        if (!mDidOfflineAccountCreation)
        {
            return;
        }


        // Shares the single-flight flag with runStartup, so a retry never overlaps a startup
        // fetch.
        if (mFetchingStartupData.getAndSet(true))
        {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
            return;
        }
        else
        {
            EconomyLog.i(LOG_TAG, "Retry startup");
        }

        fetchStartupData(new GenericRequestListener() {
            @Override
            public void onSuccess() {
                mFetchingStartupData.getAndSet(false);
                if (listener != null)
                {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(EconomyErrorCode errorCode, String errorMessage) {
                EconomyLog.w(LOG_TAG, "Retry startup failed");
                mFetchingStartupData.getAndSet(false);
                if (listener != null)
                {
                    listener.onError(errorCode, errorMessage);
                }
            }
        });
    }

}
