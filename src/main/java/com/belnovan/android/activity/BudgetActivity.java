/*
 * Lets the user create or edit a spending budget (an amount for one category or for all
 * categories) and delete an existing one. Editing first loads the budget row by id, then loads the
 * category list and selects the stored category, while a new budget only loads categories. For new
 * budgets, saving is gated by needBuy, which the billing check fills in from the stored budget
 * count, a server-side limit and the Play billing purchases. Saving builds ContentValues and hands
 * them to AsyncGoal, which finishes the screen when done.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.belnovan.android.FinancasApplication;
import com.belnovan.android.cursor.adapter.SpinnerGroupAdapter;
import com.belnovan.android.service.AsyncGoal;
import com.belnovan.android.service.AsyncSumBudgets;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.Preferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;

import java.util.Calendar;

public class BudgetActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Key for the budget row id, used both in the launching intent's extras and in the saved
	 * instance state.
	 */
	private static final String EXTRA_ID = "_id";
	private static final int REQUEST_BUY_BILLING = 137;

	private Spinner mCategory;
	private CheckBox mAllCategory;
	private EditText mValue;
	private SpinnerGroupAdapter mAdapter;
	private Button mButtonPositive;
	private Button mButtonNegative;
	
	/**
	 * Null until the Play billing service connects and again after it disconnects; checkPremium
	 * does nothing while it is null.
	 */
	IInAppBillingService mBillingService;
	/**
	 * Tri-state gate for save: null means the premium check has not finished, so save silently
	 * does nothing; true opens the purchase screen; false allows saving.
	 */
	public Boolean needBuy = null;

	
	/**
	 * Loader arguments: the intent extras on first start or the saved state on restore; the detail
	 * loader later adds "categoryId" here so the category loader can preselect it.
	 */
	private Bundle mBundle;

	private static final int LOADER_CATEGORIES = 1;
	private static final int LOADER_DETAIL = 2;

	private Long mRowId;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this precedes the
		// layout.
		supportRequestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_budget);

		setSupportProgressBarIndeterminateVisibility(false);
		
		mBundle = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;

		// Only a restored state supplies the row id here (onSaveInstanceState keeps it); a new
		// screen reads it from the intent extras, and Bundle.getLong returns 0, not null, when the
		// key is absent, so a new budget can arrive as 0.
		mRowId = (savedInstanceState == null) ? null : savedInstanceState.getLong(EXTRA_ID);
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = (extras != null) ? extras.getLong(EXTRA_ID) : null;
		}

		// A missing id or one of 0 or less means a new budget; only positive ids are treated as
		// edits everywhere in this class.
		String title = (mRowId==null || mRowId <= 0)? getString(R.string.title_budget_new) : getString(R.string.title_budget_edit);
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		mValue = (EditText) findViewById(R.id.value);
		mValue.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

		mCategory = (Spinner) findViewById(R.id.spinner_category);
		mAllCategory = (CheckBox) findViewById(R.id.budget_all_category);
		mAllCategory.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		mAllCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Disabling the spinner is also how save learns the choice: it writes a null
				// categoryId whenever the spinner is disabled.
				mCategory.setEnabled(!isChecked);
			}
		});
		
		TextView label = (TextView) findViewById(R.id.label_value);
		label.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

		label = (TextView) findViewById(R.id.label_category);
		label.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));

		label = (TextView) findViewById(R.id.label_or);
		label.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
		
		mButtonPositive = (Button) findViewById(R.id.button_positive);
		mButtonPositive.setText(getString(R.string.save));
		mButtonPositive.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		mButtonPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				BudgetActivity.this.save();				
			}
		});
		mButtonNegative = (Button) findViewById(R.id.button_negative);
		mButtonNegative.setText(getString(R.string.cancel));
		mButtonNegative.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		mButtonNegative.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED); 
				finish();
			}
		});

		setSupportProgressBarIndeterminateVisibility(true);
		
		// Edits skip the purchase gate by setting needBuy to false up front, and load the row
		// before the categories.
		if((mRowId != null) && (mRowId > 0)){
			needBuy = false;
			getSupportLoaderManager().initLoader(LOADER_DETAIL, mBundle, this);
		}else if((mAdapter == null) || (mAdapter.getCount() == 0)){
			getSupportLoaderManager().initLoader(LOADER_CATEGORIES, mBundle, this);
		}
		
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Budget Form");
		t.send(new HitBuilders.AppViewBuilder().build());

		// Setting the package makes the bind intent explicit, as bindService requires on newer
		// Android releases, and targets the Play Store's billing service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceBillingConn, BIND_AUTO_CREATE);
		
		Preferences.setKnowBudget(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null id is not written, so a restore then reads 0 through getLong, which still counts
		// as a new budget.
		if (mRowId != null)
			outState.putLong(EXTRA_ID, mRowId);
	}

	@Override
	public void onResume()
	{
	    super.onResume();
	    
	    // Runs on every resume, but the first call usually happens before the billing service has
	    // connected; onServiceConnected repeats the check for that case.
	    checkPremium();
	}
	
	private void checkPremium(){
		if( mBillingService != null){
			((FinancasApplication) getApplication()).getBilling(new FinancasApplication.BillingCallback() {

				@Override
				public void onBillingInfo(final ParseObject billing) {
					
					final AsyncSumBudgets budgets = new AsyncSumBudgets(BudgetActivity.this, new AsyncSumBudgets.CallbackSum() {
						
						@Override
						public void onFinish(int sum) {
							
							Log.d("Budget SUM", "" + sum);
							
							// Without a server billing record, the free limit is 2: with 2 budgets
							// already stored the sum is 2 >= 2, so a third needs a purchase;
							// otherwise the limit is the record's "maxBudget".
							if( billing == null ){
								if( sum >= 2)
									needBuy = true;
							}else{
								int maxAccount = billing.getInt("maxBudget");
								Log.d("Budget MAX", "" + maxAccount);
								if( sum >= maxAccount)
									needBuy = true;
							}
							
							// needBuy is not reset before the count, so a true left from an
							// earlier check also leads into the purchase lookup.
							if( (needBuy != null) && needBuy){
								
								try {
									// Uses billing API version 3 with no continuation token; owned
									// in-app items are checked first, and subscriptions only if
									// those did not clear needBuy.
									Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
									needBuy = ((FinancasApplication)getApplication()).isNeedBuy(ownedItems);
									if( needBuy ){
										ownedItems = mBillingService.getPurchases(3, getPackageName(), "subs", null);	
										needBuy = ((FinancasApplication)getApplication()).isNeedBuy(ownedItems);
									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
								
							}else
								needBuy = false;
						}
					});
					
					budgets.execute();
				}
			});
		}	
	}

	protected void populateFields() {
	}

	public void save() {
		// The progress indicator is hidden first and shown again only once saving is actually
		// allowed to go ahead.
		setSupportProgressBarIndeterminateVisibility(false);
		
		// free build: the premium check must be done, and pass, before saving
		if("free".equals( "free" )){
			if( needBuy == null)
				return;
			else if( needBuy == true ){
				Intent purchaseIntent = new Intent(this, PremiumActivity.class);
				startActivityForResult(purchaseIntent, REQUEST_BUY_BILLING);
				return;
			}else
				setSupportProgressBarIndeterminateVisibility(true);
		}else
			setSupportProgressBarIndeterminateVisibility(true);
		
		ContentValues values =  new ContentValues();
		// The spinner is disabled while "all categories" is checked, so categoryId is cleared and
		// the budget covers every category (an edited budget loses its old category too).
		if(mCategory.isEnabled()){
			values.put("categoryId", mCategory.getSelectedItemId());
		}else
			values.putNull("categoryId");
		try{
			// If the text cannot be converted, "value" is simply left out of the values and the
			// rest is still saved.
			values.put("value", Formater.currency(mValue.getText().toString()));
		}catch (Exception e) {
		}
		
		// Every budget is stored with type 0 and stamped with the current time in milliseconds.
		values.put("type", 0);
		values.put("updatedAt", Calendar.getInstance().getTimeInMillis());
		
		// _id is only included for edits, so a new budget goes to AsyncGoal without an id.
		if ((mRowId != null) && (mRowId > 0)) {
			values.put("_id", mRowId);
		}
		
		// The screen closes only when AsyncGoal reports back, and no result code is set for the
		// caller.
		AsyncGoal async = new AsyncGoal(this, new AsyncGoal.Callback() {
			@Override
			public void onFinish(Uri uri) {
				setSupportProgressBarIndeterminateVisibility(false);
				finish();
			}
		});
		async.execute(new ContentValues[]{values});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
	    
	    // The delete action only exists for an existing budget; a new one gets an empty menu.
	    if ((mRowId != null) && (mRowId > 0))
	    	inflater.inflate(R.menu.budget, menu);
	    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:	// ActionBar back main button
			finish();
			break;
		    case R.id.action_delete:
		    	if ((mRowId != null) && (mRowId > 0)) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	// The dialog cannot be dismissed by back or outside taps, so the user must
			    	// pick yes or no.
			    	builder.setMessage(getString(R.string.msg_deletar))
			    		.setCancelable(false)
			    		.setTitle(getString(R.string.atencao))
			    		.setIcon(R.drawable.ic_alert)
			    		.setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
			    			
                    		public void onClick(DialogInterface dialog, int id) {
                    			// Deletes the single goal row addressed by appending mRowId to the
                    			// Goal id URI, then closes the screen.
                    			Uri fecthUri = ContentUris.withAppendedId(FinancasPessoaisContract.Goal.CONTENT_ID_URI_PATTERN, mRowId);
                        		getContentResolver().delete(fecthUri, null, null);
                        		finish();
                           }
                       })
                       .setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });

		    		AlertDialog deleteDialog = builder.create();
			    	deleteDialog.show();

		    	}
		    	break;
		    default:
		    	result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		CursorLoader loader = null;
		switch (id) {
		case LOADER_CATEGORIES:
			loader = new CursorLoader(this,
		            FinancasPessoaisContract.Category.CONTENT_URI,
		            new String[]{"_id", "name"},
		            null,
		            null,
		            null);
			break;
		case LOADER_DETAIL:
			// The detail query needs a positive mRowId, which onCreate guarantees before starting
			// this loader.
			Uri fecthUri = ContentUris.withAppendedId(FinancasPessoaisContract.Goal.CONTENT_ID_URI_PATTERN, mRowId);
			loader = new CursorLoader(this,
		            fecthUri,
		            new String[]{"_id", "objectId", "type", "updatedAt", "userId", "value", "categoryId"},
		            null,
		            null,
		            null);
			break;
		}
		
		// An unknown loader id yields null.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		setSupportProgressBarIndeterminateVisibility(false);
		switch (loader.getId()) {
		case LOADER_CATEGORIES:
			String[] profileFromColumns = {"_id", "name"};
			int[] profileToFields = {android.R.id.text1};

			mAdapter = new SpinnerGroupAdapter(
					getSupportActionBar().getThemedContext(), 
					android.R.layout.simple_spinner_item,
					data,
					profileFromColumns, 
					profileToFields);
			mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCategory.setAdapter(mAdapter);
			
			// The spinner's adapter wraps this same cursor, so a cursor position is also the
			// spinner position: for categoryId 7 found in the fourth row, getPosition is 3 and
			// item 3 is selected.
			if( (mBundle != null) && (mBundle.getLong("categoryId") > 0) ){
				if(data.moveToFirst()){
					do{
						if( data.getLong(data.getColumnIndex("_id")) == mBundle.getLong("categoryId")){
							mCategory.setSelection(data.getPosition());
							break;
						}
					}while(data.moveToNext());
				}
			}
			break;
		case LOADER_DETAIL:
			long categoryId = 0;
			if(data.moveToFirst()){
				// A categoryId of 0 is taken as an all-categories budget, which checks the box and
				// disables the spinner.
				categoryId = data.getLong(data.getColumnIndex("categoryId"));
				
				if( categoryId == 0)
					mAllCategory.setChecked(true);
				
				mValue.setText(String.valueOf(data.getDouble(data.getColumnIndex("value"))));
			}
			
			// Chaining the category loader here is what makes the stored category available for
			// preselection; 0 leaves the spinner at its first item.
			mBundle.putLong("categoryId", categoryId);
			getSupportLoaderManager().initLoader(LOADER_CATEGORIES, mBundle, this);
			break;
		}
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case LOADER_CATEGORIES:
			if (mAdapter != null) {
		        // Detaching the cursor keeps the adapter from reading a cursor the loader is about
		        // to close.
		        mAdapter.swapCursor(null);
		    }
			break;

		default:
			break;
		}
		
	}
	
	ServiceConnection mServiceBillingConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		       mBillingService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
			   mBillingService = IInAppBillingService.Stub.asInterface(service);
			   
			   // Only new budgets need the purchase check, since edits already set needBuy to
			   // false in onCreate.
			   if( ((mRowId == null) || (mRowId == 0)) )
				   checkPremium();
		   }
		};
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			 // After a disconnect the field is null, so unbinding is skipped in that case.
			 if (mBillingService != null) {
				 unbindService(mServiceBillingConn);
			  }
		}
	
}
