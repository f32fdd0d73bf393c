/*
 * Runs one session of the economy SDK from an activity. onCreate sets up the shared
 * EconomyManager, points it at the server URL passed in the intent and starts an account. When
 * startup succeeds, play runs on the main thread: it logs currencies, balances and up to three
 * catalog items, buys one sword_item with coins, and starts a real-money purchase of coin_pack.
 * The activity is also the SDK's EconomyListener. Startup failure, and a paid, cancelled or failed
 * purchase, all go through close, which shuts the SDK and releases the closed latch that a waiting
 * caller polls.
 */
package com.meldelix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A game's use of the SDK: start an account against the economy server named in the intent, show
 * the currencies, balances and catalog, buy an item with coins, try one real-money purchase, then
 * close.
 */
public class ExampleGameActivity extends Activity implements EconomyListener {
	public static final String EXTRA_SERVER_URL = "server_url";
	/**
	 * Given to initialize as its last argument; ExampleLauncher starts the server with this same
	 * constant, so both sides share it.
	 */
	public static final String SECRET = "example-secret";

	/** Counted down once the game has closed the SDK. */
	public final CountDownLatch closed = new CountDownLatch(1);

	/**
	 * The process-wide manager; onCreate configures it in a fixed order: initialize, then the API
	 * URL override, then startup.
	 */
	private final EconomyManager mEconomy = EconomyManager.getSharedManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEconomy.initialize(this, this, "1.0", 1, 1, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, SECRET);
		mEconomy.setOverrideApiUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));
		mEconomy.startup(Economy.Snid.ANONYMOUS, "example-user", "example-token", "example-player", null, 0, 0, new StartupListener() {
			@Override
			public void onSuccess() {
				// The game plays on its main thread, where the billing service connects first.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						play();
					}
				});
			}

			@Override
			public void onError(EconomyErrorCode errorCode, String errorMessage) {
				// A startup failure ends the run at once: close logs the code and message and
				// counts down closed, so play never runs and the launcher's wait stops.
				close("Startup failed: " + errorCode + " " + errorMessage);
			}
		});
	}

	private void play() {
		System.out.println("Started account " + mEconomy.getZid());
		StringBuilder currencies = new StringBuilder("Currencies:");
		for (Currency currency : mEconomy.getCurrencies()) {
			currencies.append(' ').append(currency.getCode());
		}
		System.out.println(currencies);
		System.out.println("Balances: " + mEconomy.getVirtualBalances());
		List<Item> items = mEconomy.getCatalog().getItems();
		// Math.min caps the listing at three and keeps subList in range when the catalog is
		// smaller; an empty catalog lists nothing.
		for (Item item : items.subList(0, Math.min(3, items.size()))) {
			System.out.println("Item " + item.getCode() + ": " + item.getName());
		}

		// The run relies on the catalog holding sword_item, since its name is read right after the
		// purchase.
		Item sword = mEconomy.getCatalog().getItemByCode("sword_item");
		// The return value is ignored; the second balance line is the only sign of the purchase's
		// outcome.
		mEconomy.purchaseVirtual(sword, "coins", 1);
		System.out.println("Bought " + sword.getName() + " for coins; balances now " + mEconomy.getVirtualBalances());

		System.out.println("Buying coin_pack for real money");
		// Starts the billing flow with this activity as host; the run ends when the outcome
		// reaches handlePurchase, onPurchaseCancel or onPurchaseError, each of which calls close.
		mEconomy.purchase(mEconomy.getCatalog().getItemByCode("coin_pack"), this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK sees every result first; only a result it does not claim (false) goes on to the
		// Activity default.
		if (!mEconomy.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The SDK is closed before the latch is released, so anyone woken by closed finds it already
	 * shut.
	 */
	private void close(String message) {
		System.out.println(message);
		mEconomy.close();
		closed.countDown();
	}

	@Override
	public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage) {
		close("Real-money purchase of " + itemSku + " not paid: " + errorCode + " (" + errorMessage + ")");
	}

	@Override
	public void onPurchaseCancel(String itemSku) {
		close("Real-money purchase of " + itemSku + " cancelled");
	}

	@Override
	public boolean handlePurchase(RealMoneyPurchase purchase, String economyDigest) {
		close("Real-money purchase of " + purchase.getItemSku() + " paid");
		// A paid purchase ends the run; nothing is granted here and the method reports true.
		return true;
	}

	@Override
	public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String message) {
		// Only logged: a failed virtual transaction does not end the run.
		System.out.println("Transaction failed: " + errorCode);
	}

	/**
	 * The remaining callbacks do nothing, and none of them ends the run.
	 */
	@Override
	public void onTransactionWarning(TransactionRecord transaction) {
	}

	@Override
	public void onTransactionFinished(TransactionRecord transaction) {
	}

	@Override
	public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage) {
	}

	@Override
	public void onRestoreNonConsumablePurchasesInitiated() {
	}

	@Override
	public void onPurchaseSuccessPendingGrant(String itemSku) {
	}

	@Override
	public void onPurchaseWarning(String itemSku) {
	}

	@Override
	public void onPurchaseFinished(RealMoneyPurchase purchase) {
	}

	@Override
	public void onSyncFailed(EconomyErrorCode errorCode, String errorMessage) {
	}

	@Override
	public void onSync(boolean fullSync) {
	}
}
