/*
 * Lists the installments of one lot together with its projected and confirmed totals. onCreate
 * fixes the order: views, DAOs, opening the database, reading ids, the adapter, then loading.
 * fetchTransactions fills the list in the background through AsyncGetParcelas and updates the
 * adapter in its callback. The totals are read from LoteDao on the calling thread. idLote can also
 * be replaced by the lot id returned from an edit started with request code 1.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.LoteDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.AsyncGetParcelas;
import com.belnovan.android.util.AsyncGetTransactions;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.TransactionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;

public class TransactionParcelas extends TransactionUtil{

	/**
	 * Shows the lot's confirmed total, alongside the inherited projected total view.
	 */
	private TextView mTotalConfirm;
	/**
	 * Supplies both totals for idLote.
	 */
	protected LoteDao     mLoteDao;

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
        setContentView(R.layout.activity_parcelas);
        
        Tracker t = ((FinancasApplication)getApplication()).getTracker();
        t.setScreenName("Installments List");
		t.send(new HitBuilders.AppViewBuilder().build());
        
        // initDaos must run before openSQLite, which dereferences every DAO. setAttFromBundle must
        // run before fillData, because loading and the totals both use idLote.
        initViews();
        initDaos();
        openSQLite();
        setAttFromBundle(savedInstanceState);
        
        // The adapter must exist before fillData, since the asynchronous callback calls setData on
        // it.
        mAdapter    = new TransactionsAdapter(this, this);
        
        prepareTransactionActions();
        fillData();

        //Ligando o adapter com a ListView
        mListView.setAdapter(mAdapter);
        
        //ResgistrarAChamada do Menu de Contexto (Click longo)
        registerForContextMenu(mListView);
    }
    
    private void initViews(){
        // Coloca o título da tela
        getSupportActionBar().setTitle( this.getString(R.string.menu_transaction_parcelas) );
        
        ((TextView)findViewById(R.id.label_saldo_projetado)).setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));
        ((TextView)findViewById(R.id.label_saldo_atual)).setTypeface(Fonts.getInstance().getRobotoBoldCondensed(getAssets()));
        
        Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
        mTotalProjetado = (TextView)findViewById(R.id.total_projetado);
        mTotalProjetado.setTypeface(robotoCondensed);
        
        mTotalConfirm = (TextView)findViewById(R.id.total_confirm);
        mTotalConfirm.setTypeface(robotoCondensed);
    }
    
    private void initDaos(){
        mNotificationDao = new NotificationDao(this);
        mLoteDao         = new LoteDao(this);        
        mAccountDao  = new AccountDao(this);
        mTransactionDao  = new TransactionDao(this);
    }
    
    /**
     * METODO QUE CAPTURA O RESULTADO DA EDIÇÃO DE UM ITEM DO MENU DE CONTEXTO DA LISTA
     * E ATUALIZA O LOTE
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent){
        // Only a successful result for request code 1 replaces idLote, using 0 when the key is
        // absent. The superclass still receives every result afterwards.
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
        	Bundle bundle = intent.getExtras();
        	idLote = bundle.getLong("lote__id", 0);
        }
        
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void setAttFromBundle(Bundle savedInstanceState) {
    	// Saved state wins. Otherwise getLong gives 0 for a missing key, and a missing extras
    	// bundle leaves the id null.
    	idLote    = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("lote__id");
    	idAccount = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("account__id");

        //LENDO ID DO BUNDLE
        Bundle extras = getIntent().getExtras();            
        
        if(idLote == null)
        	idLote = (extras != null) ? extras.getLong("lote__id") : null;
        
        if(idAccount == null)
        	idAccount = (extras != null) ? extras.getLong("account__id") : null;
    }

    /**
     * The list loads asynchronously while the totals are computed at once, so the totals can
     * appear before the rows do.
     */
    private void fillData() {
    	//CARREGANDO LISTA
    	fetchTransactions();

    	setTotais();
    }

	@Override
	protected void fetchTransactions(){
        // The progress indicator turned on here is turned off only in onFinish.
        setSupportProgressBarIndeterminateVisibility(true);

    	AsyncGetParcelas async = new AsyncGetParcelas(this, new AsyncGetTransactions.CallbackTransactions() {
			
			@Override
			public void onFinish(JSONArray transacoes) {
                // The empty view is attached only once data has arrived, so the empty message does
                // not flash while loading.
                mListView.setEmptyView(mEmpty);
                
                mAdapter.setData(transacoes);
                mAdapter.notifyDataSetChanged();
                
                setSupportProgressBarIndeterminateVisibility(false);
			}
		});
    	async.setIdLote(idLote);
    	async.execute();
	}

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.parcelas, menu);
        return true;
    }

    
    /** METODO QUE SETA O TOTAIS **/
    @Override
    protected void setTotais(){
    	// Any exception shows a generic toast. If the projected total fails, the confirmed total
    	// is skipped.
    	try{
    		setTotalProjetado();
    		setTotalConfirmado();
    	}catch(Exception e){
	    	Toast.makeText(this, this.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Uses the same sign colouring as the confirmed total; for example, -30 is shown red.
     */
    private void setTotalProjetado(){
    	double totalCursor = mLoteDao.getTotalProjected(idLote);
        if (totalCursor > 0)
     	    mTotalProjetado.setTextColor(0xFF698B22);
        else if (totalCursor < 0)
        	mTotalProjetado.setTextColor(Color.RED);
        else
        	mTotalProjetado.setTextColor(Color.WHITE);
        mTotalProjetado.setText( Formater.currency(totalCursor));
    }
    
    private void setTotalConfirmado(){
    	double totalCursor = mLoteDao.getTotalConfirm(idLote);
        if (totalCursor > 0)
     	    mTotalConfirm.setTextColor(0xFF698B22);
        else if (totalCursor < 0)
        	mTotalConfirm.setTextColor(Color.RED);
        else
        	mTotalConfirm.setTextColor(Color.WHITE);
        mTotalConfirm.setText( Formater.currency(totalCursor));
    }
    

    @Override
    protected void closeSQLite(){
        // Each DAO is closed only if it was created.
        if(mTransactionDao != null) mTransactionDao.close();
        if(mNotificationDao!= null) mNotificationDao.close();
        if(mAccountDao  != null)    mAccountDao.close();
        if(mLoteDao != null)        mLoteDao.close();
    }

    @Override
    protected void openSQLite(){
        // Each DAO is opened only when its database handle is null or closed, so repeated calls do
        // not reopen an open connection.
        if(mTransactionDao.getmDb() == null || !mTransactionDao.getmDb().isOpen()) mTransactionDao.open();
        if(mNotificationDao.getmDb() == null|| !mNotificationDao.getmDb().isOpen()) mNotificationDao.open();
        if(mAccountDao.getmDb() == null || !mAccountDao.getmDb().isOpen())  mAccountDao.open();
        if(mLoteDao.getmDb() == null|| !mLoteDao.getmDb().isOpen()) mLoteDao.open();
    }

}
