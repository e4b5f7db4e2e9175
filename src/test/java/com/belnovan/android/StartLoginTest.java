/*
 * Covers the first start, the upgrade of an old database, logging in online and then offline, the
 * password reset, continuing without an account, and the intro. Each test begins with a new
 * install. The login tests call signUp and then ParseUser.logOut, so the cloud account exists but
 * no session is open and the form has to authenticate. openLoginForm reaches the form by the path
 * a user takes, through the main screen's log-in button.
 */
package com.belnovan.android;

import static com.belnovan.android.AppHost.click;
import static com.belnovan.android.AppHost.signUp;
import static com.belnovan.android.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.IntroActivity;
import com.belnovan.android.activity.LoginActivity;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.util.Preferences;
import com.parse.ParseUser;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Jobs 1-4 and 11: start, log in (online and offline), password reset, no account, intro. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	@Before
	public void setUp() {
		AppHost.install(new UnpaidBillingService());
	}

	@Test
	public void newInstallOpensMainWithSeededDatabase() throws Exception {
		// On a new install with nobody logged in, the login activity sends the user straight to
		// the main screen and finishes.
		Activity login = AppHost.launch();
		assertTrue(login instanceof LoginActivity);
		assertEquals(MainActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		assertTrue(login.isFinishing());

		assertTrue(AppHost.app().getDatabasePath("data").exists());
		GroupDao groups = new GroupDao(AppHost.app());
		groups.open();
		Cursor cursor = groups.fetchAll();
		Set<String> names = new HashSet<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		}
		cursor.close();
		groups.close();
		String[] seeded = AppHost.app().getResources().getStringArray(R.array.categories_array);
		// The sets are compared, so the order of the category array and any duplicate names in it
		// do not affect the result.
		assertEquals(new HashSet<String>(Arrays.asList(seeded)), names);
	}

	/** A database of schema 3 (before the news table and the default filter) is upgraded on the next start. */
	@Test
	public void startUpgradesASchemaThreeDatabase() {
		// Builds a version 3 database by hand before the app opens it, so the app's next open has
		// to run its upgrade steps from 3.
		File path = AppHost.app().getDatabasePath("data");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		for (String table : new String[] { "groups (_id integer primary key autoincrement, name text not null)",
				"accounts (_id integer primary key autoincrement, name text not null, color integer)",
				"transactions (_id integer primary key autoincrement, desc text, group__id integer, date integer not null,"
						+ " date_created integer not null, cost integer not null, confirm integer, value real not null,"
						+ " account__id integer not null, favorite integer, lote__id integer)",
				"authentication (_id integer primary key autoincrement, mail text not null, password text not null,"
						+ " logged integer, request integer)",
				"lotes (_id integer primary key autoincrement, date_created integer not null)",
				"preferences (calendar_total_projetado integer default 1 not null, chart_total_projetado integer default 1 not null)" }) {
			old.execSQL("CREATE TABLE " + table);
		}
		// Adds one preferences row with the old defaults; after the upgrade that row must also
		// carry the new filter column.
		old.execSQL("INSERT INTO preferences DEFAULT VALUES");
		old.setVersion(3);
		old.close();

		AppHost.launch();
		assertTrue(AppHost.next() instanceof MainActivity);
		PreferencesDao preferences = new PreferencesDao(AppHost.app());
		preferences.open();
		// After the upgrade the accumulated filter reads 0, and the news table exists with exactly
		// one row.
		assertEquals(0, preferences.getFilterAcumulado());
		Cursor news = preferences.getmDb().rawQuery("SELECT confirm FROM news", null);
		assertEquals(1, news.getCount());
		news.close();
		preferences.close();
	}

	@Test
	public void logInOnlineThenOfflineWithTheSavedDigest() {
		signUp("ana@mail.com", "secret");
		ParseUser.logOut();
		Activity login = openLoginForm();
		type(login, R.id.mail, "ana@mail.com");
		// With a wrong password the form shows error_login, starts no activity and stays open.
		type(login, R.id.password, "wrong");
		click(login, R.id.login);
		assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
		assertNull(AppHost.nextIntent());
		assertFalse(login.isFinishing());

		// The same form is tried again with the right password.
		type(login, R.id.password, "secret");
		click(login, R.id.login);
		Activity main = AppHost.next();
		assertTrue(main instanceof MainActivity);
		assertEquals("ana@mail.com", ParseUser.getCurrentUser().getUsername());
		// The last mail is saved because the offline login below relies on it.
		assertEquals("ana@mail.com", Preferences.getLastMail(main));

		// Back logs out ("log out on exit" is on by default). Offline, the saved mail and digest
		// let the user in without a cloud session.
		main.onBackPressed();
		assertNull(ParseUser.getCurrentUser());
		ConnectivityManager network = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app treats the device as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		// Offline, the launch screen stays on the form (no intent follows) and fills the mail
		// field in from the saved value.
		login = AppHost.launch();
		assertNull(AppHost.nextIntent());
		assertEquals("ana@mail.com", AppHost.text(login, R.id.mail));
		type(login, R.id.password, "other");
		click(login, R.id.login);
		assertEquals(login.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
		assertNull(AppHost.nextIntent());
		type(login, R.id.password, "secret");
		click(login, R.id.login);
		assertEquals(MainActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		// The offline login opens the main screen without a cloud session: the current user is
		// still null.
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void forgotPasswordAcceptsAKnownMailOnly() {
		signUp("ana@mail.com", "secret");
		ParseUser.logOut();
		Activity login = openLoginForm();
		type(login, R.id.mail, "ana@mail.com");
		// A known mail produces no toast; the unknown mail below produces one.
		click(login, R.id.forget);
		assertNull(ShadowToast.getTextOfLatestToast());

		type(login, R.id.mail, "bob@mail.com");
		click(login, R.id.forget);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void continueWithoutAccountOpensMain() {
		Activity login = openLoginForm();
		// The anonymous button opens the main screen and finishes the form.
		click(login, R.id.anony);
		assertEquals(MainActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void introGotItOpensMain() {
		// The intro activity is started directly, not through the launcher.
		Activity intro = AppHost.start(new Intent(AppHost.app(), IntroActivity.class));
		click(intro, R.id.got_it);
		assertEquals(MainActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	/** Start, then Main's log-in button: the login form. */
	private static Activity openLoginForm() {
		AppHost.launch();
		Activity main = AppHost.next();
		click(main, R.id.login);
		Activity login = AppHost.next();
		assertTrue(login instanceof LoginActivity);
		return login;
	}
}
