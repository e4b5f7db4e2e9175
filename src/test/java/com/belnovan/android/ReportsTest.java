/*
 * Tests the category and monthly reports reached from the drawer's reports dialog. A wallet and a
 * bank account are seeded before each test, and each test adds its own transactions.
 * fromReportsDialog taps the drawer entry and one of the dialog's buttons, returning the queued
 * intent that AppHost.start turns into the report screen. Rows are read as joined text so a whole
 * list is compared in one assertion.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.ReportCategoryActivity;
import com.belnovan.android.activity.ReportMonthlyActivity;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.domain.ReportDomain;
import com.belnovan.android.util.Formater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Jobs 43 and 44: the drawer's reports (DialogReports, ReportCategoryActivity, ReportMonthlyActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Month index read when the test object is built. The Seed.month offsets subtract it to reach
	 * fixed months of this year or last.
	 */
	private final int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
	private long wallet, bank;

	@Before
	public void seed() throws Exception {
		AppHost.install(new UnpaidBillingService());
		wallet = Seed.account("Wallet");
		bank = Seed.account("Bank");
	}

	@Test
	public void reportByCategoryForThePeriodAccountsAndSort() throws Exception {
		Seed.tx(wallet, "lunch", "Food", Seed.midMonth(0), true, 30, true);
		Seed.tx(bank, "snack", "Food", Seed.midMonth(0), true, 10, true);
		Seed.tx(wallet, "bus", "Transport", Seed.midMonth(0), true, 60, true);
		Seed.tx(wallet, "party", "Food", Seed.midMonth(-1), true, 500, true);
		Seed.tx(wallet, "pay", "Salary", Seed.midMonth(0), false, 1000, true);

		MainActivity main = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		ReportCategoryActivity report = AppHost.start(fromReportsDialog(main, R.id.reports_category_cost));
		// Position 3 shows only the 500 party from last month. Position 2 shows this month, where
		// costs are Transport 60 and Food 30 + 10 = 40 out of 100, with Transport first and the
		// salary income left out.
		period(report, 3);
		assertEquals("Food " + Formater.currency(500) + " 100%;", rows(report));
		period(report, 2);
		assertEquals("Transport " + Formater.currency(60) + " 60%;Food " + Formater.currency(40) + " 40%;", rows(report));
		assertEquals(Formater.currency(100), AppHost.text(report, R.id.total));

		shadowOf(report).clickMenuItem(R.id.filter);
		AppHost.settle();
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		// Unchecking the first account drops the bank's 10 snack, so the total is 30 + 60 = 90.
		// Sorted by name, the shares become 30 / 90 = 33.33% and 60 / 90 = 66.67%.
		shadowOf(accounts).clickOnItem(0); // Bank unchecked
		accounts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(Formater.currency(90), AppHost.text(report, R.id.total));
		shadowOf(report).clickMenuItem(R.id.sort_name);
		AppHost.settle();
		assertEquals("Food " + Formater.currency(30) + " 33.33%;Transport " + Formater.currency(60) + " 66.67%;", rows(report));

		ListView list = (ListView) report.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent open = AppHost.nextIntent();
		assertEquals(TransactionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Seed.group("Food"), open.getLongExtra("group__id", 0));
		// The date extra is truncated to whole seconds before comparing, so 1500 ms becomes 1000
		// ms, and only the second must match Seed.month(0, 1).
		assertEquals(Seed.month(0, 1), open.getLongExtra("date", 0) / 1000 * 1000);

		ReportCategoryActivity income = AppHost.start(fromReportsDialog(main, R.id.reports_category_income));
		assertEquals("Salary " + Formater.currency(1000) + " 100%;", rows(income));
	}

	@Test
	public void monthlyReportForAYearAndItsMonths() throws Exception {
		// Offsets turn month constants into fixed dates: JANUARY - thisMonth is January of this
		// year, and JUNE - thisMonth - 12 is June of last year. This year therefore holds 100 + 50
		// = 150, and January's 100 is 66.67% of it.
		Seed.tx(wallet, "rent", "Food", Seed.month(Calendar.JANUARY - thisMonth, 15), true, 100, true);
		Seed.tx(bank, "gas", "Food", Seed.month(Calendar.MARCH - thisMonth, 15), true, 50, true);
		Seed.tx(wallet, "trip", "Food", Seed.month(Calendar.JUNE - thisMonth - 12, 15), true, 70, true);

		MainActivity main = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		ReportMonthlyActivity report = AppHost.start(fromReportsDialog(main, R.id.reports_cost));
		int year = Calendar.getInstance().get(Calendar.YEAR);
		ListView months = (ListView) report.findViewById(android.R.id.list);
		assertEquals("" + year, AppHost.text(report, R.id.year));
		assertEquals(Formater.currency(150), AppHost.text(report, R.id.total_projetado));
		assertEquals(12, months.getAdapter().getCount());
		View january = months.getChildAt(0);
		assertEquals(new SimpleDateFormat("MMMM").format(Seed.month(Calendar.JANUARY - thisMonth, 15)), AppHost.text(january, R.id.name));
		assertEquals(Formater.currency(100) + " 66.67%", AppHost.text(january, R.id.current_value) + " " + AppHost.text(january, R.id.percent));

		// prev shows last year with only June's 70, and next returns to 150. The final prev leaves
		// last year showing for the June tap.
		report.findViewById(R.id.prev).performClick();
		assertEquals("" + (year - 1), AppHost.text(report, R.id.year));
		assertEquals(Formater.currency(70), AppHost.text(report, R.id.total_projetado));
		assertEquals(70, ((ReportDomain) months.getAdapter().getItem(Calendar.JUNE)).getTotal(), 0);
		report.findViewById(R.id.next).performClick();
		assertEquals(Formater.currency(150), AppHost.text(report, R.id.total_projetado));
		report.findViewById(R.id.prev).performClick();

		months.performItemClick(null, Calendar.JUNE, Calendar.JUNE);
		Intent open = AppHost.nextIntent();
		assertEquals(TransactionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Seed.month(Calendar.JUNE - thisMonth - 12, 1), open.getLongExtra("date", 0));
		// June of last year opens from Seed.month(..., 1) to one second before July's
		// Seed.month(..., 1), with cost extra 2.
		assertEquals(Seed.month(Calendar.JULY - thisMonth - 12, 1) - 1000, open.getLongExtra("date_end", 0));
		assertEquals(2, open.getIntExtra("cost", 0));
	}

	/** Opens the drawer's reports entry and taps one of the dialog's buttons. */
	private static Intent fromReportsDialog(MainActivity main, int button) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Position 4 of the drawer is the reports entry, and getChildAt needs that row to be laid
		// out.
		drawer.performItemClick(drawer.getChildAt(4), 4, 4);
		AppHost.settle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG_REPORTS");
		dialog.getDialog().findViewById(button).performClick();
		AppHost.settle();
		return AppHost.nextIntent();
	}

	/** Chooses a period of the action bar's list, as the user does. */
	private static void period(ReportCategoryActivity report, int position) {
		report.getSupportActionBar().setSelectedNavigationItem(position);
		AppHost.settle();
	}

	/** Each shown row as "name total share;". */
	private static String rows(ReportCategoryActivity report) {
		ListView list = (ListView) report.findViewById(android.R.id.list);
		StringBuilder out = new StringBuilder();
		// Only rows laid out as children are read, so a list longer than the screen would be cut
		// short.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append(AppHost.text(row, R.id.name)).append(' ').append(AppHost.text(row, R.id.projected_value)).append(' ')
					.append(AppHost.text(row, R.id.percent)).append(';');
		}
		return out.toString();
	}
}
