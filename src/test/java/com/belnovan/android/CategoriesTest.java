/*
 * Exercises the category screens against the app's database. It covers listing the starting
 * categories, adding and renaming through the edit screen, the premium redirect for a free user,
 * deleting a category while moving or dropping its transactions, and the multi-pick dialog over an
 * empty table. The list refreshes only when the test hands the edit screen's result back with
 * receiveResult, which is what changes its count. The helpers find rows by reading the name column
 * from the list adapter's cursor, so positions and ids come from the data behind the list.
 */
package com.belnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.GroupActivity;
import com.belnovan.android.activity.GroupEditActivity;
import com.belnovan.android.activity.PremiumActivity;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.PickGroups;
import com.belnovan.android.dialog.SelectGroup;
import com.belnovan.android.interfaces.PickDialogCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 41: categories from the drawer (GroupActivity, GroupEditActivity, SelectGroup). */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	@Test
	public void listAddAndRenameRefusingAnEmptyName() {
		AppHost.install(new PremiumTest.PaidBilling());
		GroupActivity groups = AppHost.start(new Intent(AppHost.app(), GroupActivity.class));
		// Ten categories exist before anything is added; the delete test starts from the same ten.
		assertEquals(10, list(groups).getCount());

		shadowOf(groups).clickMenuItem(R.id.add);
		Intent add = AppHost.nextIntent();
		GroupEditActivity edit = AppHost.start(add);
		// A name of spaces alone counts as empty: a toast names the required fields and the screen
		// stays open.
		save(edit, "  ");
		assertEquals(edit.getString(R.string.msg_campos_obrigatorios), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		save(edit, "Pets");
		// The edit screen's result is passed on by hand because the list only reloads on receiving
		// it, which is what makes the count 11.
		shadowOf(groups).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(11, list(groups).getCount());

		ListView rows = (ListView) groups.findViewById(android.R.id.list);
		int pets = position(groups, "Pets");
		// A row click opens the same edit screen with the name filled in, turning save into a
		// rename.
		rows.performItemClick(rows.getChildAt(pets), pets, rows.getItemIdAtPosition(pets));
		Intent rename = AppHost.nextIntent();
		edit = AppHost.start(rename);
		assertEquals("Pets", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		save(edit, "Animals");
		assertTrue(edit.isFinishing());
		shadowOf(groups).receiveResult(rename, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Renaming replaces the name instead of adding a row: Pets is gone and exactly one Animals
		// is stored.
		assertEquals(-1, position(groups, "Pets"));
		assertEquals(1, groupsNamed(groups, "Animals"));
	}

	@Test
	public void aFreeUserPastTheLimitIsSentToPremium() {
		AppHost.install(new UnpaidBillingService());
		GroupActivity groups = AppHost.start(new Intent(AppHost.app(), GroupActivity.class));
		shadowOf(groups).clickMenuItem(R.id.add);
		GroupEditActivity edit = AppHost.start(AppHost.nextIntent());
		save(edit, "Pets");
		// For a free user the save opens the premium screen instead, and nothing named Pets is
		// written.
		assertEquals(PremiumActivity.class.getName(), AppHost.nextIntent().getComponent().getClassName());
		assertEquals(0, groupsNamed(groups, "Pets"));
	}

	@Test
	public void deleteMovesTheTransactionsOrDeletesThemWithIt() throws Exception {
		AppHost.install(new UnpaidBillingService());
		TransactionDao transactions = new TransactionDao(AppHost.app());
		transactions.open();
		AccountDao accounts = new AccountDao(AppHost.app());
		accounts.open();
		// Transactions take the account id as a string.
		String account = String.valueOf(accounts.create("Wallet", "0"));
		GroupActivity groups = AppHost.start(new Intent(AppHost.app(), GroupActivity.class));
		long food = id(groups, "Food"), housing = id(groups, "Housing"), health = id(groups, "Health");
		long bread = transactions.create("bread", "" + food, 1000L, 1, 5, account, 1, 1000L, null, 0);
		long rent = transactions.create("rent", "" + housing, 1000L, 1, 500, account, 1, 1000L, null, 0);
		long pills = transactions.create("pills", "" + health, 1000L, 1, 20, account, 1, 1000L, null, 0);

		// Health chosen through its quick-action button, then Food long-pressed: Food is the one.
		row(groups, "Health").findViewById(R.id.quick_action).performClick();
		AppHost.settle();
		// Move answers the delete prompt; the picker that follows sends bread to Transport.
		deleteByLongPress(groups, "Food", true);
		moveTo(groups, "Transport");
		assertEquals(-1, position(groups, "Food"));
		assertEquals(id(groups, "Transport"), groupOf(transactions, bread));

		deleteByLongPress(groups, "Housing", true);
		moveTo(groups, "Education");
		assertEquals(id(groups, "Education"), groupOf(transactions, rent));

		// Choosing not to move asks once more, then removes Health together with its pills
		// transaction.
		deleteByLongPress(groups, "Health", false);
		AppHost.yes();
		assertEquals(-1, position(groups, "Health"));
		assertFalse(transactions.fetch(pills).moveToFirst());
		// Ten starting categories less Food, Housing and Health.
		assertEquals(7, list(groups).getCount());
	}

	/** With no categories left, OK on the category picker answers that none is checked. */
	@Test
	public void categoryPickerWithNoCategoriesAnswersNoneChecked() {
		AppHost.install(new UnpaidBillingService());
		GroupActivity groups = AppHost.start(new Intent(AppHost.app(), GroupActivity.class));
		GroupDao dao = new GroupDao(groups);
		dao.open();
		dao.truncate();
		dao.close();
		// The picker is built straight from its class; ok() reads back which ids were checked.
		final PickGroups picker = new PickGroups(groups);
		final List<List<Long>> answers = new ArrayList<List<Long>>();
		AlertDialog dialog = picker.create(new PickDialogCallBack() {
			@Override
			public void ok() {
				answers.add(picker.getGroupsChecked());
			}

			@Override
			public void cancel() {
			}
		});
		dialog.show();
		AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Exactly one ok call arrived, holding an empty list.
		assertEquals(Arrays.asList(Arrays.<Long>asList()), answers);
	}

	private static void save(GroupEditActivity edit, String name) {
		((EditText) edit.findViewById(R.id.name)).setText(name);
		// settle lets the save and any toast or new screen finish before the caller checks.
		edit.findViewById(R.id.button_positive).performClick();
		AppHost.settle();
	}

	private static ListAdapter list(Activity groups) {
		return ((ListView) groups.findViewById(android.R.id.list)).getAdapter();
	}

	private static int position(Activity groups, String name) {
		ListAdapter adapter = list(groups);
		// Compares each cursor row's name exactly; -1 means no row has it.
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor row = (Cursor) adapter.getItem(i);
			if (name.equals(row.getString(row.getColumnIndexOrThrow("name")))) {
				return i;
			}
		}
		return -1;
	}

	private static long id(Activity groups, String name) {
		// Adapter row ids are the category ids stored in transactions, as the Transport check
		// relies on.
		return list(groups).getItemId(position(groups, name));
	}

	private static int groupsNamed(Activity groups, String name) {
		// Counts stored rows by name, so it sees the database even when the list has not been
		// refreshed.
		GroupDao dao = new GroupDao(groups);
		dao.open();
		Cursor c = dao.fetch(name);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static View row(Activity groups, String name) {
		ListView rows = (ListView) groups.findViewById(android.R.id.list);
		// ListView children cover only visible rows, so the adapter position is offset by the
		// first visible one.
		return rows.getChildAt(position(groups, name) - rows.getFirstVisiblePosition());
	}

	/** Long-presses the row, picks Delete in its context menu, then Move or Delete transactions. */
	private static void deleteByLongPress(Activity groups, String name, boolean move) {
		row(groups, name).performLongClick();
		AppHost.settle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1);
		AppHost.settle();
		// Positive moves the transactions to another category, negative deletes them.
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(move ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.settle();
	}

	private static void moveTo(Activity groups, String target) {
		SelectGroup picker = (SelectGroup) ShadowDialog.getLatestDialog();
		// Scans the spinner's cursor rows for the target name and selects the match; with no match
		// the spinner's current choice is kept.
		for (int i = 0; i < picker.mGroupSpinner.getCount(); i++) {
			Cursor c = (Cursor) picker.mGroupSpinner.getItemAtPosition(i);
			if (target.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
				picker.mGroupSpinner.setSelection(i);
			}
		}
		picker.mConfirm.performClick();
		AppHost.settle();
		// The move is confirmed once more after the picker closes.
		AppHost.yes();
	}

	private static long groupOf(TransactionDao transactions, long id) {
		Cursor c = transactions.fetch(id);
		c.moveToFirst();
		// group__id is the category the transaction points at after the move.
		long group = c.getLong(c.getColumnIndexOrThrow("group__id"));
		c.close();
		return group;
	}
}
