/*
 * Shows the transactions of an account or card for a chosen period, with paid, unpaid, received
 * and not-received totals and the projected and current balances. Start-up state comes from the
 * saved bundle and the launching intent. That intent may fix a period (filter 7), a group, a
 * search text, and whether only expenses or only incomes count. Each period chosen in the
 * action-bar list runs fillData, which sets searchDateStart and searchDateEnd and then calls two
 * methods: fetchTransactions, which loads the list on a background task, and setTotais, which
 * queries the DAOs directly. The filter dialog, the custom-interval dialog and new search intents
 * all feed that same pair of calls. initDaos must create the DAOs before openSQLite opens them.
 */
package com.belnovan.android.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.FilterDialog;
import com.belnovan.android.dialog.SelectFilterOther;
import com.belnovan.android.util.AsyncGetTransactions;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.util.TransactionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

import org.json.JSONArray;

/**
 * List screen built on TransactionUtil, from which it inherits the DAOs, adapter, list view, total
 * views, dialogFilter, idAccount, isCard and the date bounds it sets here; it also serves as the
 * listener for the action-bar drop-down of periods.
 */
public class TransactionActivity extends TransactionUtil implements ActionBar.OnNavigationListener{

	/**
	 * Ordinals 0, 1 and 2 are matched against the int "cost" extra; YES keeps only expenses in the
	 * filter dialog, NOT keeps only incomes, and NOT_SURE leaves the dialog's defaults.
	 */
	private enum IsCost {
		NOT_SURE,
		NOT,
		YES
	}
	/**
	 * Intent extra key for the starting period; 7 means keep the dates passed in the "date" and
	 * "date_end" extras.
	 */
	public static final String FILTER_SELECTED = "filter_selected";
	/**
	 * Description text to match: the "desc" extra at start, replaced by the query of an
	 * ACTION_SEARCH intent.
	 */
	private String search;
	private Long searchIdGroup;
	/**
	 * Ordinal of IsCost read from the "cost" extra; Bundle.getInt gives 0, which is NOT_SURE, when
	 * the key is absent.
	 */
	private Integer cost;
	/**
	 * Current period position, 0 to 6 from the drop-down, or 7 while the caller's dates are in
	 * force; once it is 7, no code in this class changes it.
	 */
	private int filterSelectedID;

	/**
	 * Created on first use by getSelectFilterOther, so its button listeners are attached once.
	 */
	private SelectFilterOther dialogSelectFilterOther;

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		// Runs before the rest of setup because setDialogFilter reads cost, and the fetches and
		// totals read the ids, dates and search text filled here.
		setAttFromBundle(savedInstanceState);
	    setContentView(R.layout.activity_transaction);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(this, R.array.options_filter_array, R.layout.dropdown_item_selected);
		list.setDropDownViewResource(R.layout.dropdown_item);
		getSupportActionBar().setListNavigationCallbacks(list, this);


		// Views, then DAOs, then openSQLite: openSQLite dereferences each DAO, so initDaos must
		// come first.
		initViews();
	    initDaos();
	    openSQLite();

	    mAdapter = new TransactionsAdapter(TransactionActivity.this, this);
	    // handleIntent runs after initViews, so a search title replaces the transactions title set
	    // there.
	    handleIntent(getIntent());
	    prepareTransactionActions();
	    // The filter dialog must exist before any fetch or total, since both read its filters; the
	    // first fetch comes from the navigation selection made in onResume.
	    setDialogFilter();
	    mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);

		if (dialogSelectFilterOther != null) {
			dialogSelectFilterOther.hide();
		}

		// Get tracker.
		Tracker t = ((FinancasApplication) getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("Transaction List");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onResume() {

		super.onResume();

		// With filter 7 the drop-down shows position 6, but onNavigationItemSelected still reloads
		// with 7 and keeps the caller's dates.
		if (filterSelectedID == 7) {
			getSupportActionBar().setSelectedNavigationItem(6);
		} else {
			// Otherwise the last period saved by onNavigationItemSelected is restored, if the list
			// has at least that many entries.
			int lastFilter = Preferences.getLastFilterTime(this);
			if (getSupportActionBar().getNavigationItemCount() >= lastFilter) {
				getSupportActionBar().setSelectedNavigationItem(lastFilter);
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		// While filter 7 is active, the position the user picks is ignored and the caller's dates
		// are kept. Only ordinary choices are kept as the current and the last filter.
		if (filterSelectedID == 7) {
			fillData(filterSelectedID);
		} else {
			filterSelectedID = itemPosition;
			fillData(itemPosition);
			Preferences.setLastsFilterTime(this, itemPosition);
		}
		return true;
	}

	private void initViews() {

		// Labels get the bold condensed face, the value views the regular condensed one.
		Typeface typeface = Fonts.getInstance().getRobotoCondensed(getAssets());

		((TextView) findViewById(R.id.label_saldo_projetado)).setTypeface(Fonts
				.getInstance().getRobotoBoldCondensed(getAssets()));
		((TextView) findViewById(R.id.label_saldo_atual)).setTypeface(Fonts
				.getInstance().getRobotoBoldCondensed(getAssets()));

		mTotalProjetado = (TextView) findViewById(R.id.total_projetado);
		mTotalProjetado.setTypeface(typeface);

		mTotalAtual = (TextView) findViewById(R.id.total_atual);
		mTotalAtual.setTypeface(typeface);


		mTotalSaldoProjetado = (TextView) findViewById(R.id.total_saldo_projetado);
		mTotalSaldoProjetado.setTypeface(typeface);

		mTotalSaldoReal = (TextView) findViewById(R.id.total_saldo_real);
		mTotalSaldoReal.setTypeface(typeface);

		mTotalPago = (TextView) findViewById(R.id.total_pago);
		mTotalPago.setTypeface(typeface);

		mTotalRecebido = (TextView) findViewById(R.id.total_recebido);
		mTotalRecebido.setTypeface(typeface);

		mTotalNaoPago = (TextView) findViewById(R.id.total_nao_pago);
		mTotalNaoPago.setTypeface(typeface);

		mTotalNaoRecebido = (TextView) findViewById(R.id.total_nao_recebido);
		mTotalNaoRecebido.setTypeface(typeface);

		getSupportActionBar().setTitle(getString(R.string.menu_transactions));
	}

	private void initDaos() {

		// The DAOs are only built here; openSQLite opens them and closeSQLite closes them.
		mNotificationDao = new NotificationDao(this);
		mAccountDao = new AccountDao(this);
		mTransactionDao = new TransactionDao(this);
		mPreferencesDao = new PreferencesDao(this);
	}

	protected void setDialogFilter() {

		// A new FilterDialog is built each time this runs; the cost presets below are applied to
		// its filters before the first fetch.
		dialogFilter = new FilterDialog(this);
		dialogFilter.setTitle(R.string.dialog_filter_title);

		dialogFilter.mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogFilter.hide();
			}
		});

		dialogFilter.mFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Applying the filter refetches the list and recomputes every total with the same
				// dates, group and search.
				fetchTransactions();
				setTotais();
				dialogFilter.hide();
			}
		});

		// Example: cost 2 (YES) turns paid and unpaid on and received and not-received off, so
		// setTotalProjetado only subtracts expenses and the income totals show the no_reg text.
		// cost 0 (NOT_SURE) changes nothing.
		if (cost != null) {
			if (cost.equals(IsCost.YES.ordinal())) {
				dialogFilter.getFilters().setFilterPagos(Boolean.TRUE);
				dialogFilter.getFilters().setFilterNaoPagos(Boolean.TRUE);
				dialogFilter.getFilters().setFilterRecebidos(Boolean.FALSE);
				dialogFilter.getFilters().setFilterNaoRecebidos(Boolean.FALSE);
			} else if (cost.equals(IsCost.NOT.ordinal())) {
				dialogFilter.getFilters().setFilterPagos(Boolean.FALSE);
				dialogFilter.getFilters().setFilterNaoPagos(Boolean.FALSE);
				dialogFilter.getFilters().setFilterRecebidos(Boolean.TRUE);
				dialogFilter.getFilters().setFilterNaoRecebidos(Boolean.TRUE);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {

		// The preferences request reloads with the current filter id, before the super call,
		// whatever the result code.
		if (requestCode == ACTION_PREFERENCES) {
	    	fillData(filterSelectedID);
	    }

	    super.onActivityResult(requestCode, resultCode, data);

		// Only a successful create result can lead on to the installments screen.
		if (ACTION_CREATE_TRANSACTION == requestCode) {
			if (resultCode == RESULT_OK) {

				// A positive lote__id forwards the same extras to the installments screen.
				if (data != null && data.getExtras().getLong("lote__id") > 0) {

					Intent i = new Intent(this, TransactionParcelas.class);
					i.putExtras(data);
					startActivityForResult(i, ACTION_PARCELAS);
				}
			}
		}

	    // An open custom-interval dialog is hidden on return from another screen.
	    if (dialogSelectFilterOther != null) {
	    	dialogSelectFilterOther.hide();
	    }
	}

	@Override
	protected void onNewIntent(Intent intent) {

	    // The intent is replaced so that later getIntent calls see the newest one. A new search
	    // updates the query and title, then lists and totals the matches.
	    setIntent(intent);
	    handleIntent(intent);
	    fetchTransactions();
	    setTotais();
	}

	private void handleIntent(Intent intent) {

	    // Only ACTION_SEARCH intents change search; other intents leave the "desc" value from the
	    // start extras.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	search = intent.getStringExtra(SearchManager.QUERY);
	    	getSupportActionBar().setTitle(getString(R.string.search_transaction));
	    }
	}

	private void setAttFromBundle(Bundle savedInstanceState) {

    	// The saved bundle wins over the intent for the account id and card flag; the intent only
    	// fills them when the bundle gave null or false.
    	idAccount = (savedInstanceState == null) ? null : (Long) savedInstanceState
                .getSerializable("account__id");
        isCard = (savedInstanceState == null) ? false : savedInstanceState
                .getBoolean("is_card");
        Bundle extras = getIntent().getExtras();
        if (idAccount == null) {
            idAccount = extras != null ? extras
                    .getLong("account__id") : null;
        }
        if (!isCard) {
            isCard = extras != null ? extras.getBoolean("is_card") : false;
        }

        // The remaining values always come from the intent. Bundle.getLong and getInt return 0 for
        // a missing key, so with extras present but no "group__id", searchIdGroup is 0, not null.
        filterSelectedID = extras != null ? extras.getInt(FILTER_SELECTED) : 0;
        searchIdGroup = extras != null ? extras.getLong("group__id") : null;
        searchDateStart = extras != null ? extras.getLong("date") : 0;
        searchDateEnd = extras != null ? extras.getLong("date_end") : 0;
        search = extras != null ? extras.getString("desc") : null;
        cost = extras != null ? extras.getInt("cost") : IsCost.NOT_SURE.ordinal();
	}

	private void fillData(int option) {

		// start becomes today at 12:00:00 AM and end today at 11:59:59 PM, since HOUR runs 0 to 11
		// and AM_PM picks the half of the day.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR, start.getActualMinimum(Calendar.HOUR));
		start.set(Calendar.MINUTE, start.getActualMinimum(Calendar.MINUTE));
		start.set(Calendar.SECOND, start.getActualMinimum(Calendar.SECOND));
		start.set(Calendar.AM_PM, Calendar.AM);

		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR, end.getActualMaximum(Calendar.HOUR));
		end.set(Calendar.MINUTE, end.getActualMaximum(Calendar.MINUTE));
		end.set(Calendar.SECOND, end.getActualMaximum(Calendar.SECOND));
		end.set(Calendar.AM_PM, Calendar.PM);

		switch (option) {

		// accumulated up to today (or end of month)
		case 0:
			// Start is 1 ms after the epoch, a nonzero start unlike case 1; end is today, or the
			// month's last day when the accumulated preference is END_OF_MONTH.
			start.setTimeInMillis(1);
			if (mPreferencesDao
					.getFilterAcumulado() == PreferencesDao.FilterAcumulado.END_OF_MONTH
					.ordinal()) {
				end.set(Calendar.DAY_OF_MONTH,
						end.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			searchDateStart = start.getTimeInMillis();
			searchDateEnd = end.getTimeInMillis();
			fetchTransactions();
			setTotais();
			break;

		// no date limits
		case 1:
			// Both bounds are 0, the value selectOtherInterval treats as unset.
			start.setTimeInMillis(0);
			end.setTimeInMillis(0);
			searchDateStart = start.getTimeInMillis();
			searchDateEnd = end.getTimeInMillis();
			fetchTransactions();
			setTotais();
			break;

		// current month
		case 2:
			// Example on 15 March: start is 1 March 12:00:00 AM and end is 31 March 11:59:59 PM;
			// both are in the same month, so start's maximum day also fits end.
			start.set(Calendar.DAY_OF_MONTH,
					start.getActualMinimum(Calendar.DAY_OF_MONTH));
			end.set(Calendar.DAY_OF_MONTH,
					start.getActualMaximum(Calendar.DAY_OF_MONTH));
			searchDateStart = start.getTimeInMillis();
			searchDateEnd = end.getTimeInMillis();
			fetchTransactions();
			setTotais();
			break;

		// previous month
		case 3:
			// The month is shifted before the day is set, so on 31 March the add first gives the
			// last day of February and then the day goes to 1 and to that month's last day.
			start.add(Calendar.MONTH, -1);
			end.add(Calendar.MONTH, -1);
			start.set(Calendar.DAY_OF_MONTH,
					start.getActualMinimum(Calendar.DAY_OF_MONTH));
			end.set(Calendar.DAY_OF_MONTH,
					end.getActualMaximum(Calendar.DAY_OF_MONTH));
			searchDateStart = start.getTimeInMillis();
			searchDateEnd = end.getTimeInMillis();
			fetchTransactions();
			setTotais();
			break;

		// next month
		case 4:
			// Same steps as case 3, one month ahead; on 15 December the year rolls over to
			// January.
			start.add(Calendar.MONTH, 1);
			end.add(Calendar.MONTH, 1);
			start.set(Calendar.DAY_OF_MONTH,
					start.getActualMinimum(Calendar.DAY_OF_MONTH));
			end.set(Calendar.DAY_OF_MONTH,
					end.getActualMaximum(Calendar.DAY_OF_MONTH));
			searchDateStart = start.getTimeInMillis();
			searchDateEnd = end.getTimeInMillis();
			fetchTransactions();
			setTotais();
			break;

		// today plus the next 15 days
		case 5:

			// Example on 20 January: from 20 January 12:00:00 AM to 4 February 11:59:59 PM.
			end.add(Calendar.DAY_OF_MONTH, 15);
			searchDateStart = start.getTimeInMillis();
			searchDateEnd = end.getTimeInMillis();
			fetchTransactions();
			setTotais();

			break;

		// user-chosen interval
		case 6:
			// The dialog is only shown here, so this fetch uses the dates already held; the
			// dialog's confirm button fetches again with the chosen dates.
			selectOtherInterval(start, end);
			fetchTransactions();
			setTotais();
			break;

		// keep the dates received from the caller
		case 7:
			// The bounds still hold what was last set, at first the "date" and "date_end" extras.
			fetchTransactions();
			setTotais();
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

	    Dialog dialog = null;
	    // Ids 0 and 1 are the start and end date pickers opened from the SelectFilterOther
	    // buttons; each reads its initial date from that dialog.
	    SelectFilterOther dialogDate = getSelectFilterOther();

		switch (id) {

		case 0:
			dialog = new DatePickerDialog(this, dialogDate.getMDateStartSetListener(),
					dialogDate.getMYearStart(), dialogDate.getMMonthStart(),
					dialogDate.getMDayStart());
			break;

		case 1:
			dialog = new DatePickerDialog(this, dialogDate.getMDateEndSetListener(),
					dialogDate.getMYearEnd(), dialogDate.getMMonthEnd(),
					dialogDate.getMDayEnd());
			break;
		}

		return dialog;
	}

	/**
	 * Fills the interval dialog from the current bounds: the start only when nonzero, the end
	 * always, with today used when searchDateEnd is 0.
	 */
	private void selectOtherInterval(Calendar start, Calendar end) {

	    SelectFilterOther dialogDate = getSelectFilterOther();

	    Calendar startC = Calendar.getInstance();
	    if (searchDateStart != 0) {
	    	startC.setTimeInMillis(searchDateStart);
	    	dialogDate.setDateStart(startC.get(Calendar.DAY_OF_MONTH), startC.get(Calendar.MONTH), startC.get(Calendar.YEAR));
	    }

	    Calendar endC = Calendar.getInstance();
	    if (searchDateEnd != 0) {
	    	endC.setTimeInMillis(searchDateEnd);
	    }
    	dialogDate.setDateEnd(endC.get(Calendar.DAY_OF_MONTH), endC.get(Calendar.MONTH), endC.get(Calendar.YEAR));
	    dialogDate.show();
	}

	private SelectFilterOther getSelectFilterOther() {
		if (dialogSelectFilterOther == null) {

			dialogSelectFilterOther = new SelectFilterOther(TransactionActivity.this);
			dialogSelectFilterOther.setTitle(R.string.filter_other_title);
			dialogSelectFilterOther.getMPickDateStart().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							try {
								// removeDialog before showDialog drops the cached picker, so
								// onCreateDialog builds a new one with the dialog's current start
								// date; any exception is swallowed.
								removeDialog(0);
								showDialog(0);
							} catch (Exception e) {
								e.getMessage();
							}
						}
					});

			dialogSelectFilterOther.getMPickDateEnd().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								removeDialog(1);
								showDialog(1);
							} catch (Exception e) {
								e.getMessage();
							}
						}
					});

			dialogSelectFilterOther.getmConfirm().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Confirming copies both dates into the shared bounds, so later
							// filter-7 reloads and other refetches use them until a new period
							// choice replaces them.
							searchDateStart = dialogSelectFilterOther.getDateStart();
							searchDateEnd = dialogSelectFilterOther.getDateEnd();
							fetchTransactions();
							setTotais();
							dialogSelectFilterOther.hide();
						}
					});

			dialogSelectFilterOther.getmCancel().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Cancel keeps the previous bounds and list.
					dialogSelectFilterOther.cancel();
				}
			});
		}

	    return dialogSelectFilterOther;
	}

	@Override
	protected void fetchTransactions() {

		// The list loads on AsyncGetTransactions with the current account, group, dates, search
		// and filter dialog; the callback fills the adapter and turns the spinner off.
		this.setSupportProgressBarIndeterminateVisibility(true);
		AsyncGetTransactions getTransactions = new AsyncGetTransactions(this, new AsyncGetTransactions.CallbackTransactions() {

			@Override
			public void onFinish(JSONArray transacoes) {

				// The empty view is attached only when results arrive.
				mListView.setEmptyView(mEmpty);
				mAdapter.setData(transacoes);
				mAdapter.notifyDataSetChanged();
				TransactionActivity.this.setSupportProgressBarIndeterminateVisibility(false);
			}
		});
		getTransactions.setIdAccount(idAccount);
		getTransactions.setSearchIdGroup(searchIdGroup);
		getTransactions.setSearchDateStart(searchDateStart);
		getTransactions.setSearchDateEnd(searchDateEnd);
		getTransactions.setSearch(search);
		getTransactions.setDialogFilter(dialogFilter);
		getTransactions.execute();
	}

	@Override
	protected void setTotais() {

		// The six totals run in this order; the first exception stops the rest and shows a generic
		// toast, and the later views keep their previous text.
		try {

			setTotalProjetado();
			setTotalAtual();
			setTotalNaoPago();
			setTotalNaoRecebido();
			setTotalPago();
			setTotalRecebido();

		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Projected balance: with all four filters on, paid 100, unpaid 50, received 300 and not
	 * received 20 give -50 - 100 + 300 + 20 = 170, shown in the positive color. A filter turned
	 * off leaves its amount out.
	 */
	private void setTotalProjetado() {
		double totalCursor = 0;

		// SUBTRAI GASTOS
		if (dialogFilter.getFilters().isFilterNaoPagos()) {
			totalCursor -= mTransactionDao.getTotalNaoPago(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
		}
		if (dialogFilter.getFilters().isFilterPagos()) {
			totalCursor -= mTransactionDao.getTotalPago(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
		}

		// SOMA ENTRADAS
		if (dialogFilter.getFilters().isFilterNaoRecebidos()) {
			totalCursor += mTransactionDao.getTotalNaoRecebido(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
		}
		if (dialogFilter.getFilters().isFilterRecebidos()) {
			totalCursor += mTransactionDao.getTotalRecebido(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
		}

		// At exactly zero, the two views get different colors.
		if (totalCursor > 0) {
			mTotalProjetado.setTextColor(0xFF698B22);
			mTotalSaldoProjetado.setTextColor(0xFF698B22);

		} else if (totalCursor < 0) {
			mTotalProjetado.setTextColor(Color.RED);
			mTotalSaldoProjetado.setTextColor(Color.RED);
		} else {
			mTotalProjetado.setTextColor(Color.WHITE);
			mTotalSaldoProjetado.setTextColor(Color.BLACK);
		}

		mTotalProjetado.setText(Formater.currency(totalCursor));
		mTotalSaldoProjetado.setText(Formater.currency(totalCursor));
	}

	/**
	 * Current balance counts only settled amounts: with the same example, 300 - 100 = 200; unpaid
	 * and not-received amounts are ignored.
	 */
	private void setTotalAtual() {
		double totalCursor = 0;

		// SUBTRAI GASTOS
		if (dialogFilter.getFilters().isFilterPagos()) {
			totalCursor -= mTransactionDao.getTotalPago(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
		}

		// SOMA ENTRADAS
		if (dialogFilter.getFilters().isFilterRecebidos()) {
			totalCursor += mTransactionDao.getTotalRecebido(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
		}

		if (totalCursor > 0) {
			mTotalAtual.setTextColor(0xFF698B22);
			mTotalSaldoReal.setTextColor(0xFF698B22);
		} else if (totalCursor < 0) {
			mTotalAtual.setTextColor(Color.RED);
			mTotalSaldoReal.setTextColor(Color.RED);
		} else {
			mTotalAtual.setTextColor(Color.WHITE);
			mTotalSaldoReal.setTextColor(Color.BLACK);
		}
		mTotalAtual.setText(Formater.currency(totalCursor));
		mTotalSaldoReal.setText(Formater.currency(totalCursor));
	}

	/**
	 * Each single total shows its amount only when its filter is on, otherwise the no_reg text in
	 * black; a nonzero income uses the positive color and a nonzero expense uses red.
	 */
	private void setTotalRecebido() {

		if (dialogFilter.getFilters().isFilterRecebidos()) {
			double totalCursor = mTransactionDao.getTotalRecebido(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
			if (totalCursor != 0) {
				mTotalRecebido.setTextColor(0xFF698B22);
			} else {
				mTotalRecebido.setTextColor(Color.BLACK);
			}
			mTotalRecebido.setText(Formater.currency(totalCursor));
		} else {
			mTotalRecebido.setTextColor(Color.BLACK);
			mTotalRecebido.setText(getString(R.string.no_reg));
		}
	}

	/**
	 * Same pattern as setTotalRecebido, with red for a nonzero paid amount.
	 */
	private void setTotalPago() {

		if (dialogFilter.getFilters().isFilterPagos()) {
			double totalCursor = mTransactionDao.getTotalPago(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
			if (totalCursor != 0) {
				mTotalPago.setTextColor(Color.RED);
			} else {
				mTotalPago.setTextColor(Color.BLACK);
			}
			mTotalPago.setText(Formater.currency(totalCursor));
		} else {
			mTotalPago.setTextColor(Color.BLACK);
			mTotalPago.setText(getString(R.string.no_reg));
		}
	}

	private void setTotalNaoRecebido() {

		if (dialogFilter.getFilters().isFilterNaoRecebidos()) {
			double totalCursor = mTransactionDao.getTotalNaoRecebido(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
			if (totalCursor != 0) {
				mTotalNaoRecebido.setTextColor(0xFF698B22);
			} else {
				mTotalNaoRecebido.setTextColor(Color.BLACK);
			}
			mTotalNaoRecebido.setText(Formater.currency(totalCursor));
		} else {
			mTotalNaoRecebido.setTextColor(Color.BLACK);
			mTotalNaoRecebido.setText(getString(R.string.no_reg));
		}
	}

	private void setTotalNaoPago() {

		if (dialogFilter.getFilters().isFilterNaoPagos()) {
			double totalCursor = mTransactionDao.getTotalNaoPago(idAccount,
					searchIdGroup, searchDateStart, searchDateEnd, search);
			if (totalCursor != 0) {
				mTotalNaoPago.setTextColor(Color.RED);
			} else {
				mTotalNaoPago.setTextColor(Color.BLACK);
			}
			mTotalNaoPago.setText(Formater.currency(totalCursor));
		} else {
			mTotalNaoPago.setTextColor(Color.BLACK);
			mTotalNaoPago.setText(getString(R.string.no_reg));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.transaction, menu);
	    return true;
	}

	@Override
	protected void closeSQLite() {

		// Null checks let this run even if initDaos has not created the DAOs.
		if (mTransactionDao != null) {
			mTransactionDao.close();
		}

		if (mNotificationDao != null) {
			mNotificationDao.close();
		}

		if (mAccountDao != null) {
			mAccountDao.close();
		}

		if (mPreferencesDao != null) {
			mPreferencesDao.close();
		}
	}

	@Override
	protected void openSQLite() {

		// Each DAO opens only when it has no database or a closed one, so a repeat call leaves
		// open ones as they are.
		if (mTransactionDao.getmDb() == null
				|| !mTransactionDao.getmDb().isOpen()) {
			mTransactionDao.open();
		}

		if (mNotificationDao.getmDb() == null
				|| !mNotificationDao.getmDb().isOpen()) {
			mNotificationDao.open();
		}

		if (mAccountDao.getmDb() == null || !mAccountDao.getmDb().isOpen()) {
			mAccountDao.open();
		}

		if (mPreferencesDao.getmDb() == null || !mPreferencesDao.getmDb().isOpen()) {
			mPreferencesDao.open();
		}
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();

	    // The custom-interval dialog is dismissed so its window is not left attached to the
	    // destroyed activity.
	    if (dialogSelectFilterOther != null) {
	    	dialogSelectFilterOther.dismiss();
	    }
	}
}
