package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.AccountActivity;
import com.belnovan.android.activity.FaturaListActivity;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.DialogPayFat;
import com.belnovan.android.util.DateGMT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import incomeincloud.android.activity.R;

/** Jobs 39 and 40: a card's bills (FaturaListActivity) and paying them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CardBillsTest {

	/** Robolectric's spinner calls its listener inside setSelection; Android selects in the next layout pass. */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	private AccountDao accounts;
	private TransactionDao transactions;
	private FaturaDao bills;
	private long bank, cash, card, openBill, lastBill;
	private final Calendar today = Calendar.getInstance();
	private final Calendar monthAgo = Calendar.getInstance();

	@Before
	public void setUp() throws Exception {
		System.setProperty(REAL_SPINNER, "true");
		AppHost.install(new UnpaidBillingService());
		accounts = new AccountDao(AppHost.app());
		accounts.open();
		transactions = new TransactionDao(AppHost.app());
		transactions.setmDb(accounts.getmDb());
		bills = new FaturaDao(AppHost.app());
		bills.setConnDb(accounts.getmDb());
		bank = accounts.create("Bank", "-16776961");
		cash = accounts.create("Cash", "-16711936");
		// Closes on the 20th, due on the 28th (every month has one), paid from Bank on the 27th.
		card = accounts.createCard("Visa", "-65536", "20", 1, "27", "28", 1000, bank);
		monthAgo.add(Calendar.MONTH, -1);
		openBill = purchase("Shoes", 120, today);
		lastBill = purchase("Hotel", 300, monthAgo);
	}

	@After
	public void tearDown() {
		System.clearProperty(REAL_SPINNER);
	}

	@Test
	public void cardBillsListTheirTransactionsTotalLimitAndDueDate() throws Exception {
		FaturaListActivity screen = openBillFromAccounts();
		assertEquals(2, screen.getSupportActionBar().getNavigationItemCount());
		assertTrue(AppHost.screen(screen).contains(DateGMT.dateDisplay(due(today), "MMMM / yyyy")));
		assertBill(screen, "Shoes", "-$120.00", due(today));

		screen.getSupportActionBar().setSelectedNavigationItem(1);
		AppHost.settle();
		assertBill(screen, "Hotel", "-$300.00", due(monthAgo));
	}

	@Test
	public void billIsPaidByDebitFromItsLinkedAccount() throws Exception {
		FaturaListActivity screen = openBillFromAccounts();
		screen.findViewById(R.id.action_pay).performClick();
		AppHost.yes(); // Debit from account
		Calendar payDay = due(today);
		payDay.set(Calendar.DAY_OF_MONTH, 27);
		assertPaid(openBill, bank, 120, payDay);
	}

	@Test
	public void billIsPaidThroughThePayDialogFromAnotherAccountOnADateWithAValue() throws Exception {
		FaturaListActivity screen = openBillFromAccounts();
		screen.getSupportActionBar().setSelectedNavigationItem(1);
		AppHost.settle();
		Dialog pay = payDialog(screen);
		((Spinner) pay.findViewById(R.id.spinner_account)).setSelection(1); // Bank, Cash, Visa
		pay.findViewById(R.id.pickDate).performClick();
		AppHost.settle();
		Calendar payDay = (Calendar) today.clone();
		payDay.set(Calendar.DAY_OF_MONTH, 5);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(payDay.get(Calendar.YEAR), payDay.get(Calendar.MONTH), 5);
		AppHost.press(date, DialogInterface.BUTTON_POSITIVE);
		((EditText) pay.findViewById(R.id.pay_value)).setText("300");
		pay.findViewById(R.id.action_pay).performClick();
		AppHost.settle();
		assertPaid(lastBill, cash, 300, payDay);
	}

	/** A value that cannot be read keeps the dialog open; with the box ticked the whole bill is paid, not the typed value. */
	@Test
	public void payDialogRefusesAnUnreadableValueAndItsBoxPaysTheWholeBill() throws Exception {
		Dialog pay = payDialog(openBillFromAccounts());
		pay.findViewById(R.id.action_pay).performClick(); // no value typed
		AppHost.settle();
		assertEquals("Enter a value", ShadowToast.getTextOfLatestToast());
		assertTrue(pay.isShowing());
		((EditText) pay.findViewById(R.id.pay_value)).setText("50");
		pay.findViewById(R.id.label_pay_value).performClick();
		pay.findViewById(R.id.action_pay).performClick();
		AppHost.settle();
		assertPaid(openBill, bank, 120, due(today));
	}

	/** A bill is found by its due month: June's range ends on the 30th, not on July's first day. */
	@Test
	public void billDueOnTheFirstIsNotTakenForTheThirtyDayMonthBefore() {
		long july = bills.getFatId(card, new GregorianCalendar(2031, Calendar.JULY, 1));
		assertNotEquals(july, bills.getFatId(card, new GregorianCalendar(2031, Calendar.JUNE, 1)));
	}

	/**
	 * Closing on the 30th, due on the 5th: a purchase on 31 January closes in February and is due on 5 March.
	 * Closing on the 20th, due on the 30th: a purchase on 25 January is due on February's last day.
	 */
	@Test
	public void purchaseAfterClosingIsDueAfterNextMonthsClosingEvenInFebruary() throws Exception {
		long amex = accounts.createCard("Amex", "-65536", "30", 0, "", "5", 1000, 0);
		Calendar due = bills.calcFatFechamento(amex, new GregorianCalendar(2031, Calendar.JANUARY, 31).getTimeInMillis());
		assertEquals(Calendar.MARCH, due.get(Calendar.MONTH));
		long late = accounts.createCard("Late", "-65536", "20", 0, "", "30", 1000, 0);
		due = bills.calcFatFechamento(late, new GregorianCalendar(2031, Calendar.JANUARY, 25).getTimeInMillis());
		assertEquals(new GregorianCalendar(2031, Calendar.FEBRUARY, 28).getTimeInMillis(), due.getTimeInMillis());
	}

	/** Records a card purchase and links it to its bill, as a card expense is saved. */
	private long purchase(String desc, double value, Calendar date) throws Exception {
		long id = transactions.create(desc, "1", date.getTimeInMillis(), 1, value, "" + card, 0, date.getTimeInMillis(), null, 0);
		long bill = bills.getFatId(card, bills.calcFatFechamento(card, date.getTimeInMillis()));
		transactions.updateFat(id, bill);
		return bill;
	}

	/** The due date of the bill a purchase on that day goes to: the 28th, a month on after the 20th. */
	private static Calendar due(Calendar purchase) {
		Calendar due = (Calendar) purchase.clone();
		if (due.get(Calendar.DAY_OF_MONTH) > 20) {
			due.add(Calendar.MONTH, 1);
		}
		due.set(Calendar.DAY_OF_MONTH, 28);
		return due;
	}

	/** Taps the open bill button of the card's row on the accounts screen. */
	private static FaturaListActivity openBillFromAccounts() throws InterruptedException {
		AccountActivity accounts = AppHost.start(new Intent(AppHost.app(), AccountActivity.class));
		ListView list = (ListView) accounts.findViewById(android.R.id.list);
		list.getChildAt(2).findViewById(R.id.btn_aberta).performClick(); // Bank, Cash, Visa
		final FaturaListActivity screen = AppHost.start(AppHost.nextIntent());
		AppHost.await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return screen.findViewById(R.id.action_pay) != null;
			}
		});
		return screen;
	}

	/** The bill's pay button, then Pay in cash: the pay dialog, once its accounts are loaded. */
	private static Dialog payDialog(FaturaListActivity screen) throws InterruptedException {
		screen.findViewById(R.id.action_pay).performClick();
		AppHost.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // Pay in cash
		final Dialog pay = ((DialogPayFat) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		AppHost.await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return ((Spinner) pay.findViewById(R.id.spinner_account)).getAdapter() != null;
			}
		});
		return pay;
	}

	private static void assertBill(FaturaListActivity screen, String purchase, String total, Calendar due) {
		ViewGroup rows = (ViewGroup) screen.findViewById(android.R.id.list);
		assertEquals(1, rows.getChildCount());
		assertEquals(purchase, AppHost.text(rows.getChildAt(0), R.id.desc));
		assertEquals(total, AppHost.text(screen, R.id.total_aberto));
		assertEquals("$1,000.00", AppHost.text(screen, R.id.card_limit));
		assertEquals("Due " + DateGMT.dateDisplay(due), AppHost.text(screen, R.id.fat_venc));
	}

	/** The payment left the account on that day, came into the bill, confirmed its rows and marked it paid. */
	private void assertPaid(long bill, long from, double value, Calendar day) {
		Cursor out = transactions.fetchAll("is_fat_pay = 1 AND transactions.account__id = " + from);
		assertEquals(1, out.getCount());
		out.moveToFirst();
		assertEquals(1, out.getInt(out.getColumnIndex("cost")));
		assertEquals(value, out.getDouble(out.getColumnIndex("value")), 0.001);
		Calendar paid = Calendar.getInstance();
		paid.setTimeInMillis(out.getLong(out.getColumnIndex("date")));
		assertEquals(DateGMT.dateDisplay(day), DateGMT.dateDisplay(paid));
		Cursor in = transactions.fetchAll("is_fat_pay = 1 AND cost = 0 AND fat__id = " + bill);
		assertEquals(1, in.getCount());
		in.moveToFirst();
		assertEquals(value, in.getDouble(in.getColumnIndex("value")), 0.001);
		assertEquals(card, in.getLong(in.getColumnIndex("account__id")));
		assertEquals(0, transactions.fetchAll("confirm = 0 AND fat__id = " + bill).getCount());
		Cursor paidBill = bills.fetch(bill);
		paidBill.moveToFirst();
		assertTrue(paidBill.getLong(paidBill.getColumnIndex("dt_pagamento")) > 0);
	}
}
