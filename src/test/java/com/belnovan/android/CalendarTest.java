/*
 * Seeds two accounts and a few dated transactions, then drives the year overview screen. It reads
 * each month panel's paid, received, net and accumulated totals, steps back a year and forward
 * again with the year buttons, and narrows the totals to one account through the filter dialog. It
 * then follows a month panel into the transaction list. setUp writes every row before the screen
 * starts, so each expected number traces back to the fixed amounts there.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.CalendarActivity;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.Formater;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Job 33: the year overview, its year buttons, account filter and month drill-down. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/**
	 * Taken from the clock so the seeded rows fall in the year the screen opens on.
	 */
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	@Before
	public void setUp() throws Exception {
		AppHost.install(new UnpaidBillingService());
		AccountDao accounts = new AccountDao(AppHost.app());
		accounts.open();
		// Account ids become strings because the transaction create calls below take the account
		// that way.
		String bank = "" + accounts.create("Bank", "-16711936");
		String savings = "" + accounts.create("Savings", "-16776961");
		accounts.close();
		TransactionDao dao = new TransactionDao(AppHost.app());
		dao.open();
		// March this year: income 1000 against Rent 300 and Insurance 200, so paid 500, received
		// 1000, net 500.
		dao.create("Salary", null, day(year, Calendar.MARCH, 10), 0, 1000.0, bank, 1, 0, null, 0);
		dao.create("Rent", null, day(year, Calendar.MARCH, 10), 1, 300.0, bank, 1, 0, null, 0);
		dao.create("Insurance", null, day(year, Calendar.MARCH, 20), 1, 200.0, savings, 0, 0, null, 0);
		// Last year's Bonus is what makes this year's accumulated column start at 400, as the
		// January check shows.
		dao.create("Bonus", null, day(year - 1, Calendar.JUNE, 10), 0, 400.0, bank, 1, 0, null, 0);
		LoteDao lotes = new LoteDao(AppHost.app());
		// The lote shares the transaction dao's connection; its id ties the two transfer legs
		// below together.
		lotes.setmDb(dao.getmDb());
		long lote = lotes.create(0L);
		dao.create("To: Savings", null, day(year, Calendar.MARCH, 15), 1, 50.0, bank, 1, 0, lote, 1, 0);
		dao.create("From: Bank", null, day(year, Calendar.MARCH, 15), 0, 50.0, savings, 1, 0, lote, 1, 0);
		dao.close();
	}

	@Test
	public void yearOverviewWithYearButtonsFilterAndMonthList() {
		CalendarActivity screen = AppHost.start(new Intent(AppHost.app(), CalendarActivity.class));
		assertEquals("" + year, AppHost.text(screen, R.id.year));
		// transfers are left out while every account counts
		assertMonth(screen, Calendar.MARCH, 500, 1000, 500, 900);
		assertMonth(screen, Calendar.JANUARY, 0, 0, 0, 400);

		screen.findViewById(R.id.prev).performClick();
		assertEquals("" + (year - 1), AppHost.text(screen, R.id.year));
		// Last year holds only the 400 Bonus in June, so its March is empty.
		assertMonth(screen, Calendar.JUNE, 0, 400, 400, 400);
		assertMonth(screen, Calendar.MARCH, 0, 0, 0, 0);
		screen.findViewById(R.id.next).performClick();
		assertEquals("" + year, AppHost.text(screen, R.id.year));

		shadowOf(screen).clickMenuItem(R.id.filter);
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(accounts).clickOnItem(0); // Bank: its transfer leg now counts
		accounts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// With only Bank counted, Savings' 200 Insurance drops out and Bank's 50 transfer leg
		// joins Rent: paid 350, net 650, accumulated 400 + 650 = 1050.
		assertMonth(screen, Calendar.MARCH, 350, 1000, 650, 1050);

		month(screen, Calendar.MARCH).findViewById(R.id.goTo_january).performClick();
		Intent next = AppHost.nextIntent();
		assertEquals(7, next.getIntExtra("filter_selected", 0));
		// The month link passes the first of March at midnight, the same value day() builds.
		assertEquals(day(year, Calendar.MARCH, 1), next.getLongExtra("date", 0));
		TransactionActivity list = AppHost.start(next);
		assertEquals(5, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	private static long day(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the result is local midnight and matches the date the
		// screen passes on.
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	private static View month(CalendarActivity screen, int month) {
		// Panels sit in month order, so a Calendar month constant (JANUARY = 0) is the child
		// index.
		return ((ViewGroup) screen.findViewById(R.id.months)).getChildAt(month);
	}

	/** A month's panel: paid (shown negated, nothing paid as $0.00), received, net and accumulated. */
	private static void assertMonth(CalendarActivity screen, int month, double paid, double received, double net,
			double accumulated) {
		View panel = month(screen, month);
		// Subtracting from 0 turns a zero into +0.0, where -paid would give -0.0.
		assertEquals(Formater.currency(0 - paid), AppHost.text(panel, R.id.expense_january));
		assertEquals(Formater.currency(received), AppHost.text(panel, R.id.income_january));
		assertEquals(Formater.currency(net), AppHost.text(panel, R.id.total_january));
		assertEquals(Formater.currency(accumulated), AppHost.text(panel, R.id.acumulado_january));
	}
}
