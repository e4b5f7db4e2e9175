/*
 * Robolectric tests that drive AccountActivity and its forms through the UI, then check the rows
 * on screen and what AccountDao and TransactionDao stored. setUp installs the unpaid billing
 * service and gives both DAOs one database, so rows seeded directly are the ones the screens read.
 * A screen launched for a result is started from the intent its caller sent and handed back
 * through back(), which replays pause, result and resume; chooseColor takes the same path. Row
 * menus are driven by tapping the row's quick-action button and then calling onMenuItemClick.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.AccountActivity;
import com.belnovan.android.activity.AccountEditActivity;
import com.belnovan.android.activity.CardEditActivity;
import com.belnovan.android.activity.PremiumActivity;
import com.belnovan.android.activity.TabTransaction;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.activity.TransferActivity;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.SelectFilterOther;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import incomeincloud.android.activity.R;

/** Jobs 34 to 38: the accounts screen, account and card forms, delete and merge; the purchase check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AccountsTest {

	/**
	 * The top byte is 0xFF, so as ints both colours are negative and the text passed to create,
	 * such as "" + BLUE, starts with a minus sign.
	 */
	private static final int BLUE = 0xFF3366CC, RED = 0xFFCC3333;

	private AccountDao accounts;
	private TransactionDao transactions;
	/**
	 * Taken once per test instance, so every row created with it in a test carries the same
	 * timestamp.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		// Every test starts as a free user; only the card-creation test swaps in a paid service.
		AppHost.install(new UnpaidBillingService());
		accounts = new AccountDao(AppHost.app());
		accounts.open();
		transactions = new TransactionDao(AppHost.app());
		// Both DAOs share one SQLiteDatabase, so rows written through either are seen by the
		// other.
		transactions.setmDb(accounts.getmDb());
	}

	@Test
	public void accountsShowBalancesForThePeriodAndRowMenusOpenTheirScreens() throws Exception {
		// Next month holds only the 200 Rent, so current shows 0 and projected -200; this month
		// holds only the 500 Salary; the interval holds both, so projected is 500 - 200 = 300,
		// while current stays 500.
		long bank = accounts.create("Bank", "" + BLUE);
		Calendar nextMonth = Calendar.getInstance();
		// Pinned to the 15th so that the Rent falls on the same day the interval chosen later
		// ends.
		nextMonth.set(Calendar.DAY_OF_MONTH, 15);
		nextMonth.add(Calendar.MONTH, 1);
		transactions.create("Salary", null, now, 0, 500, "" + bank, 1, now, null, 0);
		transactions.create("Rent", null, nextMonth.getTimeInMillis(), 1, 200, "" + bank, 0, now, null, 0);
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));

		period(screen, 4); // Next month
		assertRow(screen, 0, "Bank", "$0.00", "-$200.00");
		period(screen, 2); // This month
		assertRow(screen, 0, "Bank", "$500.00", "$500.00");
		period(screen, 6); // Other interval: from this month's start (kept) to the 15th of the next
		// The interval dialog is the one shown last, so it is fetched from ShadowDialog rather
		// than from the screen.
		SelectFilterOther interval = (SelectFilterOther) ShadowDialog.getLatestDialog();
		interval.getMPickDateEnd().performClick();
		DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
		end.updateDate(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH), 15);
		// The picked date reaches the filter only through the picker's positive button, as a
		// user's OK would.
		AppHost.press(end, DialogInterface.BUTTON_POSITIVE);
		interval.getmConfirm().performClick();
		AppHost.settle();
		assertRow(screen, 0, "Bank", "$500.00", "$300.00");
		// Bank is the only account, so the footer total equals its row.
		assertEquals("$300.00", AppHost.text(screen, R.id.total_saldo_projetado));

		Intent shown = rowMenu(screen, 0, R.id.action_trans);
		assertEquals(TransactionActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(bank, shown.getLongExtra("account__id", 0));
		// The transaction list opens for the end date the dialog chose, read back from that same
		// dialog.
		assertEquals(interval.getDateEnd().longValue(), shown.getLongExtra("date_end", 0));
		shown = rowMenu(screen, 0, R.id.action_transf);
		assertEquals(TransferActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(bank, shown.getLongExtra("account__id", 0));
		rowMenu(screen, 0, R.id.action_add);
		AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // Expense
		shown = AppHost.nextIntent();
		assertEquals(TabTransaction.class.getName(), shown.getComponent().getClassName());
		assertEquals(bank, shown.getLongExtra("account__id", 0));
		assertEquals(1, shown.getIntExtra("cost", -1));
	}

	@Test
	public void bankAccountIsCreatedAndEditedWithColourAndOpeningBalance() throws Exception {
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));
		// With no account yet, the first_account button is the way into AccountEditActivity.
		screen.findViewById(R.id.first_account).performClick();
		Intent sent = AppHost.nextIntent();
		AccountEditActivity form = AppHost.start(sent);
		chooseColor(form, BLUE);
		AppHost.type(form, R.id.value, "-150");
		form.findViewById(R.id.button_positive).performClick();
		// Saving without a name shows the required-fields toast, keeps the form open and writes no
		// account.
		assertEquals(form.getString(R.string.msg_campos_obrigatorios), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertEquals(0, accounts.fetchAll(true).getCount());
		AppHost.type(form, R.id.name, "Bank");
		form.findViewById(R.id.button_positive).performClick();
		back(screen, sent, form);
		assertRow(screen, 0, "Bank", "-$150.00", "-$150.00");
		long bank = accounts.fetch("Bank").getLong(0);
		// -150 is stored as a 150 expense in the account's opening transaction, as assertOpening
		// checks.
		assertOpening(bank, BLUE, -150);

		sent = rowMenu(screen, 0, R.id.action_edit);
		form = AppHost.start(sent);
		assertEquals("Bank", AppHost.text(form, R.id.name));
		// The value comes back as a double's text, so -150 shows as "-150.0".
		assertEquals("-150.0", AppHost.text(form, R.id.value));
		chooseColor(form, RED);
		AppHost.type(form, R.id.name, "Main bank");
		AppHost.type(form, R.id.value, "250");
		form.findViewById(R.id.button_positive).performClick();
		back(screen, sent, form);
		assertRow(screen, 0, "Main bank", "$250.00", "$250.00");
		assertOpening(bank, RED, 250);
		// Editing rewrote the opening transaction in place, so there is still just one
		// transaction.
		assertEquals(1, transactions.fetchAll().getCount());
	}

	@Test
	public void creditCardIsCreatedAndEditedWithItsDaysLimitAndDebitAccount() throws Exception {
		AppHost.install(new PremiumTest.PaidBilling()); // with no billing record, cards are for paid users
		long bank = accounts.create("Bank", "" + BLUE);
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));
		shadowOf(screen).clickMenuItem(R.id.add_card);
		Intent sent = AppHost.nextIntent();
		CardEditActivity form = AppHost.start(sent);
		AppHost.type(form, R.id.name, "Visa");
		AppHost.type(form, R.id.card_limit, "1000");
		AppHost.type(form, R.id.dt_fat, "20");
		AppHost.type(form, R.id.dt_venc, "28");
		// Ticking is_deb_conta makes the bill paid from an account; Bank, the only one, is stored
		// as db_conta_from.
		form.findViewById(R.id.is_deb_conta).performClick();
		AppHost.type(form, R.id.dt_fat_pg, "27");
		chooseColor(form, RED);
		form.findViewById(R.id.button_positive).performClick();
		back(screen, sent, form);
		long card = accounts.fetch("Visa").getLong(0);
		assertCard(card, RED, "20", "28", 1000, "27", bank);
		// The card is row 1, below Bank; with nothing spent, the whole limit of 1000 is available.
		assertEquals("Available: $1,000.00", AppHost.text(list(screen).getChildAt(1), R.id.total_disponivel));

		sent = rowMenu(screen, 1, R.id.action_edit);
		form = AppHost.start(sent);
		assertEquals("1000", AppHost.text(form, R.id.card_limit));
		assertTrue(((CheckBox) form.findViewById(R.id.is_deb_conta)).isChecked());
		AppHost.type(form, R.id.card_limit, "1500");
		AppHost.type(form, R.id.dt_venc, "5");
		chooseColor(form, BLUE);
		form.findViewById(R.id.button_positive).performClick();
		back(screen, sent, form);
		// Only limit, due day and colour were changed; closing day, pay day and debit account are
		// kept.
		assertCard(card, BLUE, "20", "5", 1500, "27", bank);
	}

	/** A card row shows the total of its last bill (due a month before the open one) and the limit left. */
	@Test
	public void cardRowShowsItsLastBillAndTheLimitLeft() throws Exception {
		// Limit 1000. Both 300 and 200 are spent on the card, so 1000 - 300 - 200 = 500 is left,
		// while the last bill holds only the month-old 300.
		long visa = accounts.createCard("Visa", "" + RED, "10", 0, null, "20", 1000, 0);
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -1);
		Seed.tx(visa, "Hotel", "Leisure", monthAgo.getTimeInMillis(), true, 300, false);
		Seed.tx(visa, "Shoes", "Clothing", now, true, 200, false);
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));
		assertEquals("-$300.00", AppHost.text(list(screen).getChildAt(0), R.id.last_fat_total));
		assertEquals("Available: $500.00", AppHost.text(list(screen).getChildAt(0), R.id.total_disponivel));
	}

	@Test
	public void deletingAnAccountTakesItsTransactions() throws Exception {
		long bank = accounts.create("Bank", "" + BLUE);
		long cash = accounts.create("Cash", "" + RED);
		Calendar nextMonth = Calendar.getInstance();
		nextMonth.set(Calendar.DAY_OF_MONTH, 15);
		nextMonth.add(Calendar.MONTH, 1);
		transactions.create("Salary", null, now, 0, 500, "" + bank, 1, now, null, 0);
		transactions.create("Rent", null, nextMonth.getTimeInMillis(), 1, 200, "" + bank, 0, now, null, 0);
		transactions.create("Lunch", null, nextMonth.getTimeInMillis(), 1, 30, "" + cash, 0, now, null, 0);
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));
		period(screen, 4); // Next month

		// Row 1 is Cash: after the delete only Bank is left and no transaction points at Cash.
		rowMenu(screen, 1, R.id.action_delete);
		// Confirms the delete dialog.
		AppHost.yes();
		assertEquals(1, accounts.fetchAll(true).getCount());
		assertEquals(0, transactions.fetchAll("account__id = " + cash).getCount());
		// Only Lunch went with Cash; Salary and Rent stay on Bank.
		assertEquals(2, transactions.fetchAll().getCount());
		// The list is reloaded for the period still chosen (next month).
		assertEquals(1, list(screen).getAdapter().getCount());
		assertRow(screen, 0, "Bank", "$0.00", "-$200.00");
	}

	@Test
	public void mergedAccountsBecomeOneNewAccountHoldingTheirTransactions() throws Exception {
		long bank = accounts.create("Bank", "" + BLUE);
		long cash = accounts.create("Cash", "" + RED);
		long savings = accounts.create("Savings", "" + RED);
		transactions.create("Salary", null, now, 0, 500, "" + bank, 1, now, null, 0);
		transactions.create("Lunch", null, now, 1, 30, "" + cash, 1, now, null, 0);
		transactions.create("Interest", null, now, 0, 5, "" + savings, 1, now, null, 0);
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));

		shadowOf(screen).clickMenuItem(R.id.mergue);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(pick).clickOnItem(0); // Bank
		shadowOf(pick).clickOnItem(1); // Cash
		AppHost.press(pick, DialogInterface.BUTTON_POSITIVE);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Wallet");
		AppHost.press(name, DialogInterface.BUTTON_POSITIVE);
		// Confirms the merge once the new name is given.
		AppHost.yes();

		// Two accounts remain, one of them the new Wallet; Savings keeps its own transaction.
		assertEquals(2, accounts.fetchAll(true).getCount());
		long wallet = accounts.fetch("Wallet").getLong(0);
		assertEquals(2, transactions.fetchAll("account__id = " + wallet).getCount());
		assertEquals(1, transactions.fetchAll("account__id = " + savings).getCount());
		// Wallet holds Salary 500 and Lunch 30 as expense, so 500 - 30 = 470; it shows as row 1.
		assertRow(screen, 1, "Wallet", "$470.00", "$470.00");
	}

	/** The purchase check: two accounts and cards are free; the third opens PremiumActivity and saves nothing. */
	@Test
	public void aFreeUserHoldsTwoAccountsOrCardsAndMayStillEditThem() throws Exception {
		accounts.create("Bank", "" + BLUE);
		accounts.createCard("Visa", "" + RED, "20", 0, null, "28", 1000, 0);
		AccountActivity screen = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));

		// The limit is checked when the form is saved, not when the add item opens it.
		shadowOf(screen).clickMenuItem(R.id.add);
		Activity form = AppHost.start(AppHost.nextIntent());
		AppHost.type(form, R.id.name, "Cash");
		chooseColor(form, RED);
		form.findViewById(R.id.button_positive).performClick();
		assertEquals(PremiumActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.add_card);
		form = AppHost.start(AppHost.nextIntent());
		AppHost.type(form, R.id.name, "Master");
		chooseColor(form, RED);
		form.findViewById(R.id.button_positive).performClick();
		assertEquals(PremiumActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		assertEquals(2, accounts.fetchAll(true).getCount());

		Intent sent = rowMenu(screen, 0, R.id.action_edit);
		form = AppHost.start(sent);
		chooseColor(form, RED);
		form.findViewById(R.id.button_positive).performClick();
		assertTrue(form.isFinishing());
		// getInt(2) reads the colour, the third column of the row fetched by name.
		assertEquals(RED, accounts.fetch("Bank").getInt(2));
	}

	/**
	 * The opening balance is a transaction the account points to by transaction__id; its value is
	 * kept unsigned, and cost is 1 when the balance is negative.
	 */
	private void assertOpening(long account, int color, double value) {
		Cursor stored = accounts.fetch(account);
		assertEquals(color, stored.getInt(stored.getColumnIndex("color")));
		Cursor opening = transactions.fetch(stored.getLong(stored.getColumnIndex("transaction__id")));
		assertEquals(Math.abs(value), opening.getDouble(opening.getColumnIndex("value")), 0.001);
		assertEquals(account, opening.getLong(opening.getColumnIndex("account__id")));
		assertEquals(value < 0 ? 1 : 0, opening.getInt(opening.getColumnIndex("cost")));
	}

	/**
	 * is_deb_conta is expected set, as the one test calling this ticks it.
	 */
	private void assertCard(long card, int color, String closing, String due, double limit, String payDay, long debit) {
		Cursor stored = accounts.fetch(card);
		assertEquals(1, stored.getInt(stored.getColumnIndex("is_card")));
		assertEquals(color, stored.getInt(stored.getColumnIndex("color")));
		assertEquals(closing, stored.getString(stored.getColumnIndex("dt_fat")));
		assertEquals(due, stored.getString(stored.getColumnIndex("dt_fat_venc")));
		assertEquals(limit, stored.getDouble(stored.getColumnIndex("card_limit")), 0.001);
		assertEquals(1, stored.getInt(stored.getColumnIndex("is_deb_conta")));
		assertEquals(payDay, stored.getString(stored.getColumnIndex("dt_fat_pg")));
		assertEquals(debit, stored.getLong(stored.getColumnIndex("db_conta_from")));
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/**
	 * getChildAt counts only rows laid out on screen, which the h1200dp height set on the class
	 * leaves room for.
	 */
	private static void assertRow(Activity screen, int row, String name, String current, String projected) {
		android.view.View view = list(screen).getChildAt(row);
		assertEquals(name, AppHost.text(view, R.id.name));
		assertEquals(current, AppHost.text(view, R.id.total_atual));
		assertEquals(projected, AppHost.text(view, R.id.total_projetado));
	}

	/**
	 * Positions are entries of the action bar's navigation list; choosing one reloads the accounts
	 * for that period.
	 */
	private static void period(AccountActivity screen, int position) {
		screen.getSupportActionBar().setSelectedNavigationItem(position);
		AppHost.settle();
	}

	/** Taps the row's menu button, then the item; returns the screen the item asked for, if any. */
	private static Intent rowMenu(AccountActivity screen, int row, int item) {
		list(screen).getChildAt(row).findViewById(R.id.quick_action).performClick();
		// The popup is not driven; its item goes straight to the activity's listener as a fake
		// menu item.
		screen.onMenuItemClick(new RoboMenuItem(item));
		AppHost.settle();
		return AppHost.nextIntent();
	}

	/** Picks a colour in ChooseColorActivity, opened from the form's colour button. */
	private static void chooseColor(Activity form, int color) {
		form.findViewById(R.id.choose_color).performClick();
		Intent sent = AppHost.nextIntent();
		Activity chooser = AppHost.start(sent);
		((ColorPicker) chooser.findViewById(R.id.picker)).setColor(color);
		chooser.findViewById(R.id.button_positive).performClick();
		// The form gets the colour only through the chooser's result, handed back here.
		back(form, sent, chooser);
	}

	/** Returns from a screen opened for a result as Android does: caller paused, result given, caller resumed. */
	private static void back(Activity caller, Intent sent, Activity finished) {
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		android.callActivityOnPause(caller);
		// Code and data are whatever the finished screen set with setResult.
		shadowOf(caller).receiveResult(sent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		android.callActivityOnResume(caller);
		AppHost.settle();
	}
}
