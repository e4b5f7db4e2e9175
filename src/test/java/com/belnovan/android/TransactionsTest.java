/*
 * Drives the transaction screens through Robolectric and checks both what they show and what they
 * write to the transactions table. Each test seeds accounts and rows through Seed, or through the
 * DAOs in series and transfer, and opens a screen with an intent built as the app builds it. It
 * then acts on views, menus and dialogs and calls AppHost.settle before reading any result. Stored
 * rows are read back by rows, as raw SQL on the database of the TransactionDao opened in setUp.
 * Shown rows come from the list adapter and sums from the total text views, and every date is
 * built from the one instant now.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.TabTransaction;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.activity.TransactionEditActivity;
import com.belnovan.android.activity.TransactionParcelas;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.FilterDialog;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Jobs 22 to 28: the transaction list, search, new entries, installments, edit and mark paid. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

	/**
	 * Read once per instance, and JUnit makes a new instance for each test, so every date a test
	 * seeds or checks through monthsFromNow starts from the same instant.
	 */
	private final long now = System.currentTimeMillis();
	private AccountDao accounts;
	private TransactionDao transactions;

	@Before
	public void setUp() {
		// The billing service is installed before any DAO opens; accounts is only needed later for
		// createCard, while transactions also lends its database to rows, series and transfer.
		AppHost.install(new UnpaidBillingService());
		accounts = new AccountDao(AppHost.app());
		accounts.open();
		transactions = new TransactionDao(AppHost.app());
		transactions.open();
	}

	@Test
	public void listByPeriodFilterAndSortWithTotals() throws Exception {
		// By the totals below, the Seed.tx arguments read as account, description, category, date,
		// expense flag, value and paid flag; Lunch sits on Wallet, so the Bank list never shows
		// it.
		long bank = Seed.account("Bank");
		long wallet = Seed.account("Wallet");
		Seed.tx(bank, "Salary", "Salary", now, false, 500, true);
		Seed.tx(bank, "Rent", "Housing", now, true, 200, false);
		// Old bill lies one month back, so only the All period can show it.
		Seed.tx(bank, "Old bill", "Bills", monthsFromNow(-1), true, 50, true);
		Seed.tx(wallet, "Lunch", "Food", now, true, 30, true);
		TransactionActivity list = AppHost.start(transactionList(bank));

		list.getSupportActionBar().setSelectedNavigationItem(2); // This month
		AppHost.settle();
		assertEquals(Arrays.asList("Rent", "Salary"), shown(list));
		// This month on Bank: received 500 (Salary), to receive 0, paid 0, to pay 200 (Rent),
		// projected 500 - 200 = 300.
		assertEquals("$500.00 $0.00 $0.00 $200.00 $300.00", totals(list));
		shadowOf(list).clickMenuItem(R.id.preferences); // back from the settings, the list keeps this month
		// The intent the preferences item started is answered with RESULT_OK, as when that screen
		// returns.
		shadowOf(list).receiveResult(AppHost.nextIntent(), Activity.RESULT_OK, null);
		AppHost.settle();
		assertEquals(Arrays.asList("Rent", "Salary"), shown(list));

		shadowOf(list).clickMenuItem(R.id.filter);
		FilterDialog filter = (FilterDialog) ShadowDialog.getLatestDialog();
		// The checkbox is ticked and mFilter applies it; from here Rent drops out, to pay shows
		// None and projected is 500 - 0 = 500.
		filter.findViewById(R.id.filter_nao_pagos).performClick();
		filter.mFilter.performClick();
		AppHost.settle();
		assertEquals(Arrays.asList("Salary"), shown(list));
		assertEquals("$500.00 $0.00 $0.00 None $500.00", totals(list));

		// The filter stays on across the period change, so All brings back Old bill but not Rent,
		// and the default order puts the current Salary first.
		list.getSupportActionBar().setSelectedNavigationItem(1); // All
		AppHost.settle();
		assertEquals(Arrays.asList("Salary", "Old bill"), shown(list));
		// Ascending puts the older Old bill first; its paid 50 now counts, so projected is 500 -
		// 50 = 450.
		shadowOf(list).clickMenuItem(R.id.action_sort_asc);
		AppHost.settle();
		assertEquals(Arrays.asList("Old bill", "Salary"), shown(list));
		assertEquals("$500.00 $0.00 $50.00 None $450.00", totals(list));
	}

	@Test
	public void searchListsMatchingDescriptionsAndCategories() throws Exception {
		long bank = Seed.account("Bank");
		Seed.tx(bank, "Rent", "Housing", now, true, 200, false);
		Seed.tx(bank, "Mouse pad", "Other", now, true, 15, false);
		Seed.tx(bank, "Lunch", "Food", now, true, 30, false);
		// The controller is kept so newIntent can hand the search intent to the running list; a
		// null account lists all three rows.
		ActivityController<TransactionActivity> screen = Robolectric.buildActivity(TransactionActivity.class,
				transactionList(null)).setup();
		AppHost.settle();
		assertEquals(3, shown(screen.get()).size());

		// The query ous matches the description Mouse pad and the category Housing of Rent, but
		// neither Lunch nor Food.
		screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ous"));
		AppHost.settle();
		// The order of the matches is not part of the check, so the names are sorted before
		// comparing.
		assertEquals(Arrays.asList("Mouse pad", "Rent"), sorted(shown(screen.get())));
		// Both matches are unpaid expenses: 200 + 15 = 215.
		assertEquals("$215.00", AppHost.text(screen.get(), R.id.total_nao_pago));
	}

	@Test
	public void recordIncomeAndExpenseRefusingZeroAndLinkCardPurchaseToItsBill() throws Exception {
		long bank = Seed.account("Bank");
		TransactionActivity list = AppHost.start(transactionList(bank));

		TabTransaction income = newEntry(list, AlertDialog.BUTTON_POSITIVE);
		type(income, "120", "Bonus");
		// A saved entry ends with RESULT_OK for the list that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(income).getResultCode());

		TabTransaction expense = newEntry(list, AlertDialog.BUTTON_NEGATIVE);
		// A value of 0 gives the toast and keeps the screen open, so the same screen takes the
		// next try.
		type(expense, "0", "Nothing");
		assertEquals("Enter a value", ShadowToast.getTextOfLatestToast());
		assertFalse(expense.isFinishing());
		type(expense, "45.5", "Taxi");
		// Only two rows exist, so the zero entry was never stored; cost is 0 for the income and 1
		// for the expense, both on Bank.
		assertEquals("Bonus 0 120.0 " + bank + "|Taxi 1 45.5 " + bank,
				rows("desc || ' ' || cost || ' ' || value || ' ' || account__id", "1"));

		long card = accounts.createCard("Visa", "-256", "25", 0, "30", "5", 1000, 0);
		// Both purchases go to the same card on the same date, so they must land on one bill.
		cardPurchaseOnThe10th(card, "80", "Shoes");
		cardPurchaseOnThe10th(card, "20", "Socks");

		// Equal fat__id text means both rows point at the same bill.
		assertEquals(rows("fat__id", "desc = ?", "Shoes"), rows("fat__id", "desc = ?", "Socks"));
		long bill = Long.parseLong(rows("fat__id", "desc = ?", "Shoes"));
		Cursor fatura = new FaturaDao(AppHost.app()).fetch(bill);
		// The bill row must exist and belong to this card.
		assertTrue(fatura.moveToFirst());
		assertEquals(card, fatura.getLong(fatura.getColumnIndexOrThrow("id_card")));
		// The expected due date is the 5th of next month; MONTH is zero-based on both sides, so
		// the text compare holds, and the day is pinned to 1 before the month step, so a run on 31
		// January expects 5 February.
		Calendar due = Calendar.getInstance(), nextMonth = Calendar.getInstance();
		due.setTimeInMillis(fatura.getLong(fatura.getColumnIndexOrThrow("dt_vencimento")));
		nextMonth.set(Calendar.DAY_OF_MONTH, 1);
		nextMonth.add(Calendar.MONTH, 1);
		assertEquals(nextMonth.get(Calendar.YEAR) + "-" + nextMonth.get(Calendar.MONTH) + "-5",
				due.get(Calendar.YEAR) + "-" + due.get(Calendar.MONTH) + "-" + due.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void monthlyInstallmentsShareOneLoteAndOpenTheSeries() throws Exception {
		long bank = Seed.account("Bank");
		TransactionActivity list = AppHost.start(transactionList(bank));
		TabTransaction entry = newEntry(list, AlertDialog.BUTTON_NEGATIVE);
		((Spinner) entry.findViewById(R.id.repeats)).setSelection(1); // Monthly
		AppHost.settle();
		((EditText) entry.findViewById(R.id.qtd_parcelas)).setText("3");
		type(entry, "100", "TV");

		// One row per installment, each description numbered as (i / 3).
		assertEquals("TV\n(1 / 3)|TV\n(2 / 3)|TV\n(3 / 3)", rows("desc", "1"));
		// Dates come back in _id order, and each must fall one calendar month after the one before
		// it.
		String[] dates = rows("date", "1").split("\\|");
		for (int i = 1; i < dates.length; i++) {
			assertEquals(1, month(Long.parseLong(dates[i])) - month(Long.parseLong(dates[i - 1])));
		}
		// The list's request for the entry screen is answered with the entry's own result intent,
		// after which the list opens the series screen.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(entry).getResultIntent());
		Intent series = AppHost.nextIntent();
		assertEquals(TransactionParcelas.class.getName(), series.getComponent().getClassName());
		// DISTINCT gives a single lote__id only if all three rows share it, and it must be the one
		// passed to the series screen.
		assertEquals(String.valueOf(series.getLongExtra("lote__id", 0)), rows("DISTINCT lote__id", "1"));
	}

	@Test
	public void seriesScreenListsItsRowsWithTotalsAndAddsToTheSeries() throws Exception {
		long bank = Seed.account("Bank");
		// Three expense rows of 100, only the first paid.
		long lote = series(bank, 100, 3);
		TransactionParcelas screen = AppHost.start(new Intent(AppHost.app(), TransactionParcelas.class)
				.putExtra("lote__id", lote).putExtra("account__id", bank));
		assertEquals(3, shown(screen).size());
		// Projected counts all three rows, -300; confirmed counts only the paid first one, -100.
		assertEquals("-$300.00 -$100.00", AppHost.text(screen, R.id.total_projetado) + " " + AppHost.text(screen, R.id.total_confirm));

		shadowOf(screen).clickMenuItem(R.id.add);
		// The first prompt keeps the new entry in this series and the second picks expense; the
		// entry intent is then started by hand and its result fed back to the series screen.
		AppHost.yes(); // same series
		AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE); // expense
		Intent add = AppHost.nextIntent();
		TabTransaction entry = AppHost.start(add);
		type(entry, "40", "TV stand");
		shadowOf(screen).receiveResult(add, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
		AppHost.settle();
		// The new row carries the series lote__id, and projected grows to -300 - 40 = -340.
		assertEquals("TV stand", rows("desc", "lote__id = ? AND value = ?", "" + lote, "40"));
		assertEquals(4, shown(screen).size());
		assertEquals("-$340.00", AppHost.text(screen, R.id.total_projetado));
	}

	@Test
	public void editReplicatesToUnconfirmedInstallmentsAndToTheTransferLeg() throws Exception {
		long bank = Seed.account("Bank");
		long lote = series(bank, 100, 3);
		// The second installment is found by its (2 / 3) suffix.
		long second = Long.parseLong(rows("_id", "lote__id = ? AND desc LIKE ?", "" + lote, "%(2 / 3)"));
		TransactionEditActivity edit = AppHost.start(editIntent(second, bank));
		((EditText) edit.findViewById(R.id.value)).setText("150");
		Spinner categories = (Spinner) edit.findViewById(R.id.spinner_group);
		// The spinner is searched by the item id of the Food group, so the check does not hang on
		// spinner positions.
		for (int i = 0; i < categories.getCount(); i++) {
			if (categories.getItemIdAtPosition(i) == Seed.group("Food")) {
				categories.setSelection(i);
			}
		}
		((CheckBox) edit.findViewById(R.id.replic_value)).setChecked(true);
		((CheckBox) edit.findViewById(R.id.replic_category)).setChecked(true);
		// With both replicate boxes ticked, the third row takes the new value and category too,
		// while the first, paid row keeps 100 and Leisure.
		edit.findViewById(R.id.button_positive).performClick();
		AppHost.settle();
		assertEquals("100.0 " + Seed.group("Leisure") + "|150.0 " + Seed.group("Food") + "|150.0 " + Seed.group("Food"),
				rows("value || ' ' || group__id", "lote__id = ?", "" + lote));

		long wallet = Seed.account("Wallet");
		long transfer = transfer(bank, wallet, 60);
		// The outgoing leg is the one with cost 1.
		long out = Long.parseLong(rows("_id", "lote__id = ? AND cost = ?", "" + transfer, "1"));
		edit = AppHost.start(editIntent(out, bank));
		((EditText) edit.findViewById(R.id.value)).setText("75");
		edit.findViewById(R.id.button_positive).performClick();
		AppHost.settle();
		// Editing only that leg to 75 also moves the incoming leg (cost 0) of the same lote to 75,
		// though no replicate box was ticked.
		assertEquals("1 75.0|0 75.0", rows("cost || ' ' || value", "lote__id = ?", "" + transfer));
	}

	/**
	 * The tall h1000dp screen lets the list lay out both rows as child views, which getChildAt
	 * reads.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void markPaidFromTheRowCheckboxAndReceivedFromTheOverflowItem() throws Exception {
		long bank = Seed.account("Bank");
		Seed.tx(bank, "Salary", "Salary", now, false, 500, false);
		Seed.tx(bank, "Rent", "Housing", now, true, 200, false);
		TransactionActivity list = AppHost.start(transactionList(bank));
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// Rent is the top row, so child 0 is Rent and child 1 is Salary.
		assertEquals("Rent", AppHost.text(view.getChildAt(0), R.id.desc));

		view.getChildAt(0).findViewById(R.id.confirm).performClick();
		AppHost.settle();
		// The row's checkbox stores confirm 1 for Rent at once, and paid becomes 200.
		assertEquals("Salary 0|Rent 1", rows("desc || ' ' || confirm", "1"));
		assertEquals("$200.00", AppHost.text(list, R.id.total_pago));

		// Salary's overflow button opens a popup whose Confirm item marks it received.
		view.getChildAt(1).findViewById(R.id.quick_action).performClick();
		AppHost.settle();
		popupItem(list, "Confirm");
		AppHost.settle();
		assertEquals("Salary 1|Rent 1", rows("desc || ' ' || confirm", "1"));
		// Received 500, to receive 0, paid 200, to pay 0, projected 500 - 200 = 300.
		assertEquals("$500.00 $0.00 $200.00 $0.00 $300.00", totals(list));
	}

	// --- helpers ---

	/** The list's add menu, then Income (positive) or Expense (negative): the entry screen it opens. */
	private static TabTransaction newEntry(TransactionActivity list, int button) {
		// The add menu shows the type dialog; the button press makes the list record the entry
		// intent, which is started here by hand.
		shadowOf(list).clickMenuItem(R.id.add);
		AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), button);
		return AppHost.start(AppHost.nextIntent());
	}

	/** A purchase on the card's entry screen (as AccountActivity opens it), dated the 10th of this month. */
	private static void cardPurchaseOnThe10th(long card, String value, String desc) {
		// cost 1 marks the entry as an expense, as on the expense rows above.
		TabTransaction purchase = AppHost.start(new Intent(AppHost.app(), TabTransaction.class)
				.putExtra("account__id", card).putExtra("cost", 1));
		purchase.findViewById(R.id.pickDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		// The picker keeps the current year and month but sets day 10, and its OK button applies
		// the date before type saves.
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 10);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		type(purchase, value, desc);
	}

	/** Types the value and description into the entry screen and saves. */
	private static void type(Activity entry, String value, String desc) {
		((EditText) entry.findViewById(R.id.value)).setText(value);
		((EditText) entry.findViewById(R.id.desc)).setText(desc);
		entry.findViewById(R.id.button_positive).performClick();
		AppHost.settle();
	}

	/** One column expression of the matching transactions, by id, joined with '|'. */
	private String rows(String column, String where, String... args) {
		// column and where go into the SQL as given, while args are bound to the ? marks; ordering
		// by _id keeps the joined text stable, and no match yields the empty string.
		Cursor c = transactions.getmDb().rawQuery("SELECT " + column + " FROM transactions WHERE " + where
				+ " ORDER BY _id", args);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(out.length() > 0 ? "|" : "").append(c.getString(0));
		}
		c.close();
		return out.toString();
	}

	/** The list as AccountActivity opens it for one account (null: all transactions). */
	private static Intent transactionList(Long account) {
		// A boxed Long lets the search test put null as the account.
		return new Intent(AppHost.app(), TransactionActivity.class).putExtra("account__id", account)
				.putExtra("filter_selected", 0).putExtra("date", 0L).putExtra("date_end", 0L)
				.putExtra("is_card", false);
	}

	/** An expense series as TabTransaction saves it: one lote, a row a month, the first one paid. */
	private long series(long account, double value, int count) throws Exception {
		LoteDao lotes = new LoteDao(AppHost.app());
		// The LoteDao shares the database of the transactions DAO, so the lote and its rows go
		// through one connection.
		lotes.setmDb(transactions.getmDb());
		long lote = lotes.create(now);
		for (int i = 1; i <= count; i++) {
			// Row i is dated i - 1 months from now, and only row 1 gets 1 in the paid position.
			transactions.create("TV\n(" + i + " / " + count + ")", String.valueOf(Seed.group("Leisure")),
					monthsFromNow(i - 1), 1, value, String.valueOf(account), i == 1 ? 1 : 0, now, lote, 0);
		}
		return lote;
	}

	/** A transfer as TransferActivity saves it: one lote, an expense leg and an income leg. */
	private long transfer(long from, long to, double value) throws Exception {
		LoteDao lotes = new LoteDao(AppHost.app());
		lotes.setmDb(transactions.getmDb());
		long lote = lotes.create(now);
		// Both legs share the lote; cost 1 marks the outgoing leg on from, cost 0 the incoming leg
		// on to.
		transactions.create("To: Wallet", null, now, 1, value, String.valueOf(from), 1, now, lote, 1, 0);
		transactions.create("From: Bank", null, now, 0, value, String.valueOf(to), 1, now, lote, 1, 0);
		return lote;
	}

	/** The edit screen as a list row's Edit item opens it. */
	private static Intent editIntent(long id, long account) {
		return new Intent(AppHost.app(), TransactionEditActivity.class).putExtra("_id", id).putExtra("account__id", account);
	}

	/** Clicks the item with this title in the row's open overflow popup. */
	private static void popupItem(Activity screen, String title) {
		// The popup sits in a window of its own, so every view the window manager holds is
		// searched for a ListView, not the activity's layout.
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
			ListView menu = AppHost.find(window, ListView.class);
			for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
				if (AppHost.find(menu.getChildAt(i), TextView.class).getText().toString().equals(title)) {
					menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
					return;
				}
			}
		}
		// No item with that title among the windows fails the test.
		throw new AssertionError("no popup item " + title);
	}

	private long monthsFromNow(int months) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		// Calendar.add rolls the year as needed: -1 from January gives December of the year
		// before.
		c.add(Calendar.MONTH, months);
		return c.getTimeInMillis();
	}

	/** The descriptions the list's rows show, top to bottom. */
	private static List<String> shown(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// getView is asked for each adapter position, so rows off screen count too, unlike child
		// views.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(AppHost.text(row, R.id.desc));
		}
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		// Sorts in place and returns the same list.
		java.util.Collections.sort(rows);
		return rows;
	}

	/** Received, to receive, paid, to pay, projected. */
	private static String totals(Activity screen) {
		return AppHost.text(screen, R.id.total_recebido) + " " + AppHost.text(screen, R.id.total_nao_recebido) + " "
				+ AppHost.text(screen, R.id.total_pago) + " " + AppHost.text(screen, R.id.total_nao_pago) + " "
				+ AppHost.text(screen, R.id.total_projetado);
	}

	private static int month(long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		// Months as one number, so consecutive months differ by 1 across a year end too: December
		// 2023 is 2023*12+11 and January 2024 is 2024*12+0.
		return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
	}
}
