/*
 * Runs ExampleGameActivity once under Robolectric against a local economy server. It pumps the
 * main looper until the game closes or 30 seconds pass, and answers the game's first billing
 * request with the result the billing service reports.
 */
package com.meldelix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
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
 * game against the stand-in economy server and plays Android's part: it registers the billing
 * stand-in as the service Google Play binds to, and hands its answer back to the game's activity.
 * It prints; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	@Test
	public void run() throws Exception {
		// Started with port 0 and the game's SECRET; the actual address comes from url() and
		// reaches the game through the intent.
		EconomyServerStub server = EconomyServerStub.start(0, ExampleGameActivity.SECRET);
		Application app = RuntimeEnvironment.getApplication();
		// Maps the Play billing bind intent to an in-process InAppBillingService, so a bindService
		// with this intent gets this service object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));
		try {
			Intent intent = new Intent(app, ExampleGameActivity.class)
					.putExtra(ExampleGameActivity.EXTRA_SERVER_URL, server.url());
			// setup() carries the activity through onCreate up to resumed, so startup is already
			// under way when the loop begins.
			ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
			ShadowActivity.IntentSenderRequest buyFlow = null;
			long end = System.currentTimeMillis() + 30000;
			// Each pass waits up to 50 ms on the latch, then runs queued main-looper tasks, which
			// is where runOnUiThread's play executes. The loop stops when closed reaches zero or
			// after 30000 ms, with no failure either way.
			while (!game.closed.await(50, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				// Only the first buy-flow request is answered; once buyFlow is set this check is
				// skipped. The result code and data come from the billing service.
				if (buyFlow == null && (buyFlow = shadowOf(game).getLastIntentSenderRequest()) != null) {
					shadowOf(game).callOnActivityResult(buyFlow.requestCode, InAppBillingService.getResultCode(), InAppBillingService.getResultData());
				}
			}
		} finally {
			// Stops the server even when the loop throws.
			server.stop();
		}
	}
}
