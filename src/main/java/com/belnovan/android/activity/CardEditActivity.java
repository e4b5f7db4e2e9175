/*
 * Edits an existing card or creates a new one through AccountDao, and blocks creation of new cards
 * until a purchase check has run. onCreate binds to the in-app billing service. Once it connects,
 * and again on each resume, checkPremium runs for new records only (mRowId null or 0). It counts
 * accounts in the background and queries purchases to settle needBuy. save reads needBuy: null
 * does nothing, true opens PremiumActivity, and false goes on to saveState, which validates the
 * form and then updates or creates the row. The color picker result arrives through
 * onActivityResult, and the debit-account spinner is filled from an account cursor whose colors
 * are cached by position.
 */
package com.belnovan.android.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.service.AsyncSumAccounts;
import com.belnovan.android.util.CrudUtil;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;

import java.util.ArrayList;

public class CardEditActivity extends CrudUtil {
	
	protected boolean colorHasChange;
	/**
	 * Request code for ChooseColorActivity; onActivityResult acts on it only together with
	 * RESULT_OK.
	 */
	protected static final int REQUEST_CODE_COLOR = 1;
	/**
	 * Used both as the extra key exchanged with ChooseColorActivity, which reads and writes
	 * "color", and as the default-preferences key holding the last saved color.
	 */
	private static final String COLOR_PREFERENCE_KEY = "color";
	
	/* Controles da view */
	private EditText mNomeText;
	private EditText mDtFat;
	private EditText mDtVenc;
	private EditText mDtFatPg;
	private CheckBox mIsDebConta;
	private View mColor;
	private EditText mCardLimit;
	/**
	 * The item ids of this spinner are the cursor row ids, which are compared with the stored
	 * db_conta_from id and saved as the debit account.
	 */
	protected Spinner mTransferAccount;
	
	/* DAO comunicador com o sqlite */
	private AccountDao mDao;
	
	private Bundle mBundle;
	/**
	 * A value of 0 means no color has been chosen, and saveState refuses to save in that case.
	 */
	private int mAtualColor;

	/* Guarda as cores do banco para uma conta em um indice */
	private ArrayList<Long> mAccountsColors;
	
	/**
	 * Three states: null while the check is pending or not yet started, true when a purchase is
	 * required, false when saving may go ahead.
	 */
	public Boolean needBuy = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* Inicia variaveis */
		mBundle = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_edit);
		
		// Get tracker.
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Card Form");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Binding is asynchronous: mBillingService stays null until
		// mServiceBillingConn.onServiceConnected runs.
		bindService( new Intent("com.android.vending.billing.InAppBillingService.BIND"),
	        mServiceBillingConn, Context.BIND_AUTO_CREATE);
	}
	
	ServiceConnection mServiceBillingConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       // With the service null, checkPremium does nothing until the service reconnects.
	       mBillingService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, IBinder service) {
	       mBillingService = IInAppBillingService.Stub.asInterface(service);
	       // Existing cards skip the check, because populateFields sets needBuy to false for them.
	       if (mRowId == null || mRowId == 0) {
	    	   checkPremium();
	       }
	   }
	};
	
	IInAppBillingService mBillingService;
	
	/**
	 * Request code for PremiumActivity; onActivityResult does not test for it and only reopens the
	 * database, and onResume then reruns the check.
	 */
	private static final int REQUEST_BUY_BILLING = 137;
	
	/**
	 * Runs only with a bound service: it fetches billing info from the application, counts
	 * accounts asynchronously, and then decides needBuy from the limits and from existing
	 * purchases.
	 */
	private void checkPremium() {
		if (mBillingService != null) {
			
			final FinancasApplication app = (FinancasApplication) getApplication();
			app.getBilling(new FinancasApplication.BillingCallback() {
				
				@Override
				public void onBillingInfo(ParseObject billing) {
						
					AsyncSumAccounts accounts = new AsyncSumAccounts(CardEditActivity.this, new AsyncSumAccounts.CallbackSum() {
						@Override
						public void onFinish(int sum) {
							Log.d("ACCOUNT SUM", sum+"");
							
							// With billing info present and cards not blocked, the account count
							// is compared with maxAccount: for maxAccount 3, a sum of 3 sets
							// needBuy true, while a sum of 2 leaves it unset so that it becomes
							// false below. Missing billing info or blocked cards force true.
							if (billing != null && !billing.getBoolean("cardsBlocked")) {
								if (billing == null) {
									if (sum >= 2) {
										needBuy = true;
									}
								} else {
									int maxAccount = billing.getInt("maxAccount");
									Log.d("ACCOUNT MAX", maxAccount+"");
									if (sum >= maxAccount) {
										needBuy = true;
									}
								}
							} else {
								needBuy = true;
							}
							
							// In-app purchases are queried first, and subscriptions only if those
							// still leave a purchase required; isNeedBuy decides from each
							// returned Bundle. If the remote call fails, needBuy stays true.
							if (needBuy != null && needBuy == true) {
								/* Check premium */
								Bundle ownedItems;
								try {
									ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
									needBuy = ((FinancasApplication)getApplication()).isNeedBuy(ownedItems);
									
									if (needBuy) {
										ownedItems = mBillingService.getPurchases(3, getPackageName(), "subs", null);
							            needBuy = ((FinancasApplication)getApplication()).isNeedBuy(ownedItems);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} else {
								needBuy = false;
							}
						}
					});
					accounts.execute();
						
				}
			});
			
		}
	}

	@Override
	protected void populateFields() {
		// For an existing row no purchase gate applies, so save can go ahead at once.
		if (mRowId != null && mRowId != 0) {
			needBuy = false;
			Cursor note = mDao.fetch(mRowId);
			
			if (note != null) {
				note.moveToFirst();
				
				mNomeText.setText(note.getString(note.getColumnIndexOrThrow("name")));
				mAtualColor = note.getInt(note.getColumnIndexOrThrow("color"));
				mColor.setBackgroundColor(mAtualColor);
				
				mDtFat.setText(note.getString(note.getColumnIndex("dt_fat")));
				mDtVenc.setText(note.getString(note.getColumnIndex("dt_fat_venc")));
				mIsDebConta.setChecked(note.getInt(note.getColumnIndex("is_deb_conta")) == 1);
				// The payment date is loaded only when debit is on, matching saveState, which
				// stores null otherwise.
				if (mIsDebConta.isChecked()) {
					mDtFatPg.setText(note.getString(note.getColumnIndex("dt_fat_pg")));
				}
				mCardLimit.setText(note.getString(note.getColumnIndex("card_limit")));
				// Linear search for the spinner position whose item id equals the stored account
				// id. If there is no match, the selection is left unchanged. This needs the
				// adapter set in initListenersAdvanced to be in place.
				long idDebConta = note.getLong(note.getColumnIndex("db_conta_from"));
				if (idDebConta > 0) {
					int countDebContaAdapter = mTransferAccount.getAdapter().getCount();
					for (int x = 0; x < countDebContaAdapter; x++) {
						if (mTransferAccount.getAdapter().getItemId(x) == idDebConta) {
							mTransferAccount.setSelection(x);
							break;
						}
					}
				}
				
				note.close();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Besides onServiceConnected, this reruns the check after returning from another screen
		// such as PremiumActivity. On the first resume the service is usually not yet bound, so
		// the call does nothing.
		if (mRowId == null || mRowId == 0) {
			checkPremium();
		}
	}
	
	/**
	 * Salvar estado
	 */
	@Override
	public void save() {
		setSupportProgressBarIndeterminateVisibility(false);
		
		if ("free".equals("free")) {
			// While the check is still pending, the save request is ignored without any message.
			if (this.needBuy == null) {
				return ;
			} else if (this.needBuy) {
				Intent i = new Intent(this, PremiumActivity.class);
				startActivityForResult(i, REQUEST_BUY_BILLING);
				return ;
			} else {
				setSupportProgressBarIndeterminateVisibility(true);
			}
		}
		
		// On success, RESULT_OK is returned and the screen closes; on failure it stays open and
		// the progress indicator is hidden again.
		if (saveState()) {
			setResult(RESULT_OK);
			finish();
		}
		
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Metodo que verifica se os valores passados são validos, para após criar a nota ou alterar a mesma
	 * 
	 * @return Boolean true para sucesso, senão false
	 */
	private boolean saveState() {
		// Checks run in order: color, debit account, payment date, then name. Only the first
		// failure shows a toast, and a blank name fails with no message.
		String name = mNomeText.getText().toString();
		boolean salvar = true;
		int color = mAtualColor;
		if (color == 0) {
			Toast.makeText(this, getString(R.string.error_account_color), Toast.LENGTH_LONG).show();
			salvar = false;
		} else {
			//Salva a cor em preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The color is stored synchronously before the remaining checks, so it is kept even
			// when validation fails.
			prefs.edit().putInt(COLOR_PREFERENCE_KEY, color).commit();
			
			//Cor
			String s_color = String.valueOf(color);
			if (s_color == null) {
				Toast.makeText(this, getString(R.string.error_account_color), Toast.LENGTH_LONG).show();
				salvar = false;
			} else if (mIsDebConta.isChecked() && (mTransferAccount.getSelectedItemId() <= 0)) {
				Toast.makeText(this, getString(R.string.error_no_deb_conta), Toast.LENGTH_LONG).show();
				salvar = false;
			} else if (mIsDebConta.isChecked() && (mDtFatPg.getText().length() == 0)) {
				Toast.makeText(this, getString(R.string.error_no_dt_deb_conta), Toast.LENGTH_LONG).show();
				salvar = false;
			} else {
				// With debit off, the row gets flag 0, account 0 and a null payment date, whatever
				// the hidden fields contain.
				int isDebConta = 0;
				long idDebConta = 0;
				String dtFatPg = null;
				if (mIsDebConta.isChecked()) {
					isDebConta = 1;
					idDebConta = mTransferAccount.getSelectedItemId();
					dtFatPg = mDtFatPg.getText().toString();
				}
				
				//Dados preenchidos corretamente
				if (!name.trim().equals("")) {
					if (mRowId != null && mRowId != 0) {
						mDao.updateCard(mRowId, name, s_color, mDtFat.getText().toString(), isDebConta, dtFatPg, 
								mDtVenc.getText().toString(), getValue(mCardLimit), idDebConta);
					} else {
						try {
							long id = mDao.createCard(name, s_color, mDtFat.getText().toString(), isDebConta, 
									dtFatPg, mDtVenc.getText().toString(), getValue(mCardLimit), idDebConta);
							// A positive id becomes mRowId, so from then on the record is treated
							// as existing.
							if (id > 0) {
								mRowId = id;
							}
						} catch (Exception e) {
							// Any exception from creating the row is reported as a generic error,
							// and the save fails.
							Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
							salvar = false;
						}
					}
				} else {
					salvar = false;
				}
			}
		}
		
		return salvar;
	}
	
	/**
	 * Parses currency text with Formater.currency; if parsing throws, the limit is saved as 0.
	 */
	protected double getValue(EditText mValue) {
		double value = 0;
		
		try {
			value = Formater.currency(mValue.getText().toString());
		} catch (Exception e) {}
		
		return value;
	}

	@Override
	protected void initViewsAdvanced() {
		Fonts f = Fonts.getInstance();
		Typeface robotoCondensed = f.getRobotoCondensed(getAssets());
		Typeface robotoRegular = f.getRobotoRegular(getAssets());
		
		((TextView) findViewById(R.id.label_dt_fat)).setTypeface(robotoCondensed);
		((TextView) findViewById(R.id.label_dt_fat_pg)).setTypeface(robotoCondensed);
		((TextView) findViewById(R.id.label_dt_venc)).setTypeface(robotoCondensed);
		((TextView) findViewById(R.id.label_card_limit)).setTypeface(robotoCondensed);
		
		mNomeText = ((EditText) findViewById(R.id.name));
		mNomeText.setTypeface(robotoCondensed);
		
		mDtFat = ((EditText) findViewById(R.id.dt_fat));
		mDtFat.setTypeface(robotoRegular);
		
		mDtVenc = ((EditText) findViewById(R.id.dt_venc));
		mDtVenc.setTypeface(robotoRegular);
		
		mDtFatPg = ((EditText) findViewById(R.id.dt_fat_pg));
		mDtFatPg.setTypeface(robotoRegular);
		
		mCardLimit = ((EditText) findViewById(R.id.card_limit));
		mCardLimit.setTypeface(robotoRegular);
		
		mIsDebConta = ((CheckBox) findViewById(R.id.is_deb_conta));
		mIsDebConta.setTypeface(robotoCondensed);
		// Shows or hides the containers of the payment date and the debit spinner.
		// mTransferAccount is assigned below, and the listener only reads it when the checked
		// state changes.
		mIsDebConta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					((View) mDtFatPg.getParent()).setVisibility(View.VISIBLE);
					((View)mTransferAccount.getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) mDtFatPg.getParent()).setVisibility(View.GONE);
					((View)mTransferAccount.getParent()).setVisibility(View.GONE);
				}
			}
		});
		
		mTransferAccount = ((Spinner) findViewById(R.id.debito_account));
		mColor = findViewById(R.id.color);
		Button mChooseColor = (Button) findViewById(R.id.choose_color);
		mChooseColor.setTypeface(robotoCondensed);
		mChooseColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the current color so that the picker opens on it.
				Intent intent = new Intent(CardEditActivity.this, ChooseColorActivity.class);
				intent.putExtra(COLOR_PREFERENCE_KEY, mAtualColor);
				startActivityForResult(intent, REQUEST_CODE_COLOR);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Runs for every returning request, reopening the DAO if its database is closed.
		openSQLite();
		
		if (requestCode == REQUEST_CODE_COLOR && resultCode == RESULT_OK) {
			// If the result lacks the color extra, black is used.
			mAtualColor = data.getExtras().getInt(COLOR_PREFERENCE_KEY, Color.BLACK);
			mColor.setBackgroundColor(mAtualColor);
		}
	}

	@Override
	protected void setActivityTitle() {
		// The title shows the typed card name whenever mRowId is set, otherwise the generic cards
		// title.
		if (mRowId != null) {
			getSupportActionBar().setTitle(mNomeText.getText());
		} else {
			getSupportActionBar().setTitle(getString(R.string.menu_cards));
		}
	}

	@Override
	protected void initListenersAdvanced() {
		//TRANSFERENCIA
		try {
			// SimpleCursorAdapter maps the "name" column to the row text and takes each item id
			// from the cursor's _id column.
			Cursor accountCursor = mDao.fetchAllElse(0L, false);
			startManagingCursor(accountCursor);
			String[] from = new String[]{ "name" };
			int[] to = new int[] { android.R.id.text1 };
			SimpleCursorAdapter adapter_transfer = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, accountCursor, from, to);
			adapter_transfer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mTransferAccount.setAdapter(adapter_transfer);
			
			// Each account's color is copied once, so the selection listener can look it up by
			// position without moving the cursor.
			int countAdapter = mTransferAccount.getAdapter().getCount();
			mAccountsColors = new ArrayList<Long>();
			for (int x = 0; x < countAdapter; x++) {
				accountCursor.moveToPosition(x);
				mAccountsColors.add(accountCursor.getLong(accountCursor.getColumnIndex("color")));
			}
			
			mTransferAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					// Colors the account_color view in the spinner's parent layout; the size check
					// covers an empty account list.
					if (mAccountsColors.size() != 0) {
						if (mAccountsColors.get(pos) != null) {
							((LinearLayout)mTransferAccount.getParent()).findViewById(R.id.account_color).setBackgroundColor(mAccountsColors.get(pos).intValue());
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void initDaos() {
		mDao = new AccountDao(this);
	}

	@Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {
		
	}

	@Override
	protected void closeSQLite() {
		// Closes only when the DAO exists and its database is open.
		if (mDao != null && mDao.getmDb().isOpen()) {
			mDao.close();
		}
	}

	@Override
	protected void openSQLite() {
		// Opens when there is no database handle yet or it has been closed.
		if (mDao.getmDb() == null || !mDao.getmDb().isOpen()) {
			mDao.open();
		}
	}
	@Override
	public void onDestroy() {
	   super.onDestroy();	   
	   // Unbinds only while the service is connected, since mBillingService is set in
	   // onServiceConnected.
	   if (mBillingService != null) {
	       unbindService(mServiceBillingConn);
	   }
	}
}
