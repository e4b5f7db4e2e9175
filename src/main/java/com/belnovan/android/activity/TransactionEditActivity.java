/*
 * Edits one existing transaction on the form inherited from TabTransactionUtil by overriding its
 * hooks. The account and lot ids are read from saved state or intent extras. When mRowId is
 * positive, populateFields copies the stored row into the widgets and sets the flags mIsParcela
 * and mIsTransf. populateFieldsSpecific then uses those flags to decide which replicate checkboxes
 * to show or preset. saveState reads the form back into a single ContentValues row built by the
 * transaction DAO, or returns null when the value is zero or reading fails.
 */
package com.belnovan.android.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.GroupDao;
import com.belnovan.android.dao.TransactionDao;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.Formater;
import com.belnovan.android.util.TabTransactionUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TransactionEditActivity extends TabTransactionUtil {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_transaction);
        
        // Sends one screen view hit to the application's analytics tracker each time the activity
        // is created.
        Tracker t = ((FinancasApplication)getApplication()).getTracker();
        t.setScreenName("Transaction Edit");
		t.send(new HitBuilders.AppViewBuilder().build());
    }
	
	@Override
	protected void initDaos(){
        // Only constructs the three DAOs; nothing here opens them.
        mGroupDao = new GroupDao(this);
        mAccountDao = new AccountDao(this);
        mTransactionDao = new TransactionDao(this);
	}

    /**
     * Colours the total by its sign: positive values use the green 0xFF698B22, negative values red
     * and zero white. For example, -12.5 is drawn red with the text from Formater.currency.
     */
    public void setTextViewTotal(double totalCursor, TextView textView){
        if (totalCursor > 0)
        	textView.setTextColor(0xFF698B22);
        else if (totalCursor < 0)
        	textView.setTextColor(Color.RED);
        else
        	textView.setTextColor(Color.WHITE);
        
        textView.setText( Formater.currency(totalCursor) );
    }

    @Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {
        // A saved instance value wins over the intent. Without one, extras.getLong returns 0 when
        // the key is absent, and a missing extras bundle also yields 0, so the field is never left
        // null.
        mAccountRowID = (savedInstanceState == null) ? null : (Long)savedInstanceState.getSerializable("account__id");
        if(mAccountRowID == null){
            Bundle extras = getIntent().getExtras();            
            mAccountRowID = extras != null ? extras.getLong("account__id") : new Long(0);
        }
    	
    	//PEGANDO LOTE ID
        mLoteRowID = (savedInstanceState == null) ? null : (Long)savedInstanceState.getSerializable("lote__id");
        // Same lookup order for the lot id: saved state first, then the intent extras, then 0.
        if(mLoteRowID == null){
            Bundle extras = getIntent().getExtras();            
            mLoteRowID = extras != null ? extras.getLong("lote__id") : new Long(0);
        }
	}

	/**
	 * PREENCHENDO DADOS
	 */
	@Override
	protected void populateFields() {
        //CARREGANDO TRANSAÇAO
        if (mRowId != null && mRowId > 0) {
            // startManagingCursor ties this cursor to the activity lifecycle, so it is not closed
            // by hand here.
            Cursor transaction = mTransactionDao.fetch(mRowId);
            startManagingCursor(transaction);
            
            Double value = transaction.getDouble(transaction.getColumnIndexOrThrow("value"));
            
            // Uses the default locale's number format with at least two decimals, so 5.0 becomes
            // "5.00", or "5,00" where the comma is the decimal separator.
            DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance();
            df.setMinimumFractionDigits(2);

            String valueFormated = df.format(value);
            
            mValue.setText(valueFormated.toString());
            mDesc.setText(transaction.getString(transaction.getColumnIndexOrThrow("desc")));
            
            // Only ever sets the expense flag to 1; when cost is not 1 the flag keeps whatever
            // value it already had.
            if(transaction.getInt(transaction.getColumnIndexOrThrow("cost")) == 1)
            	expenseTransaction = 1;

            // The confirm checkbox is only checked here, never cleared.
            if(transaction.getInt(transaction.getColumnIndexOrThrow("confirm")) == 1)
            	mConfirm.setChecked(true);
            
            
            // The account stored on the row replaces the one read from the bundle before the
            // spinner is selected.
            mAccountRowID = transaction.getLong(transaction.getColumnIndexOrThrow("account__id"));
            setAccountSpinner( mAccountRowID );

            long dateMillis = transaction.getLong(transaction.getColumnIndexOrThrow("date"));
            
            long groupRowId = transaction.getLong(transaction.getColumnIndexOrThrow("group__id"));
        	setGroupSpinner(groupRowId);
            
            // Splits the stored millis into year, month and day for updateDisplay; Calendar.MONTH
            // is zero-based, so March is 2.
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTimeInMillis(dateMillis);

            mYear   = dateCal.get(Calendar.YEAR);
            mMonth  = dateCal.get(Calendar.MONTH);
            mDay    = dateCal.get(Calendar.DAY_OF_MONTH);
            
            updateDisplay();


            // The row is treated as an installment only when both the lot id and mGroupRowID are
            // positive.
            mLoteRowID = transaction.getLong(transaction.getColumnIndex("lote__id"));
            
            //SETANDO QUANDO FOR PARCELA
            mIsParcela = mLoteRowID != null && mLoteRowID > 0 && mGroupRowID > 0;
            
            mIsTransf = transaction.getInt(transaction.getColumnIndexOrThrow("is_transf")) == 1;
            mIsNotify = transaction.getInt(transaction.getColumnIndexOrThrow("is_notify")) == 1;
            
            mNotifyTransaction.setChecked( mIsNotify );
        }
        // These two calls run even when no row was loaded, so the type combo and the replicate
        // checkboxes are prepared in every case.
        prepareComboType();
        populateFieldsSpecific();
	}


    /**
     * MONTA OS VALORES DA TRANSAÇÃO A PARTIR DO FORMULARIO; RETORNA NULL SE O VALOR FOR ZERO OU HOUVER ERRO
     */
    @Override
	protected ArrayList<ContentValues> saveState() {
    	ArrayList<ContentValues> contents;
    	try{
            //PEGANDO VALORES DO FORM
        	int confirm = 0;
            // The account id is column 0 of the row the account spinner currently has selected.
            String account = ((Cursor) mAccountSpinner.getSelectedItem()).getString(0);
            String desc = mDesc.getText().toString();
            // The category defaults to the text of mGroupRowID, so 0 gives "0". Otherwise it is
            // column 0 of the selected group row.
            String categoria = new Long(mGroupRowID).toString();
            if(mGroupRowID != 0)
            	categoria = ((Cursor) mGroupSpinner.getSelectedItem()).getString(0);

            Calendar date = getDate();
            double value = getValue(mValue);
            
            if(mConfirm.isChecked())
            	confirm = 1;
        	
            // sum becomes 0 when an expense has mType unchecked, or when a non-expense has it
            // checked; in the other two cases it stays 1.
            int sum = 1;
            if(isExpenseTransaction() == 1){
            	if(!mType.isChecked()) sum = 0;
            }else if(mType.isChecked()) sum = 0;
            
            //validacao dos dados
            if(value == 0){
                Toast.makeText(this, this.getString(R.string.error_value_empty), Toast.LENGTH_LONG).show();
                contents = null;
            }
            else{
            	contents = new ArrayList<ContentValues>();

            	int is_transf = mIsTransf ? 1 : 0;
            	int is_notify = mNotifyTransaction.isChecked() ? 1 : 0;
            	
            	// The result always holds exactly one row. It includes mRowId and the lot id read
            	// at load time.
            	ContentValues content = mTransactionDao.getContentValues(
            		mRowId, desc, categoria, date.getTimeInMillis(),
            		sum, value, account, confirm, mLoteRowID, is_transf, is_notify
            	);
            	contents.add(content);
            }
        }catch(Exception e){
        	// Any exception while reading the form shows a generic toast and re-enables the
        	// positive button. It also hides the progress indicator so the user can retry, and
        	// null is returned.
        	Toast.makeText(this, this.getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
        	mButtonPositive.setEnabled(true);
        	setSupportProgressBarIndeterminateVisibility(false);
        	contents = null;
        }
    	
    	return contents;
	}
	
	

	@Override
	protected void initViewsAdvanced() {
		super.initViewsAdvanced();

        Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(getAssets());
        Typeface robotoRegular       = Fonts.getInstance().getRobotoRegular(getAssets());
		
        //ESCONDENDO CAMPOS DA PARCELA
        View linearLayout = (View)findViewById(R.id.repeats).getParent();
        linearLayout.setVisibility(View.GONE);
        
        // The replicate checkboxes are looked up here so populateFieldsSpecific can show or preset
        // them later.
        mReplicValue = (CheckBox)findViewById(R.id.replic_value);
        mReplicValue.setTypeface(robotoCondensed);

        mReplicCategory = (CheckBox)findViewById(R.id.replic_category);
        mReplicCategory.setTypeface(robotoCondensed);

        mReplicCapital = (CheckBox)findViewById(R.id.replic_capital);
        mReplicCapital.setTypeface(robotoCondensed);

        ((TextView)findViewById(R.id.replic_confirm)).setTypeface(robotoRegular);
        
	}

	@Override
	protected void setActivityTitle(){
		getSupportActionBar().setTitle( this.getString(R.string.menu_editTransactions) );
	}

	@Override
	protected void initListenersAdvanced() {

		mNewGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	newGroup();
            }
        });
		
        /**
         * método que será executado quando clicar no botao de data
         */
        mPickDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the dialog registered under id 0.
                showDialog(0);
            }
        });
		
        /**
         * EVENTO CASO CLIQUE NO CHECKBOX DE TIPO DA TRANSAÇÃO
         * DEVE MUDAR O TEXTO AO LADO
         */
        mType.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Flips the expense flag between 0 and 1, then prepareComboType redraws the type
            	// label to match.
            	if(isExpenseTransaction() == 1)
            		setExpenseTransaction(0);
            	else
            		setExpenseTransaction(1);
            	
            	prepareComboType();
            }
        });

	}

	@Override
	protected void initViewsSpecific() {
	}

	@Override
	protected void initListenersSpecific() {
	}

	@Override
	protected void populateFieldsSpecific() {
		//PARCELA OU TRANSFERENCIA
        if(mIsParcela){
            mReplicValue.setVisibility(View.VISIBLE);
            mReplicValue.setEnabled(true);

            mReplicCategory.setVisibility(View.VISIBLE);
            mReplicCategory.setEnabled(true);

            mReplicCapital.setVisibility(View.VISIBLE);
            mReplicCapital.setEnabled(true);

            ((TextView)findViewById(R.id.replic_confirm)).setVisibility(View.VISIBLE);
        }
        else if(mIsTransf){
            mReplicValue.setChecked(true);
            mReplicCategory.setChecked(false);
            mReplicCapital.setChecked(false);
        }
	}
}
