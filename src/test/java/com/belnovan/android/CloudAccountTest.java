/*
 * Drives the account screens against the Parse user store: signing up from the main screen,
 * editing the profile name from the menu, and exiting, which logs out. Each test installs the
 * unpaid billing service first; the last two start already signed in through AppHost.signUp, so
 * the main screen opens with a current user.
 */
package com.belnovan.android;

import static com.belnovan.android.AppHost.click;
import static com.belnovan.android.AppHost.signUp;
import static com.belnovan.android.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.SignupActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-7: sign up, edit the cloud profile, log out and exit. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

	@Before
	public void setUp() {
		AppHost.install(new UnpaidBillingService());
	}

	@Test
	public void signUpFromMainCreatesAndLogsInTheUser() {
		AppHost.launch();
		// The screen the launch leads to is taken as main.
		Activity main = AppHost.next();
		click(main, R.id.signup);
		Intent request = AppHost.nextIntent();
		Activity signup = AppHost.start(request);
		assertTrue(signup instanceof SignupActivity);
		type(signup, R.id.nome, "Ana");
		type(signup, R.id.email, "Ana@Mail.com");
		type(signup, R.id.senha, "secret");
		type(signup, R.id.senha_confirm, "secreT");
		click(signup, R.id.action_sign_up);
		// The confirmation differs only in case and is refused: a toast, no user, and the screen
		// stays open.
		assertEquals(signup.getString(R.string.msg_password_confirm), ShadowToast.getTextOfLatestToast());
		assertNull(ParseUser.getCurrentUser());
		assertFalse(signup.isFinishing());

		// Typed with capitals: the user is kept, and logged in, under the lower-cased mail.
		type(signup, R.id.senha_confirm, "secret");
		click(signup, R.id.action_sign_up);
		// RESULT_OK plus finishing is what main reacts to once the result is passed back below.
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertTrue(signup.isFinishing());
		assertEquals("ana@mail.com", ParseUser.getCurrentUser().getUsername());
		assertEquals("Ana", ParseUser.getCurrentUser().getString("name"));
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		// Once signed up, main hides its sign-up button.
		assertEquals(View.GONE, main.findViewById(R.id.signup).getVisibility());
	}

	@Test
	public void editProfileFromMenuSavesTheName() throws Exception {
		signUp("ana@mail.com", "secret");
		AppHost.launch();
		Activity main = AppHost.next();
		assertTrue(main instanceof MainActivity);
		AppHost.menu(main, R.id.auth);
		Activity edit = AppHost.next();
		assertTrue(edit instanceof SignupActivity);
		// The edit screen is the sign-up screen, filled with the current user's mail.
		assertEquals("ana@mail.com", AppHost.text(edit, R.id.email));
		type(edit, R.id.nome, "Ana Maria");
		type(edit, R.id.senha, "secret");
		type(edit, R.id.senha_confirm, "secret");
		click(edit, R.id.action_sign_up);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Ana Maria", ParseUser.getCurrentUser().getString("name"));
		// Reading _User back shows the name reached the stored record, not only the cached current
		// user.
		ParseObject stored = ParseQuery.getQuery("_User").find().get(0);
		assertEquals("Ana Maria", stored.getString("name"));
	}

	@Test
	public void exitMenuLogsOutAndCloses() {
		signUp("ana@mail.com", "secret");
		AppHost.launch();
		Activity main = AppHost.next();
		AppHost.menu(main, R.id.exit);
		assertNull(ParseUser.getCurrentUser());
		assertTrue(main.isFinishing());
		// Main finishes with ACTIVITY_EXIT as its result code.
		assertEquals(MainActivity.ACTIVITY_EXIT, shadowOf(main).getResultCode());
	}
}
