/*
 * Robolectric tests of budgets, driven through the screens and read back from the app's content
 * provider. Budgets are made either through BudgetActivity, using pick and save, or by inserting
 * straight into the goal provider with goal. Results are checked through goals, which lists every
 * goal ordered by value, or through what the home screen and the list show. Each tap is followed
 * by AppHost.settle so that queued background work and loaders finish before the provider or a
 * view is read.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.BudgetActivity;
import com.belnovan.android.activity.BudgetListActivity;
import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.PremiumActivity;
import com.belnovan.android.util.Formater;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Job 42: budgets (BudgetActivity through the provider, BudgetFragment at home, BudgetListActivity). */
@RunWith(RobolectricTestRunner.class)
public class BudgetsTest {

	@Before
	public void unpaid() {
		// Runs before each test: it clears the queue of background work and binds the unpaid
		// billing service for both bind intents, so each screen's billing checks see a free user.
		AppHost.install(new UnpaidBillingService());
	}

	@Test
	public void createsEditsAndDeletesABudget() {
		MainActivity main = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		// The tap only asks for a screen. nextIntent takes that request and start runs it through
		// create, start and resume.
		main.findViewById(R.id.no_budget).performClick();
		BudgetActivity budget = AppHost.start(AppHost.nextIntent());
		pick(budget, "Food");
		save(budget, "200");
		assertEquals("Food 200.0;", goals());

		budget = AppHost.start(new Intent(AppHost.app(), BudgetActivity.class).putExtra("_id", onlyGoal()));
		assertEquals("200.0", ((EditText) budget.findViewById(R.id.value)).getText().toString());
		assertEquals("Food", selected(budget));
		((View) budget.findViewById(R.id.budget_all_category)).performClick();
		save(budget, "300");
		assertEquals("null 300.0;", goals());

		budget = AppHost.start(new Intent(AppHost.app(), BudgetActivity.class).putExtra("_id", onlyGoal()));
		// Delete opens a confirmation dialog. yes taps its positive button, and after that goals
		// returns an empty string.
		shadowOf(budget).clickMenuItem(R.id.action_delete);
		AppHost.yes();
		assertEquals("", goals());
	}

	@Test
	public void theListAddsBudgetsUntilAFreeUserIsSentToPremium() throws InterruptedException {
		BudgetListActivity list = AppHost.start(new Intent(AppHost.app(), BudgetListActivity.class));
		// AppHost.menu builds the list's own options menu and selects add as a tap would, then
		// settles.
		AppHost.menu(list, R.id.add);
		BudgetActivity budget = AppHost.start(AppHost.nextIntent());
		pick(budget, "Food");
		save(budget, "200");
		AppHost.menu(list, R.id.add);
		budget = AppHost.start(AppHost.nextIntent());
		pick(budget, "Transport");
		save(budget, "300");
		assertEquals("Food 200.0;Transport 300.0;", goals());
		final ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The list's rows are filled by a loader on its own thread, so the test polls until both
		// rows are laid out instead of reading them at once.
		AppHost.await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return rows.getChildCount() == 2;
			}
		});
		assertEquals("Food", AppHost.text(rows.getChildAt(0), R.id.name));
		assertEquals("Transport", AppHost.text(rows.getChildAt(1), R.id.name));
		// The expected value is made with the same Formater the screen uses, so the check does not
		// depend on locale or currency format.
		assertEquals(Formater.currency(300), AppHost.text(rows.getChildAt(1), R.id.value));

		// A third budget is saved by a free user. The app asks for PremiumActivity instead, and
		// the goals stay the same, so the third one was not stored.
		AppHost.menu(list, R.id.add);
		budget = AppHost.start(AppHost.nextIntent());
		save(budget, "400");
		assertEquals(PremiumActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		assertEquals("Food 200.0;Transport 300.0;", goals());
	}

	@Test
	public void homeShowsEachBudgetWithThisMonthsSpendingAndItsMonths() throws Exception {
		long foodBudget = goal(Seed.group("Food"), 200);
		goal(null, 400);
		long account = Seed.account("Wallet");
		// Only the 50 from this month counts for Food; the 30 is from last month. The
		// all-categories row adds this month's Food and Transport: 50 + 150 = 200.
		Seed.tx(account, "lunch", "Food", Seed.midMonth(-1), true, 30, true);
		Seed.tx(account, "dinner", "Food", Seed.midMonth(0), true, 50, true);
		Seed.tx(account, "bus", "Transport", Seed.midMonth(0), true, 150, true);

		MainActivity main = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.budgets);
		assertEquals(2, rows.getChildCount());
		assertEquals(View.GONE, main.findViewById(R.id.no_budget).getVisibility());

		// The current spending line is prefixed with the first budget_type_label entry followed by
		// ": ".
		String thisMonth = main.getResources().getStringArray(R.array.budget_type_label)[0] + ": ";
		View foodRow = rows.getChildAt(1);
		assertEquals("Food", AppHost.text(foodRow, R.id.budget_title));
		assertEquals(Formater.currency(200), AppHost.text(foodRow, R.id.budget_value));
		assertEquals(thisMonth + Formater.currency(50), AppHost.text(foodRow, R.id.budget_value_atual));
		assertEquals(12, ((SeekBar) foodRow.findViewById(R.id.budget_bar)).getSecondaryProgress());
		LineGraph graph = (LineGraph) foodRow.findViewById(R.id.linegraph);
		assertEquals("1.0 2.0", points(graph, 0));
		assertEquals("10.0 10.0", points(graph, 2));

		View allRow = rows.getChildAt(0);
		assertEquals(main.getString(R.string.budget_no_category), AppHost.text(allRow, R.id.budget_title));
		assertEquals(thisMonth + Formater.currency(200), AppHost.text(allRow, R.id.budget_value_atual));
		assertEquals(25, ((SeekBar) allRow.findViewById(R.id.budget_bar)).getSecondaryProgress());

		// The food row's edit button asks for BudgetActivity with the food goal's _id as an extra.
		foodRow.findViewById(R.id.edit).performClick();
		Intent edit = AppHost.nextIntent();
		assertEquals(BudgetActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(foodBudget, edit.getLongExtra("_id", 0));
	}

	@Test
	public void theListShowsTheBudgetsAndOpensOneForEditing() {
		goal(Seed.group("Food"), 200);
		long all = goal(null, 400);
		BudgetListActivity list = AppHost.start(new Intent(AppHost.app(), BudgetListActivity.class));
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(2, rows.getChildCount());
		assertEquals(list.getString(R.string.budget_no_category), AppHost.text(rows.getChildAt(0), R.id.name));
		assertEquals(Formater.currency(400), AppHost.text(rows.getChildAt(0), R.id.value));
		assertEquals("Food", AppHost.text(rows.getChildAt(1), R.id.name));

		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		// The controller is kept, rather than calling AppHost.start, so that recreate can be
		// called on the same activity later.
		ActivityController<BudgetActivity> screen = Robolectric.buildActivity(BudgetActivity.class, AppHost.nextIntent()).setup();
		AppHost.settle();
		BudgetActivity budget = screen.get();
		assertEquals(all, budget.getIntent().getLongExtra("_id", 0));
		assertEquals("400.0", ((EditText) budget.findViewById(R.id.value)).getText().toString());

		budget = screen.recreate().get(); // the device turned while editing: still the same budget
		AppHost.settle();
		save(budget, "450");
		// The edit replaced the all-categories goal instead of adding a new one. goals sorts by
		// value, so Food 200 comes before 450.
		assertEquals("Food 200.0;null 450.0;", goals());
	}

	/**
	 * Each spinner entry is a Cursor row and is matched on its name column. If no entry matches,
	 * the selection stays as it was; if several match, the last one wins.
	 */
	private static void pick(BudgetActivity budget, String name) {
		Spinner spinner = (Spinner) budget.findViewById(R.id.spinner_category);
		for (int i = 0; i < spinner.getCount(); i++) {
			Cursor c = (Cursor) spinner.getItemAtPosition(i);
			if (name.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
				spinner.setSelection(i);
			}
		}
	}

	private static String selected(BudgetActivity budget) {
		Cursor c = (Cursor) ((Spinner) budget.findViewById(R.id.spinner_category)).getSelectedItem();
		return c.getString(c.getColumnIndexOrThrow("name"));
	}

	/**
	 * Fills in the value, taps the positive button, then settles so the insert or update reaches
	 * the provider before the test reads it.
	 */
	private static void save(BudgetActivity budget, String value) {
		((EditText) budget.findViewById(R.id.value)).setText(value);
		budget.findViewById(R.id.button_positive).performClick();
		AppHost.settle();
	}

	/** A budget saved as BudgetActivity saves it (AsyncGoal's insert through the provider). */
	private static long goal(Long category, double value) {
		ContentValues values = new ContentValues();
		values.put("categoryId", category);
		values.put("value", value);
		values.put("type", 0);
		values.put("updatedAt", System.currentTimeMillis());
		return Long.parseLong(AppHost.app().getContentResolver()
				.insert(FinancasPessoaisContract.Goal.CONTENT_URI, values).getLastPathSegment());
	}

	/** Each goal as "category value;", in the provider's order. */
	private static String goals() {
		// The projection asks for name, which the provider supplies for the goal's category. The
		// result is sorted by value, so the output does not depend on the order of inserts.
		Cursor c = AppHost.app().getContentResolver().query(FinancasPessoaisContract.Goal.CONTENT_URI,
				new String[] {"_id", "name", "value"}, null, null, "value");
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(c.getString(1)).append(' ').append(c.getDouble(2)).append(';');
		}
		c.close();
		return out.toString();
	}

	private static long onlyGoal() {
		Cursor c = AppHost.app().getContentResolver().query(FinancasPessoaisContract.Goal.CONTENT_URI,
				new String[] {"_id"}, null, null, null);
		// Fails the test when there are no goals; otherwise it returns the id of the first row.
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private static String points(LineGraph graph, int line) {
		StringBuilder out = new StringBuilder();
		// Joins the y value of each point on the chosen line, separated by spaces.
		for (LinePoint p : graph.getLines().get(line).getPoints()) {
			out.append(out.length() > 0 ? " " : "").append(p.getY());
		}
		return out.toString();
	}
}
