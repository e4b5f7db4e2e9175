/*
 * Shows the accounts and credit cards returned by the account DAO in one list, with summary totals
 * for a chosen date range, and sends the user to the screens that create, edit, delete, transfer,
 * merge and list their transactions. The action-bar dropdown picks a filter index. fillData turns
 * that index into searchDateStart and searchDateEnd, then fetchAllAccounts reloads the shared
 * cursor and setTotais recomputes the header totals from the DAOs. AccountCursorAdapter reads that
 * same cursor to build a card row or an account row for each position. For cards it starts
 * background tasks that fill in invoice totals and the limit bar later. Row overflow buttons open
 * a popup whose choice is resolved through the remembered row position, and the five DAO fields
 * are opened on create and after each activity result, then closed on destroy.
 */
package com.belnovan.android.activity;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.CalendarDao;
import com.belnovan.android.dao.FaturaDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.dialog.PickAccounts;
import com.belnovan.android.dialog.SelectFilterOther;
import com.belnovan.android.interfaces.PickDialogCallBack;
import com.belnovan.android.util.AsyncGetCardLimitDisponivel;
import com.belnovan.android.util.AsyncGetTotalFatura;
import com.belnovan.android.util.DateGMT;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.viewholder.AccountHolder;
import com.belnovan.android.viewholder.CardHolder;
import com.belnovan.android.viewholder.ContaHolder;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

/**
 * Serves as its own popup-menu click listener, popup dismiss listener and action-bar navigation
 * listener, so the row popup and the filter dropdown both report back to methods of this class.
 */
public class AccountActivity extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener,
        ActionBar.OnNavigationListener {

    //Constants
    private static final int ACTION_EDIT = 1;
    /**
     * Request codes passed to startActivityForResult. onActivityResult only compares
     * ACTION_NEW_TRANSACTION by value; the others just label where a result came from.
     */
    private static final int ACTION_TRANSFER = 3;
    private static final int ACTION_TRANSACTION = 4;
    private static final int ACTION_CREATE = 5;
    private static final int ACTION_NEW_TRANSACTION = 6;
    /**
     * Request code for the invoice list opened by showFaturas; no result for it gets special
     * handling.
     */
    private static final int REQUEST_FATURAS = 10;
    /**
     * Extra key under which activityTransactions sends the current filter index; the date range
     * travels there under separate literal keys.
     */
    public static final String FILTER_SELECTED = "filter_selected";
    public static final String SEARCH_DATE_START = "searchDateStart";
    public static final String SEARCH_DATE_END = "searchDateEnd";
    /**
     * Request code for the card editor, used by both the first-card button and the add_card menu
     * item.
     */
    private static final int ACTIVITY_CARD = 9;
    /**
     * A result code, not a request code: any child that finishes with 99 makes onActivityResult
     * close this screen as well.
     */
    private static final int ACTION_MAIN = 99;
    /**
     * Request code for the preferences screen opened from the options menu.
     */
    private static final int ACTION_PREFERENCES = 8;
    //Views
    private ListView mListView;
    /**
     * Shown in place of the list whenever fetchAllAccounts finds no rows.
     */
    private View mEmpty;
    /**
     * The header totals come in pairs: mTotalProjetado and mTotalSaldoProjetado always show the
     * same value, as do mTotalAtual and mTotalSaldoReal. Each pair differs only in the colour used
     * for zero.
     */
    private TextView mTotalProjetado, mTotalAtual, mTotalSaldoReal, mTotalSaldoProjetado,
            mTotalPago, mTotalRecebido, mTotalNaoPago, mTotalNaoRecebido;
    /**
     * Shortcut buttons that start the account editor and the card editor, wired in initListeners.
     */
    private Button mFirstAccount, mFirstCard;
    //Data
    private AccountDao mDao;
    /**
     * Opened together by openSQLite and closed by closeSQLite. The adapter's account rows query
     * mTransactionDao while drawing, so these must be open before the list draws.
     */
    private PreferencesDao mPreferencesDao;
    private NotificationDao mNotificationDao;
    private AccountCursorAdapter mAdapter;
    /**
     * Shared by every adapter call. getItem moves this one cursor, so a Cursor obtained from the
     * adapter describes its row only until the next getItem call. fetchAllAccounts replaces it
     * wholesale.
     */
    private Cursor cursorAccount;
    private TransactionDao mTransactionDao;
    private SelectFilterOther dialogSelectFilterOther;
    /**
     * Range in epoch milliseconds set by the current filter. It is read by the header totals,
     * every account row, the custom-interval dialog prefill and the transactions screen. Filter
     * index 1 sets both to 0, and selectOtherInterval treats 0 as no saved date.
     */
    protected Long searchDateStart = 0l, searchDateEnd = 0l;
    /**
     * Position in R.array.options_filter_array; the values 0 to 6 match the cases of fillData.
     */
    private int filterSelectedID;
    /**
     * The overflow button that opened the current popup, highlighted while the popup is up.
     */
    private View icOverFlowItem;
    /**
     * Row position the popup acts on; onMenuItemClick and onDismiss reset it to -1.
     */
    private int icOverFlowItemPosition;
    private Bundle mBundle;
    private CalendarDao mCalendarDao;
    private TextView mInfoBottomBar;
    /**
     * Analytics tracker from the application object; used once in onCreate to report this screen.
     */
    private Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // The Up button arrives as android.R.id.home in onOptionsItemSelected, which finishes. The
        // title is hidden because list navigation mode shows the filter dropdown in the bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Each string in options_filter_array becomes one dropdown entry; selecting one calls
        // onNavigationItemSelected with its index.
        final ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(this, R.array.options_filter_array,
                R.layout.dropdown_item_selected);
        list.setDropDownViewResource(R.layout.dropdown_item);
        getSupportActionBar().setListNavigationCallbacks(list, this);

        //Bundle
        mBundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;

        // initDaos must run before openSQLite, which dereferences every DAO. initViews must run
        // before initListeners, which attaches handlers to the buttons initViews finds.
        initDaos();
        openSQLite();
        initViews();
        initListeners();
        //Preenche o ListView
        mAdapter = new AccountCursorAdapter();
        // The adapter reads cursorAccount directly, so it reports no rows until fetchAllAccounts
        // supplies a cursor.
        mListView.setAdapter(mAdapter);
        registerForContextMenu(mListView);
        // The bottom hint is shown only when the adapter reports rows and
        // Preferences.getClickInfoBottomBar returns 0 or less. A tap hides it and calls
        // saveClickInfoBottomBar, the stored value this check reads.
        if (mAdapter.getCount() > 0) {
            if (Preferences.getClickInfoBottomBar(this) > 0) {
                mInfoBottomBar.setVisibility(View.GONE);
            } else {
                mInfoBottomBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInfoBottomBar.setVisibility(View.GONE);
                        Preferences.saveClickInfoBottomBar(AccountActivity.this);
                    }
                });
                mInfoBottomBar.setVisibility(View.VISIBLE);
            }
        } else {
            mInfoBottomBar.setVisibility(View.GONE);
        }
        //Google Analytics
        tracker = ((FinancasApplication)getApplication()).getTracker();
        // Reports one screen view named "Account List" for each onCreate.
        tracker.setScreenName("Account List");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Constructs the five DAOs. openSQLite opens them afterwards if their database handle is null
     * or closed.
     */
    private void initDaos() {
        mDao = new AccountDao(this);
        mTransactionDao = new TransactionDao(this);
        mNotificationDao = new NotificationDao(this);
        mPreferencesDao = new PreferencesDao(this);
        mCalendarDao = new CalendarDao(this);
    }

    /**
     * Storing the index first lets later refreshes, such as the one after a delete, reuse the same
     * filter. Saving it to Preferences lets onResume reselect it.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        filterSelectedID = itemPosition;
        fillData(itemPosition);
        Preferences.setLastsFilterTime(this, itemPosition);
        return true;
    }

    /**
     * Both shortcuts mirror menu actions: mFirstAccount does what R.id.add does, and mFirstCard
     * does what R.id.add_card does.
     */
    private void initListeners() {
        mFirstAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createCapital();
            }
        });
        mFirstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iC = new Intent(AccountActivity.this, CardEditActivity.class);
                startActivityForResult(iC, ACTIVITY_CARD);
            }
        });
    }

    private void initViews() {
        //Fonts
        final Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
        // The two labels get the bold condensed face; every value view below shares the plain
        // condensed face fetched once above.
        final TextView labelSaldoProjetado = (TextView) findViewById(R.id.label_saldo_projetado);
        labelSaldoProjetado.setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));
        final TextView labelSaldoAtual = (TextView) findViewById(R.id.label_saldo_atual);
        labelSaldoAtual.setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));

        // Looked up by the framework list ids. Only fetchAllAccounts toggles the empty view's
        // visibility.
        mListView = (ListView) findViewById(android.R.id.list);
        mEmpty = findViewById(android.R.id.empty);

        mTotalProjetado = (TextView) findViewById(R.id.total_projetado);
        mTotalProjetado.setTypeface(robotoCondensed);

        mTotalAtual = (TextView) findViewById(R.id.total_atual);
        mTotalAtual.setTypeface(robotoCondensed);

        mTotalSaldoProjetado = (TextView) findViewById(R.id.total_saldo_projetado);
        mTotalSaldoProjetado.setTypeface(robotoCondensed);

        mTotalSaldoReal = (TextView) findViewById(R.id.total_saldo_real);
        mTotalSaldoReal.setTypeface(robotoCondensed);

        mTotalPago = (TextView) findViewById(R.id.total_pago);
        mTotalPago.setTypeface(robotoCondensed);

        mTotalRecebido = (TextView) findViewById(R.id.total_recebido);
        mTotalRecebido.setTypeface(robotoCondensed);

        mTotalNaoPago = (TextView) findViewById(R.id.total_nao_pago);
        mTotalNaoPago.setTypeface(robotoCondensed);

        mTotalNaoRecebido = (TextView) findViewById(R.id.total_nao_recebido);
        mTotalNaoRecebido.setTypeface(robotoCondensed);

        mFirstAccount = (Button) findViewById(R.id.first_account);
        mFirstAccount.setTypeface(robotoCondensed);

        mFirstCard = (Button) findViewById(R.id.first_card);
        mFirstCard.setTypeface(robotoCondensed);

        mInfoBottomBar = (TextView) findViewById(R.id.info_bottom_bar);
        mInfoBottomBar.setTypeface(robotoCondensed);


    }

    /**
     * Deletes only after the user says yes. setCancelable(false) means only the two buttons can
     * close the dialog, and "no" changes nothing.
     */
    private void activityDelete(final Long moreRowID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_deletar))
                .setCancelable(false)
                .setTitle(getString(R.string.atencao))
                .setIcon(R.drawable.ic_alert)
                .setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // fillData rebuilds the cursor and totals for the same filter. For index 6
                        // it reopens the interval dialog instead of reloading.
                        mDao.delete(moreRowID);
                        fillData(filterSelectedID);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * moreRowID is a Long, so Java picks the Serializable putExtra overload rather than unboxing.
     * The null sent for all transactions is therefore stored as null instead of throwing. The
     * current filter index and range go along so the transactions screen covers the same period,
     * under the literal keys "date" and "date_end".
     */
    private void activityTransactions(Long moreRowID, boolean isCard) {
        Intent iTranscations = new Intent(this, TransactionActivity.class);
        iTranscations.putExtra("account__id", moreRowID);
        iTranscations.putExtra("requestCode", ACTION_TRANSACTION);
        //Enviando dados do filtro para a tela de transações
        iTranscations.putExtra(FILTER_SELECTED, filterSelectedID);
        iTranscations.putExtra("date", searchDateStart);
        iTranscations.putExtra("date_end", searchDateEnd);
        iTranscations.putExtra("is_card", isCard);
        startActivityForResult(iTranscations, ACTION_TRANSACTION);
    }

    /**
     * Opens the transfer screen with the row id under "account__id".
     */
    private void activityTransfer(Long moreRowID) {
        Intent iTransfer = new Intent(this, TransferActivity.class);
        iTransfer.putExtra("account__id", moreRowID);
        startActivityForResult(iTransfer, ACTION_TRANSFER);
    }

    /**
     * Cards and accounts open different editors, but both get the row id under "_id" and the same
     * ACTION_EDIT request code.
     */
    private void activityEdit(Long moreRowID, boolean isCard) {
        Intent i;
        if (isCard) {
            i = new Intent(this, CardEditActivity.class);
        } else {
            i = new Intent(this, AccountEditActivity.class);
        }
        i.putExtra("_id", moreRowID);
        startActivityForResult(i, ACTION_EDIT);
    }

    /**
     * Asks for income or expense. The positive button sends cost 0 and the negative sends cost 1,
     * both to TabTransaction under ACTION_NEW_TRANSACTION, whose result onActivityResult may
     * forward to TransactionParcelas. The dialog is cancelable, so back dismisses it without
     * starting either.
     */
    private void newTransaction(final Long idAccount) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setMessage(getString(R.string.add_transaction))
                .setPositiveButton(getString(R.string.income), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(AccountActivity.this, TabTransaction.class);
                        i.putExtra("account__id", idAccount);
                        i.putExtra("cost", 0);
                        startActivityForResult(i, ACTION_NEW_TRANSACTION);
                    }

                }).setNegativeButton(getString(R.string.expense), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(AccountActivity.this, TabTransaction.class);
                i.putExtra("account__id", idAccount);
                i.putExtra("cost", 1);
                startActivityForResult(i, ACTION_NEW_TRANSACTION);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Turns a filter index into searchDateStart and searchDateEnd, then reloads the list and
     * totals. The start defaults to today 00:00:00 and the end to today 23:59:59, and each case
     * moves them from there. Index 6 only opens a dialog, whose confirm button reloads later. Any
     * index outside 0 to 6 changes nothing.
     */
    private void fillData(int filter) {
        //fromDate
        Calendar date = Calendar.getInstance();
        // HOUR is the 12-hour field, so its minimum 0 paired with AM gives midnight. Milliseconds
        // keep whatever the current time had.
        date.set(Calendar.HOUR, date.getActualMinimum(Calendar.HOUR));
        date.set(Calendar.MINUTE, date.getActualMinimum(Calendar.MINUTE));
        date.set(Calendar.SECOND, date.getActualMinimum(Calendar.SECOND));
        date.set(Calendar.AM_PM, Calendar.AM);
        //toDate
        Calendar dateEnd = Calendar.getInstance();
        // The maximum of HOUR (11) with PM, plus maximum minutes and seconds, gives 23:59:59 local
        // time.
        dateEnd.set(Calendar.HOUR, dateEnd.getActualMaximum(Calendar.HOUR));
        dateEnd.set(Calendar.MINUTE, dateEnd.getActualMaximum(Calendar.MINUTE));
        dateEnd.set(Calendar.SECOND, dateEnd.getActualMaximum(Calendar.SECOND));
        dateEnd.set(Calendar.AM_PM, Calendar.PM);


        switch (filter) {
            case 0: //Acumulado
                // The start becomes 1 ms after the epoch, covering everything up to tonight. The
                // end stays tonight unless getFilterAcumulado equals END_OF_MONTH's ordinal, which
                // pushes it to the month's last day. Example: on 10 June the range then ends 30
                // June 23:59:59.
                date.setTimeInMillis(1l);
                if (mPreferencesDao.getFilterAcumulado() == PreferencesDao.FilterAcumulado.END_OF_MONTH.ordinal()) {
                    dateEnd.set(Calendar.DAY_OF_MONTH, dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                searchDateStart = date.getTimeInMillis();
                searchDateEnd = dateEnd.getTimeInMillis();
                fetchAllAccounts();
                setTotais();
                break;
            case 1: // Sem filtro
                // Both ends become 0. The DAO totals receive these zeros unchanged, and
                // selectOtherInterval later treats them as no saved date.
                date.setTimeInMillis(0);
                dateEnd.setTimeInMillis(0);
                searchDateStart = date.getTimeInMillis();
                searchDateEnd = dateEnd.getTimeInMillis();
                fetchAllAccounts();
                setTotais();
                break;
            case 2: // Mês atual
                // Example: on 10 June the start is 1 June 00:00:00 and the end 30 June 23:59:59.
                // The end takes its day count from date, which is in the same month here.
                date.set(Calendar.DAY_OF_MONTH, date.getActualMinimum(Calendar.DAY_OF_MONTH));
                dateEnd.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
                searchDateStart = date.getTimeInMillis();
                searchDateEnd = dateEnd.getTimeInMillis();
                fetchAllAccounts();
                setTotais();
                break;
            case 3: // Mês anterior
                // The month shifts before the day is pinned, and Calendar clamps the day on add.
                // From 31 March both become 28 or 29 February; then the start moves to the 1st and
                // the end to February's last day.
                date.add(Calendar.MONTH, -1);
                dateEnd.add(Calendar.MONTH, -1);
                date.set(Calendar.DAY_OF_MONTH, date.getActualMinimum(Calendar.DAY_OF_MONTH));
                dateEnd.set(Calendar.DAY_OF_MONTH, dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                searchDateStart = date.getTimeInMillis();
                searchDateEnd = dateEnd.getTimeInMillis();
                fetchAllAccounts();
                setTotais();
                break;
            case 4: // Próximo mês
                // The same steps forward: from 31 January the add lands at the end of February,
                // then the start moves to 1 February and the end to February's last day.
                date.add(Calendar.MONTH, 1);
                dateEnd.add(Calendar.MONTH, 1);
                date.set(Calendar.DAY_OF_MONTH, date.getActualMinimum(Calendar.DAY_OF_MONTH));
                dateEnd.set(Calendar.DAY_OF_MONTH, dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                searchDateStart = date.getTimeInMillis();
                searchDateEnd = dateEnd.getTimeInMillis();
                fetchAllAccounts();
                setTotais();
                break;
            case 5: // Próximos quinze dias
                // Only the end moves. From 10 June the range runs from 10 June 00:00:00 to 25 June
                // 23:59:59.
                dateEnd.add(Calendar.DAY_OF_MONTH, 15);
                searchDateStart = date.getTimeInMillis();
                searchDateEnd = dateEnd.getTimeInMillis();
                fetchAllAccounts();
                setTotais();
                break;
            case 6: // Outro intervalo
                // Nothing is reloaded here; the dialog's confirm button sets the range and
                // refreshes.
                selectOtherInterval(date, dateEnd);
                break;
            default:
                break;
        }
    }

    //Filtrando

    private void fetchAllAccounts() {
        // Swaps in a fresh cursor from fetchAll(true), which receives no dates, so the date range
        // affects totals but not which rows appear. The new cursor is fetched and registered
        // before the old one is unregistered and closed, so cursorAccount never refers to a closed
        // cursor. If fetchAll throws, the old cursor stays in place and a toast appears.
        try {
            Cursor previous = cursorAccount;
            cursorAccount = mDao.fetchAll(true);
            startManagingCursor(cursorAccount);
            if (previous != null) {
                stopManagingCursor(previous);
                previous.close();
            }
            // Must follow the swap, because the adapter counts and reads cursorAccount. The empty
            // view is then toggled from the new count.
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getCount() <= 0) {
                mEmpty.setVisibility(View.VISIBLE);
            } else {
                mEmpty.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Shown for any exception from the DAO, cursor or adapter calls above.
            Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the dialog once and keeps it, so the listeners set on the first call serve every
     * later call. The pickers are prefilled from the current shared range each time.
     */
    private void selectOtherInterval(Calendar date, Calendar dateEnd) {
        if (dialogSelectFilterOther == null) {
            dialogSelectFilterOther = new SelectFilterOther(this);
            dialogSelectFilterOther.setTitle(R.string.filter_other_title);
            dialogSelectFilterOther.getMPickDateStart().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Ids 0 and 1 match onCreateDialog. removeDialog drops the cached dialog,
                        // so onCreateDialog builds a new DatePickerDialog with the filter dialog's
                        // current date instead of reshowing an old one. Any exception is
                        // swallowed.
                        removeDialog(0);
                        showDialog(0);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
            dialogSelectFilterOther.getMPickDateEnd().setOnClickListener(new View.OnClickListener() {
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

            dialogSelectFilterOther.getmConfirm().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm copies the chosen range into the shared fields and refreshes the
                    // list and totals. hide keeps the dialog instance for the next time index 6 is
                    // picked.
                    searchDateStart = dialogSelectFilterOther.getDateStart();
                    searchDateEnd = dialogSelectFilterOther.getDateEnd();
                    fetchAllAccounts();
                    setTotais();
                    dialogSelectFilterOther.hide();
                }
            });

            dialogSelectFilterOther.getmCancel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogSelectFilterOther.cancel();
                }
            });
        }
        // The start picker is set only when a start exists. The end picker is always set, falling
        // back to now when searchDateEnd is 0. Calendar.MONTH is 0-based and is passed as it is.
        Calendar dateStartC = Calendar.getInstance();
        if (searchDateStart != 0) {
            dateStartC.setTimeInMillis(searchDateStart);
            dialogSelectFilterOther.setDateStart(
                    dateStartC.get(Calendar.DAY_OF_MONTH),
                    dateStartC.get(Calendar.MONTH),
                    dateStartC.get(Calendar.YEAR));
        }

        Calendar dateEndC = Calendar.getInstance();
        if (searchDateEnd != 0) {
            dateEndC.setTimeInMillis(searchDateEnd);
        }
        dialogSelectFilterOther.setDateEnd(
                dateEndC.get(Calendar.DAY_OF_MONTH),
                dateEndC.get(Calendar.MONTH),
                dateEndC.get(Calendar.YEAR));

        dialogSelectFilterOther.show();
    }


    //Totais

    private void setTotais() {
        // The six totals run in order inside one try. An exception in any of them stops those
        // after it and shows a single toast, and views not yet reached keep their old values.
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
     * getTotal with false gives the value shown as Projetado, and setTotalAtual uses true. The
     * sign picks the colour: positive 0xFF698B22, negative red, and zero white for mTotalProjetado
     * but black for mTotalSaldoProjetado.
     */
    private void setTotalProjetado() {
        double totalCursor = mDao.getTotal(searchDateStart, searchDateEnd, false);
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
     * Same colouring as setTotalProjetado, for the total fetched with the flag true.
     */
    private void setTotalAtual() {
        double totalCursor = mDao.getTotal(searchDateStart, searchDateEnd, true);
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

    private void setTotalRecebido() {
        // All four transaction totals pass 0 for both Long arguments and null last, so only the
        // date range varies. Colour depends on zero versus non-zero, not on sign: any non-zero
        // receipt total gets 0xFF698B22.
        double totalCursor = mTransactionDao.getTotalRecebido(new Long(0), new Long(0), searchDateStart, searchDateEnd, null);
        if (totalCursor != 0) {
            mTotalRecebido.setTextColor(0xFF698B22);
        } else {
            mTotalRecebido.setTextColor(Color.BLACK);
        }
        mTotalRecebido.setText(Formater.currency(totalCursor));
    }

    private void setTotalPago() {
        // Any non-zero paid total is red whatever its sign; zero is black.
        double totalCursor = mTransactionDao.getTotalPago(new Long(0), new Long(0), searchDateStart, searchDateEnd, null);
        if (totalCursor != 0) {
            mTotalPago.setTextColor(Color.RED);
        } else {
            mTotalPago.setTextColor(Color.BLACK);
        }
        mTotalPago.setText(Formater.currency(totalCursor));
    }

    private void setTotalNaoRecebido() {
        // Same rule as setTotalRecebido: non-zero gets 0xFF698B22, zero gets black.
        double totalCursor = mTransactionDao.getTotalNaoRecebido(new Long(0), new Long(0), searchDateStart, searchDateEnd, null);
        if (totalCursor != 0) {
            mTotalNaoRecebido.setTextColor(0xFF698B22);
        } else {
            mTotalNaoRecebido.setTextColor(Color.BLACK);
        }
        mTotalNaoRecebido.setText(Formater.currency(totalCursor));
    }

    private void setTotalNaoPago() {
        // Same rule as setTotalPago: non-zero red, zero black.
        double totalCursor = mTransactionDao.getTotalNaoPago(new Long(0), new Long(0), searchDateStart, searchDateEnd, null);
        if (totalCursor != 0) {
            mTotalNaoPago.setTextColor(Color.RED);
        } else {
            mTotalNaoPago.setTextColor(Color.BLACK);
        }
        mTotalNaoPago.setText(Formater.currency(totalCursor));
    }

    //Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items of R.menu.account are dispatched in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.account, menu);
        return true;
    }

    /**
     * Handled ids return true; unknown ids go to the superclass and its answer is passed on.
     * Income and expense send cost 0 and 1 as newTransaction does, but with no account id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.add:
                createCapital();
                break;
            case R.id.add_card:
                Intent iC = new Intent(this, CardEditActivity.class);
                startActivityForResult(iC, ACTIVITY_CARD);
                break;
            case R.id.add_income:
                Intent iIncome = new Intent(this, TabTransaction.class);
                iIncome.putExtra("cost", new Integer(0));// Receita
                startActivityForResult(iIncome, ACTION_NEW_TRANSACTION);
                break;
            case R.id.add_cost:
                Intent iCost = new Intent(this, TabTransaction.class);
                iCost.putExtra("cost", new Integer(1));// Custo
                startActivityForResult(iCost, ACTION_NEW_TRANSACTION);
                break;

            case R.id.add_transf:
                Intent iT = new Intent(this, TransferActivity.class);
                // Started with startActivity, so no result comes back and onActivityResult does
                // not run for it.
                startActivity(iT);
                break;

            case R.id.mergue:
                mergueAccounts();
                break;
            case R.id.all_transactions:
                // null id and false for is_card open the transactions screen for every account;
                // see activityTransactions for how the null is carried.
                activityTransactions(null, false);
                break;

            case R.id.preferences:
                Intent i = new Intent(this, PreferencesActivity.class);
                startActivityForResult(i, ACTION_PREFERENCES);
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;

    }

    /**
     * Three steps: pick accounts with none pre-checked, type a name, then confirm. Only the final
     * yes calls mDao.mergue and refreshes; cancelling the picker does nothing.
     */
    private void mergueAccounts() {
        final PickAccounts pickAccounts = new PickAccounts(this);
        pickAccounts.setDefaultChecked(false);
        pickAccounts.create(new PickDialogCallBack() {
            @Override
            public void ok() {
                // Built in code as the name dialog's body. Its text is read only when the confirm
                // dialog's yes runs, after the name dialog has closed.
                final EditText newName = new EditText(AccountActivity.this);
                newName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder nameDialog = new AlertDialog.Builder(AccountActivity.this);
                nameDialog.setTitle(getString(R.string.ask_account_name));
                nameDialog.setView(newName);
                nameDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int id) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
                        builder.setTitle(getString(R.string.menu_mergue));
                        builder.setIcon(R.drawable.ic_alert);
                        builder.setMessage(getString(R.string.msg_mergue_confirm))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface alert,
                                                        int id) {
                                        // The accounts checked in the picker and the typed name go
                                        // to the DAO unchanged. The refresh that follows makes the
                                        // list and totals show the result.
                                        mDao.mergue(pickAccounts.getAccountsChecked(), newName.getText().toString());
                                        fetchAllAccounts();
                                        setTotais();
                                        alert.cancel();
                                    }
                                })
                                .setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface alert, int id) {
                                        alert.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alert, int id) {
                        alert.cancel();
                    }
                });
                nameDialog.create().show();
            }

            @Override
            public void cancel() {
            }
        }, false).show();
    }

    /**
     * Managed-dialog hook for the showDialog calls in selectOtherInterval. It returns null for any
     * other id or before the filter dialog exists. DatePickerDialog takes year, month and day in
     * that order, while setDateStart is called with day, month and year.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (this != null && dialogSelectFilterOther != null) {
            switch (id) {
                case 0:
                    return new DatePickerDialog(this, dialogSelectFilterOther.getMDateStartSetListener(),
                            dialogSelectFilterOther.getMYearStart(),
                            dialogSelectFilterOther.getMMonthStart(),
                            dialogSelectFilterOther.getMDayStart());
                case 1:
                    return new DatePickerDialog(this, dialogSelectFilterOther.getMDateEndSetListener(),
                            dialogSelectFilterOther.getMYearEnd(),
                            dialogSelectFilterOther.getMMonthEnd(),
                            dialogSelectFilterOther.getMDayEnd());
            }
        }
        return null;
    }


    /**
     * Opens the account editor with no "_id" extra, under ACTION_CREATE.
     */
    private void createCapital() {
        Intent i = new Intent(this, AccountEditActivity.class);
        startActivityForResult(i, ACTION_CREATE);
    }

    /**
     * Takes a View so it matches the android:onClick handler form; it does the same as the add
     * menu item.
     */
    public void onButtonAddClick(View v) {
        createCapital();
    }

    /**
     * Runs after onCreate and again each time the screen returns to the foreground. It reselects
     * the stored filter when the bound check passes, then reloads the list and totals in any case,
     * so changes made in child screens appear.
     */
    @Override
    public void onResume() {
        super.onResume();
        int lastFilter = Preferences.getLastFilterTime(this);
        if (getSupportActionBar().getNavigationItemCount() >= lastFilter) {
            getSupportActionBar().setSelectedNavigationItem(lastFilter);
        }
        fetchAllAccounts();
        setTotais();
    }

    /**
     * Reopens any DAO closed in the meantime before acting on the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        openSQLite();
        // ACTION_MAIN as a result code finishes this screen too and skips the rest.
        if(resultCode == ACTION_MAIN) {
            finish();
        } else {
            // Hides the interval dialog if it was left up when the child screen opened.
            if (dialogSelectFilterOther != null) {
                dialogSelectFilterOther.hide();
            }
            // Continues only for a successful new transaction that returned an intent.
            // Bundle.getLong gives 0 for a missing "lote__id", so only a positive id forwards all
            // of the result's extras to TransactionParcelas.
            if (ACTION_NEW_TRANSACTION == requestCode && resultCode == Activity.RESULT_OK && intent != null) {
                Bundle bundle = intent.getExtras();
                Long idLote = bundle.getLong("lote__id");
                if (idLote > 0) {
                    Intent parceIntent = new Intent(this, TransactionParcelas.class);
                    parceIntent.putExtras(intent);
                    startActivityForResult(parceIntent, ACTION_TRANSACTION);
                }
            }
        }
    }


    /**
     * Closes the databases and dismisses the filter dialog, so its window does not stay attached
     * to the destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeSQLite();
        if (dialogSelectFilterOther != null) {
            dialogSelectFilterOther.dismiss();
        }
    }

    /**
     * Each DAO is closed only if it was constructed.
     */
    private void closeSQLite() {
        if (mDao != null) {
            mDao.close();
        }
        if (mTransactionDao != null) {
            mTransactionDao.close();
        }
        if (mNotificationDao != null) {
            mNotificationDao.close();
        }
        if (mPreferencesDao != null){
            mPreferencesDao.close();
        }
        if (mCalendarDao != null){
            mCalendarDao.close();
        }
    }

    /**
     * Opens a DAO only when its database handle is missing or closed, so this can run on every
     * activity result without reopening open connections. initDaos must have run first.
     */
    private void openSQLite() {
        if (mDao.getmDb() == null || !mDao.getmDb().isOpen()) {
            mDao.open();
        }
        if (mTransactionDao.getmDb() == null || !mTransactionDao.getmDb().isOpen()) {
            mTransactionDao.open();
        }
        if (mNotificationDao.getmDb() == null || !mNotificationDao.getmDb().isOpen()) {
            mNotificationDao.open();
        }
        if (mPreferencesDao.getmDb() == null || !mPreferencesDao.getmDb().isOpen()) {
            mPreferencesDao.open();
        }
        if (mCalendarDao.getmDb() == null || !mCalendarDao.getmDb().isOpen()) {
            mCalendarDao.open();
        }
    }

    /**
     * Runs however the popup closes: it clears the button highlight and forgets the row.
     */
    @Override
    public void onDismiss(PopupMenu item) {
        icOverFlowItem.setSelected(false);
        icOverFlowItemPosition = -1;
    }

    /**
     * The row id and cursor are read before the position is reset to -1. The cursor is the shared
     * cursorAccount positioned at that row, and is_card is read from it within the switch before
     * anything else moves it. Delete, add and transfer use only the id.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean res = true;
        long rowID = mAdapter.getItemId(icOverFlowItemPosition);
        Cursor c = mAdapter.getItem(icOverFlowItemPosition);
        icOverFlowItemPosition = -1;
        switch (item.getItemId()) {
            case R.id.action_delete:
                activityDelete(rowID);
                break;
            case R.id.action_add:
                newTransaction(rowID);
                break;
            case R.id.action_transf:
                activityTransfer(rowID);
                break;
            case R.id.action_trans:
                // An is_card value of 1 takes the card path; any other value is treated as a plain
                // account.
                activityTransactions(rowID, c.getInt(c.getColumnIndex("is_card")) == 1 ? true : false);
                break;
            case R.id.action_edit:
                activityEdit(rowID, c.getInt(c.getColumnIndex("is_card")) == 1 ? true : false);
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Called by the row quick-action buttons with the row position and whether the row is a card.
     * It remembers the position and view for onMenuItemClick and onDismiss, highlights the button,
     * and inflates options_card or options_account.
     */
    public void onActionMore(View v, int position, boolean isCard) {
        icOverFlowItemPosition = position;
        icOverFlowItem = v;
        v.setSelected(true);
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        if (isCard) {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.options_card, popup.getMenu());
        } else {
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.options_account, popup.getMenu());
        }
        popup.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A BaseAdapter over cursorAccount: the count comes from the cursor, items are that cursor
     * moved to a position, and rows are built by hand in one of two layouts. It is an inner class
     * so it can reach the activity's DAOs, the filter range and the helper methods.
     */
    public class AccountCursorAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public AccountCursorAdapter() {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Zero while no cursor has been fetched.
         */
        @Override
        public int getCount() {
            return cursorAccount == null ? 0 : cursorAccount.getCount();
        }

        /**
         * Returns the same cursor object every time, only repositioned. The result of
         * moveToPosition is not checked, so callers must pass a position from 0 to getCount() - 1.
         */
        @Override
        public Cursor getItem(int position) {
            cursorAccount.moveToPosition(position);
            return cursorAccount;
        }

        /**
         * Negative positions, such as the -1 left after a popup, return 0 without touching the
         * cursor.
         */
        @Override
        public long getItemId(int position) {
            if (position < 0) {
                return 0;
            }
            final Cursor cursor = getItem(position);
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }

        /**
         * Each call inflates a new row in the layout that matches is_card and builds a new holder,
         * replacing the view passed in. The holder is stored as the view's tag so click listeners
         * can recover the position and row id later.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // This initial ContaHolder is replaced in both branches. Fields shared by cards and
            // accounts are filled after the branch through the base type.
            ContaHolder holder = new ContaHolder();
            final Cursor cursor = getItem(position);
            boolean isCard = cursor.getInt(cursor.getColumnIndex("is_card")) == 1 ? true : false;
            if (isCard) {
                view = mInflater.inflate(R.layout.card_row, parent, false);
                holder = new CardHolder();
                ((CardHolder) holder).account_card = (ImageView) view.findViewById(R.id.account_card);

                final TextView labelLastFatTotal = (TextView) view.findViewById(R.id.label_last_fat_total);
                labelLastFatTotal.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
                ((CardHolder) holder).btn_faturas_last = (Button) view.findViewById(R.id.btn_fatura_last);
                ((CardHolder) holder).btn_faturas_last.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));

                ((CardHolder) holder).btn_aberta = (Button) view.findViewById(R.id.btn_aberta);
                ((CardHolder) holder).btn_aberta.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));

                ((CardHolder) holder).bar_fatura_limit = (SeekBar) view.findViewById(R.id.bar_fatura_limit);
                ((CardHolder) holder).bar_fatura_limit.setOnTouchListener(new View.OnTouchListener() {
                    // Returning true consumes every touch, so the limit bar shows only progress
                    // set from code and cannot be dragged.
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                ((CardHolder) holder).fat_is_paied = (ImageView) view.findViewById(R.id.is_paied);

                holder.lastFatTotal = (TextView) view.findViewById(R.id.last_fat_total);
                holder.lastFatTotal.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

                holder.labelFatDate = (TextView) view.findViewById(R.id.label_fat_date);
                holder.labelFatDate.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

                holder.totalFat = (TextView) view.findViewById(R.id.total_aberto);
                holder.totalFat.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

                holder.fatLimit = (TextView) view.findViewById(R.id.card_limit);
                holder.fatLimit.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

                // Spinner for the open-invoice total; the async callback hides it.
                holder.loadTotal = (ProgressBar) view.findViewById(R.id.load_total);

                holder.totalDisponivel = (TextView) view.findViewById(R.id.total_disponivel);
                holder.totalDisponivel.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

            } else {
                // Account rows carry only the two per-account totals, which getViewAccount fills.
                view = mInflater.inflate(R.layout.account_row, parent, false);
                holder = new AccountHolder();

                final TextView labelSaldoAtual = (TextView) view.findViewById(R.id.label_saldo_atual);
                labelSaldoAtual.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

                final TextView labelSaldoProjetado = (TextView) view.findViewById(R.id.label_saldo_projetado);
                labelSaldoProjetado.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

                ((AccountHolder) holder).totalProjetado = (TextView) view.findViewById(R.id.total_projetado);
                ((AccountHolder) holder).totalProjetado.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));

                ((AccountHolder) holder).totalAtual = (TextView) view.findViewById(R.id.total_atual);
                ((AccountHolder) holder).totalAtual.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
            }

            // Views that both row layouts provide under the same ids.
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.name.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

            holder.account_color = (RelativeLayout) view.findViewById(R.id.account_color);
            holder.quickAction = (ImageView) view.findViewById(R.id.quick_action);
            holder.position = position;
            // The row id is kept in the holder so listeners and showFaturas can use it without
            // moving the shared cursor.
            holder.rowID = cursor.getLong(cursor.getColumnIndex("_id"));

            holder.name.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            ((View)holder.name.getParent()).setOnClickListener(getNameListener());
            // The stored integer is used directly as the row's colour.
            holder.account_color.setBackgroundColor(cursor.getInt(cursor.getColumnIndexOrThrow("color")));

            // Card rows start background lookups, while account rows query their totals
            // synchronously.
            if (isCard) {
                getViewCard(position, (CardHolder) holder, cursor);
            } else {
                getViewAccount(position, (AccountHolder) holder, cursor);
            }
            // Set last, after every holder field is filled, because the click listeners read the
            // holder back through this tag.
            view.setTag(holder);
            return view;
        }

        //Listener about name click
        protected View.OnClickListener getNameListener() {
            // The clicked view's grandparent must be the row tagged with the holder, so changing
            // the nesting in either row layout breaks this cast. The position from the holder
            // moves the shared cursor to that row before is_card is read.
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout row = (RelativeLayout) v.getParent().getParent();
                    ContaHolder holder = (ContaHolder) row.getTag();
                    Cursor c = mAdapter.getItem(holder.position);
                    activityTransactions(getItemId(holder.position), c.getInt(c.getColumnIndex("is_card")) == 1 ? true : false);
                }
            };
        }

        /**
         * Fills the card's fixed fields from the cursor, then starts two tasks: one for the
         * available limit and one for the open invoice as of now. The open-invoice callback starts
         * a third for the previous invoice. The last-invoice total shows 0 until that third task
         * finishes.
         */
        private void getViewCard(final int position, final CardHolder holder, final Cursor cursor) {
            final Long rowID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            // card_limit goes into the holder for showFaturas and into a final local for the
            // percentage computed in the callback.
            final double cardLimit = cursor.getDouble(cursor.getColumnIndex("card_limit"));
            holder.idDebConta = cursor.getLong(cursor.getColumnIndex("db_conta_from"));
            holder.cardLimit = cardLimit;
            holder.fatLimit.setText(Formater.currency(cardLimit));
            holder.lastFatTotal.setText(Formater.currency(0));

            AsyncGetCardLimitDisponivel.Callbacks callbackCardDisponivel = new AsyncGetCardLimitDisponivel.Callbacks() {
                @Override
                public void onFinish(Double disponivel) {
                    holder.totalDisponivel.setText(getString(R.string.total_disponivel) + " " + Formater.currency(disponivel));
                }
            };
            // holder.rowID, set in getView from the same cursor row, identifies the card to the
            // task.
            AsyncGetCardLimitDisponivel asyncCardDisponivel = new AsyncGetCardLimitDisponivel(AccountActivity.this, callbackCardDisponivel);
            asyncCardDisponivel.execute(holder.rowID);

            //Obtem total da fatura aberta
            AsyncGetTotalFatura.CallbackTotal callback = new AsyncGetTotalFatura.CallbackTotal() {
                @Override
                public void onFinish(Double value, Calendar fatDate, boolean isPaied, Calendar fatVenc, Double pago) {
                    holder.loadTotal.setVisibility(View.INVISIBLE);
                    if (isPaied) {
                        holder.fat_is_paied.setVisibility(View.VISIBLE);
                    } else {
                        holder.fat_is_paied.setVisibility(View.GONE);
                    }
                    // The bar and open total update only when the limit is positive and the
                    // invoice value is negative; a value of zero or more clears the text. With no
                    // positive limit the text is left untouched.
                    if (cardLimit > 0) {
                        if (value < 0) {
                            holder.totalFat.setText(Formater.currency(value));
                            // Share of the limit used: a value of -250 with a limit of 1000 gives
                            // round(25000 / 1000) = 25. Math.round on a double returns long, hence
                            // the int cast.
                            int perc = (int) Math.round((100 * (value * -1)) / cardLimit);
                            // ValueAnimator exists only from API 11, so older devices set the
                            // secondary progress in one step.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                animSeekbar(holder, perc, true);
                            } else {
                                holder.bar_fatura_limit.setSecondaryProgress(perc);
                            }
                        } else {
                            holder.totalFat.setText("");
                        }
                    }
                    // The month name of the open invoice date, using the "MMMM" pattern in
                    // DateGMT.
                    holder.labelFatDate.setText(getString(R.string.em_aberta) + " (" + DateGMT.dateDisplay(fatDate, "MMMM") + ")");
                    // Stored for showFaturas. Until this runs, fatDate is null and both invoice
                    // buttons do nothing.
                    holder.fatDate = fatDate;
                    // The last invoice is the one showFaturas(holder, true) opens: due a month
                    // before the open one. Looked up, not created, so a card without it shows 0.
                    Calendar last = (Calendar) fatDate.clone();
                    last.add(Calendar.MONTH, -1);
                    // Calendar.MONTH is 0-based and passed as it is, with the year taken from the
                    // shifted clone, so a January invoice looks up December of the previous year.
                    Cursor lastFat = new FaturaDao(AccountActivity.this).fetch(last.get(Calendar.MONTH), last.get(Calendar.YEAR), rowID);
                    AsyncGetTotalFatura lastTotal = new AsyncGetTotalFatura(AccountActivity.this, new AsyncGetTotalFatura.CallbackTotal() {
                        @Override
                        public void onFinish(Double total, Calendar dateFatura, boolean isPaied, Calendar dateVenc, Double pagamentos) {
                            holder.lastFatTotal.setText(Formater.currency(total));
                        }
                    });
                    // setById(true) is set before execute. Here the second execute argument is an
                    // invoice row id, or 0 when the lookup found no row, rather than the timestamp
                    // sent for the open invoice.
                    lastTotal.setById(true);
                    lastTotal.execute(rowID, lastFat.moveToFirst() ? lastFat.getLong(lastFat.getColumnIndex("_id")) : 0L);
                    // Closed right after the id is read; the task receives the id value, not the
                    // cursor.
                    lastFat.close();
                }

                // Animates from 0 to perc over one second. isCost true writes the secondary
                // progress and false the primary; the only call here passes true.
                @TargetApi(11)
                protected void animSeekbar(final CardHolder holder, int perc, final boolean isCost) {
                    ValueAnimator anim = ValueAnimator.ofInt(0, perc);
                    anim.setDuration(1000);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animProgress = (Integer) animation.getAnimatedValue();
                            if (isCost) {
                                holder.bar_fatura_limit.setSecondaryProgress(animProgress);
                            } else {
                                holder.bar_fatura_limit.setProgress(animProgress);
                            }
                        }
                    });
                    anim.start();
                }
            };
            AsyncGetTotalFatura async = new AsyncGetTotalFatura(AccountActivity.this, callback);
            // The second argument is the current time in milliseconds; the callback's fatDate
            // comes back from the task.
            async.execute(rowID, Calendar.getInstance().getTimeInMillis());
            holder.quickAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button sits three levels below the tagged row. The position comes from
                    // the holder read off the tag, not from the holder captured by getViewCard.
                    RelativeLayout row = (RelativeLayout) v.getParent().getParent().getParent();
                    CardHolder holder = (CardHolder) row.getTag();
                    onActionMore(v, holder.position, true);
                }
            });

            // Both invoice buttons go through showFaturas: btn_aberta opens the open invoice, and
            // btn_faturas_last opens the one a month earlier.
            holder.btn_aberta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout row = (RelativeLayout) v.getParent().getParent().getParent();
                    CardHolder holder = (CardHolder) row.getTag();
                    showFaturas(holder, false);
                }
            });

            holder.btn_faturas_last.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout row = (RelativeLayout) v.getParent().getParent().getParent();
                    CardHolder holder = (CardHolder) row.getTag();
                    showFaturas(holder, true);
                }
            });
        }

        /**
         * Sends the card id, the name text, the limit and idDebConta. Without a known fatDate it
         * starts nothing. For isPassada the date moves back one month, so an invoice dated 15
         * March is sent as 15 February in milliseconds.
         */
        protected void showFaturas(CardHolder holder, boolean isPassada) {
            final Intent intent = new Intent(AccountActivity.this, FaturaListActivity.class);
            intent.putExtra("ARG_CARD_ID", holder.rowID);
            intent.putExtra("ARG_CARD_NAME", holder.name.getText().toString());
            intent.putExtra("ARG_CARD_LIMIT", holder.cardLimit);
            intent.putExtra("ARG_ID_DEB_CONTA", holder.idDebConta);
            if (holder.fatDate != null) {
                if (isPassada) {
                    Calendar calendar = (Calendar) holder.fatDate.clone();
                    calendar.add(Calendar.MONTH, -1);
                    intent.putExtra("ARG_DT_FAT", calendar.getTimeInMillis());
                } else {
                    intent.putExtra("ARG_DT_FAT", holder.fatDate.getTimeInMillis());
                }
                startActivityForResult(intent, REQUEST_FATURAS);
            }
        }


        /**
         * Runs two synchronous DAO queries per row, both limited to this account id and the
         * current filter range. A zero total is black here, whereas the header's mTotalProjetado
         * and mTotalAtual show zero in white.
         */
        protected void getViewAccount(int position, AccountHolder holder, Cursor cursor) {
            //Totais - Atual e Projetado
            final Long rowID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            final double totalProjetado = mTransactionDao.getTotalProjetado(rowID, null, searchDateStart, searchDateEnd, null);
            final double totalAtual = mTransactionDao.getTotalAtual(rowID, null, searchDateStart, searchDateEnd, null);
            holder.totalProjetado.setText(Formater.currency(totalProjetado));
            holder.totalAtual.setText(Formater.currency(totalAtual));
            holder.account_color.setBackgroundColor(cursor.getInt(cursor.getColumnIndexOrThrow("color")));

            if (totalProjetado > 0) {
                holder.totalProjetado.setTextColor(0xFF698B22);
            } else if (totalProjetado < 0) {
                holder.totalProjetado.setTextColor(Color.RED);
            } else {
                holder.totalProjetado.setTextColor(Color.BLACK);
            }

            if (totalAtual > 0) {
                holder.totalAtual.setTextColor(0xFF698B22);
            } else if (totalAtual < 0) {
                holder.totalAtual.setTextColor(Color.RED);
            } else {
                holder.totalAtual.setTextColor(Color.BLACK);
            }


            // The same three-level parent walk as the card quick action, but it opens the account
            // popup menu.
            holder.quickAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout row = (RelativeLayout) v.getParent().getParent().getParent();
                    AccountHolder holder = (AccountHolder) row.getTag();
                    onActionMore(v, holder.position, false);
                }
            });
        }
    }
}
