package com.belnovan.android;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (README: mvn -q test -Dtest=StartApp): the manifest's
 * Application, the launcher activity and each screen it opens, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppHost.install(new UnpaidBillingService());
		Activity screen = AppHost.launch();
		for (Activity next = AppHost.next(); next != null; next = AppHost.next()) {
			screen = next;
		}
		assertNotNull(screen);
		System.out.println(AppHost.screen(screen));
	}
}
