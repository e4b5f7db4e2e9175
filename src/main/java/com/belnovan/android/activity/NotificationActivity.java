/*
 * Shows the list of notification transactions with three summary totals, building on the
 * transaction screen in TransactionUtil whose list, adapter, DAO and account fields it fills in.
 * onCreate finds the views, builds the three DAOs and opens their databases, picks the account id,
 * then starts an asynchronous fetch and computes the totals. The fetch callback loads a JSON array
 * into the adapter and decides whether the one-time overdue hint label shows. The totals are read
 * straight from NotificationDao, and openSQLite and closeSQLite open and close the DAOs' database
 * handles.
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
import com.belnovan.android.R;
import com.belnovan.android.cursor.adapter.TransactionsAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.AsyncGetNotifications;
import com.belnovan.android.util.AsyncGetTransactions;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.belnovan.android.util.TransactionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;

public class NotificationActivity extends TransactionUtil {
	
	/**
	 * Hint label whose visibility is decided after each load in the fetch callback.
	 */
	private TextView labelAtrasados;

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
		setContentView(R.layout.activity_notification);
		
		// initViews must run first, because the totals fields and labelAtrasados it fills are used
		// by setTotais and by the fetch callback.
		initViews();
		
		// initDaos must run before openSQLite, which calls getmDb on each DAO without a null
		// check.
		initDaos();

		openSQLite();
		
		setAttFromBundle(savedInstanceState);
		
		// The adapter exists before fillData because the fetch callback writes into it; the list
		// view is attached to it afterwards.
		mAdapter = new TransactionsAdapter(this, this);
		
		prepareTransactionActions();
		
		fillData();

		mListView.setAdapter(mAdapter);
		registerForContextMenu(mListView);
		
		Tracker t = ((FinancasApplication) this.getApplication()).getTracker();
	    t.setScreenName("Notification List");
	    t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void initViews() {
		Typeface mConRegular = Fonts.getInstance().getRobotoCondensed(
				getAssets());
		
		((TextView) findViewById(R.id.label_total_projetado)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		((TextView) findViewById(R.id.label_total_nao_pago)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		((TextView) findViewById(R.id.label_total_value)).setTypeface(Fonts.getInstance()
				.getRobotoBoldCondensed(getAssets()));
		
		mTotalProjetado = (TextView) findViewById(R.id.total_projetado);
		mTotalProjetado.setTypeface(mConRegular);
		
		mTotalNaoRecebido = (TextView) findViewById(R.id.total_nao_recebido);
		mTotalNaoRecebido.setTypeface(mConRegular);
		
		mTotalNaoPago = (TextView) findViewById(R.id.total_nao_pago);
		mTotalNaoPago.setTypeface(mConRegular);
		
		getSupportActionBar().setTitle(getString(R.string.menu_notification));
		
		
		labelAtrasados = ((TextView) findViewById(R.id.label_atrasados));
		labelAtrasados.setTypeface(mConRegular);
	}

	private void initDaos() {
		
		mNotificationDao = new NotificationDao(this);
		
		mAccountDao = new AccountDao(this);
		
		mTransactionDao = new TransactionDao(this);
	}

	private void setAttFromBundle(Bundle savedInstanceState) {
		// An id saved under "account__id" in the saved bundle wins. Otherwise the intent extra is
		// read: Bundle.getLong gives 0 when the key is absent, so extras without the id yield 0L,
		// while an intent with no extras leaves idAccount null.
		idAccount = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("account__id");
		Bundle extras = getIntent().getExtras();
		if (idAccount == null) {
			idAccount = (extras != null) ? extras.getLong("account__id") : null;
		}
	}
	
	private void fillData() {
		// The fetch is only started here and finishes later, so setTotais runs before the list has
		// data; the totals do not read the list.
		fetchTransactions();
		setTotais();

	} 
	
	@Override
	protected void fetchTransactions() {
		
		// The action bar progress spinner stays on until onFinish turns it off.
		setSupportProgressBarIndeterminateVisibility(true);
		AsyncGetNotifications async = new AsyncGetNotifications(this, new AsyncGetTransactions.CallbackTransactions() {
			
			@Override
			public void onFinish(JSONArray transacoes) {
				
				// The empty view is attached only once a load has finished.
				mListView.setEmptyView(mEmpty);
				
				mAdapter.setData(transacoes);
				mAdapter.notifyDataSetChanged();
				
				setSupportProgressBarIndeterminateVisibility(false);
				
				// With items, the hint depends on the stored click count. At 0 the hint shows and
				// the count is saved; on later loads (count above 0) it is hidden and the list
				// gets bottom padding of activity_vertical_margin. An empty result always hides
				// it.
				if(mAdapter.getCount() > 0) {
					
					int click = Preferences.getClickInfoAtrasados(NotificationActivity.this);
					
					if(click > 0) {
						labelAtrasados.setVisibility(View.GONE);
						mListView.setPadding(0,0,0,getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
					}
					else {
						Preferences.saveClickInfoAtrasados(NotificationActivity.this);
						labelAtrasados.setVisibility(View.VISIBLE);
					}
					
				}
				else {
					labelAtrasados.setVisibility(View.GONE);
				}
				
			}
		});
		
        async.execute();
	}
	
	@Override
	protected void setTotais() {
		
		// The three totals run in order; an exception in any of them skips the rest and shows a
		// single generic toast, so earlier totals keep their new values and later ones keep their
		// old ones.
		try {
			
			setTotalProjetado();
			
			setTotalNaoPago();
			
			setTotalNaoRecebido();
			
		} catch (Exception e) {
			Toast.makeText(
					NotificationActivity.this,
					getString(R.string.error_generic),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setTotalProjetado() {
		
		double totalCursor = mNotificationDao.getTotal();
		
		// The sign picks the color: positive gets the fixed color also used for nonzero
		// not-received totals, negative red, exactly 0 white; for example -12.5 shows red.
		if (totalCursor > 0) {
			mTotalProjetado.setTextColor(0xFF698B22);
		} 
		else if (totalCursor < 0) {
			mTotalProjetado.setTextColor(Color.RED);
		}
		else {
			mTotalProjetado.setTextColor(Color.WHITE);
		}
		
		mTotalProjetado.setText(Formater.currency(totalCursor));
	}
	
	private void setTotalNaoRecebido() {
		double totalCursor = mNotificationDao.getTotalNaoRecebido();
		// Any nonzero value, negative included, gets the fixed color; only exactly 0 is white.
		if (totalCursor != 0) {
			mTotalNaoRecebido.setTextColor(0xFF698B22);
		} 
		else {
			mTotalNaoRecebido.setTextColor(Color.WHITE);
		}
		
		mTotalNaoRecebido.setText(Formater.currency(totalCursor));
	}
	
	private void setTotalNaoPago() {
		double totalCursor = mNotificationDao.getTotalNaoPago();
		// Any nonzero unpaid total is red, whatever its sign; only exactly 0 is white.
		if (totalCursor != 0) {
			mTotalNaoPago.setTextColor(Color.RED);
		} 
		else {
			mTotalNaoPago.setTextColor(Color.WHITE);
		}
		
		mTotalNaoPago.setText(Formater.currency(totalCursor));
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification, menu);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
			// Every returning result resets idAccount to 0, whatever its request or result code.
			idAccount = 0L;
		
	}

	@Override
	protected void closeSQLite() {
		// Each DAO is null-checked, so closing works even if onCreate never reached initDaos.
		if(mNotificationDao != null) mNotificationDao.close();
		if(mAccountDao != null) mAccountDao.close();
		if(mTransactionDao != null) mTransactionDao.close();
		
	}

	@Override
	protected void openSQLite() {
		
		// A DAO is opened only when it has no database handle or its handle is closed, so calling
		// this again does not reopen an open database.
		if(mNotificationDao.getmDb() == null || !mNotificationDao.getmDb().isOpen()) mNotificationDao.open();
		if(mAccountDao.getmDb() == null || !mAccountDao.getmDb().isOpen()) mAccountDao.open();
		if(mTransactionDao.getmDb() == null || !mTransactionDao.getmDb().isOpen()) mTransactionDao.open();
		
	}

}
