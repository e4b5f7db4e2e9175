/*
 * Tests the popup menu on a row of an account's transaction list: adding a favourite, repeating
 * and deleting, plus delete-all from the options menu. Rows are written directly through one
 * TransactionDao opened in setUp, which lote() and count() share. list() opens the list with no
 * date limits so that older rows appear. pick() finds a row by its description, taps it, and
 * clicks the chosen item in the popup window that opens.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.FavoritesActivity;
import com.belnovan.android.activity.TransactionActivity;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.AsyncTransaction;
import com.belnovan.android.util.DateGMT;

import incomeincloud.android.activity.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Calendar;

/** Jobs 29 to 31: the row popup of the transaction list (favourite, repeat, delete) and delete-all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the list gets no room under 470dp
public class TransactionRowActionsTest {

	/**
	 * Opened for each test in setUp; its database handle is lent to LoteDao and used for the raw
	 * counts.
	 */
	private TransactionDao dao;

	@Before
	public void setUp() {
		AppHost.install(new UnpaidBillingService());
		dao = new TransactionDao(AppHost.app());
		dao.open();
	}

	@Test
	public void favouriteListsSeriesWithItsFirstDate() throws Exception {
		long bank = Seed.account("Bank");
		// an older series elsewhere in the database
		long oldLote = lote();
		// Both old rows share oldLote and the creation date from 800 days ago, so they form a
		// separate series that is never made a favourite.
		dao.create("Old", null, Seed.today(-800), 1, 5.0, "" + bank, 1, Seed.today(-800), oldLote, 0);
		dao.create("Old", null, Seed.today(-770), 1, 5.0, "" + bank, 1, Seed.today(-800), oldLote, 0);
		// a card purchase in three monthly installments, saved as the new-transaction screen saves it
		AccountDao accounts = new AccountDao(AppHost.app());
		accounts.open();
		long card = accounts.createCard("Visa", "-16776961", "25", 0, null, "5", 1000, 0);
		accounts.close();
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(Seed.today(-150));
		long lote = lote();
		ArrayList<ContentValues> installments = new ArrayList<ContentValues>();
		for (int i = 1; i <= 3; i++) {
			// Each installment is a copy of the first date moved i - 1 months: i = 1 is the first
			// date and i = 3 is two months later.
			Calendar date = (Calendar) first.clone();
			date.add(Calendar.MONTH, i - 1);
			installments.add(dao.getContentValue("Phone\n(" + i + " / 3)", null, date.getTimeInMillis(), 1, 30.0,
					"" + card, 0, first.getTimeInMillis(), lote, 0));
		}
		AsyncTransaction save = new AsyncTransaction(AppHost.app(), new AsyncTransaction.CallbackAsyncTransac() {
			public void onFinish(Long lo) {
			}
		});
		// Marked as a card purchase, so the save links each installment to its card's bill.
		save.setIsFat(true);
		save.execute(installments);
		// The save runs as an async task; settle lets it complete before the list is opened.
		AppHost.settle();

		TransactionActivity list = list(card);
		pick(list, "Phone\n(2 / 3)", R.id.action_favorite);

		FavoritesActivity favorites = AppHost.start(new Intent(AppHost.app(), FavoritesActivity.class));
		ListView rows = (ListView) favorites.findViewById(android.R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		// Installment 2 was marked, yet the favourite shows the first installment's date; the
		// count of 1 shows the old series is not listed.
		assertEquals(DateGMT.dateDisplay(first), AppHost.text(rows.getChildAt(0), R.id.date));
		assertEquals("Phone\n(2 / 3)", AppHost.text(rows.getChildAt(0), R.id.desc));
	}

	@Test
	public void repeatCopiesTheTransactionDatedToday() throws Exception {
		long bank = Seed.account("Bank");
		// The Gym row is 40 days old; repeating it should add a copy dated today's midnight with
		// the same value, account and cost flag, so a query on Seed.today(0) finds the copy.
		dao.create("Gym", null, Seed.today(-40), 1, 80.0, "" + bank, 1, Seed.today(-40), null, 0);

		TransactionActivity list = list(bank);
		pick(list, "Gym", R.id.action_repeat);

		assertEquals(list.getString(R.string.msg_repeat), ShadowToast.getTextOfLatestToast());
		Cursor copy = dao.getmDb().rawQuery("SELECT value, account__id, cost FROM transactions WHERE desc = ? AND date = ?",
				new String[] { "Gym", "" + Seed.today(0) });
		assertTrue(copy.moveToFirst());
		assertEquals(80.0, copy.getDouble(0), 0);
		assertEquals(bank, copy.getLong(1));
		assertEquals(1, copy.getInt(2));
		// With no date limits the list shows both the original and the copy.
		assertEquals(2, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void deleteOneATransferAndEveryListedTransaction() throws Exception {
		long bank = Seed.account("Bank");
		long savings = Seed.account("Savings");
		dao.create("Coffee", null, Seed.today(-3), 1, 4.0, "" + bank, 1, Seed.today(-3), null, 0);
		dao.create("Lunch", null, Seed.today(-2), 1, 12.0, "" + bank, 1, Seed.today(-2), null, 0);
		// a transfer as the transfer screen writes it: one lote, two legs
		long lote = lote();
		// The two legs of the transfer share one lote: a cost on Bank and an income on Savings.
		dao.create("To: Savings", null, Seed.today(-1), 1, 100.0, "" + bank, 1, Seed.today(-1), lote, 1, 0);
		dao.create("From: Bank", null, Seed.today(-1), 0, 100.0, "" + savings, 1, Seed.today(-1), lote, 1, 0);
		dao.create("Salary", null, Seed.today(-1), 0, 900.0, "" + savings, 1, Seed.today(-1), null, 0);

		TransactionActivity list = list(bank);
		pick(list, "Coffee", R.id.action_delete);
		AppHost.yes();
		assertEquals(0, count("desc = ?", "Coffee"));

		// Deleting one leg removes the whole lote, so the Savings leg goes too.
		pick(list, "To: Savings", R.id.action_delete);
		AppHost.yes();
		assertEquals(0, count("lote__id = ?", "" + lote));

		// Delete-all on Bank's list removes only Bank's rows; Savings keeps its salary and nothing
		// else, because its transfer leg is already gone.
		shadowOf(list).clickMenuItem(R.id.delete_all);
		AppHost.yes();
		AppHost.settle();
		assertEquals(0, count("account__id = ?", "" + bank));
		assertEquals(1, count("account__id = ?", "" + savings));
		assertEquals(0, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	private long lote() throws Exception {
		LoteDao lotes = new LoteDao(AppHost.app());
		// Uses the test DAO's open database, so the lote is written through the same handle the
		// transactions use.
		lotes.setmDb(dao.getmDb());
		return lotes.create(System.currentTimeMillis());
	}

	private int count(String where, String... args) {
		// The where text is joined into the query, and its ? placeholders are bound from args.
		Cursor c = dao.getmDb().rawQuery("SELECT COUNT(*) FROM transactions WHERE " + where, args);
		c.moveToFirst();
		return c.getInt(0);
	}

	/** The account's transaction list (as the accounts screen opens it), period "no date limits". */
	private static TransactionActivity list(long account) {
		// Opened for one account, as the accounts screen opens it; navigation item 1 removes the
		// date limits so rows from 40 and 150 days ago appear.
		TransactionActivity list = AppHost.start(new Intent(AppHost.app(), TransactionActivity.class)
				.putExtra("account__id", account));
		list.getSupportActionBar().setSelectedNavigationItem(1);
		AppHost.settle();
		return list;
	}

	/** Taps the row showing desc (scrolled into view), then the item of the popup menu it opens. */
	private static void pick(TransactionActivity list, String desc, int item) throws Exception {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		JSONArray data = ((TransactionsAdapter) rows.getAdapter()).getData();
		int position = 0;
		// Searches the adapter's data for the description; if none matches, getJSONObject throws
		// once the index passes the end.
		while (!data.getJSONObject(position).getString("desc").equals(desc)) {
			position++;
		}
		rows.setSelection(position);
		AppHost.settle();
		// ListView children cover only the visible rows, so the child index is the row's position
		// minus the first visible position.
		rows.getChildAt(position - rows.getFirstVisiblePosition()).performClick();
		AppHost.settle();
		// The popup menu opens in its own window; the last view added to the window manager is
		// taken to be that popup, and its ListView holds the menu items.
		ShadowWindowManagerImpl windows = Shadow.extract(list.getWindowManager());
		ListView menu = AppHost.find(windows.getViews().get(windows.getViews().size() - 1), ListView.class);
		for (int i = 0; i < menu.getCount(); i++) {
			if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == item) {
				menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
			}
		}
		AppHost.settle();
	}
}
