/*
 * Seeds a small data set, then checks four file paths. The export screen writes an XLS or XML file
 * for a date range to external storage, and the import screen reads such a file back through the
 * file chooser. The main screen's cloud backup and restore menu items store and read a UserDump
 * record for the signed-in user. seed() writes every row through daos sharing one connection, and
 * every test but the logged-out backup one seeds first. The SQL helpers read tables directly, so
 * results are checked against stored rows rather than what the screens show.
 */
package com.belnovan.android;

import static com.belnovan.android.AppHost.app;
import static com.belnovan.android.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.billing.UnpaidBillingService;
import com.belnovan.android.activity.ExportActivity;
import com.belnovan.android.activity.FileChooserActivity;
import com.belnovan.android.activity.ImportFileActivity;
import com.belnovan.android.activity.LoginActivity;
import com.belnovan.android.activity.MainActivity;
import com.belnovan.android.adapter.DbAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.viewholder.FileHolder;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import incomeincloud.android.activity.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 45 to 48: export, import, cloud backup and cloud restore. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * File name the export gives a 5 to 7 March 2014 range, day-month-year for each end; the
	 * import test looks for the same name.
	 */
	private static final String RANGE = "5-03-2014_7-03-2014";

	@Before
	public void setUp() {
		// Storage is marked mounted so the screens treat external storage as usable in every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void exportWritesOneXlsRowPerTransactionOfTheRange() throws Exception {
		AppHost.install(new UnpaidBillingService());
		seed();
		ExportActivity export = AppHost.start(new Intent(app(), ExportActivity.class));
		exportRange(export, ExportActivity.TYPE_XLS);

		assertEquals(app().getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
		assertTrue(export.isFinishing());
		Sheet sheet = Workbook.getWorkbook(new File(Environment.getExternalStorageDirectory(), RANGE + ".xls")).getSheet(0);
		// A header row plus Lunch and the two transfer legs of 6 March; Rent on 10 March falls
		// outside the range.
		assertEquals(1 + 3, sheet.getRows());
		List<String> descs = new ArrayList<String>();
		for (int row = 1; row < sheet.getRows(); row++) {
			// Column 1 holds the description.
			descs.add(sheet.getCell(1, row).getContents());
		}
		assertTrue(descs.contains("Lunch"));
		assertFalse(descs.contains("Rent"));
	}

	@Test
	public void exportWithNoAccountPickedIsRefused() throws Exception {
		AppHost.install(new UnpaidBillingService());
		seed();
		ExportActivity export = AppHost.start(new Intent(app(), ExportActivity.class));
		export.findViewById(R.id.pickAccounts).performClick();
		settle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView accounts = picker.getListView();
		for (int i = 0; i < accounts.getCount(); i++) {
			// Each row is clicked once, which toggles every account off, as the refusal below
			// confirms.
			accounts.performItemClick(accounts.getAdapter().getView(i, null, accounts), i, i);
		}
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		exportRange(export, ExportActivity.TYPE_XLS);

		assertFalse(export.isFinishing());
		// Instead of exporting, the screen shows the accounts picker again and writes no file.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(app().getString(R.string.accounts), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(new File(Environment.getExternalStorageDirectory(), RANGE + ".xls").exists());
	}

	@Test
	public void importCreatesTheExportedAccountsCategoriesAndTransactions() throws Exception {
		AppHost.install(new UnpaidBillingService());
		seed();
		exportRange(AppHost.start(new Intent(app(), ExportActivity.class)), ExportActivity.TYPE_XML);
		SQLiteDatabase db = db();
		// Emptying the three tables means anything found afterward came from the import.
		db.delete("transactions", null, null);
		db.delete("accounts", null, null);
		db.delete("groups", null, null);

		File folder = Environment.getExternalStorageDirectory();
		assertTrue(new File(folder, "Backups").mkdir());
		// A folder and a non-XML file are placed beside the export so the chooser's listing can be
		// checked.
		assertTrue(new File(folder, "notes.txt").createNewFile());

		ImportFileActivity importer = AppHost.start(new Intent(app(), ImportFileActivity.class));
		importer.findViewById(R.id.ok).performClick(); // no file picked yet: refused, and the button stays
		assertEquals(app().getString(R.string.error_import), ShadowToast.getTextOfLatestToast());
		assertTrue(importer.findViewById(R.id.ok).isEnabled());
		importer.findViewById(R.id.pickFile).performClick();
		Intent pick = AppHost.nextIntent();
		FileChooserActivity chooser = AppHost.start(pick);
		ListView files = (ListView) chooser.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < files.getCount(); i++) {
			names.add(((FileHolder) files.getItemAtPosition(i)).getName());
		}
		// The folder is listed, notes.txt is not, and the root has no parent entry.
		assertEquals(Arrays.asList("Backups", RANGE + ".xml"), names); // no parent entry at the storage root
		// Position 1 is the exported file.
		files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chosen file reaches the import screen only through this result.
		shadowOf(importer).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		importer.findViewById(R.id.ok).performClick();
		settle();

		assertEquals(app().getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
		// Only Bank and Wallet come back; the Visa card made in seed does not.
		assertEquals("Bank,Wallet", rows("SELECT group_concat(name) FROM (SELECT name FROM accounts ORDER BY name)"));
		assertEquals("Food", rows("SELECT group_concat(name) FROM groups"));
		// The transfer's two sides come back as transfers, not as reminders.
		assertEquals("From Wallet:0:1:0,Lunch:1:0:0,To Bank:1:1:0", rows("SELECT group_concat(r) FROM (SELECT "
				+ "desc || ':' || cost || ':' || is_transf || ':' || is_notify AS r FROM transactions ORDER BY desc)"));
	}

	@Test
	public void backupSavesTheDumpInTheCloud() throws Exception {
		AppHost.install(new PremiumTest.PaidBilling());
		seed();
		AppHost.signUp("ana@example.com", "secret");
		MainActivity main = AppHost.start(new Intent(app(), MainActivity.class));
		AppHost.menu(main, R.id.backup_out);
		// yes confirms the backup prompt.
		AppHost.yes();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("UserDump");
		List<ParseObject> dumps = query.whereEqualTo("User", ParseUser.getCurrentUser()).find();
		assertEquals(1, dumps.size());
		ParseObject dump = dumps.get(0);
		// Three accounts: Wallet, Bank and the Visa card.
		assertEquals(3, dump.getJSONArray("dumpAccount").length());
		assertTrue(dump.getJSONArray("dumpGroup").toString().contains("Food"));
		assertTrue(file(dump, "dumpTransactionFile").contains("\"Lunch\""));
		// Lote and bill rows travel as files of SQL INSERT statements.
		assertTrue(file(dump, "dumpLoteFile").startsWith("INSERT INTO lotes"));
		assertTrue(file(dump, "dumpFaturaFile").startsWith("INSERT INTO fatura"));
		// A finished backup also records when it ran.
		assertTrue(Preferences.getLastBackupData(app()) > 0);
	}

	@Test
	public void backupWhenLoggedOutOpensTheLoginFirst() throws Exception {
		AppHost.install(new PremiumTest.PaidBilling());
		MainActivity main = AppHost.start(new Intent(app(), MainActivity.class));
		AppHost.menu(main, R.id.backup_out);

		Intent next = AppHost.nextIntent();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("ARG_FIRST_LOGIN", false));
		// Nothing was uploaded before logging in.
		assertTrue(ParseQuery.getQuery("UserDump").find().isEmpty());
	}

	@Test
	public void restoreReplacesTheDataWithTheDumpRows() throws Exception {
		AppHost.install(new PremiumTest.PaidBilling());
		seed();
		AppHost.signUp("ana@example.com", "secret");
		MainActivity main = AppHost.start(new Intent(app(), MainActivity.class));
		String backedUp = snapshot();
		// exportDB must succeed on the seeded data before it is altered.
		assertTrue(DbAdapter.exportDB(null, app()));
		SQLiteDatabase db = db();
		db.delete("transactions", "desc = ?", new String[] { "Lunch" });
		db.delete("fatura", null, null);
		// The edits remove a transaction and every bill and add an account and a category, so the
		// restore must both bring rows back and drop new ones.
		db.execSQL("INSERT INTO accounts (name, color) VALUES (?, ?)", new Object[] { "Savings", 1 });
		db.execSQL("INSERT INTO groups (name) VALUES (?)", new Object[] { "Travel" });

		AppHost.menu(main, R.id.backup_in);
		AppHost.yes();

		assertEquals(app().getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
		// _id columns are compared too, so the restored rows keep their ids.
		assertEquals(backedUp, snapshot());
	}

	/** Accounts Wallet, Bank and card Visa with a bill; Lunch (Food) and a Wallet-to-Bank transfer in the range, Rent after it. */
	static void seed() throws Exception {
		TransactionDao dao = new TransactionDao(app());
		dao.open();
		AccountDao accounts = new AccountDao(app());
		// All four daos share the transaction dao's connection, opened once here and closed at the
		// end.
		accounts.setmDb(dao.getmDb());
		GroupDao groups = new GroupDao(app());
		groups.setmDb(dao.getmDb());
		LoteDao lotes = new LoteDao(app());
		lotes.setmDb(dao.getmDb());
		String wallet = String.valueOf(accounts.create("Wallet", "-16776961"));
		String bank = String.valueOf(accounts.create("Bank", "-65536"));
		// Visa is due on the 10th, matching the 10 April due date asked for below.
		long visa = accounts.createCard("Visa", "-256", "1", 0, "10", "10", 500, 0);
		String food = String.valueOf(groups.create("Food"));
		long day = at(2014, Calendar.MARCH, 6);
		dao.create("Lunch", food, day, 1, 12.5, wallet, 1, day, null, 0, 0);
		// Dated 10 March, after the exported range.
		dao.create("Rent", food, at(2014, Calendar.MARCH, 10), 1, 500, wallet, 0, day, null, 0, 0);
		long lote = lotes.create(day);
		// Both legs share one lote id; the import test expects them back as transfers.
		dao.create("To Bank", null, day, 1, 40, wallet, 1, day, lote, 1, 0);
		dao.create("From Wallet", null, day, 0, 40, bank, 1, day, lote, 1, 0);
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(at(2014, Calendar.APRIL, 10));
		// Asking for the bill due 10 April leaves the card with one, which the fatura dump and
		// snapshot then include.
		new FaturaDao(app()).getFatId(visa, due);
		dao.close();
	}

	static long at(int year, int month, int day) {
		Calendar date = Calendar.getInstance();
		date.clear();
		// Noon on the given day, with clear() having zeroed every other field.
		date.set(year, month, day, 12, 0);
		return date.getTimeInMillis();
	}

	/** Picks the type, 5 to 7 March 2014 with the date pickers, and taps Export. */
	private static void exportRange(ExportActivity export, int type) {
		((Spinner) export.findViewById(R.id.pickType)).setSelection(type);
		pickDate(export, R.id.pickDateStart, 5);
		pickDate(export, R.id.pickDateEnd, 7);
		export.findViewById(R.id.ok).performClick();
		settle();
	}

	private static void pickDate(Activity activity, int button, int day) {
		activity.findViewById(button).performClick();
		settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the picker straight to that day in March 2014, then confirms.
		picker.updateDate(2014, Calendar.MARCH, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static String file(ParseObject dump, String key) throws Exception {
		// Bytes are turned into text with the platform's default charset.
		return new String(dump.getParseFile(key).getData());
	}

	private static SQLiteDatabase db() {
		// Opens a fresh dao on each call and hands back its database.
		AccountDao dao = new AccountDao(app());
		dao.open();
		return dao.getmDb();
	}

	/** The rows a backup holds, table by table. */
	private static String snapshot() {
		String[] queries = { "SELECT _id, name, color FROM accounts", "SELECT _id, name FROM groups",
				"SELECT _id, desc, value, cost, confirm, account__id, group__id, lote__id, is_transf FROM transactions",
				"SELECT _id, date_created FROM lotes", "SELECT _id, dt_vencimento, id_card FROM fatura" };
		StringBuilder out = new StringBuilder();
		for (String query : queries) {
			// ORDER BY _id fixes the row order so two snapshots compare line by line.
			Cursor cursor = db().rawQuery(query + " ORDER BY _id", null);
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// Columns are joined by |, rows end in a newline, and a null cell prints as
					// the text null.
					out.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? "|" : "\n");
				}
			}
			cursor.close();
			// -- closes each table so a row cannot shift from one table into the next unnoticed.
			out.append("--\n");
		}
		return out.toString();
	}

	private static String rows(String sql) {
		Cursor cursor = db().rawQuery(sql, null);
		// Reads only the first column of the first row, which the group_concat queries fill with a
		// comma-joined list.
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		return value;
	}
}
