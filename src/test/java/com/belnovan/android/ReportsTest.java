package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.ReportCategoryActivity;
import com.belnovan.android.activity.ReportMonthlyActivity;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.adapter.DbAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;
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

	private TransactionDao transactions;
	private String wallet, bank;

	@Before
	public void seed() throws Exception {
		AppHost.install(new UnpaidBillingService());
		AccountDao accounts = open(new AccountDao(AppHost.app()));
		wallet = String.valueOf(accounts.create("Wallet", "0"));
		bank = String.valueOf(accounts.create("Bank", "0"));
		transactions = open(new TransactionDao(AppHost.app()));
	}

	@Test
	public void reportByCategoryForThePeriodAccountsAndSort() throws Exception {
		long food = group("Food");
		expense("lunch", food, 30, wallet, Seed.midMonth(0));
		expense("snack", food, 10, bank, Seed.midMonth(0));
		expense("bus", group("Transport"), 60, wallet, Seed.midMonth(0));
		expense("party", food, 500, wallet, Seed.midMonth(-1));
		transactions.create("pay", "" + group("Salary"), Seed.midMonth(0), 0, 1000, wallet, 1, Seed.midMonth(0), null, 0);

		MainActivity main = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		ReportCategoryActivity report = AppHost.start(fromReportsDialog(main, R.id.reports_category_cost));
		period(report, 3);
		assertEquals("Food " + Formater.currency(500) + " 100%;", rows(report));
		period(report, 2);
		assertEquals("Transport " + Formater.currency(60) + " 60%;Food " + Formater.currency(40) + " 40%;", rows(report));
		assertEquals(Formater.currency(100), ((TextView) report.findViewById(R.id.total)).getText().toString());

		shadowOf(report).clickMenuItem(R.id.filter);
		AppHost.settle();
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(accounts).clickOnItem(0); // Bank unchecked
		accounts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		assertEquals(Formater.currency(90), ((TextView) report.findViewById(R.id.total)).getText().toString());
		shadowOf(report).clickMenuItem(R.id.sort_name);
		AppHost.settle();
		assertEquals("Food " + Formater.currency(30) + " 33.33%;Transport " + Formater.currency(60) + " 66.67%;", rows(report));

		ListView list = (ListView) report.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent open = AppHost.nextIntent();
		assertEquals(TransactionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(food, open.getLongExtra("group__id", 0));
		assertEquals(monthStart(Seed.midMonth(0)), open.getLongExtra("date", 0) / 1000 * 1000);

		ReportCategoryActivity income = AppHost.start(fromReportsDialog(main, R.id.reports_category_income));
		assertEquals("Salary " + Formater.currency(1000) + " 100%;", rows(income));
	}

	@Test
	public void monthlyReportForAYearAndItsMonths() throws Exception {
		long food = group("Food");
		expense("rent", food, 100, wallet, midMonth(Calendar.JANUARY, 0));
		expense("gas", food, 50, bank, midMonth(Calendar.MARCH, 0));
		expense("trip", food, 70, wallet, midMonth(Calendar.JUNE, -1));

		MainActivity main = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		ReportMonthlyActivity report = AppHost.start(fromReportsDialog(main, R.id.reports_cost));
		int year = Calendar.getInstance().get(Calendar.YEAR);
		ListView months = (ListView) report.findViewById(android.R.id.list);
		assertEquals("" + year, ((TextView) report.findViewById(R.id.year)).getText().toString());
		assertEquals(Formater.currency(150), ((TextView) report.findViewById(R.id.total_projetado)).getText().toString());
		assertEquals(12, months.getAdapter().getCount());
		View january = months.getChildAt(0);
		assertEquals(new SimpleDateFormat("MMMM").format(midMonth(Calendar.JANUARY, 0)), AppHost.text(january, R.id.name));
		assertEquals(Formater.currency(100) + " 66.67%", AppHost.text(january, R.id.current_value) + " " + AppHost.text(january, R.id.percent));

		report.findViewById(R.id.prev).performClick();
		assertEquals("" + (year - 1), ((TextView) report.findViewById(R.id.year)).getText().toString());
		assertEquals(Formater.currency(70), ((TextView) report.findViewById(R.id.total_projetado)).getText().toString());
		assertEquals(70, ((ReportDomain) months.getAdapter().getItem(Calendar.JUNE)).getTotal(), 0);
		report.findViewById(R.id.next).performClick();
		assertEquals(Formater.currency(150), ((TextView) report.findViewById(R.id.total_projetado)).getText().toString());
		report.findViewById(R.id.prev).performClick();

		months.performItemClick(null, Calendar.JUNE, Calendar.JUNE);
		Intent open = AppHost.nextIntent();
		assertEquals(TransactionActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(monthStart(midMonth(Calendar.JUNE, -1)), open.getLongExtra("date", 0));
		assertEquals(monthStart(midMonth(Calendar.JULY, -1)) - 1000, open.getLongExtra("date_end", 0));
		assertEquals(2, open.getIntExtra("cost", 0));
	}

	/** Opens the drawer's reports entry and taps one of the dialog's buttons. */
	private static Intent fromReportsDialog(MainActivity main, int button) {
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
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
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append(AppHost.text(row, R.id.name)).append(' ').append(AppHost.text(row, R.id.projected_value)).append(' ')
					.append(AppHost.text(row, R.id.percent)).append(';');
		}
		return out.toString();
	}


	private void expense(String desc, long group, double value, String account, long date) throws Exception {
		transactions.create(desc, "" + group, date, 1, value, account, 1, date, null, 0);
	}

	private static <T extends DbAdapter> T open(T dao) {
		dao.open();
		return dao;
	}

	private static long group(String name) {
		return open(new GroupDao(AppHost.app())).fetch(name).getLong(0);
	}


	/** Midnight on the 1st of the month of the given day. */
	private static long monthStart(long date) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(date);
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/** Noon on the 15th of the month of this year plus the given years. */
	private static long midMonth(int month, int years) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 15);
		day.set(Calendar.MONTH, month);
		day.add(Calendar.YEAR, years);
		day.set(Calendar.HOUR_OF_DAY, 12);
		return day.getTimeInMillis();
	}
}
