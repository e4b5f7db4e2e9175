/*
 * Checks the PIN flow end to end. A PIN is chosen from the settings screen through a choose screen
 * and then a confirm screen, after which launching the app lands on PINActivity. The unlock screen
 * opens the main screen on the right PIN and signs the user out on the third miss. Digits are
 * typed by clicking the keypad buttons through enter.
 */
package com.belnovan.android;

import static com.belnovan.android.AppHost.click;
import static com.belnovan.android.AppHost.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.LoginActivity;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.PINActivity;
import com.belnovan.android.activity.PreferencesActivity;
import com.belnovan.android.util.Preferences;
import com.parse.ParseUser;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: set up a PIN from the settings, unlock with it. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

	/**
	 * Keypad button ids indexed by digit value, so DIGITS[7] is the seven button; the order must
	 * run from 0 to 9.
	 */
	private static final int[] DIGITS = { R.id.number_zero, R.id.number_one, R.id.number_two, R.id.number_tree,
			R.id.number_four, R.id.number_five, R.id.number_six, R.id.number_seven, R.id.number_eight,
			R.id.number_nine };

	@Before
	public void setUp() {
		AppHost.install(new UnpaidBillingService());
	}

	@Test
	public void pinTypedTwiceIsStoredAndRequired() {
		AppHost.launch();
		Activity main = AppHost.next();
		AppHost.menu(main, R.id.preferences);
		Activity settings = AppHost.next();
		assertTrue(settings instanceof PreferencesActivity);
		click(settings, R.id.pin);
		Activity choose = AppHost.next();
		enter(choose, "1234");
		// The confirm screen replaces the choose screen, which must already be finishing.
		Activity confirm = AppHost.next();
		assertTrue(choose.isFinishing());

		enter(confirm, "1235");
		assertEquals(confirm.getString(R.string.msg_confirm_pin_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(Preferences.isPin(confirm));
		assertFalse(confirm.isFinishing());
		// The mistyped 1235 stays in the field after the failure: back removes the 5, and typing 4
		// gives 1234, which matches and stores the PIN.
		click(confirm, R.id.back);
		enter(confirm, "4");
		assertEquals(confirm.getString(R.string.msg_pin_registred), ShadowToast.getTextOfLatestToast());
		assertTrue(confirm.isFinishing());
		assertEquals("1234", Preferences.getPIN(confirm));
		assertTrue(Preferences.isPin(confirm));

		AppHost.launch();
		assertEquals(PINActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
	}

	@Test
	public void rightPinOpensMainAndTheThirdMissLogsOut() {
		signUp("ana@mail.com", "secret");
		Preferences.setPin(AppHost.app(), "1234");
		Preferences.setPin(AppHost.app(), true);

		AppHost.launch();
		Activity pin = AppHost.next();
		assertTrue(pin instanceof PINActivity);
		enter(pin, "1111");
		enter(pin, "2222");
		assertEquals(pin.getString(R.string.msg_pin_fail), ShadowToast.getTextOfLatestToast());
		enter(pin, "1234");
		assertTrue(AppHost.next() instanceof MainActivity);

		AppHost.launch();
		// A fresh PIN screen needs three new misses. Two leave the user signed in; the third
		// clears the Parse user and queues the login screen, which then shows its login view
		// without redirecting.
		pin = AppHost.next();
		enter(pin, "1111");
		enter(pin, "1111");
		assertEquals("ana@mail.com", ParseUser.getCurrentUser().getUsername());
		enter(pin, "1111");
		assertNull(ParseUser.getCurrentUser());
		Intent next = AppHost.nextIntent();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Activity login = AppHost.start(next);
		assertNull(AppHost.nextIntent());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
	}

	/** Taps the digit buttons, then confirm. */
	private static void enter(Activity pin, String digits) {
		// Each character must be a digit, since digit - '0' indexes DIGITS; '3' gives 3.
		for (char digit : digits.toCharArray()) {
			click(pin, DIGITS[digit - '0']);
		}
		click(pin, R.id.confirm);
	}
}
