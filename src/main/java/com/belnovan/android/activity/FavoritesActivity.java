/*
 * Shows the user's favourite transactions in a list, with summary totals coloured by their sign.
 * onCreate binds the total views, builds the four DAOs, opens their databases and reads the
 * account id, then fills the screen. The list comes from an AsyncGetFavorites task, whose callback
 * hands a JSONArray to the adapter, while the totals are read synchronously from FavoriteDao. The
 * list, the adapter, the account id and most view and DAO fields come from the TransactionUtil
 * superclass, and openSQLite and closeSQLite manage the DAOs it shares. A one-time hint label
 * appears above a non-empty list until the user taps it, and that tap is remembered in
 * Preferences.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.FavoriteDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.AsyncGetFavorites;
import com.belnovan.android.util.AsyncGetTransactions;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.util.TransactionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;

public class FavoritesActivity extends TransactionUtil {

    // green used for positive totals
    private static final int POSITIVE_COLOR = 0xFF698B22;

    /**
     * Hint label whose visibility is decided in each fetch callback, never in initViews.
     */
    private TextView labelFavorites;

    /**
     * Source of all six totals; it is opened and closed together with the DAOs held by the
     * superclass.
     */
    private FavoriteDao mFavoritesDao;


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        // initViews must come before fillData because the setTotal methods write into the views it
        // looks up. initDaos must come before openSQLite, which calls methods on each DAO
        // directly.
        initViews();
        initDaos();
        openSQLite();
        setAttFromBundle(savedInstanceState);

        // The adapter must exist before fillData, since the asynchronous callback writes into it;
        // it is attached to the list right after the fetch starts.
        mAdapter = new TransactionsAdapter(this,this);

        prepareTransactionActions();

        fillData();

        mListView.setAdapter(mAdapter);
        registerForContextMenu(mListView);

        // Get tracker.
        Tracker tracker = ((FinancasApplication) getApplication()).getTracker();

        // Set screen name.
        tracker.setScreenName("Favorites List");

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Looks up every total view the setTotal methods write to and applies the condensed fonts; the
     * bold variant goes only to the two balance labels.
     */
    private void initViews() {
        getSupportActionBar().setTitle(getString(R.string.menu_favorites));

        Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
        labelFavorites= (TextView) findViewById(R.id.label_favorites);
        ((TextView) findViewById(R.id.label_saldo_projetado)).setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));
        ((TextView) findViewById(R.id.label_saldo_atual)).setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));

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
        mTotalNaoPago= (TextView) findViewById(R.id.total_nao_pago);
        mTotalNaoPago.setTypeface(robotoCondensed);
        mTotalNaoRecebido= (TextView) findViewById(R.id.total_nao_recebido);
        mTotalNaoRecebido.setTypeface(robotoCondensed);
    }



    private void initDaos(){
        mFavoritesDao = new FavoriteDao(this);
        mAccountDao = new AccountDao(this);
        mNotificationDao = new NotificationDao(this);
        mTransactionDao = new TransactionDao(this);
    }

    /**
     * The saved instance state wins; otherwise the launching intent is used. Bundle.getLong
     * returns 0 for a missing key, so an intent with extras but no id gives 0, while an intent
     * with no extras gives null.
     */
    private void setAttFromBundle(Bundle savedInstanceState) {
        idAccount = (savedInstanceState == null) ? null
                : (Long) savedInstanceState
                .getSerializable("account__id");
        Bundle extras = getIntent().getExtras();

        idAccount = (idAccount == null) ? (extras != null ? extras.getLong("account__id") : null) : idAccount;

    }


    /**
     * fetchTransactions only starts background work and returns, so setTotais runs at once and the
     * totals can appear before the list is filled. Both read the favourites independently.
     */
    private void fillData() {
        fetchTransactions();
        setTotais();

    }

    @Override
    protected void fetchTransactions(){
        // The spinner stays visible until the callback turns it off.
        setSupportProgressBarIndeterminateVisibility(true);
        AsyncGetFavorites async = new AsyncGetFavorites(this, new AsyncGetTransactions.CallbackTransactions() {
            @Override
            public void onFinish(JSONArray transacoes) {
                // Until this runs the list has no empty view, so the empty message is not shown
                // while the task is still loading.
                mListView.setEmptyView(mEmpty);
                mAdapter.setData(transacoes);
                mAdapter.notifyDataSetChanged();
                setSupportProgressBarIndeterminateVisibility(false);

                // The hint shows only when the list is non-empty and the stored click count is 0
                // or less. Its click handler hides it and saves the click, so later fetches take
                // the first branch and keep it hidden.
                if (mAdapter.getCount()>0) {
                    if ( Preferences.getClickInfoFavorites(FavoritesActivity.this) > 0) {
                        labelFavorites.setVisibility(View.GONE);
                    } else {
                        labelFavorites.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                labelFavorites.setVisibility(View.GONE);
                                Preferences.saveClickInfoFavorites(FavoritesActivity.this);
                            }
                        });
                        labelFavorites.setVisibility(View.VISIBLE);
                    }
                }else{
                    labelFavorites.setVisibility(View.GONE);
                }
            }
        });
        async.execute();
    }

    /**
     * The six setters run in order inside one try. If any of them throws, the ones after it are
     * skipped and keep their previous text, and only a generic toast is shown.
     */
    @Override
    protected void setTotais(){
        try {
            setTotalProjetado();

            setTotalAtual();

            setTotalNaoPago();

            setTotalNaoRecebido();

            setTotalPago();

            setTotalRecebido();

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_generic),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One projected total drives two views. For example, -12.5 turns both red and both show
     * Formater.currency(-12.5); exactly 0 turns the first white and the second black.
     */
    private void setTotalProjetado() {
        double totalCursor = mFavoritesDao.getTotalProjetado();
        if (totalCursor > 0) {
            mTotalProjetado.setTextColor(POSITIVE_COLOR);
            mTotalSaldoProjetado.setTextColor(POSITIVE_COLOR);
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
     * Same sign rule as the projected total, applied to mTotalAtual and mTotalSaldoReal.
     */
    private void setTotalAtual() {
        double totalCursor = mFavoritesDao.getTotalAtual();
        if (totalCursor > 0) {
            mTotalAtual.setTextColor(POSITIVE_COLOR);
            mTotalSaldoReal.setTextColor(POSITIVE_COLOR);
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
     * Received and not-received totals are green for any non-zero value, negative ones included;
     * only exactly 0.0 gives black.
     */
    private void setTotalRecebido() {
        double totalCursor = mFavoritesDao.getTotalRecebido();
        if (totalCursor != 0) {
            mTotalRecebido.setTextColor(POSITIVE_COLOR);
        } else {
            mTotalRecebido.setTextColor(Color.BLACK);
        }
        mTotalRecebido.setText(Formater.currency(totalCursor));
    }


    /**
     * Paid and unpaid totals are red for any non-zero value and black only for exactly 0.0.
     */
    private void setTotalPago() {
        double totalCursor = mFavoritesDao.getTotalPago();
        if (totalCursor != 0) {
            mTotalPago.setTextColor(Color.RED);
        } else {
            mTotalPago.setTextColor(Color.BLACK);
        }
        mTotalPago.setText(Formater.currency(totalCursor));
    }



    private void setTotalNaoRecebido() {
        double totalCursor = mFavoritesDao.getTotalNaoRecebido();
        if (totalCursor != 0) {
            mTotalNaoRecebido.setTextColor(POSITIVE_COLOR);
        } else {
            mTotalNaoRecebido.setTextColor(Color.BLACK);
        }
        mTotalNaoRecebido.setText(Formater.currency(totalCursor));
    }


    private void setTotalNaoPago() {
        double totalCursor = mFavoritesDao.getTotalNaoPago();
        if (totalCursor != 0) {
            mTotalNaoPago.setTextColor(Color.RED);
        } else {
            mTotalNaoPago.setTextColor(Color.BLACK);
        }
        mTotalNaoPago.setText(Formater.currency(totalCursor));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorite, menu);
        return true;
    }


    /**
     * After any returning activity, whatever its request or result code, the account id becomes 0,
     * replacing the value chosen in setAttFromBundle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        idAccount = new Long(0);
    }

    /**
     * Each DAO is closed only if it was constructed, so this can run even if initDaos never did.
     */
    @Override
    protected void closeSQLite() {
        if (mTransactionDao != null) {
            mTransactionDao.close();
        }
        if (mFavoritesDao != null) {
            mFavoritesDao.close();
        }
        if (mNotificationDao != null) {
            mNotificationDao.close();
        }
        if (mAccountDao != null) {
            mAccountDao.close();
        }
    }

    /**
     * A DAO is opened only when it has no database handle or its handle is closed, so repeated
     * calls leave open connections untouched.
     */
    @Override
    protected void openSQLite() {
        if (mTransactionDao.getmDb() == null
                || !mTransactionDao.getmDb().isOpen()) {
            mTransactionDao.open();
        }
        if (mFavoritesDao.getmDb() == null
                || !mFavoritesDao.getmDb().isOpen()) {
            mFavoritesDao.open();
        }
        if (mNotificationDao.getmDb() == null
                || !mNotificationDao.getmDb().isOpen()) {
            mNotificationDao.open();
        }
        if (mAccountDao.getmDb() == null
                || !mAccountDao.getmDb().isOpen()) {
            mAccountDao.open();
        }
    }
}
