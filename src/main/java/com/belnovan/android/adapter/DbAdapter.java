/*
 * Shared base for the app's SQLite data access. It holds column and table names, opens and closes
 * the database through a helper, and builds SQL WHERE fragments for account, group, date and
 * paid/received filters. The date fragments depend on a preference: when it reads 0, rows linked
 * to an invoice (fat__id) are matched by that invoice's due date rather than their own date. The
 * static exportDB and importDb move the whole local data set to and from a Parse "UserDump"
 * object. Export writes each row as an INSERT statement; import truncates the tables and replays
 * those statements inside one SQLite transaction. Both save a "BackupError" object on failure and
 * return true only when no error was recorded.
 */
package com.belnovan.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belnovan.android.activity.FinancasPessoaisContract;
import com.belnovan.android.activity.FinancasPessoaisProvider;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.Compress;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.viewholder.FilterDialogHolder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class DbAdapter {

	public static final String TAG = "DbAdapter";

	/**
	 * Column names are shared by the DAO queries and by the INSERT text written into backups, so
	 * renaming one changes both the queries and the format of new dumps, while dumps already saved
	 * keep the old names.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DESC = "desc";
	public static final String KEY_COST = "cost";
	public static final String KEY_VALUE = "value";
	public static final String KEY_DATE = "date";
	public static final String KEY_TOTAL = "total";
	public static final String KEY_TOTAL_PROJECT = "total_project";
	public static final String KEY_CARD_LIMIT = "card_limit";

	public static final String KEY_INSTALLMENTS_VALUE = "value_installments";
	public static final String KEY_INSTALLMENTS_QTD = "qtd_installments";

	public static final String KEY_NAME = "name";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_CONFIRM = "confirm";
	public static final String KEY_ID_ACCOUNT = "account__id";

	public static final String KEY_ID_GROUP = "group__id";
	public static final String KEY_ID_LOTE = "lote__id";

	public static final String KEY_LAST_UPDATE = "last_update";
	public static final String KEY_DATE_FAT_FEC = "dt_fat";
	public static final String KEY_DATE_FAT_PG = "dt_fat_pg";
	public static final String KEY_DATE_VENC = "dt_fat_venc";

	public static final String KEY_IS_CARD = "is_card";
	public static final String KEY_IS_TRANSF = "is_transf";
	public static final String KEY_IS_NOTIFY = "is_notify";
	public static final String KEY_IS_FAT_PAY = "is_fat_pay";
	public static final String KEY_IS_DEB_CONTA = "is_deb_conta";
	public static final String KEY_DEB_CONTA_FROM = "db_conta_from";
	public static final String KEY_COLOR = "color";

	public static final String KEY_DATE_CREATED = "date_created";
	public static final String KEY_DATE_END = "date_end";
	public static final String KEY_ID_TRANSACTION = "transaction__id";
	public static final String KEY_ID_FAT = "fat__id";

	public static final String KEY_PREFERENCE_CHART_PROJETADO = "chart_total_projetado";
	public static final String KEY_PREFERENCE_CALENDAR_PROJETADO = "calendar_total_projetado";
	public static final String KEY_PREFERENCE_FILTER_DEFAULT = "filter_default";
	public static final String KEY_PREFERENCE_FILTER_ACUMULADO = "filter_acumulado";

	public static final String KEY_MAIL = "mail";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_LOGGED = "logged";
	public static final String KEY_REQUEST = "request";

	/**
	 * Needed by the date-fragment builders, which read the invoice-date preference through it.
	 */
	protected final Context mCtx;
	private DatabaseHelper mDbHelper;
	/**
	 * Set by open(), or by setmDb when importDb makes several adapters share one connection.
	 */
	protected SQLiteDatabase mDb;

	/**
	 * These names are written straight into the INSERT statements of the dump and into the
	 * import's UPDATE, so they must match the real table names.
	 */
	static final String DATABASE_TABLE_GRUPO = "groups";
	static final String DATABASE_TABLE_TRANSACAO = "transactions";
	static final String DATABASE_TABLE_CAPITAL = "accounts";
	static final String DATABASE_TABLE_AUTHENTICATION = "authentication";
	static final String DATABASE_TABLE_LOTE = "lotes";
	static final String DATABASE_TABLE_PREFERENCES = "preferences";
	static final String DATABASE_TABLE_NEWS = "news";
	static final String DATABASE_TABLE_IWISH = "iwish";
	static final String DATABASE_TABLE_FATURA = "fatura";

	public static final String WHERE = "where";

	public Context getmCtx() {
		return mCtx;
	}

	/**
	 * Only stores the context; getmDb stays null until open() or setmDb is called.
	 */
	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Each call builds a new helper and takes its writable database, replacing any earlier
	 * reference. SQLException from opening propagates to the caller. Returns this so a caller can
	 * chain open() after construction.
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		setmDb(mDbHelper.getWritableDatabase());
		return this;
	}

	public DatabaseHelper getHelper() {
		return mDbHelper;
	}

	public void close() {
		// The helper is closed only when the database is open and no thread holds its lock;
		// otherwise nothing happens. getmDb must be non-null here, so close() before open() or
		// setmDb throws NullPointerException.
		if (getmDb().isOpen() && !getmDb().isDbLockedByCurrentThread()
				&& !getmDb().isDbLockedByOtherThreads()) {
			// Any exception from closing the helper is swallowed and does not reach the caller.
			try {
				mDbHelper.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Lets callers share one connection between adapters, which importDb relies on to keep all its
	 * writes in a single transaction.
	 */
	public void setmDb(SQLiteDatabase mDb) {
		this.mDb = mDb;
	}

	public SQLiteDatabase getmDb() {
		return mDb;
	}

	/**
	 * Joins up to four conditions with AND and skips every argument that is null or 0; if all are
	 * skipped it returns "". Example: idAccount 5, no group, a start time and no end gives
	 * "account__id = 5 AND " followed by the start-date fragment from getWhereDateWithFatStart.
	 */
	public String getWhere(Long idAccount, Long searchIdGroup, Long dtStart,
			Long dtEnd) {
		String where = "";

		if (idAccount != null && idAccount != 0) {
			where = KEY_ID_ACCOUNT + " = " + idAccount;
		}

		if (searchIdGroup != null && searchIdGroup != 0) {
			String whereGroupId = KEY_ID_GROUP + " = " + searchIdGroup;
			if (where.length() > 0) {
				where += " AND " + whereGroupId;
			} else {
				where = whereGroupId;
			}
		}

		if (dtStart != null && dtStart != 0) {
			// The start is cut back to 00:00:00.000 of its day, so every row on the first day
			// matches.
			Calendar dt = Calendar.getInstance();
			dt.setTimeInMillis(dtStart);
			dt.set(Calendar.HOUR_OF_DAY, dt.getMinimum(Calendar.HOUR_OF_DAY));
			dt.set(Calendar.MINUTE, dt.getMinimum(Calendar.MINUTE));
			dt.set(Calendar.SECOND, dt.getMinimum(Calendar.SECOND));
			dt.set(Calendar.MILLISECOND, dt.getMinimum(Calendar.MILLISECOND));

			String whereSearchDate = getWhereDateWithFatStart(dt);
			if (where.length() > 0) {
				where += " AND " + whereSearchDate;
			} else {
				where = whereSearchDate;
			}
		}

		if (dtEnd != null && dtEnd != 0) {
			// getMaximum moves the end to 23:59:59.999. getWhereDateWithFatEnd then sets hour,
			// minute and second to 23:59:59 again but leaves the milliseconds, so the bound stays
			// at .999.
			Calendar dt = Calendar.getInstance();
			dt.setTimeInMillis(dtEnd);
			dt.set(Calendar.HOUR_OF_DAY, dt.getMaximum(Calendar.HOUR_OF_DAY));
			dt.set(Calendar.MINUTE, dt.getMaximum(Calendar.MINUTE));
			dt.set(Calendar.SECOND, dt.getMaximum(Calendar.SECOND));
			dt.set(Calendar.MILLISECOND, dt.getMaximum(Calendar.MILLISECOND));

			String whereSearchDate = getWhereDateWithFatEnd(dt);
			if (where.length() > 0) {
				where += " AND " + whereSearchDate;
			} else {
				where = whereSearchDate;
			}
		}

		return where;
	}

	/**
	 * Each enabled flag adds one cost/confirm pair. The pairs are joined with OR and wrapped in a
	 * single pair of parentheses, so the caller can AND the result with other conditions. SQL AND
	 * binds tighter than OR, so each pair stays grouped. Columns are qualified with the
	 * transactions table name so the fragment also works in joins. Returns null when the holder is
	 * null or no flag is set.
	 */
	protected String getWhereFilters(FilterDialogHolder filterDialogHolder) {

		String whereResult = null;

		if (filterDialogHolder != null) {
			// cost = 1 with confirm = 1. Whichever flag comes first opens the parenthesis; each
			// later one appends " OR ". Example: paid plus received gives "(transactions.cost = 1
			// AND transactions.confirm = 1 OR transactions.cost = 0 AND transactions.confirm =
			// 1)".
			if (filterDialogHolder.isFilterPagos()) {
				whereResult = "(" + DbAdapter.getDatabaseTableTransaction()
						+ "." + DbAdapter.KEY_COST + " = 1 AND "
						+ DbAdapter.getDatabaseTableTransaction() + "."
						+ DbAdapter.KEY_CONFIRM + " = 1";
			}
			// cost = 1 with confirm = 0.
			if (filterDialogHolder.isFilterNaoPagos()) {
				String whereNaoPagos = DbAdapter.getDatabaseTableTransaction()
						+ "." + DbAdapter.KEY_COST + " = 1 AND "
						+ DbAdapter.getDatabaseTableTransaction() + "."
						+ DbAdapter.KEY_CONFIRM + " = 0";
				if (whereResult == null) {
					whereResult = "(" + whereNaoPagos;
				} else {
					whereResult += " OR " + whereNaoPagos;
				}
			}
			// cost = 0 with confirm = 1.
			if (filterDialogHolder.isFilterRecebidos()) {
				String whereRecebidos = DbAdapter.getDatabaseTableTransaction()
						+ "." + DbAdapter.KEY_COST + " = 0 AND "
						+ DbAdapter.getDatabaseTableTransaction() + "."
						+ DbAdapter.KEY_CONFIRM + " = 1";
				if (whereResult == null) {
					whereResult = "(" + whereRecebidos;
				} else {
					whereResult += " OR " + whereRecebidos;
				}
			}
			// cost = 0 with confirm = 0.
			if (filterDialogHolder.isFilterNaoRecebidos()) {
				String whereRecebidos = DbAdapter.getDatabaseTableTransaction()
						+ "." + DbAdapter.KEY_COST + " = 0 AND "
						+ DbAdapter.getDatabaseTableTransaction() + "."
						+ DbAdapter.KEY_CONFIRM + " = 0";
				if (whereResult == null) {
					whereResult = "(" + whereRecebidos;
				} else {
					whereResult += " OR " + whereRecebidos;
				}
			}
			// The closing parenthesis is added only when some flag opened one, so no unbalanced
			// ")" is ever returned.
			if (whereResult != null) {
				whereResult += ")";
			}
		}

		return whereResult;
	}

	/**
	 * Opens each DAO on its own connection when it has none open. Each section catches its own
	 * exceptions, so a failure in one still lets the later ones run; only the last error message
	 * and stack trace are kept. ParseFile.save, ParseObject.save and the dump save block on the
	 * network, so this must run off the main thread. Returns true only if nothing failed.
	 */
	public static boolean exportDB(ParseObject dump, Context context) {

		String stacktrace = null;
		String error = null;

		AccountDao accountDao = new AccountDao(context);
		if (accountDao.getmDb() == null || !accountDao.getmDb().isOpen()) {
			accountDao.open();
		}

		TransactionDao transactionDao = new TransactionDao(context);
		if (transactionDao.getmDb() == null || !transactionDao.getmDb().isOpen()) {
			transactionDao.open();
		}

		GroupDao groupDao = new GroupDao(context);
		if (groupDao.getmDb() == null || !groupDao.getmDb().isOpen()) {
			groupDao.open();
		}

		LoteDao loteDao = new LoteDao(context);
		if (loteDao.getmDb() == null || !loteDao.getmDb().isOpen()) {
			loteDao.open();
		}

		// A dump passed in by the caller is filled and saved again. Only when none is given does a
		// new "UserDump" linked to the current Parse user get created.
		if (dump == null){
			dump = new ParseObject("UserDump");
			dump.put("User", ParseUser.getCurrentUser());
		}

		// *************************************************************
		// Export accounts
		// *************************************************************
		JSONArray arrAccount = new JSONArray();
		// Accounts are stored as a JSON array with one complete INSERT string per row. An empty
		// table still puts an empty array, so an older account list on the object is overwritten.
		try {
			Cursor fetchAllAccount = accountDao.fetchAll(true);
			// moveToFirst is false for an empty cursor, so no row is read and the loop does not
			// run.
			if (fetchAllAccount.moveToFirst()) {
				StringBuilder accountDump = new StringBuilder();
				dumpFillAccount(fetchAllAccount, accountDump);
				arrAccount.put(accountDump.toString());
				while (fetchAllAccount.moveToNext()) {
					accountDump = new StringBuilder();
					dumpFillAccount(fetchAllAccount, accountDump);
					arrAccount.put(accountDump.toString());
				}
			}
			fetchAllAccount.close();
		} catch (Exception e) {
			Log.e("DUMO", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}
		dump.put("dumpAccount", arrAccount);

		// *************************************************************
		// Export groups
		// *************************************************************
		JSONArray arrGroup = new JSONArray();
		try {
			// Groups use the same one-statement-per-element JSON array form as accounts.
			Cursor fetchAllGroup = groupDao.fetchAll();
			if (fetchAllGroup.moveToFirst()) {
				StringBuilder groupDump = new StringBuilder();
				dumpFillGroup(fetchAllGroup, groupDump);
				arrGroup.put(groupDump.toString());
				while (fetchAllGroup.moveToNext()) {
					groupDump = new StringBuilder();
					dumpFillGroup(fetchAllGroup, groupDump);
					arrGroup.put(groupDump.toString());
				}
			}
			fetchAllGroup.close();
		} catch (Exception e) {
			Log.e("DUMO", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}
		dump.put("dumpGroup", arrGroup);

		// *************************************************************
		// Export transactions
		// *************************************************************
		StringBuilder transaDump = new StringBuilder();
		// Transactions become one text blob. Each row from dumpFillTransactions already ends in
		// ";" and another ";" is added between rows, so rows are separated by ";;". The empty
		// pieces this produces on import are skipped by the length check there.
		try {
			Cursor fetchAllTransaction = transactionDao.fetchAll();
			if (fetchAllTransaction.moveToFirst()) {
				dumpFillTransactions(fetchAllTransaction, transaDump);

				while (fetchAllTransaction.moveToNext()) {
					transaDump.append(";");
					dumpFillTransactions(fetchAllTransaction, transaDump);
				}
			}
			fetchAllTransaction.close();
		} catch (Exception e) {
			Log.e("DUMO", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}

		try {
			// The blob is uploaded as its own file before being attached, so a large history does
			// not have to fit in a field of the object. If the upload fails, the field is not set
			// and the error is recorded.
			ParseFile fileTransa = new ParseFile("transactions.sql",
					transaDump.toString().getBytes());
			fileTransa.save();
			dump.put("dumpTransactionFile", fileTransa);
		} catch (ParseException e) {
			Log.e("PARSE_ERROR", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}

		// *************************************************************
		// Export lotes
		// *************************************************************
		StringBuilder loteDump = new StringBuilder();
		// Lotes use the same blob format as transactions, with doubled ";" between rows.
		try {
			Cursor fetchAllLote = loteDao.fetchAll();
			if (fetchAllLote.moveToFirst()) {
				dumpFillLotes(fetchAllLote, loteDump);
				while (fetchAllLote.moveToNext()) {
					loteDump.append(";");
					dumpFillLotes(fetchAllLote, loteDump);
				}
			}
			fetchAllLote.close();
		} catch (Exception e) {
			Log.e("DUMO", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}

		try {
			// Uploaded under the name "lotes.sql" and attached as dumpLoteFile; importDumpLote
			// reads this field first.
			ParseFile fileLote = new ParseFile("lotes.sql", loteDump
					.toString().getBytes());
			fileLote.save();
			dump.put("dumpLoteFile", fileLote);
		} catch (ParseException e) {
			Log.e("PARSE_ERROR", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}

		// Faturas below are read through the content provider rather than these DAOs, so the DAO
		// connections can be closed before that step.
		if (accountDao != null && accountDao.getmDb().isOpen()) {
			accountDao.close();
		}

		if (transactionDao != null && transactionDao.getmDb().isOpen()) {
			transactionDao.close();
		}

		if (groupDao != null && groupDao.getmDb().isOpen()) {
			groupDao.close();
		}

		if (loteDao != null && loteDao.getmDb().isOpen()) {
			loteDao.close();
		}

		// *************************************************************
		// Export faturas
		// *************************************************************
		StringBuilder faturaDump = new StringBuilder();
		try {
			// dumpFillFaturas reads columns by name, so the projection must include _id,
			// dt_pagamento, dt_vencimento and id_card.
			Cursor fetchAllFaturas = context.getContentResolver().query(
					FinancasPessoaisContract.Fatura.CONTENT_URI,
					FinancasPessoaisProvider.PROJECTION_FAT, null, null, null);
			if (fetchAllFaturas.moveToFirst()) {
				// dumpFillFaturas adds no terminator, so ";" follows every row, including the
				// last; import then splits off one trailing empty piece and skips it.
				dumpFillFaturas(fetchAllFaturas, faturaDump);
				faturaDump.append(";");
				while (fetchAllFaturas.moveToNext()) {
					dumpFillFaturas(fetchAllFaturas, faturaDump);
					faturaDump.append(";");
				}
			}
			fetchAllFaturas.close();
		} catch (Exception e) {
			Log.e("DUMO", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}

		try {
			// Attached as dumpFaturaFile, the only field importDumpFaturas reads.
			ParseFile fileFatura = new ParseFile("faturas.sql", faturaDump
					.toString().getBytes());
			fileFatura.save();
			dump.put("dumpFaturaFile", fileFatura);
		} catch (ParseException e) {
			Log.e("PARSE_ERROR", e.getMessage());
			stacktrace = getStackTrace(e);
			error = e.getMessage();
		}
		
		try {
			// The dump object is saved only when every earlier step succeeded. After a partial
			// failure, the files uploaded by the successful sections are not referenced by any
			// saved dump.
			if (error == null) {
				dump.save();
			}
		} catch (ParseException e) {
			Log.e("DUMP ERR SAVE", e.getMessage());
			error = e.getMessage();
			stacktrace = getStackTrace(e);
		}

		// Failures are reported as a "BackupError" object for the current user. If even that save
		// fails, error takes the new message; the method still returns false.
		if (error != null) {
			final ParseObject objError = new ParseObject("BackupError");
			objError.put("message", error);
			objError.put("stack", stacktrace);
			objError.put("User", ParseUser.getCurrentUser());

			try {
				objError.save();
			} catch (ParseException e) {
				Log.e("DUMP ERR SAVE", e.getMessage());
				error = e.getMessage();
			}
		}

		return error == null;
	}

	/**
	 * Values are written unquoted, so the _id and the two dates must be numeric text. A null date
	 * becomes the bare word null, which SQLite reads as NULL. The statement carries no trailing
	 * ";" because exportDB adds it.
	 */
	private static void dumpFillFaturas(Cursor fetchAllFatura,
			StringBuilder faturaDump) {
		faturaDump.append("INSERT INTO " + DbAdapter.DATABASE_TABLE_FATURA
				+ " ");
		faturaDump.append("(");
		faturaDump.append("_id" + ", ");
		faturaDump.append("dt_pagamento" + ", ");
		faturaDump.append("dt_vencimento" + ", ");
		faturaDump.append("id_card");
		faturaDump.append(") VALUES ");
		faturaDump.append("(");
		faturaDump.append(fetchAllFatura.getString(fetchAllFatura
				.getColumnIndex("_id")) + ", ");
		faturaDump.append(fetchAllFatura.getString(fetchAllFatura
				.getColumnIndex("dt_pagamento")) + ", ");
		faturaDump.append(fetchAllFatura.getString(fetchAllFatura
				.getColumnIndex("dt_vencimento")) + ", ");
		faturaDump.append(fetchAllFatura.getLong(fetchAllFatura
				.getColumnIndex("id_card")));
		faturaDump.append(")");
	}

	/**
	 * Both values are wrapped in single quotes, and the statement ends with its own ";".
	 */
	private static void dumpFillLotes(Cursor fetchAllLote,
			StringBuilder loteDump) {
		loteDump.append("INSERT INTO " + DbAdapter.DATABASE_TABLE_LOTE + " ");
		loteDump.append("(");
		loteDump.append(KEY_ROWID + ", ");
		loteDump.append(KEY_DATE_CREATED);
		loteDump.append(") VALUES ");
		loteDump.append("(");
		loteDump
				.append("'"
						+ fetchAllLote.getString(fetchAllLote
								.getColumnIndex(KEY_ROWID)) + "', ");
		loteDump
				.append("'"
						+ fetchAllLote.getString(fetchAllLote
								.getColumnIndex(KEY_DATE_CREATED)) + "'");
		loteDump.append(")");
		loteDump.append(";");
	}

	/**
	 * Every value is wrapped in double quotes. A null cell becomes "null" here, and the import
	 * turns that back into a bare null before executing. The statement ends with its own ";".
	 */
	private static void dumpFillTransactions(Cursor fetchAllTransaction,
			StringBuilder transacDump) {
		transacDump.append("INSERT INTO "
				+ DbAdapter.DATABASE_TABLE_TRANSACAO + " ");
		transacDump.append("(");
		transacDump.append(KEY_ROWID + ", ");
		transacDump.append(KEY_VALUE + ", ");
		transacDump.append(KEY_ID_LOTE + ", ");
		transacDump.append(KEY_DESC + ", ");
		transacDump.append(KEY_DATE + ", ");
		transacDump.append(KEY_CONFIRM + ", ");
		transacDump.append(KEY_FAVORITE + ", ");
		transacDump.append(KEY_COST + ", ");
		transacDump.append(KEY_ID_GROUP + ", ");
		transacDump.append(KEY_DATE_CREATED + ", ");
		transacDump.append(KEY_IS_TRANSF + ", ");
		transacDump.append(KEY_IS_NOTIFY + ", ");
		transacDump.append(KEY_ID_FAT + ", ");
		transacDump.append(KEY_ID_ACCOUNT);
		transacDump.append(") VALUES ");
		transacDump.append("(");
		transacDump
				.append("\""
						+ fetchAllTransaction.getString(fetchAllTransaction
								.getColumnIndex(KEY_ROWID)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_VALUE)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_ID_LOTE)) + "\", ");

		// Double quotes in the description become single quotes. Otherwise they would end the
		// quoted value early and unbalance the quotes that the import splitter counts. Example: He
		// said "ok"; becomes He said 'ok'; and its ";" stays inside the quoted value.
		String desc = fetchAllTransaction.getString(fetchAllTransaction
				.getColumnIndex(KEY_DESC));
		if (desc != null) {
			desc = desc.replaceAll("[\"]", "'");
		}

		transacDump.append("\"" + desc + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction
						.getString(fetchAllTransaction.getColumnIndex(KEY_DATE))
				+ "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_CONFIRM)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_FAVORITE)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_COST)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_ID_GROUP)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_DATE_CREATED)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_IS_TRANSF)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_IS_NOTIFY)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_ID_FAT)) + "\", ");
		transacDump.append("\""
				+ fetchAllTransaction.getString(fetchAllTransaction
						.getColumnIndex(KEY_ID_ACCOUNT)) + "\"");
		transacDump.append(")");
		transacDump.append(";");

	}

	/**
	 * The group id is single-quoted and the name double-quoted, with any double quotes in the name
	 * replaced by single quotes first, as for descriptions.
	 */
	private static void dumpFillGroup(Cursor fetchAllGroup,
			StringBuilder groupDump) {
		String name = fetchAllGroup.getString(fetchAllGroup
				.getColumnIndex(KEY_NAME));
		if (name != null) {
			name = name.replaceAll("[\"]", "'");
		}

		groupDump.append("INSERT INTO " + DbAdapter.DATABASE_TABLE_GRUPO + " ");
		groupDump.append("(");
		groupDump.append(KEY_ROWID + ", ");
		groupDump.append(KEY_NAME);
		groupDump.append(") VALUES ");
		groupDump.append("(");
		groupDump.append("'"
				+ fetchAllGroup
						.getString(fetchAllGroup.getColumnIndex(KEY_ROWID))
				+ "', ");
		groupDump.append("\"" + name + "\"");
		groupDump.append(")");
		groupDump.append(";");
	}

	/**
	 * Writes one INSERT per account. The name is double-quoted after its double quotes are
	 * replaced; every other column is single-quoted. transaction__id is written too, because
	 * importDb later uses it to clear lote and group on the transactions it points to.
	 */
	private static void dumpFillAccount(Cursor fetchAllAccount,
			StringBuilder accountDump) {
		String nameAccount = fetchAllAccount
				.getString(fetchAllAccount.getColumnIndex(KEY_NAME));

		if (nameAccount != null) {
			nameAccount = nameAccount.replaceAll("[\"]", "'");
		}

		accountDump.append("INSERT INTO " + DATABASE_TABLE_CAPITAL + " ");
		accountDump.append("(");
		accountDump.append(KEY_ROWID + ", ");
		accountDump.append(KEY_NAME + ", ");
		accountDump.append("transaction__id" + ", ");
		accountDump.append(KEY_IS_CARD + ", ");
		accountDump.append(KEY_DATE_FAT_FEC + ", ");
		accountDump.append(KEY_DATE_FAT_PG + ", ");
		accountDump.append(KEY_DATE_VENC + ", ");
		accountDump.append(KEY_IS_DEB_CONTA + ", ");
		accountDump.append(KEY_DEB_CONTA_FROM + ", ");
		accountDump.append(KEY_CARD_LIMIT + ", ");
		accountDump.append(KEY_COLOR);
		accountDump.append(") VALUES ");
		accountDump.append("(");
		accountDump
				.append("'"
						+ fetchAllAccount.getString(fetchAllAccount
								.getColumnIndex(KEY_ROWID)) + "', ");
		accountDump.append("\"" + nameAccount + "\", ");
		accountDump
				.append("'"
						+ fetchAllAccount.getString(fetchAllAccount
								.getColumnIndex("transaction__id")) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_IS_CARD)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_DATE_FAT_FEC)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_DATE_FAT_PG)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_DATE_VENC)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_IS_DEB_CONTA)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_DEB_CONTA_FROM)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_CARD_LIMIT)) + "', ");
		accountDump.append("'"
				+ fetchAllAccount.getString(fetchAllAccount
						.getColumnIndex(KEY_COLOR)) + "'");
		accountDump.append(")");
		accountDump.append(";");
	}

	/**
	 * Opens the account DAO and gives the other three its connection whenever theirs is null or
	 * closed, so all work runs in one SQLite transaction. It fetches the current user's UserDump
	 * objects, truncates the tables and replays the first dump's statements. Then it clears
	 * lote__id and group__id on every transaction whose id appears in an account's transaction__id
	 * column. Any exception rolls everything back, the truncation included. When no dump exists,
	 * no table is emptied, but the UPDATE still runs.
	 */
	public static boolean importDb(Context context) {

		String error = null;
		String stacktrace = null;

		AccountDao accountDao = new AccountDao(context);
		if (accountDao.getmDb() == null || !accountDao.getmDb().isOpen()) {
			accountDao.open();
		}

		TransactionDao transactionDao = new TransactionDao(context);
		if (transactionDao.getmDb() == null
				|| !transactionDao.getmDb().isOpen()) {
			transactionDao.setmDb(accountDao.getmDb());
		}

		GroupDao groupDao = new GroupDao(context);
		if (groupDao.getmDb() == null || !groupDao.getmDb().isOpen()) {
			groupDao.setmDb(accountDao.getmDb());
		}

		LoteDao loteDao = new LoteDao(context);
		if (loteDao.getmDb() == null || !loteDao.getmDb().isOpen()) {
			loteDao.setmDb(accountDao.getmDb());
		}

		// Started before the network query, so the truncates, the inserts and the final UPDATE all
		// commit or roll back together.
		accountDao.getmDb().beginTransaction();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("UserDump");
		query.whereEqualTo("User", ParseUser.getCurrentUser());
		try {
			// find() is a blocking network call made while the database transaction is open.
			List<ParseObject> lst = query.find();
			if (lst != null && lst.size() > 0) {

				// All five tables are emptied before any insert, so the dump's original _id values
				// can be reused without key clashes.
				transactionDao.truncate();
				loteDao.truncate();
				groupDao.truncate();
				accountDao.truncate();
				transactionDao.truncateFaturas();

				// Only the first matching dump is restored, even when the query returns several.
				ParseObject dump = lst.get(0);

				// Importação das contas
				JSONArray dumpAccount = dump.getJSONArray("dumpAccount");
				// Accounts are inserted first, then groups, lotes, transactions and faturas. Any
				// failing statement throws and aborts the whole restore.
				if (dumpAccount != null && dumpAccount.length() > 0) {
					for (int i = 0; i < dumpAccount.length(); i++) {
						accountDao.mDb.execSQL(dumpAccount.getString(i));
					}
				}

				// Importação dos grupos
				JSONArray dumpGroup = dump.getJSONArray("dumpGroup");
				if (dumpGroup != null && dumpGroup.length() > 0) {
					for (int i = 0; i < dumpGroup.length(); i++) {
						groupDao.mDb.execSQL(dumpGroup.getString(i));
					}
				}

				// Importação dos Lotes
				importDumpLote(loteDao, dump);

				// Importação das transactions
				importDumpTransaction(transactionDao, dump);

				// Importação das faturas
				importDumpFaturas(transactionDao, dump);

			}

			// Tratamento de transactions lote
			transactionDao.mDb
					.execSQL("UPDATE transactions set lote__id = NULL, group__id = NULL "
							+ "WHERE _id IN (SELECT "
							+ KEY_ID_TRANSACTION
							+ " from "
							+ DATABASE_TABLE_CAPITAL + ")");

			// Reached only after every import step and the UPDATE succeed; without this mark,
			// endTransaction rolls the work back.
			accountDao.getmDb().setTransactionSuccessful();

		} catch (Exception e) {
			// A fixed message is used when the exception has none, so error is never left null
			// after a failure and the method returns false.
			stacktrace = getStackTrace(e);
			if (e.getMessage() != null) {
				error = e.getMessage();
			} else {
				error = "ERRO DBAdapter QUERY";
			}
		} finally {

			// Commits if the transaction was marked successful, otherwise rolls it back. It must
			// run before the DAOs close the shared connection.
			accountDao.getmDb().endTransaction();

			if (accountDao != null) {
				accountDao.close();
			}
			if (transactionDao != null) {
				transactionDao.close();
			}
			if (groupDao != null) {
				groupDao.close();
			}
			if (loteDao != null) {
				loteDao.close();
			}
		}

		// Failure is reported as a "BackupError" object, as in exportDB; a failed report replaces
		// error with its own message.
		if (error != null) {
			final ParseObject objError = new ParseObject("BackupError");
			objError.put("message", error);
			objError.put("stack", stacktrace);
			objError.put("User", ParseUser.getCurrentUser());

			try {
				objError.save();
			} catch (ParseException e) {
				Log.e("DUMP ERR SAVE", e.getMessage());
				error = e.getMessage();
			}
		}

		return error == null;
	}

	/**
	 * Prints the full trace into a string for the "stack" field of a BackupError.
	 */
	protected static String getStackTrace(final Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Downloads the file (getData blocks) and splits it on each ";" that has an even number of
	 * double quotes after it, which is every ";" outside a double-quoted value. Pieces shorter
	 * than 10 characters, such as the empty one after the final ";", are skipped. A failing
	 * statement is rethrown with the statement appended, which aborts importDb's transaction.
	 */
	protected static void importDumpFaturas(TransactionDao transactionDao,
			ParseObject dump) throws Exception {

		String dumpArrFatura[] = null;
		ParseFile dumpFaturasFile = dump.getParseFile("dumpFaturaFile");
		if (dumpFaturasFile != null) {
			dumpArrFatura = new String(dumpFaturasFile.getData()).split(";(?="
					+ "([^\"]*\"[^\"]*\")*[^\"]*$)");
		}
		if (dumpArrFatura != null && dumpArrFatura.length > 0) {
			for (int i = 0; i < dumpArrFatura.length; i++) {
				// "null" in double quotes becomes a bare null so SQLite stores NULL and not the
				// text null.
				if (dumpArrFatura[i] != null && dumpArrFatura[i].length() >= 10) {
					dumpArrFatura[i] = dumpArrFatura[i].replace("\"null\"",
							"null");

					try {
						transactionDao.mDb.execSQL(dumpArrFatura[i]);
					} catch (Exception e) {
						throw new Exception(e.getMessage() + ": "
								+ dumpArrFatura[i]);
					}
				}
			}
		}
	}

	/**
	 * Tries three stored formats in order: the plain file dumpTransactionFile, the compressed file
	 * dumpFileTransaction, and the JSON array dumpTransaction. A later format is used only when
	 * the earlier ones gave no pieces. In Java, splitting an empty string returns one empty piece,
	 * so an empty plain file still counts as present and stops the fallbacks.
	 */
	protected static void importDumpTransaction(TransactionDao transactionDao,
			ParseObject dump) throws Exception {
		String dumpArrTran[] = null;

		ParseFile dumpTransactionFile = dump.getParseFile("dumpTransactionFile");
		if (dumpTransactionFile != null) {
			dumpArrTran = new String(dumpTransactionFile.getData()).split(";(?="
					+ "([^\"]*\"[^\"]*\")*[^\"]*$)");
		}

		// Reached when no plain file was stored; the compressed file is decompressed and then
		// split with the same quote-aware pattern.
		if (dumpArrTran == null || dumpArrTran.length == 0) {
			// Importação antiga
			ParseFile dumpFileTrans = dump.getParseFile("dumpFileTransaction");
			if (dumpFileTrans != null) {
				try {
					// Decompressão do Arquivo
					dumpArrTran = Compress.decompress(dumpFileTrans.getData())
							.split(";(?=" + "([^\"]*\"[^\"]*\")*[^\"]*$)");
				} catch (IOException e) {
					Log.e("PARSE_ERROR", e.getMessage());
					// Decompression failures are logged and rethrown so the whole restore rolls
					// back.
					throw e;
				}
			}
		}

		// JSON-array statements run as stored, without the null rewrite or the length filter used
		// for file pieces.
		if (dumpArrTran == null || dumpArrTran.length == 0) {
			// Importação antiga
			JSONArray dumpTran = dump.getJSONArray("dumpTransaction");
			if (dumpTran != null && dumpTran.length() > 0) {
				for (int i = 0; i < dumpTran.length(); i++) {
					try {
						transactionDao.mDb.execSQL(dumpTran.getString(i));
					} catch (Exception e) {
						throw new Exception(e.getMessage() + ": "
								+ dumpTran.getString(i));
					}
				}
			}
		} else {
			// Importação normal
			if (dumpArrTran != null && dumpArrTran.length > 0) {
				for (int i = 0; i < dumpArrTran.length; i++) {
					if (dumpArrTran[i] != null && dumpArrTran[i].length() >= 10) {
						dumpArrTran[i] = dumpArrTran[i].replace("\"null\"",
								"null");
						try {
							transactionDao.mDb.execSQL(dumpArrTran[i]);
						} catch (Exception e) {
							throw new Exception(e.getMessage() + ": "
									+ dumpArrTran[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * Same three-format fallback as importDumpTransaction, using dumpLoteFile, then the compressed
	 * dumpFileLote, then the JSON array dumpLote.
	 */
	protected static void importDumpLote(LoteDao loteDao, ParseObject dump)
			throws Exception {
		String dumpArrLote[] = null;

		ParseFile dumpLoteFile = dump.getParseFile("dumpLoteFile");
		if (dumpLoteFile != null) {
			dumpArrLote = new String(dumpLoteFile.getData()).split(";(?="
					+ "([^\"]*\"[^\"]*\")*[^\"]*$)");
		}

		// The compressed file is read only when the plain one gave no pieces.
		if (dumpArrLote == null || dumpArrLote.length == 0) {
			// Importação antiga
			ParseFile dumpFileLote = dump.getParseFile("dumpFileLote");
			if (dumpFileLote != null) {
				try {
					// Decompressão do arquivo
					dumpArrLote = Compress.decompress(dumpFileLote.getData())
							.split(";(?=" + "([^\"]*\"[^\"]*\")*[^\"]*$)");
				} catch (IOException e) {
					Log.e("PARSE_ERROR", e.getMessage());
					throw e;
				}
			}
		}

		// JSON-array statements run unchanged; each failure is rethrown with the statement text.
		if (dumpArrLote == null || dumpArrLote.length == 0) {
			// Importação antiga
			JSONArray dumpLote = dump.getJSONArray("dumpLote");
			if (dumpLote != null && dumpLote.length() > 0) {
				for (int i = 0; i < dumpLote.length(); i++) {
					try {
						loteDao.mDb.execSQL(dumpLote.getString(i));
					} catch (Exception e) {
						throw new Exception(e.getMessage() + ": "
								+ dumpLote.getString(i));
					}
				}
			}
		} else {
			// Importação normal
			if (dumpArrLote != null && dumpArrLote.length > 0) {
				for (int i = 0; i < dumpArrLote.length; i++) {
					// Pieces shorter than 10 characters are skipped, and "null" in double quotes
					// becomes null before execution.
					if (dumpArrLote[i] != null && dumpArrLote[i].length() >= 10) {
						dumpArrLote[i] = dumpArrLote[i].replace("\"null\"",
								"null");
						try {
							loteDao.mDb.execSQL(dumpArrLote[i]);
						} catch (Exception e) {
							throw new Exception(e.getMessage() + ": "
									+ dumpArrLote[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps the millisecond bounds in fresh Calendars in the default time zone. Both arguments
	 * must be non-null, since unboxing a null Long throws NullPointerException.
	 */
	public String getWhereDateWithFat(Long dtStart, Long dtEnd) {
		Calendar calStart = (Calendar) Calendar.getInstance().clone();
		calStart.setTimeInMillis(dtStart);

		Calendar calEnd = (Calendar) Calendar.getInstance().clone();
		calEnd.setTimeInMillis(dtEnd);

		return getWhereDateWithFat(calStart, calEnd);
	}

	/**
	 * Both Calendars are changed in place: the start becomes 00:00:00.000 and the end 23:59:59
	 * with its milliseconds unchanged. When the preference is 0, a row with an invoice matches by
	 * that invoice's dt_vencimento, and a row whose fat__id is null or 0 matches by its own date.
	 * Example: for one month's range, a card purchase from the month before whose invoice falls
	 * due inside that month is included.
	 */
	public String getWhereDateWithFat(Calendar calStart, Calendar calEnd) {
		String where = "";

		calStart.set(Calendar.AM_PM, Calendar.AM);
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calStart.set(Calendar.MINUTE, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);

		calEnd.set(Calendar.AM_PM, Calendar.PM);
		calEnd.set(Calendar.HOUR_OF_DAY, 23);
		calEnd.set(Calendar.MINUTE, 59);
		calEnd.set(Calendar.SECOND, 59);

		// 0: card transactions are filtered by their invoice due date
		if (Preferences.getDateTransFat(getmCtx()) == 0) {
			where = "((fat__id IS NOT NULL AND (SELECT "
					+ "dt_vencimento"
					+ " FROM "
					+ DATABASE_TABLE_FATURA
					+ " WHERE "
					+ DATABASE_TABLE_FATURA
					+ "."
					+ KEY_ROWID
					+ " = "
					+ KEY_ID_FAT
					+ ") between "
					+ calStart.getTimeInMillis()
					+ " and "
					+ calEnd.getTimeInMillis()
					+ ") OR ((fat__id IS NULL OR fat__id = 0) AND date between "
					+ calStart.getTimeInMillis() + " and "
					+ calEnd.getTimeInMillis() + "))";
		} else {
			where = "(date between " + calStart.getTimeInMillis()
					+ " and " + calEnd.getTimeInMillis() + ")";
		}
		// Returned already wrapped in parentheses, so callers can join it with AND.
		return where;
	}

	/**
	 * Same wrapping as getWhereDateWithFat; dtStart must be non-null.
	 */
	public String getWhereDateWithFatStart(Long dtStart) {
		Calendar calStart = (Calendar) Calendar.getInstance().clone();
		calStart.setTimeInMillis(dtStart);

		return getWhereDateWithFatStart(calStart);
	}

	/**
	 * Lower-bound-only form of getWhereDateWithFat. The start is reset to midnight in place, and
	 * the same preference chooses between matching by invoice due date and matching by the row's
	 * own date.
	 */
	public String getWhereDateWithFatStart(Calendar calStart) {
		String where = "";

		calStart.set(Calendar.AM_PM, Calendar.AM);
		calStart.set(Calendar.HOUR_OF_DAY, 0);
		calStart.set(Calendar.MINUTE, 0);
		calStart.set(Calendar.SECOND, 0);
		calStart.set(Calendar.MILLISECOND, 0);

		if (Preferences.getDateTransFat(getmCtx()) == 0) {
			where = "((fat__id IS NOT NULL AND (SELECT "
					+ "dt_vencimento"
					+ " FROM "
					+ DATABASE_TABLE_FATURA
					+ " WHERE "
					+ DATABASE_TABLE_FATURA
					+ "."
					+ KEY_ROWID
					+ " = "
					+ KEY_ID_FAT
					+ ") >= "
					+ calStart.getTimeInMillis()
					+ ") OR ((fat__id IS NULL OR fat__id = 0) AND date >= "
					+ calStart.getTimeInMillis() + "))";
		} else {
			where = "(date >= " + calStart.getTimeInMillis() + ")";
		}

		return where;
	}

	/**
	 * Same wrapping as getWhereDateWithFat; dtEnd must be non-null.
	 */
	public String getWhereDateWithFatEnd(Long dtEnd) {
		Calendar calEnd = (Calendar) Calendar.getInstance().clone();
		calEnd.setTimeInMillis(dtEnd);

		return getWhereDateWithFatEnd(calEnd);
	}

	/**
	 * Upper-bound-only form. The end is moved to 23:59:59 of its day with its milliseconds kept,
	 * so an end already at .999, as getWhere passes, stays inclusive of the whole last second.
	 */
	public String getWhereDateWithFatEnd(Calendar calEnd) {
		String where = "";

		calEnd.set(Calendar.AM_PM, Calendar.PM);
		calEnd.set(Calendar.HOUR_OF_DAY, 23);
		calEnd.set(Calendar.MINUTE, 59);
		calEnd.set(Calendar.SECOND, 59);

		if (Preferences.getDateTransFat(getmCtx()) == 0) {
			where = "((fat__id IS NOT NULL AND (SELECT "
					+ "dt_vencimento"
					+ " FROM "
					+ DATABASE_TABLE_FATURA
					+ " WHERE "
					+ DATABASE_TABLE_FATURA
					+ "."
					+ KEY_ROWID
					+ " = "
					+ KEY_ID_FAT
					+ ") <= "
					+ calEnd.getTimeInMillis()
					+ ") OR ((fat__id IS NULL OR fat__id = 0) AND date <= "
					+ calEnd.getTimeInMillis() + "))";
		} else {
			where = "(date <= " + calEnd.getTimeInMillis() + ")";
		}

		return where;
	}

	/**
	 * Static accessors for the table names, used for example by getWhereFilters to qualify column
	 * names.
	 */
	public static String getDatabaseTableGroup() {
		return DATABASE_TABLE_GRUPO;
	}

	public static String getDatabaseTableTransaction() {
		return DATABASE_TABLE_TRANSACAO;
	}

	public static String getDatabaseTableAccount() {
		return DATABASE_TABLE_CAPITAL;
	}

	public static String getDatabaseTableAuthentication() {
		return DATABASE_TABLE_AUTHENTICATION;
	}

	public static String getDatabaseTableLote() {
		return DATABASE_TABLE_LOTE;
	}

	public static String getDatabaseTablePreferences() {
		return DATABASE_TABLE_PREFERENCES;
	}

	public static String getDatabaseTableNews() {
		return DATABASE_TABLE_NEWS;
	}

	public static String getDatabaseTableIwish() {
		return DATABASE_TABLE_IWISH;
	}

}
