/*
 * Tests the premium gate and the purchase flow through stub billing services installed in AppHost,
 * plus the offers MainActivity shows. The unpaid and paid stubs decide whether MainActivity's
 * needBuy is set, and so where the export and backup items lead. SellingBilling supplies a buy
 * intent, so a purchase can be completed by feeding its result to PremiumActivity. Plans are
 * stored as an IAB Parse object. Offer rules come from ParseDashboard config values, compared with
 * how long ago the installation's communication started.
 */
package com.belnovan.android;

import static com.belnovan.android.AppHost.app;
import static com.belnovan.android.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.CongratsActivity;
import com.belnovan.android.activity.ExportActivity;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.PremiumActivity;
import com.belnovan.android.dialog.DialogBlackFriday;
import com.belnovan.android.dialog.DialogHalf;
import com.belnovan.android.dialog.DialogTrial;
import com.parse.ParseDashboard;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import incomeincloud.android.activity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 49 to 51: the premium check, buying premium and the offers. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

	/** Test code only: the store answers that the user owns the "pro" item. */
	public static class PaidBilling extends UnpaidBillingService {
		/**
		 * Keeps whatever the base stub returns and adds the owned item "pro" to both lists,
		 * matching productId in the purchase data. offerPlans names the same SKU as
		 * sku_pro_migrating.
		 */
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
			owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("pro")));
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
					"{\"productId\":\"pro\",\"purchaseState\":0,\"purchaseToken\":\"token\"}")));
			return owned;
		}
	}

	/** Test code only: a store that hands out the buy screen for any SKU. */
	public static class SellingBilling extends UnpaidBillingService {
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// Answers with response code 0 and a buy intent wrapping an empty intent, which
			// PremiumActivity is expected to send for a result.
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return result;
		}
	}

	@Test
	public void unpaidGatesOpenPremium() {
		AppHost.install(new UnpaidBillingService());
		MainActivity main = AppHost.start(new Intent(app(), MainActivity.class));

		// While needBuy is set, each gated item must start PremiumActivity rather than its own
		// screen.
		assertTrue(main.needBuy);
		for (int item : new int[] { R.id.export_file, R.id.backup_out, R.id.backup_in }) {
			AppHost.menu(main, item);
			assertEquals(PremiumActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		}
	}

	@Test
	public void paidExportOpensTheExportScreen() {
		AppHost.install(new PaidBilling());
		MainActivity main = AppHost.start(new Intent(app(), MainActivity.class));
		AppHost.menu(main, R.id.export_file);

		assertFalse(main.needBuy);
		assertEquals(ExportActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
	}

	@Test
	public void aPurchaseMarksTheUserPremiumAndOpensCongrats() throws Exception {
		AppHost.install(new SellingBilling());
		AppHost.signUp("ana@example.com", "secret");
		offerPlans();
		PremiumActivity premium = AppHost.start(new Intent(app(), PremiumActivity.class));

		premium.findViewById(R.id.action_plan_monthly).performClick();
		// The request code the screen used for the buy intent is read back and reused, so
		// onActivityResult takes this result as the answer to that purchase. The productId
		// subscribe_monthly is the sku_month stored by offerPlans.
		int request = shadowOf(premium).getLastIntentSenderRequest().requestCode;
		premium.onActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
				"{\"productId\":\"subscribe_monthly\",\"orderId\":\"GPA.1\",\"purchaseState\":0}"));
		settle();

		// The single signed-up user is read back from the _User class and must now be premium.
		assertTrue(ParseQuery.getQuery("_User").find().get(0).getBoolean("isPremium"));
		assertEquals(CongratsActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
	}

	@Test
	public void aRefusedBuyLeavesTheUserUnpaid() throws Exception {
		AppHost.install(new UnpaidBillingService());
		AppHost.signUp("ana@example.com", "secret");
		offerPlans();
		PremiumActivity premium = AppHost.start(new Intent(app(), PremiumActivity.class));
		premium.findViewById(R.id.action_plan_annualy).performClick();
		settle();

		// With the base stub in place of SellingBilling, the test expects the billing error toast,
		// no intent sender request, no next screen and no premium flag.
		assertEquals(app().getString(R.string.msg_erro_billing), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(premium).getLastIntentSenderRequest());
		assertNull(AppHost.nextIntent());
		assertFalse(ParseQuery.getQuery("_User").find().get(0).getBoolean("isPremium"));
	}

	@Test
	public void acceptingTheTrialOfferOpensPremiumAndIsRecorded() throws Exception {
		AppHost.install(new UnpaidBillingService());
		ParseDashboard.setConfig("daysToOfferTrial", 7);
		ParseDashboard.setConfig("daysToHalfOff", 30);
		// Started 10 days ago: 10 reaches daysToOfferTrial of 7 but not daysToHalfOff of 30, so
		// the trial dialog is expected.
		ActivityController<MainActivity> main = startedDaysAgo(10);

		DialogFragment offer = offer(main);
		assertTrue(offer instanceof DialogTrial);
		offer.getDialog().findViewById(R.id.action_trial).performClick();
		settle();

		Intent next = AppHost.nextIntent();
		assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isCommunicatedTrial", false));
		// Accepting is recorded on the stored installation, with both the flag and the time of the
		// last communication.
		ParseObject installation = ParseQuery.getQuery("_Installation").find().get(0);
		assertTrue(installation.getBoolean("isCommunicatedTrial"));
		assertNotNull(installation.getDate("lastCommunicationAt"));
	}

	@Test
	public void offersFollowTheirRules() {
		AppHost.install(new UnpaidBillingService());
		ParseDashboard.setConfig("daysToOfferTrial", 30);
		ParseDashboard.setConfig("daysToHalfOff", 7);
		// With the thresholds swapped, 10 days reach daysToHalfOff of 7 but not daysToOfferTrial
		// of 30, so the half-price dialog is expected.
		ActivityController<MainActivity> main = startedDaysAgo(10);
		DialogFragment offer = offer(main);
		assertTrue(offer instanceof DialogHalf);
		offer.dismiss();

		// Even after the half offer was dismissed, turning on isBlackFriday makes the next resume
		// show the Black Friday dialog. Its half button must open a screen with daysToHalfOff set
		// and record isCommunicatedHalf.
		ParseDashboard.setConfig("isBlackFriday", true);
		offer = offer(main.pause().resume());
		assertTrue(offer instanceof DialogBlackFriday);
		offer.getDialog().findViewById(R.id.action_half).performClick();
		settle();
		assertTrue(AppHost.nextIntent().getBooleanExtra("daysToHalfOff", false));
		assertTrue(ParseInstallation.getCurrentInstallation().getBoolean("isCommunicatedHalf"));

		// No second offer within 24 hours of the last one.
		assertNull(offer(main.pause().resume()));
	}

	/** Server-side plans, as the store's admin sets them up. */
	private static void offerPlans() throws Exception {
		Calendar expire = Calendar.getInstance();
		expire.add(Calendar.YEAR, 1);
		ParseObject iab = new ParseObject("IAB");
		iab.put("expireAt", expire.getTime());
		iab.put("payback", "payload");
		iab.put("sku_year", "subscribe_app");
		iab.put("sku_month", "subscribe_monthly");
		iab.put("sku_pro_migrating", "pro");
		iab.save();
	}

	/**
	 * The main screen of an installation that reached the offers days ago, resumed once more after
	 * the billing service answered (the first resume runs before it is bound).
	 */
	private static ActivityController<MainActivity> startedDaysAgo(int days) {
		// Backdating communicationStartAt by the given days, before setup, is what places the
		// installation past the offer thresholds.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -days);
		ParseInstallation.getCurrentInstallation().put("communicationStartAt", start.getTime());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class)).setup();
		// setup runs the first resume. settle lets the billing service answer, and the extra pause
		// and resume give the screen a resume after that.
		settle();
		return main.pause().resume();
	}

	/** The offer dialog the main screen shows, or null. */
	private static DialogFragment offer(ActivityController<MainActivity> main) {
		settle();
		// Returns the first added DialogFragment the manager lists, so a screen showing two would
		// report only one. settle runs first so a dialog posted by the resume is already in the
		// list.
		for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DialogFragment && fragment.isAdded()) {
				return (DialogFragment) fragment;
			}
		}
		return null;
	}
}
