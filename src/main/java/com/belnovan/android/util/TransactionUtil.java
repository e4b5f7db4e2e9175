/*
 * Abstract base activity for screens that list transactions. It wires the list for page-by-page
 * loading and gives each row a popup of actions: confirm, favorite, repeat, delete, edit and
 * installments. It also handles the menu options and the dialogs that start a new income or
 * expense. Subclasses supply fetchTransactions, setTotais, openSQLite and closeSQLite, and most
 * actions that change data call fetchTransactions and then setTotais so the list and totals stay
 * in step. onActionMore stores the tapped row position and view, which the popup callbacks later
 * read, so those callbacks depend on it having run first.
 */
package com.belnovan.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.activity.PreferencesActivity;
import com.belnovan.android.activity.TabTransaction;
import com.belnovan.android.activity.TransactionEditActivity;
import com.belnovan.android.activity.TransactionParcelas;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.FilterDialog;
import com.belnovan.android.interfaces.ProgressCallBack;
import com.belnovan.android.service.AsyncDelete;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import incomeincloud.android.activity.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TransactionUtil extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener, TransactionsAdapter.CallbackTransactions {

	protected FilterDialog dialogFilter;

	protected View mEmpty;

	protected ListView mListView;

	/**
	 * Read only inside setContentView, so a subclass must set it before calling setContentView for
	 * the empty view to get the card text and thin font.
	 */
	protected Boolean isCard = false;

	protected TextView mTotalAtual, mTotalProjetado, mTotalPago, mTotalRecebido, mTotalNaoPago, mTotalNaoRecebido, mTotalSaldoReal, mTotalSaldoProjetado;

	protected Long idLote;

	protected Long idTransaction;

	/**
	 * mRowIni and mRowFim form the paging window; the scroll listener shifts both by mRowInterval
	 * before calling fetchTransactions, so the first page 0..50 becomes 50..100, then 100..150.
	 */
	protected int mRowIni = 0;

	protected int mRowFim = 50;

	private final int mRowInterval = 50;

	protected PreferencesDao mPreferencesDao;
	protected AccountDao mAccountDao;
	protected TransactionsAdapter mAdapter;
	protected NotificationDao mNotificationDao;
	protected TransactionDao mTransactionDao;

	protected final static int ACTION_EDIT = 0;
	protected final static int ACTION_CREATE_TRANSACTION = 1;
	protected final static int ACTION_FAVORITE = 2;
	protected final static int ACTION_NOTIFICATION = 3;
	/**
	 * Used both as a result code sent by goMain and as the result checked in onActivityResult, so
	 * each activity in a chain that receives it finishes with the same result in turn.
	 */
	protected final static int ACTION_MAIN = 99;
	protected final static int ACTION_CONFIRM = 5;
	protected final static int ACTION_TRANSACTION = 6;
	protected final static int ACTION_DELETE = 6;
	protected final static int ACTION_IMPORT = 7;
	protected final static int ACTION_EXPORT = 8;
	protected final static int ACTION_DELETE_MORE = 9;
	protected final static int ACTION_PARCELAS = 10;
	protected final static int ACTION_PREFERENCES = 11;
	protected final static int ACTION_REPEAT = 12;
	protected Long idAccount;

	private AlertDialog dialogDesc;

	protected Long searchDateStart = 0l;
	protected Long searchDateEnd = 0l;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is set, so subclasses need to call
		// super.onCreate before their own setContentView.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// GA
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Any layout passed here must contain a ListView with android.R.id.list, or attaching the
	 * scroll listener fails; when isCard is true the android.R.id.empty view must also be a
	 * TextView.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mEmpty = findViewById(android.R.id.empty);
		if (isCard) {
			((TextView) mEmpty).setText(getString(R.string.no_transactions_fat));
			((TextView) mEmpty).setTypeface(Fonts.getInstance().getRobotoThin(this.getAssets()));
		}

		mListView = (ListView) findViewById(android.R.id.list);

		// Loads the next page once the end of the list is reached
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Item count that last triggered a page load; it keeps the listener from loading again
			// while the user stays at the bottom.
			private int lastTotal;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Fires when the last visible row is the last item, skipping the case where the
				// first row is still at the top. For example, with 50 items and 10 visible,
				// firstVisibleItem 40 gives 40 + 10 == 50.
				if (firstVisibleItem != 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
					// onScroll repeats while the list rests at the bottom, so a new page is
					// requested only after the count has grown. At total 50, lastTotal becomes 50
					// and the window moves to 50..100; if that load adds no rows, the total stays
					// 50 and paging stops.
					if (totalItemCount > lastTotal) {
						lastTotal = totalItemCount;
						mRowIni += mRowInterval;
						mRowFim += mRowInterval;
						fetchTransactions();
					}
				}

			}
		});
	}

	/**
	 * mAdapter must already be set; a tap on a row's confirm control goes to actionConfirm with
	 * that row's id.
	 */
	protected void prepareTransactionActions() {
		TransactionItemClick confirmItemClick = new TransactionItemClick();

		confirmItemClick.setOnActionItemClickListener(new TransactionItemClick.OnTransactionItemClickListener() {
			@Override
			public void onItemClick(Long rowID, View v) {
				TransactionUtil.this.actionConfirm(rowID);
			}
		});
		mAdapter.setmConfirmItemClick(confirmItemClick);

	}

	/**
	 * Toggles the confirmed flag: a stored 1 becomes 0, any other value becomes 1. The column is
	 * read straight from the cursor fetch returns, without moving it, and the list and totals are
	 * reloaded after the write.
	 */
	protected void actionConfirm(Long rowID) {
		Cursor cursor = mTransactionDao.fetch(rowID);
		int confirm;

		if (cursor.getInt(cursor.getColumnIndexOrThrow("confirm")) == 1) {
			confirm = 0;
		} else {
			confirm = 1;
		}
		cursor.close();
		mTransactionDao.setConfirm(rowID, confirm);

		fetchTransactions();
		setTotais();
	}

	protected void showParcelas(Long idLote, Long idAccount) {
		Intent i = new Intent(TransactionUtil.this, TransactionParcelas.class);
		i.putExtra("lote__id", idLote.longValue());
		i.putExtra("account__id", idAccount.longValue());
		startActivityForResult(i, ACTION_PARCELAS);
	}

	/**
	 * Copies the transaction's description, group, cost flag, value, account, confirmed flag and
	 * batch id into a new transaction. The new transaction is dated at the start of today, and
	 * that same time is passed for both date arguments.
	 */
	protected void actionRepeat(Long idTransaction) {
		Cursor transaction = mTransactionDao.fetch(idTransaction);
		// The activity takes over the cursor here, so this method does not close it, unlike
		// actionConfirm and favorite.
		TransactionUtil.this.startManagingCursor(transaction);

		Calendar dateCreated = Calendar.getInstance();
		// Both HOUR and HOUR_OF_DAY are set to their minimum, along with minute, second and
		// millisecond, which gives midnight of the current day in the default time zone.
		dateCreated.set(Calendar.HOUR, dateCreated.getMinimum(Calendar.HOUR));
		dateCreated.set(Calendar.HOUR_OF_DAY, dateCreated.getMinimum(Calendar.HOUR_OF_DAY));
		dateCreated.set(Calendar.MINUTE, dateCreated.getMinimum(Calendar.MINUTE));
		dateCreated.set(Calendar.SECOND, dateCreated.getMinimum(Calendar.SECOND));
		dateCreated.set(Calendar.MILLISECOND, dateCreated.getMinimum(Calendar.MILLISECOND));

		Long idAccount = transaction.getLong(transaction.getColumnIndexOrThrow("account__id"));
		Double valor = transaction.getDouble(transaction.getColumnIndexOrThrow("value"));
		String tra_desc = transaction.getString(transaction.getColumnIndexOrThrow("desc"));
		Long idLote = transaction.getLong(transaction.getColumnIndexOrThrow("lote__id"));
		Integer confirm = transaction.getInt(transaction.getColumnIndexOrThrow("confirm"));
		Integer cost = transaction.getInt(transaction.getColumnIndexOrThrow("cost"));
		Long group = transaction.getLong(transaction.getColumnIndexOrThrow("group__id"));

		long date = dateCreated.getTimeInMillis();

		// Any exception from create shows a generic error toast, and the list and totals are then
		// not reloaded.
		try {
			mTransactionDao.create(tra_desc, group.toString(), date, cost, valor, idAccount.toString(), confirm, date, idLote, 0);
			Toast.makeText(TransactionUtil.this, getString(R.string.msg_repeat), Toast.LENGTH_SHORT).show();

			fetchTransactions();
			setTotais();

		} catch (Exception e) {
			Toast.makeText(TransactionUtil.this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	protected abstract void fetchTransactions();

	/**
	 * Only the list is reloaded here, since the favorite flag does not feed setTotais.
	 */
	protected void actionFavorite(Long idTransaction) {
		favorite(idTransaction);
		fetchTransactions();
	}

	/**
	 * Same toggle pattern as actionConfirm: a stored 1 becomes 0, anything else becomes 1.
	 */
	private void favorite(Long rowID) {
		Cursor cursor = mTransactionDao.fetch(rowID);
		int favorite;

		if (cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) == 1) {
			favorite = 0;
		} else {
			favorite = 1;
		}
		cursor.close();
		mTransactionDao.setFavorite(rowID, favorite);
	}

	/**
	 * For a transfer with a positive batch id, both the warning text and the deletion cover the
	 * whole batch through deleteTransf; otherwise only the single row is deleted. The dialog
	 * cannot be dismissed without choosing a button.
	 */
	protected void actionDelete(final Long rowID, final boolean isTransf, final Long idLote) {
		AlertDialog.Builder builder = new AlertDialog.Builder(TransactionUtil.this);

		if (isTransf && idLote > 0) {
			builder.setMessage(getString(R.string.msg_deletar_transf)).setCancelable(false);
		} else {
			builder.setMessage(getString(R.string.msg_deletar)).setCancelable(false);
		}

		builder.setTitle(getString(R.string.atencao))
				.setIcon(R.drawable.ic_alert)
				.setPositiveButton(getString(R.string.sim),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (isTransf && idLote > 0) {
									mTransactionDao.deleteTransf(idLote);
								} else {
									mTransactionDao.delete(rowID);
								}
								fetchTransactions();
								setTotais();
							}
						})
				.setNegativeButton(getString(R.string.nao),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void actionEdit(Long idTransaction, Long idAccountCursor) {
		Intent i = new Intent(TransactionUtil.this, TransactionEditActivity.class);
		i.putExtra("_id", idTransaction.longValue());
		i.putExtra("account__id", idAccountCursor.longValue());
		startActivityForResult(i, ACTION_EDIT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = false;
		// retorno becomes true only for filter and delete all; the other known items leave it
		// false, and unknown ids fall through to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			break;
			case R.id.add:
				newTransaction();
			break;
			case R.id.preferences:
				Intent i = new Intent(TransactionUtil.this, PreferencesActivity.class);
				startActivityForResult(i, ACTION_PREFERENCES);
			break;
			case R.id.filter:
				dialogFilter();
				retorno = true;
			break;
			case R.id.delete_all:
				deleteAll();
				retorno = true;
			break;
			case R.id.search:
				onSearchRequested();
				break;
			case R.id.action_sort_asc:{
				// Stores the sort order first, so the reload that follows uses the new order.
				Preferences.setSortDefaultASC(this);

				fetchTransactions();
				setTotais();
			}
			break;
			case R.id.action_sort_desc: {
				Preferences.setSortDefaultDESC(this);
				 fetchTransactions();
				setTotais();}
			break;
			default:
				retorno = super.onOptionsItemSelected(item);
		}

		return retorno;
	}

	/**
	 * Works on the rows the adapter currently holds. After confirmation they go to AsyncDelete,
	 * and the list and totals are refreshed only in its success callback. A null or empty set
	 * shows a toast and no dialog.
	 */
	private void deleteAll() {
		final JSONArray rows = mAdapter.getData();

		if (rows != null && rows.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TransactionUtil.this);
			builder.setMessage(getString(R.string.msg_delete_all))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.sim),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									AsyncDelete asyncDelete = new AsyncDelete(TransactionUtil.this, mTransactionDao, new ProgressCallBack() {
										@Override
										public void sucess() {
											CharSequence text = getString(R.string.delete_sucess);
											Toast.makeText(TransactionUtil.this, text, Toast.LENGTH_SHORT)
													.show();
											fetchTransactions();
											setTotais();
										}

										@Override
										public void fail() {
											Toast
													.makeText(TransactionUtil.this, getString(R.string.error_delete), Toast.LENGTH_LONG)
													.show();
										}

										@Override
										public void canceled() {
											Toast
													.makeText(TransactionUtil.this, getString(R.string.delete_canceled), Toast.LENGTH_LONG)
													.show();
										}
									});
									asyncDelete.execute(rows);
								}
							})
					.setNegativeButton(getString(R.string.nao),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(TransactionUtil.this, getString(R.string.msg_no_transactions), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The database is reopened before anything else, so the refresh below runs on an open
		// connection after returning from the child activity.
		this.openSQLite();

		// Every result other than ACTION_MAIN, including a cancelled child, triggers a reload of
		// the list and totals.
		if (resultCode == ACTION_MAIN) {
			goMain();

		} else {
			fetchTransactions();
			setTotais();
		}

	}

	@Override
	public void onDestroy() {
		// Closes the database and dismisses any open dialogs so they do not outlive the activity
		// window.
		super.onDestroy();
		this.closeSQLite();
		if (dialogFilter != null) {
			dialogFilter.dismiss();
		}
		if (dialogDesc != null) {
			dialogDesc.dismiss();
		}
	}

	protected abstract void setTotais();

	protected abstract void closeSQLite();

	protected abstract void openSQLite();

	protected  void goMain() {
		setResult(ACTION_MAIN);
		finish();
	}

	protected void onButtonAddClick() {
		newTransaction();
	}

	/**
	 * When a batch id is set, the user chooses whether the new transaction joins that batch.
	 * Answering no clears idLote for this creation and later ones, and both answers go on to
	 * create().
	 */
	protected void newTransaction() {
		if (this.idLote != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TransactionUtil.this);
			builder.setMessage(getString(R.string.msg_confirm_new_transaction_lote)).setCancelable(false)
					.setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							idLote = null;
							dialog.cancel();
							create();
						}
					})
					.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							create();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			create();
		}
	}

	/**
	 * The positive button starts an income (cost 0) and the negative button an expense (cost 1);
	 * both open TabTransaction with the current account and batch id.
	 */
	protected void create() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TransactionUtil.this);
		builder.setCancelable(true)
				.setMessage(getString(R.string.add_transaction))
				.setPositiveButton(getString(R.string.income), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						newIncome();
					}
				})
				.setNegativeButton(getString(R.string.expense), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						newExpense();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void dialogFilter() {
		// A null filter dialog or a failure in show ends in a generic error toast instead of a
		// crash.
		try {
			dialogFilter.show();
		} catch (Exception e) {
			Toast.makeText(TransactionUtil.this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	private void newIncome() {
		Intent i = new Intent(this, TabTransaction.class);
		i.putExtra("account__id", idAccount);
		i.putExtra("lote__id", idLote);
		i.putExtra("cost", 0);
		i.putExtra("requestCode", ACTION_CREATE_TRANSACTION);
		startActivityForResult(i, ACTION_CREATE_TRANSACTION);
	}

	private void newExpense() {
		Intent i = new Intent(this, TabTransaction.class);
		i.putExtra("account__id", idAccount);
		i.putExtra("lote__id", idLote);
		i.putExtra("requestCode", ACTION_CREATE_TRANSACTION);
		i.putExtra("cost", 1);
		startActivityForResult(i, ACTION_CREATE_TRANSACTION);
	}

	/**
	 * Row position and view of the open popup, set by onActionMore and cleared to -1 by the popup
	 * callbacks.
	 */
	private int icOverFlowItemPosition;
	private View icOverFlowItem;

	/**
	 * Removes the highlight set in onActionMore and forgets the stored position.
	 */
	@Override
	public void onDismiss(PopupMenu menu) {
		icOverFlowItem.setSelected(false);
		icOverFlowItemPosition = -1;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The id and row are read at the stored position before it is reset below. Each JSON field
		// that is missing keeps its default (false or 0) and only prints a stack trace; for
		// example, a row without lote__id gets batch id 0, so deleting it removes only that row.
		boolean handled = true;

		final long id = mAdapter.getItemId(icOverFlowItemPosition);
		final JSONObject row = mAdapter.getItem(icOverFlowItemPosition);
		boolean isTransf = false;
		try {
			isTransf = row.getInt("is_transf") == 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long idAccount = 0;
		try {
			idAccount = row.getLong("account__id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		long idLote = 0;
		try {
			idLote = row.getLong("lote__id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Resetting here means a second menu callback without a fresh onActionMore reads position
		// -1.
		icOverFlowItemPosition = -1;

		switch (item.getItemId()) {
		case R.id.action_delete:
			actionDelete(id, isTransf, idLote);
			break;
		case R.id.action_edit:
			actionEdit(id, idAccount);
			break;
		case R.id.action_favorite:
			actionFavorite(id);
			break;
		case R.id.action_repeat:
			actionRepeat(id);
			break;
		case R.id.action_parcelas:
			showParcelas(idLote, idAccount);
			break;
		case R.id.action_confirm:
			actionConfirm(id);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * The id parameter is used as a list position, not a database id. isParcela is checked before
	 * isTransf, so a row flagged as both gets the installment menu.
	 */
	@Override
	public void onActionMore(View v, int id, boolean isParcela, boolean isTransf) {
		icOverFlowItemPosition = id;
		icOverFlowItem = v;
		v.setSelected(true);

		PopupMenu popup = new PopupMenu(TransactionUtil.this, v);
		popup.setOnMenuItemClickListener(TransactionUtil.this);
		popup.setOnDismissListener(TransactionUtil.this);
		if (isParcela) {
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.options_parcela, popup.getMenu());
		} else if (isTransf) {
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.options_transf, popup.getMenu());
		} else {
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.options_transaction, popup.getMenu());
		}

		popup.show();
	}

}
