/*
 * Drives the home screen under Robolectric. Each test seeds accounts, cards and transactions
 * through Seed, starts MainActivity through AppHost, then either reads text from its views and
 * month fragments or checks which intent a tap or menu item queued. Amounts are compared as
 * strings built by Formater.currency, so expected figures use the same formatting as the screen.
 * Seeding must come before home() is called, because each screen is checked right after it starts
 * and no test refreshes it.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.AccountEditActivity;
import com.belnovan.android.activity.BudgetListActivity;
import com.belnovan.android.activity.CalendarActivity;
import com.belnovan.android.activity.CardEditActivity;
import com.belnovan.android.activity.FavoritesActivity;
import com.belnovan.android.activity.GroupActivity;
import com.belnovan.android.activity.ImportFileActivity;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.NotificationActivity;
import com.belnovan.android.activity.TabTransaction;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.activity.TransferActivity;
import com.belnovan.android.dialog.DialogReports;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Jobs 12 to 17 and 21: the home screen, its month fragments, action bar menu and drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Runs before every test, so each one starts with the app host installed around the same
	 * billing stub that PremiumTest subclasses to report purchases.
	 */
	@Before
	public void setUp() {
		AppHost.install(new UnpaidBillingService());
	}

	private static MainActivity home() {
		return AppHost.start(new Intent(AppHost.app(), MainActivity.class));
	}

	/**
	 * Returns the root view of the fragment the support fragment manager holds in the given
	 * container. The container must hold one, or the getView call fails on null.
	 */
	private static View fragment(MainActivity home, int container) {
		Fragment fragment = home.getSupportFragmentManager().findFragmentById(container);
		return fragment.getView();
	}

	@Test
	public void homeShowsAccountAndCardBalancesAndTodaysSpending() throws Exception {
		long bank = Seed.account("Bank");
		long wallet = Seed.account("Wallet");
		long visa = Seed.card("Visa");
		// Expected balances: Bank is 1000 - 250 = 750. Wallet is -30 - 15 = -45, which includes
		// yesterday's lunch. The Visa card is -40 even though its last flag is false. Today's cost
		// adds only today's costs across all of them, 250 + 30 + 40 = 320, leaving out yesterday's
		// 15 and the income.
		Seed.tx(bank, "pay", "Salary", Seed.today(0), false, 1000, true);
		Seed.tx(bank, "rent", "Housing", Seed.today(0), true, 250, true);
		Seed.tx(wallet, "bus", "Transport", Seed.today(0), true, 30, true);
		Seed.tx(wallet, "lunch", "Food", Seed.today(-1), true, 15, true);
		Seed.tx(visa, "shoes", "Clothing", Seed.today(0), true, 40, false);

		MainActivity home = home();

		assertEquals(Arrays.asList("Bank " + Formater.currency(750), "Wallet " + Formater.currency(-45)), AppHost.rows(home.findViewById(R.id.accounts_list)));
		assertEquals(Arrays.asList("Visa " + Formater.currency(-40)), AppHost.rows(home.findViewById(R.id.cards_list)));
		assertEquals(Formater.currency(320), AppHost.text(home, R.id.today_cost));
	}

	@Test
	public void emptyHomeOffersToCreateAnAccountAndACard() {
		MainActivity home = home();
		ViewGroup accounts = (ViewGroup) home.findViewById(R.id.accounts_list);
		ViewGroup cards = (ViewGroup) home.findViewById(R.id.cards_list);
		// With nothing seeded, each list holds a single text row carrying the empty message.
		assertEquals(home.getString(R.string.no_accounts), ((TextView) accounts.getChildAt(0)).getText().toString());
		assertEquals(home.getString(R.string.no_cards), ((TextView) cards.getChildAt(0)).getText().toString());

		((View) accounts.getParent()).performClick();
		assertEquals(AccountEditActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		((View) cards.getParent()).performClick();
		assertEquals(CardEditActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
	}

	@Test
	public void monthSummaryShowsTheMonthAndItsDetailsListTheMonth() throws Exception {
		long bank = Seed.account("Bank");
		// Month figures: income of 1000 less this month's 300 cost gives a total of 700. The
		// accumulated 650 also takes last month's 50 off, while next month's 80 counts nowhere.
		Seed.tx(bank, "pay", "Salary", Seed.month(0, 1), false, 1000, true);
		Seed.tx(bank, "market", "Food", Seed.today(0), true, 300, true);
		Seed.tx(bank, "old", "Food", Seed.month(-1, 1), true, 50, true);
		Seed.tx(bank, "later", "Transport", Seed.month(1, 1), true, 80, false);
		Preferences.setShowMonthAbout(AppHost.app());

		MainActivity home = home();
		View month = fragment(home, R.id.fragment_current_month);
		assertEquals(Formater.currency(1000), AppHost.text(month, R.id.receita_mes));
		assertEquals(Formater.currency(300), AppHost.text(month, R.id.despesa_mes));
		assertEquals(Formater.currency(700), AppHost.text(month, R.id.total_mes));
		assertEquals(Formater.currency(650), AppHost.text(month, R.id.acumulado));

		// The details list is started as its own activity from the queued intent and must hold
		// only this month's two rows, salary and market.
		month.findViewById(R.id.action_detail_month).performClick();
		TransactionActivity list = AppHost.start(AppHost.nextIntent());
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
	}

	@Test
	public void safeToSpendIsIncomeReceivedLessTheMonthsExpenses() throws Exception {
		long bank = Seed.account("Bank");
		// Safe to spend is expected as 1000 received less costs of 300 and 100, giving 600. The
		// 200 bonus, whose last flag is false, and next month's 80 are not counted. The 100 rent
		// is counted even though its flag is also false.
		Seed.tx(bank, "pay", "Salary", Seed.month(0, 1), false, 1000, true);
		Seed.tx(bank, "bonus", "Salary", Seed.month(0, 1), false, 200, false);
		Seed.tx(bank, "market", "Food", Seed.today(0), true, 300, true);
		Seed.tx(bank, "rent", "Housing", Seed.month(0, 0), true, 100, false);
		Seed.tx(bank, "later", "Transport", Seed.month(1, 1), true, 80, false);
		Preferences.setShowMonthAbout(AppHost.app());

		View safe = fragment(home(), R.id.fragment_safe_spent);
		assertEquals(Formater.currency(600), AppHost.text(safe, R.id.safe_spent));
	}

	@Test
	public void pieChartShowsThisMonthsCostsByCategory() throws Exception {
		long bank = Seed.account("Bank");
		Seed.tx(bank, "bread", "Food", Seed.month(0, 1), true, 30, true);
		Seed.tx(bank, "fruit", "Food", Seed.today(0), true, 20, true);
		Seed.tx(bank, "taxi", "Transport", Seed.today(0), true, 45, true);
		Seed.tx(bank, "pay", "Salary", Seed.today(0), false, 1000, true);
		Seed.tx(bank, "old", "Housing", Seed.month(-1, 1), true, 70, true);
		// The dinner sits at 23:59 on the day Seed.month(0, 0) gives and must be left out of Food,
		// which sums to 30 + 20 = 55. Last month's Housing and the Salary income produce no slice.
		Calendar lastEvening = Calendar.getInstance();
		lastEvening.setTimeInMillis(Seed.month(0, 0));
		lastEvening.set(Calendar.HOUR_OF_DAY, 23);
		lastEvening.set(Calendar.MINUTE, 59);
		Seed.tx(bank, "dinner", "Food", lastEvening.getTimeInMillis(), true, 5, true);
		Preferences.setShowMonthAbout(AppHost.app());

		PieChart chart = (PieChart) fragment(home(), R.id.fragment_pie).findViewById(R.id.pie_cost);
		PieData data = chart.getData();
		assertEquals(Arrays.asList("Food", "Transport"), data.getXVals());
		List<Float> sums = new ArrayList<Float>();
		for (Entry entry : data.getDataSet().getEntries()) {
			sums.add(entry.getVal());
		}
		assertEquals(Arrays.asList(55f, 45f), sums);
	}

	private static String next() {
		return AppHost.nextIntent().getComponent().getClassName();
	}

	@Test
	public void quickAddOpensEachScreen() {
		MainActivity home = home();
		AppHost.menu(home, R.id.add);
		assertEquals(AccountEditActivity.class.getName(), next());
		AppHost.menu(home, R.id.add_card);
		assertEquals(CardEditActivity.class.getName(), next());
		AppHost.menu(home, R.id.add_income);
		Intent income = AppHost.nextIntent();
		assertEquals(TabTransaction.class.getName(), income.getComponent().getClassName());
		// getIntExtra defaults to 0 here, so this check would also pass if the income intent
		// carried no cost extra. Only the cost intent proves the flag, with 1.
		assertEquals(0, income.getIntExtra("cost", 0));
		AppHost.menu(home, R.id.add_cost);
		Intent cost = AppHost.nextIntent();
		assertEquals(TabTransaction.class.getName(), cost.getComponent().getClassName());
		assertEquals(1, cost.getIntExtra("cost", 0));
		AppHost.menu(home, R.id.add_transf);
		assertEquals(TransferActivity.class.getName(), next());
		AppHost.menu(home, R.id.import_file);
		assertEquals(ImportFileActivity.class.getName(), next());
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		MainActivity home = home();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		ListView items = (ListView) home.findViewById(R.id.left_drawer);
		// Drawer positions in order. The null at position 4 marks the reports entry, which shows a
		// dialog fragment tagged DIALOG_REPORTS instead of starting an activity.
		Class<?>[] screens = { CalendarActivity.class, FavoritesActivity.class, NotificationActivity.class,
				GroupActivity.class, null, BudgetListActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// The drawer is reopened without animation on each pass and checked to be open, so
			// every item is tapped from the same state.
			drawer.openDrawer(Gravity.LEFT, false);
			assertTrue(drawer.isDrawerOpen(items));
			items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
			// settle is called before the check so the dialog or activity the click started can be
			// found.
			AppHost.settle();
			if (screens[i] == null) {
				assertTrue(home.getSupportFragmentManager().findFragmentByTag("DIALOG_REPORTS") instanceof DialogReports);
			} else {
				assertEquals(screens[i], AppHost.next().getClass());
			}
		}
	}

	@Test
	public void rateOpensTheMarketAndInfoShares() {
		// The saved preference is expected to make the home screen ask for a rating at start.
		// AppHost.yes accepts it, which must open the store page for this package and mark the app
		// as rated.
		Preferences.saveClickInfoFilterBar(AppHost.app());
		MainActivity home = home();
		AppHost.yes();
		Intent market = AppHost.nextIntent();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + home.getPackageName(), market.getDataString());
		assertTrue(Preferences.isRated(home));

		// Info shares through a chooser whose wrapped ACTION_SEND text must contain the same
		// details link.
		AppHost.menu(home, R.id.info);
		Intent chooser = AppHost.nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + home.getPackageName()));
	}
}
