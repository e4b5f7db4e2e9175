package com.belnovan.android.activity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.belnovan.android.adapter.DatabaseHelper;

import java.util.HashMap;

/**
 * Serves the tables of FinancasPessoaisContract from the app's own database ("data", opened through
 * DatabaseHelper like the DAOs do): faturas (query, insert, update), goals (query and insert on the
 * table, query, update and delete by id), accounts and categories (query). Every write notifies
 * the URI it was given, so the loaders reading that table reload.
 */
public class FinancasPessoaisProvider extends ContentProvider {

	/**
	 * The fatura columns read by FaturaDao and by the backup dump.
	 */
	public static final String[] PROJECTION_FAT = new String[] {
			FinancasPessoaisContract.Fatura._ID,
			FinancasPessoaisContract.Fatura.COLUMN_NAME_DT_PAGAMENTO,
			FinancasPessoaisContract.Fatura.COLUMN_NAME_DT_VENCIMENTO,
			FinancasPessoaisContract.Fatura.COLUMN_NAME_ID_CARD
	};

	/**
	 * The account columns read by the account spinner of DialogPayFat.
	 */
	public static final String[] PROJECTION_CONTA = new String[] {
			FinancasPessoaisContract.Conta._ID,
			FinancasPessoaisContract.Conta.COLUMN_NAME_NAME,
			FinancasPessoaisContract.Conta.COLUMN_NAME_COLOR
	};

	private static final int FATURA = 1;
	private static final int GOAL = 2;
	private static final int GOAL_ID = 3;
	private static final int CONTA = 4;
	private static final int CATEGORY = 5;

	/**
	 * Goal rows are read with their category's name. A goal over every category has no categoryId,
	 * so the outer join gives it a null name.
	 */
	private static final String GOAL_TABLES = FinancasPessoaisContract.Goal.TABLE_NAME
			+ " LEFT OUTER JOIN " + FinancasPessoaisContract.Category.TABLE_NAME + " ON ("
			+ FinancasPessoaisContract.Goal.TABLE_NAME + "." + FinancasPessoaisContract.Goal.COLUMN_NAME_CATEGORY_ID
			+ " = " + FinancasPessoaisContract.Category.TABLE_NAME + "." + FinancasPessoaisContract.Category._ID + ")";

	private static final UriMatcher sUriMatcher;

	private static final HashMap<String, String> sGoalProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(FinancasPessoaisContract.AUTHORITY, FinancasPessoaisContract.Fatura.TABLE_NAME, FATURA);
		sUriMatcher.addURI(FinancasPessoaisContract.AUTHORITY, FinancasPessoaisContract.Goal.TABLE_NAME, GOAL);
		// The id URIs are built from CONTENT_ID_URI_PATTERN, so their path is "goal//<id>"; the
		// empty segment is skipped when the path is split, which leaves "goal/<id>".
		sUriMatcher.addURI(FinancasPessoaisContract.AUTHORITY, FinancasPessoaisContract.Goal.TABLE_NAME + "/#", GOAL_ID);
		sUriMatcher.addURI(FinancasPessoaisContract.AUTHORITY, FinancasPessoaisContract.Conta.TABLE_NAME, CONTA);
		sUriMatcher.addURI(FinancasPessoaisContract.AUTHORITY, FinancasPessoaisContract.Category.TABLE_NAME, CATEGORY);

		String goal = FinancasPessoaisContract.Goal.TABLE_NAME + ".";
		sGoalProjectionMap = new HashMap<String, String>();
		sGoalProjectionMap.put(FinancasPessoaisContract.Goal._ID, goal + FinancasPessoaisContract.Goal._ID + " AS " + FinancasPessoaisContract.Goal._ID);
		for (String column : new String[] {
				FinancasPessoaisContract.Goal.COLUMN_NAME_CATEGORY_ID,
				FinancasPessoaisContract.Goal.COLUMN_NAME_OBJECT_ID,
				FinancasPessoaisContract.Goal.COLUMN_NAME_TYPE,
				FinancasPessoaisContract.Goal.COLUMN_NAME_UPDATEDAT,
				FinancasPessoaisContract.Goal.COLUMN_NAME_USER_ID,
				FinancasPessoaisContract.Goal.COLUMN_NAME_VALUE }) {
			sGoalProjectionMap.put(column, goal + column + " AS " + column);
		}
		sGoalProjectionMap.put(FinancasPessoaisContract.Category.COLUMN_NAME_NAME,
				FinancasPessoaisContract.Category.TABLE_NAME + "." + FinancasPessoaisContract.Category.COLUMN_NAME_NAME
				+ " AS " + FinancasPessoaisContract.Category.COLUMN_NAME_NAME);
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultOrder;

		switch (sUriMatcher.match(uri)) {
		case FATURA:
			qb.setTables(FinancasPessoaisContract.Fatura.TABLE_NAME);
			defaultOrder = FinancasPessoaisContract.Fatura.DEFAULT_SORT_ORDER;
			break;
		case GOAL_ID:
			selection = DatabaseUtils.concatenateWhere(FinancasPessoaisContract.Goal.TABLE_NAME + "." + FinancasPessoaisContract.Goal._ID + " = ?", selection);
			selectionArgs = goalIdArgs(uri, selectionArgs);
			// fall through: the same join as the whole table
		case GOAL:
			qb.setTables(GOAL_TABLES);
			qb.setProjectionMap(sGoalProjectionMap);
			defaultOrder = FinancasPessoaisContract.Goal.DEFAULT_SORT_ORDER;
			break;
		case CONTA:
			qb.setTables(FinancasPessoaisContract.Conta.TABLE_NAME);
			defaultOrder = FinancasPessoaisContract.Conta.DEFAULT_SORT_ORDER;
			break;
		case CATEGORY:
			qb.setTables(FinancasPessoaisContract.Category.TABLE_NAME);
			defaultOrder = FinancasPessoaisContract.Category.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
				TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder);

		// Lets a loader holding this cursor reload when the URI (or a row below it) changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		Uri base;

		switch (sUriMatcher.match(uri)) {
		case FATURA:
			table = FinancasPessoaisContract.Fatura.TABLE_NAME;
			base = FinancasPessoaisContract.Fatura.CONTENT_ID_URI_BASE;
			break;
		case GOAL:
			table = FinancasPessoaisContract.Goal.TABLE_NAME;
			base = FinancasPessoaisContract.Goal.CONTENT_ID_URI_BASE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(table, null, values);
		if (rowId < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(base, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table;

		switch (sUriMatcher.match(uri)) {
		case FATURA:
			table = FinancasPessoaisContract.Fatura.TABLE_NAME;
			break;
		case GOAL_ID:
			table = FinancasPessoaisContract.Goal.TABLE_NAME;
			selection = DatabaseUtils.concatenateWhere(FinancasPessoaisContract.Goal._ID + " = ?", selection);
			selectionArgs = goalIdArgs(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(table, values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (sUriMatcher.match(uri)) {
		case GOAL_ID:
			selection = DatabaseUtils.concatenateWhere(FinancasPessoaisContract.Goal._ID + " = ?", selection);
			selectionArgs = goalIdArgs(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(FinancasPessoaisContract.Goal.TABLE_NAME, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The goal id of the URI as the first selection argument, ahead of the caller's arguments.
	 */
	private static String[] goalIdArgs(Uri uri, String[] selectionArgs) {
		String[] id = new String[] { uri.getPathSegments().get(FinancasPessoaisContract.Goal.ID_PATH_POSITION) };
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}
}
