/*
 * Shows the statements (faturas) of one credit card. A CursorLoader reads the card's fatura rows
 * with the newest due date first. onLoadFinished fills the action bar dropdown from them and
 * reselects the row whose due month and year match mDtFatAberta, and each selection replaces the
 * FaturasFragment in the container. One Bundle, mBundle, holds the card id, the selected position,
 * the fatura id and its due date; the fragment and the payment dialog get that same instance as
 * their arguments, and every callback reads it back. After delete, favorite and repeat finish,
 * they call onNavigationItemSelected with the stored position and id to rebuild the fragment.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.cursor.adapter.FaturaNavAdapter;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.DialogPayFat;
import com.belnovan.android.fragments.FaturasFragment;
import com.belnovan.android.interfaces.ProgressCallBack;
import com.belnovan.android.service.AsyncDelete;
import com.belnovan.android.service.AsyncDeleteTransf;
import com.belnovan.android.service.AsyncFavoriteTransaction;
import com.belnovan.android.service.AsyncPayFatura;
import com.belnovan.android.service.AsyncRepeatTransaction;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaturaListActivity extends ActionBarActivity implements
		ActionBar.OnNavigationListener, FaturasFragment.Callbacks,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * ARG_CARD_ID, ARG_CARD_NAME, ARG_DT_FAT and ARG_ID_DEB_CONTA are only read here, while
	 * ARG_FAT_ID, ARG_FATURA_SELECTED and ARG_FAT_DT_VENC are written as the user moves through
	 * the dropdown.
	 */
	public final static String ARG_CARD_ID = "ARG_CARD_ID";
	public final static String ARG_CARD_NAME = "ARG_CARD_NAME";
	public final static String ARG_CARD_LIMIT = "ARG_CARD_LIMIT";
	public final static String ARG_DT_FAT = "ARG_DT_FAT";
	public final static String ARG_FATURA_SELECTED = "ARG_FATURA_SELECTED";
	public final static String ARG_FAT_DT_VENC = "ARG_FAT_DT_VENC";
	public final static String ARG_ID_DEB_CONTA = "ARG_ID_DEB_CONTA";
	public final static String ARG_FAT_ID = "ARG_FAT_ID";

	/**
	 * Request codes passed to startActivityForResult; the list is rebuilt in onResume when those
	 * screens return.
	 */
	private static final int ACTION_NEW_TRANSACTION = 1;
	private static final int ACTION_EDIT = 2;
	private static final int ACTION_PARCELAS = 3;

	/**
	 * Checked in onLoaderReset to tell which loader's cursor is going away.
	 */
	private static final int LOADER_FATURAS_NAV = 1;

	private FaturaNavAdapter mAdapterFaturas;
	/**
	 * Shared state for the whole screen: it comes from the intent or saved state, gains the
	 * current selection, and is handed by reference to the fragment and to DialogPayFat.
	 */
	private Bundle mBundle;
	/**
	 * The card id is kept as a String because it is used directly as the selection argument of the
	 * loader query.
	 */
	private String mCardID, mCardName;
	/**
	 * Set by actionPay and read later by actionPayDialog, so a payment from the dialog relies on
	 * actionPay having run first.
	 */
	private Double fatTotal, fatPago;
	/**
	 * Only its month and year matter: onLoadFinished uses them to find which dropdown row to
	 * reopen.
	 */
	private Calendar mDtFatAberta;

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_fatura_list);
		setSupportProgressBarIndeterminateVisibility(true);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Get the intent
		mBundle = savedInstanceState == null ? getIntent().getExtras()
				: savedInstanceState;

		if (mBundle != null) {
			// getLong returns 0 for a missing key, which would make the loader query id_card = 0.
			mCardID = String.valueOf(mBundle.getLong(ARG_CARD_ID));
			mCardName = mBundle.getString(ARG_CARD_NAME);
			mDtFatAberta = Calendar.getInstance();
			mDtFatAberta.setTimeInMillis(mBundle.getLong(ARG_DT_FAT));
		}
		getSupportActionBar().setTitle(mCardName);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Obtem o cursor a partir do loader
		if (mAdapterFaturas == null || mAdapterFaturas.getCount() == 0) {
			// The bundle given here is not read by onCreateLoader, which builds its query from
			// mCardID.
			getSupportLoaderManager().initLoader(LOADER_FATURAS_NAV, mBundle,
					this);
		}

		// Track
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Fatura List");
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	public void onResume() {
		super.onResume();

		// Forçar o reload do filtro
		if (mAdapterFaturas != null) {
			mAdapterFaturas.notifyDataSetChanged();
			// Rebuilding the fragment with the stored position and id reloads its list after an
			// edit or new-transaction screen returns. On the first resume the adapter is still
			// null, so the fragment is created from onLoadFinished instead.
			onNavigationItemSelected(mBundle.getInt(ARG_FATURA_SELECTED),
					mBundle.getLong(ARG_FAT_ID));
		}

	}

	// Restore Instance
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {

		// Restores the dropdown position that onSaveInstanceState wrote under the same key.
		if (savedInstanceState.containsKey(ARG_FATURA_SELECTED)) {
			getSupportActionBar().setSelectedNavigationItem(
					savedInstanceState.getInt(ARG_FATURA_SELECTED));
		}

	}

	// Save Instance
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Serialize the current dropdown position.
		outState.putInt(ARG_FATURA_SELECTED, getSupportActionBar()
				.getSelectedNavigationIndex());
		// putAll runs after putInt, so the ARG_FATURA_SELECTED value in mBundle, when present,
		// replaces the index just written. Both normally hold the position last passed to
		// onNavigationItemSelected.
		outState.putAll(mBundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fatura_list, menu);

		return true;
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		// The argument becomes the "cost" extra: 0 opens the new-transaction screen as income, 1
		// as a cost.
		case R.id.add_income:
			actionAdd(0);
			break;

		case R.id.add_cost:
			actionAdd(1);
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {

		// Create a new fragment for the selected fatura
		FaturasFragment fragment = new FaturasFragment();

		// Argumentos
		mBundle.putLong(ARG_FAT_ID, id);
		// The fatura id is stored under "account__id" as well as under ARG_FAT_ID.
		mBundle.putLong("account__id", id);
		mBundle.putInt(ARG_FATURA_SELECTED, position);

		// Data de Vencimento selecionado na navigation bar
		Cursor c = mAdapterFaturas.getCursor();
		if (c != null) {
			// Dropdown positions follow cursor rows one to one, so the row at the selected
			// position gives the due date of the chosen fatura.
			c.moveToPosition(position);
			long dtFatVenc = c.getLong(c.getColumnIndex("dt_vencimento"));
			mBundle.putLong(ARG_FAT_DT_VENC, dtFatVenc);
			mDtFatAberta = Calendar.getInstance();
			// Keeping mDtFatAberta in step means a later reload of the loader reopens this same
			// month.
			mDtFatAberta.setTimeInMillis(dtFatVenc);

		}

		// The fragment gets mBundle itself, so later changes to mBundle are visible through the
		// fragment's arguments.
		fragment.setArguments(mBundle);

		// Insert the fragment by replacing any existing fragment
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment).commit();

		return true;
	}

	// Cria loader
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		// Limits the rows to the current card; the dt_vencimento DESC order sets the dropdown
		// order and therefore what each position means.
		String selection = "id_card = ?";
		String[] selectionArgs = { mCardID };

		CursorLoader cLoader = new CursorLoader(this,
				FinancasPessoaisContract.Fatura.CONTENT_URI, new String[] {
						"_id", "dt_vencimento" },
				selection, selectionArgs, "dt_vencimento DESC");

		return cLoader;
	}

	// Coloca no adapter
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Scans for the fatura whose due month and year match mDtFatAberta and records its
		// position and _id, so the dropdown reopens on that fatura; with no match the previously
		// saved selection is kept. The scan starts before the first row, also for a cursor the loader
		// delivers again after it was read.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			Calendar cFatCalendar = Calendar.getInstance();
			cFatCalendar.setTimeInMillis(cursor.getLong(cursor
					.getColumnIndex("dt_vencimento")));

			// Example: with mDtFatAberta in March of a given year, any due date in March of that
			// year matches whatever its day, while March of another year does not.
			if (cFatCalendar.get(Calendar.MONTH) == mDtFatAberta
					.get(Calendar.MONTH)
					&& cFatCalendar.get(Calendar.YEAR) == mDtFatAberta
							.get(Calendar.YEAR)) {
				mBundle.putInt(ARG_FATURA_SELECTED, cursor.getPosition());
				mBundle.putLong(ARG_FAT_ID,
						cursor.getLong(cursor.getColumnIndex("_id")));
				break;
			}
		}

		// A card with no fatura rows fails moveToFirst, so no adapter is built, the dropdown gets
		// no items and no fragment is shown.
		if (cursor.moveToFirst()) {
			// Ids utilizados para fazer o mapeamento entre o cursor na
			// view
			int[] to = new int[] { android.R.id.text1 };

			// Nomes das colunas do cursos
			String[] from = new String[] { "_id", "dt_vencimento" };

			// Constrói o adapter
			mAdapterFaturas = new FaturaNavAdapter(getSupportActionBar()
					.getThemedContext(),
					android.R.layout.simple_spinner_item, cursor, from, to);

			// Especifica o layout para o dropdown
			mAdapterFaturas
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			getSupportActionBar().setListNavigationCallbacks(mAdapterFaturas,
					this);

			// This selection goes through the list navigation listener, and that is what creates
			// the first FaturasFragment for the chosen fatura.
			getSupportActionBar().setSelectedNavigationItem(
					mBundle.getInt(ARG_FATURA_SELECTED));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		switch (loader.getId()) {

		case LOADER_FATURAS_NAV:
			// O cursor ficará indisponivel ( fechado )
			// Remove a referencia dele do adapter
			if (mAdapterFaturas != null) {
				// The adapter drops its cursor because the loader is about to close it.
				mAdapterFaturas.swapCursor(null);
			}
			break;
		}
	}

	/**
	 * Callback para as ações na lista
	 * */

	@Override
	public void actionAdd(int isCost) {

		Intent iCost = new Intent(this, TabTransaction.class);
		iCost.putExtra("cost", isCost);

		// Passa a conta do filtro
		long filter = mBundle.getLong(ARG_CARD_ID);
		// The card id is passed as the account, so the new transaction is created on this card.
		iCost.putExtra("account__id", filter);

		startActivityForResult(iCost, ACTION_NEW_TRANSACTION);

	}

	@Override
	public void actionDelete(long rowID, boolean isTransf, Long idLote) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// idLote is unboxed only when isTransf is true, so it may be null for a non-transfer row.
		if (isTransf && idLote > 0) {
			builder.setMessage(getString(R.string.msg_deletar_transf));
		} else {
			builder.setMessage(getString(R.string.msg_deletar));
		}
		builder.setTitle(getString(R.string.atencao))
				.setCancelable(true)
				.setIcon(R.drawable.ic_alert)
				.setPositiveButton(getString(R.string.sim),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// Barra de progresso
								setSupportProgressBarIndeterminateVisibility(true);

								final TransactionDao daoTransaction = new TransactionDao(
										FaturaListActivity.this);
								// The DAO is opened here and handed to the task; each of the three
								// callbacks closes it.
								daoTransaction.open();

								// Callback ao final da exclusao, sempre fecha o DAO
								ProgressCallBack callback = new ProgressCallBack() {
									@Override
									public void sucess() {
										setSupportProgressBarIndeterminateVisibility(false);

										// Refresh list
										onNavigationItemSelected(
												mBundle.getInt(ARG_FATURA_SELECTED),
												mBundle.getLong(ARG_FAT_ID));
										daoTransaction.close();

									}

									@Override
									public void fail() {
										setSupportProgressBarIndeterminateVisibility(false);
										daoTransaction.close();

									}

									@Override
									public void canceled() {
										setSupportProgressBarIndeterminateVisibility(false);
										daoTransaction.close();

									}
								};

								// Verifica se é transferencia para apagar os dos
								// lados
								if (isTransf && idLote > 0) {
									// For a transfer the whole lote is deleted, which removes both
									// sides of the transfer.
									AsyncDeleteTransf asyncDeleteTransf = new AsyncDeleteTransf(
											FaturaListActivity.this,
											daoTransaction, callback);
									asyncDeleteTransf
											.execute(new Long[] { idLote });
								}

								// Transação Normal
								else {
									AsyncDelete asyncDelete = new AsyncDelete(
											FaturaListActivity.this,
											daoTransaction, callback);

									// AsyncDelete takes a JSON array of objects with an "_id" key,
									// here holding a single row.
									JSONArray jsonArray = new JSONArray();
									JSONObject jsonObject = new JSONObject();

									try {
										jsonObject.put("_id", rowID);

										jsonArray.put(jsonObject);

										asyncDelete.execute(jsonArray);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// Atualiza fatura para setar data
								// pagamento null
								ContentValues cv = new ContentValues();
								// Clears the payment date of the currently selected fatura. This
								// update runs on the UI thread right after the delete task starts,
								// without waiting for its result.
								cv.putNull("dt_pagamento");
								String selection = "_id = ?";
								String[] selectionArgs = { String
										.valueOf(mBundle
												.getLong(FaturaListActivity.ARG_FAT_ID)) };
								// The fatura id comes from mBundle, so it is the fatura shown when
								// the dialog was confirmed.
								getContentResolver().update(
										FinancasPessoaisContract.Fatura.CONTENT_URI,
										cv, selection, selectionArgs);
							}
						})
				.setNegativeButton(getString(R.string.nao),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create().show();

	}

	@Override
	public void actionEdit(Long idTransaction, Long idAccount) {

		Intent i = new Intent(this, TransactionEditActivity.class);

		i.putExtra("_id", idTransaction.longValue());
		i.putExtra("account__id", idAccount.longValue());

		startActivityForResult(i, ACTION_EDIT);

	}

	@Override
	public void actionFavorite(Long idTransaction) {

		// Barra de progresso
		setSupportProgressBarIndeterminateVisibility(true);

		AsyncFavoriteTransaction fav = new AsyncFavoriteTransaction(this,
				new AsyncFavoriteTransaction.Callbacks() {
					@Override
					public void onFavorite() {
						setSupportProgressBarIndeterminateVisibility(false);
						// Refresh list
						onNavigationItemSelected(
								mBundle.getInt(ARG_FATURA_SELECTED),
								mBundle.getLong(ARG_FAT_ID));

					}
				});

		fav.execute(idTransaction);

	}

	@Override
	public void showParcelas(Long idLote, Long idAccount) {

		Intent i = new Intent(this, TransactionParcelas.class);

		i.putExtra("lote__id", idLote.longValue());
		i.putExtra("account__id", idAccount.longValue());
		startActivityForResult(i, ACTION_PARCELAS);

	}

	@Override
	public void actionPay(Double fatTotal, Double pago) {

		// Atualiza valor atual da fatura
		this.fatTotal = fatTotal;
		fatPago = pago;

		// getLong gives 0 when the card has no debit account, which leads straight to the cash
		// path.
		final Long idDebConta = mBundle.getLong(ARG_ID_DEB_CONTA);

		if (idDebConta > 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.Theme_AppCompat));
			builder.setMessage(getString(R.string.msg_fat_pay))
					.setCancelable(true)
					.setTitle(getString(R.string.fat_pay_desc))
					.setIcon(R.drawable.ic_card_color)
					.setPositiveButton(
							getString(R.string.action_pay_deb_conta),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									// Pays automatically from the linked account; the cash button
									// instead lets the user enter the amount.
									pay(true);
									dialog.dismiss();

								}
							})
					.setNegativeButton(getString(R.string.action_pay_cash),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									pay(false);
									dialog.dismiss();

								}
							});
			builder.create().show();

		} else {
			pay(false);
		}
	}

	public void pay(boolean isTransf) {

		if (isTransf) {

			// Async
			AsyncPayFatura async = new AsyncPayFatura(this,
					new AsyncPayFatura.Callbacks() {
						@Override
						public void onPay(Long rowID) {
							// Barra de progresso
							setSupportProgressBarIndeterminateVisibility(false);

						}
					});

			// This path pays the fatTotal stored by actionPay and sets no separate pay value.
			async.setFatTotal(fatTotal);
			async.setIsDebConta(1);

			setSupportProgressBarIndeterminateVisibility(true);

			// Arguments are passed in this order: due date, fatura id, card id and debit account
			// id. The callback only hides the progress bar and does not rebuild the list.
			async.execute(mBundle.getLong(FaturaListActivity.ARG_FAT_DT_VENC),
					mBundle.getLong(FaturaListActivity.ARG_FAT_ID),
					mBundle.getLong(FaturaListActivity.ARG_CARD_ID),
					mBundle.getLong(FaturaListActivity.ARG_ID_DEB_CONTA));

		} else {

			// Mostra o dialog para o usuario editar o valor a ser pago
			DialogPayFat dialog = new DialogPayFat();
			// The dialog gets the shared bundle so it can read the fatura and card keys.
			dialog.setArguments(mBundle);
			dialog.show(getSupportFragmentManager(), "dialog");
		}

	}

	@Override
	public void actionRepeat(Long idTransaction) {

		// Barra de progresso
		setSupportProgressBarIndeterminateVisibility(true);

		// Repeat
		AsyncRepeatTransaction repeat = new AsyncRepeatTransaction(this,
				new AsyncRepeatTransaction.Callbacks() {
					@Override
					public void onRepeat() {

						Toast.makeText(FaturaListActivity.this,
								getString(R.string.msg_repeat),
								Toast.LENGTH_SHORT).show();
						setSupportProgressBarIndeterminateVisibility(false);

						// Refresh list
						onNavigationItemSelected(
								mBundle.getInt(ARG_FATURA_SELECTED),
								mBundle.getLong(ARG_FAT_ID));
					}

					@Override
					public void onFail() {

						Toast.makeText(FaturaListActivity.this,
								getString(R.string.error_generic),
								Toast.LENGTH_SHORT).show();
						// Barra de progresso
						setSupportProgressBarIndeterminateVisibility(false);

					}
				});

		repeat.execute(idTransaction);
	}

	@Override
	public void actionPayDialog(Long idAccount, Long date, Double value) {

		// Calcula o valor de sobra
		double sobra = 0;
		// fatTotal is compared negated, so it is treated as a negative balance. Example: fatTotal
		// -500, fatPago 200, value 400 gives 500 < 600, so sobra = -500 + 200 + 400 = 100. With
		// value 300 the sum is 500, which is not greater, so sobra stays 0.
		if (fatTotal * -1 < fatPago + value) {
			sobra = fatTotal + fatPago + value;

			Toast.makeText(this,
					getString(R.string.fat_sobra) + ": " + Formater.currency(sobra),
					Toast.LENGTH_LONG).show();
		}

		// Async
		AsyncPayFatura async = new AsyncPayFatura(this,
				new AsyncPayFatura.Callbacks() {

					@Override
					public void onPay(Long rowID) {
						// Barra de progresso
						setSupportProgressBarIndeterminateVisibility(false);
					}
				});
		// sobra is 0 unless the payment exceeded what was still owed.
		async.setSobra(sobra);
		async.setFatTotal(fatTotal);
		// Não é débito em conta
		async.setIsDebConta(0);
		async.setPayValue(value);

		// Barra de progresso
		setSupportProgressBarIndeterminateVisibility(true);

		// Arguments follow the same order as in pay, but the account is the one chosen in the
		// dialog rather than the card's debit account.
		async.execute(date, mBundle.getLong(FaturaListActivity.ARG_FAT_ID),
				mBundle.getLong(FaturaListActivity.ARG_CARD_ID), idAccount);

	}
}
