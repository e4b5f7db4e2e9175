/*
 * Opens the settings screen from the main menu, changes every setting, saves, and checks the
 * result twice: first through the Preferences and PreferencesDao readers, then by opening the
 * screen again and reading its widgets. The second open depends on the first save having finished
 * the settings activity, so the steps must stay in this order.
 */
package com.belnovan.android;

import static com.belnovan.android.AppHost.click;
import static com.belnovan.android.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.PreferencesActivity;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.util.Preferences;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: change the settings, save, and see them again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Every test starts from a newly installed app host with the unpaid billing service.
		AppHost.install(new UnpaidBillingService());
	}

	@Test
	public void changedSettingsAreSavedAndShownAgain() {
		// The launch screen hands over to the main screen, and the main screen's menu opens the
		// settings screen.
		AppHost.launch();
		Activity main = AppHost.next();
		AppHost.menu(main, R.id.preferences);
		Activity settings = AppHost.next();
		assertTrue(settings instanceof PreferencesActivity);
		// One click clears this checkbox, so it must start checked; the checks further down expect
		// it to be off.
		click(settings, R.id.logout_out);
		type(settings, R.id.alarm_hour, "07");
		type(settings, R.id.alarm_minute, "45");
		((Spinner) settings.findViewById(R.id.filter_fat)).setSelection(1);
		((Spinner) settings.findViewById(R.id.budget_limit)).setSelection(2);
		// Both projected-total flags default to on (the preferences schema gives them default 1),
		// so one click each turns them off.
		click(settings, R.id.calendar_total_projetado);
		click(settings, R.id.chart_total_projetado);
		((Spinner) settings.findViewById(R.id.filter_acumulado)).setSelection(1);
		// The positive button saves and ends the screen with RESULT_OK; the reads below depend on
		// that save.
		click(settings, R.id.button_positive);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());

		assertFalse(Preferences.isLogoutOut(main));
		assertEquals("07", Preferences.getAlarmHour(main));
		assertEquals("45", Preferences.getAlarmMinute(main));
		assertEquals(1, Preferences.getDateTransFat(main));
		// The stored budget limit is the value the chosen entry stands for, not its position:
		// spinner position 2 reads back as 12.
		assertEquals(12, Preferences.getLimitBudgetValue(main));
		PreferencesDao dao = new PreferencesDao(main);
		dao.open();
		assertFalse(dao.isCalendarTotalProjetado());
		assertFalse(dao.isChartTotalProjetado());
		// The accumulated filter is stored as an enum ordinal, so spinner position 1 is compared
		// with END_OF_MONTH's ordinal.
		assertEquals(PreferencesDao.FilterAcumulado.END_OF_MONTH.ordinal(), dao.getFilterAcumulado());
		dao.close();

		// A new settings screen loads from storage, so each widget must show the saved value and
		// not a default.
		AppHost.menu(main, R.id.preferences);
		settings = AppHost.next();
		assertFalse(((CheckBox) settings.findViewById(R.id.logout_out)).isChecked());
		assertEquals("07", AppHost.text(settings, R.id.alarm_hour));
		assertEquals("45", AppHost.text(settings, R.id.alarm_minute));
		assertEquals(1, ((Spinner) settings.findViewById(R.id.filter_fat)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) settings.findViewById(R.id.budget_limit)).getSelectedItemPosition());
		assertFalse(((CheckBox) settings.findViewById(R.id.calendar_total_projetado)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.chart_total_projetado)).isChecked());
		assertEquals(1, ((Spinner) settings.findViewById(R.id.filter_acumulado)).getSelectedItemPosition());
	}
}
