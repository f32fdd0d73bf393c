package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.meldelix.stubs.server.EconomyServerStub;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric, the Android host here, starts code through its JUnit runner: this runs the example
 * game against the stand-in economy server and plays Android's part, handing the billing
 * stand-in's answer back to the game's activity. It prints; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	@Test
	public void run() throws Exception {
		EconomyServerStub server = EconomyServerStub.start(0, ExampleGameActivity.SECRET);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
					.putExtra(ExampleGameActivity.EXTRA_SERVER_URL, server.url());
			ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
			ShadowActivity.IntentSenderRequest buyFlow = null;
			long end = System.currentTimeMillis() + 30000;
			while (!game.closed.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (buyFlow == null && (buyFlow = shadowOf(game).getLastIntentSenderRequest()) != null) {
					shadowOf(game).callOnActivityResult(buyFlow.requestCode, InAppBillingService.getResultCode(), InAppBillingService.getResultData());
				}
			}
		} finally {
			server.stop();
		}
	}
}
