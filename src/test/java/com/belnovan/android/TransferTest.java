/*
 * Checks that the transfer screen, opened with no account in its intent, writes two linked legs
 * for a valid amount and refuses an amount it cannot read. setUp stores three accounts before each
 * test, and each test then picks spinner entries, types into the fields and presses ok.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.TransferActivity;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.TransactionDao;

import incomeincloud.android.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Job 32: a transfer between accounts, the source picked on the screen (the home menu's way in). */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/**
	 * Ids of the accounts made in setUp, compared with each stored leg's account__id.
	 */
	private long bank, savings, wallet;

	@Before
	public void setUp() throws Exception {
		AppHost.install(new UnpaidBillingService());
		AccountDao accounts = new AccountDao(AppHost.app());
		accounts.open();
		bank = accounts.create("Bank", "-16711936");
		savings = accounts.create("Savings", "-16776961");
		wallet = accounts.create("Wallet", "-65536");
		accounts.close();
	}

	@Test
	public void transferWritesALoteAndTwoConfirmedLegs() {
		TransferActivity screen = open();
		pick(screen, R.id.transfer_from_account, 2); // Wallet (accounts sorted by name)
		pick(screen, R.id.transfer_account, 1); // Savings (Wallet left out)
		((EditText) screen.findViewById(R.id.value)).setText("250");
		((EditText) screen.findViewById(R.id.desc)).setText("Rent share");
		screen.findViewById(R.id.ok).performClick();
		AppHost.settle();

		assertTrue(screen.isFinishing());
		TransactionDao dao = new TransactionDao(AppHost.app());
		dao.open();
		// Ordering by cost DESC puts the outgoing leg (cost 1) first and the incoming one second.
		Cursor legs = dao.getmDb().rawQuery("SELECT account__id, cost, confirm, is_transf, value, lote__id, desc, date"
				+ " FROM transactions ORDER BY cost DESC", null);
		assertEquals(2, legs.getCount());
		Calendar today = Calendar.getInstance();
		legs.moveToFirst();
		// The lote is taken from the first leg; assertLeg then demands the same lote on the
		// second, and the lotes table must hold that id.
		long lote = legs.getLong(5);
		assertLeg(legs, wallet, 1, "Transfer to: Savings. \r\nRent share", lote, today);
		legs.moveToNext();
		assertLeg(legs, savings, 0, "Transfer from: Wallet. \r\nRent share", lote, today);
		Cursor lotes = dao.getmDb().rawQuery("SELECT _id FROM lotes", null);
		assertTrue(lotes.moveToFirst());
		assertEquals(lote, lotes.getLong(0));
		dao.close();
	}

	@Test
	public void aZeroValueIsRefusedAndTheScreenStays() {
		TransferActivity screen = open();
		pick(screen, R.id.transfer_from_account, 0);
		((EditText) screen.findViewById(R.id.value)).setText("abc");
		screen.findViewById(R.id.ok).performClick();

		assertEquals(screen.getString(R.string.error_value_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	private static TransferActivity open() {
		return AppHost.start(new Intent(AppHost.app(), TransferActivity.class));
	}

	private static void pick(TransferActivity screen, int spinner, int position) {
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		AppHost.settle();
	}

	private static void assertLeg(Cursor leg, long account, int cost, String desc, long lote, Calendar day) {
		assertEquals(account, leg.getLong(0));
		assertEquals(cost, leg.getInt(1));
		// Both legs must be confirmed (1) and marked as transfers (1), with value 250 and the
		// shared lote.
		assertEquals(1, leg.getInt(2));
		assertEquals(1, leg.getInt(3));
		assertEquals(250.0, leg.getDouble(4), 0);
		assertEquals(lote, leg.getLong(5));
		assertEquals(desc, leg.getString(6));
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(leg.getLong(7));
		// The date must be today's day of year at hour 0, the start of the day.
		assertEquals(day.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, date.get(Calendar.HOUR_OF_DAY));
	}
}
