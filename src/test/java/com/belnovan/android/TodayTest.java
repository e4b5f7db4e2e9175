/*
 * Puts accounts and transactions in place through Seed, then drives three screens: today's
 * summary, the overdue list, and the new-transaction form with its reminder. Every expected total
 * is the sum of the seeded rows the screen should count. The reminder test follows the alarm from
 * scheduling, through the receiver named in the manifest, to the notification and the edit screen
 * that the notification opens.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.activity.NewsTodayActivity;
import com.belnovan.android.activity.NotificationActivity;
import com.belnovan.android.activity.TabTransaction;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.activity.TransactionEditActivity;
import com.belnovan.android.util.Formater;

import incomeincloud.android.activity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

/** Jobs 18 to 20: today's activity, the overdue list and the transaction reminder. */
@RunWith(RobolectricTestRunner.class)
public class TodayTest {

	@Before
	public void setUp() {
		// Every test starts from a newly installed app host with the unpaid billing service.
		AppHost.install(new UnpaidBillingService());
	}

	@Test
	public void todayShowsIncomesAndExpensesByCategoryAndItsButtonsOpenScreens() throws Exception {
		// Today's costs are bread 20 (not confirmed), fruit 5 and taxi 12, which make 37, so
		// unconfirmed rows count too; Food is 20 + 5 = 25. Salary 1000 is the only income. The
		// Housing row from yesterday is left out.
		long bank = Seed.account("Bank");
		Seed.tx(bank, "bread", "Food", Seed.today(0), true, 20, false);
		Seed.tx(bank, "fruit", "Food", Seed.today(0), true, 5, true);
		Seed.tx(bank, "taxi", "Transport", Seed.today(0), true, 12, true);
		Seed.tx(bank, "pay", "Salary", Seed.today(0), false, 1000, true);
		Seed.tx(bank, "old", "Housing", Seed.today(-1), true, 70, true);

		MainActivity home = AppHost.start(new Intent(AppHost.app(), MainActivity.class));
		home.findViewById(R.id.action_news_today).performClick();
		View today = ((NewsTodayActivity) AppHost.next()).getWindow().getDecorView();

		assertEquals(Formater.currency(37), AppHost.text(today, R.id.despesa_dia));
		assertEquals(Formater.currency(1000), AppHost.text(today, R.id.receita_dia));
		assertEquals(Arrays.asList("Food " + Formater.currency(25), "Transport " + Formater.currency(12)), AppHost.rows(today.findViewById(R.id.today_costs)));
		assertEquals(Arrays.asList("Salary " + Formater.currency(1000)), AppHost.rows(today.findViewById(R.id.today_incomes)));

		today.findViewById(R.id.action_detail_day).performClick();
		Intent list = AppHost.nextIntent();
		assertEquals(TransactionActivity.class.getName(), list.getComponent().getClassName());
		// The day button asks for filter 7 over today's midnight up to 1 ms before tomorrow's
		// midnight, which is the whole current day.
		assertEquals(7, list.getIntExtra("filter_selected", 0));
		assertEquals(Seed.today(0), list.getLongExtra("date", 0));
		assertEquals(Seed.today(1) - 1, list.getLongExtra("date_end", 0));
		today.findViewById(R.id.action_add_cost).performClick();
		Intent cost = AppHost.nextIntent();
		assertEquals(TabTransaction.class.getName(), cost.getComponent().getClassName());
		// The cost button sets the cost extra to 1; the income button leaves it out.
		assertEquals(1, cost.getIntExtra("cost", 0));
		today.findViewById(R.id.action_add_income).performClick();
		Intent income = AppHost.nextIntent();
		assertEquals(TabTransaction.class.getName(), income.getComponent().getClassName());
		assertFalse(income.hasExtra("cost"));
	}

	/** Left before its category totals arrive, today's screen drops them instead of crashing. */
	@Test
	public void leavingTodayBeforeItsTotalsArriveIsSafe() throws Exception {
		Seed.tx(Seed.account("Bank"), "bread", "Food", Seed.today(0), true, 20, true);
		// setup() creates, starts and resumes the screen, which begins loading its totals.
		ActivityController<NewsTodayActivity> today = Robolectric.buildActivity(NewsTodayActivity.class,
				new Intent(AppHost.app(), NewsTodayActivity.class)).setup();
		// The screen is destroyed before settle, so the pending totals arrive after destruction;
		// the test passes when no exception is thrown.
		today.pause().stop().destroy();
		AppHost.settle();
		assertTrue(today.get().isDestroyed());
	}

	@Test
	public void overdueListsPastUnconfirmedAndConfirmingRemovesOne() throws Exception {
		long bank = Seed.account("Bank");
		// Only the past unconfirmed phone (40 to pay) and refund (100 to receive) are listed. The
		// confirmed row is excluded, the card purchase is not counted, and tomorrow's 60 appears
		// only as the projected total.
		long phone = Seed.tx(bank, "phone", "Bills", Seed.today(-1), true, 40, false);
		Seed.tx(bank, "refund", "Other", Seed.today(-2), false, 100, false);
		Seed.tx(bank, "paid", "Food", Seed.today(-1), true, 10, true);
		Seed.tx(bank, "soon", "Bills", Seed.today(1), true, 60, false);
		Seed.tx(Seed.card("Visa"), "shoes", "Clothing", Seed.today(-1), true, 90, false);

		NotificationActivity overdue = AppHost.start(new Intent(AppHost.app(), NotificationActivity.class));
		ListView list = (ListView) overdue.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(Formater.currency(100), AppHost.text(list.getRootView(), R.id.total_nao_recebido));
		assertEquals(Formater.currency(40), AppHost.text(list.getRootView(), R.id.total_nao_pago));
		assertEquals(Formater.currency(60), AppHost.text(list.getRootView(), R.id.total_projetado));

		// Row order is not assumed; the phone row is found by its id.
		int row = list.getAdapter().getItemId(0) == phone ? 0 : 1;
		// A fresh row view bound to that position is built, and its confirm button confirms the
		// phone. After settle only the refund is left and the unpaid total falls to 0.
		list.getAdapter().getView(row, null, list).findViewById(R.id.confirm).performClick();
		AppHost.settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("refund", ((JSONObject) list.getAdapter().getItem(0)).getString("desc"));
		assertEquals(Formater.currency(0), AppHost.text(list.getRootView(), R.id.total_nao_pago));
	}

	@Test
	public void reminderAlarmPostsANotificationThatOpensTheTransaction() throws Exception {
		Seed.account("Bank");
		// The cost extra of 1 opens the form as an expense.
		TabTransaction add = AppHost.start(new Intent(AppHost.app(), TabTransaction.class).putExtra("cost", 1));
		((EditText) add.findViewById(R.id.desc)).setText("dentist");
		((EditText) add.findViewById(R.id.value)).setText("80");
		// Turns on the reminder, then sets the date to tomorrow through the date picker dialog.
		add.findViewById(R.id.notify_transaction).performClick();
		add.findViewById(R.id.pickDate).performClick();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(Seed.today(1));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		add.findViewById(R.id.button_positive).performClick();
		AppHost.settle();

		AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The alarm should fire tomorrow at 9:30.
		tomorrow.set(Calendar.HOUR_OF_DAY, 9);
		tomorrow.set(Calendar.MINUTE, 30);
		assertEquals(tomorrow.getTimeInMillis(), alarm.triggerAtTime);

		// Android hands the alarm's broadcast to the manifest receiver it names.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// getReceiverInfo throws when the component is not a declared receiver, so this checks
		// that the manifest declares it before the receiver is built by reflection and called.
		AppHost.app().getPackageManager().getReceiverInfo(fired.getComponent(), 0);
		((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance())
				.onReceive(AppHost.app(), fired);
		AppHost.settle();
		NotificationManager notices = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification carries the transaction's description.
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("dentist", shadowOf(notice).getContentText().toString());

		// Starting the notification's saved intent stands in for tapping it; the edit screen it
		// opens shows the same transaction.
		TransactionEditActivity edit = AppHost.start(shadowOf(notice.contentIntent).getSavedIntent());
		assertEquals("dentist", ((EditText) edit.findViewById(R.id.desc)).getText().toString());
	}
}
