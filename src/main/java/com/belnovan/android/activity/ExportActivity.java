/*
 * Lets the user export financial records for a date range and a set of accounts to external
 * storage, either as a spreadsheet or as an XML backup. onCreate opens the DAOs, builds the views,
 * picks the start and end dates, and restores the export type from saved state or from the Intent.
 * The OK button calls export(). export() turns the chosen dates into an inclusive millisecond
 * range and builds the file name. It then sends the data either to ExcelAdapter, from a single
 * transaction cursor, or through exportToXml, which builds a nested account, group and transaction
 * tree for XmlAdapter. The date fields are shared between the date picker listeners, the display
 * updaters and export(). The DAOs are opened in onCreate and after each activity result, and
 * closed in onDestroy.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.adapter.ExcelAdapter;
import com.belnovan.android.adapter.ExternalStorageAdapter;
import com.belnovan.android.adapter.XmlAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.ExportDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dialog.PickAccounts;
import com.belnovan.android.domain.AccountDomain;
import com.belnovan.android.domain.BackupDomain;
import com.belnovan.android.domain.GroupDomain;
import com.belnovan.android.domain.TransactionDomain;
import com.belnovan.android.interfaces.PickDialogCallBack;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ExportActivity extends ActionBarActivity {
	
	/**
	 * Request codes. ACTIVITY_MAIN is compared against the result code in onActivityResult and
	 * passed back by goMain, so a "go to main" request can travel up a chain of activities.
	 */
	static final int ACTIVITY_SEARCH			= 0;
	static final int ACTIVITY_FAVORITE			= 1;
	static final int ACTIVITY_NOTIFICATION		= 2;
	static final int ACTIVITY_PICK_DIR			= 3;
	static final int ACTIVITY_MAIN				= 99;
	
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	static final int DATESTART_DIALOG_ID		= 0;
	static final int DATEEND_DIALOG_ID			= 1;
	    
    /**
     * The spinner's selected position is compared directly with these values, so the order of the
     * export_type array resource must match them.
     */
    public static final int TYPE_XLS	= 0;
    public static final int TYPE_XML	= 1;
    
    protected TextView mDirDestiny;
    
    protected Button mPickDateStart, mPickDateEnd;
    /**
     * Calendar-style date parts; months are zero-based, as DatePicker and Calendar.MONTH expect.
     */
    protected int mYearStart, mMonthStart, mDayStart;
    protected int mYearEnd, mMonthEnd, mDayEnd;
    private AccountDao mAccountDao;
    private Button mOk;
    
    private Button mPickAccounts;
    private PickAccounts pickAccounts;
    private AlertDialog pickAccountsDialog;
    
	protected ExportDao mDbHelper;
	private NotificationDao mNotificationDao;
	private Spinner mPickType;
    


	/**
	 * Stores the chosen start date and refreshes the start button label. export() reads these
	 * fields later.
	 */
	protected DatePickerDialog.OnDateSetListener mDateStartSetListener =
        new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, 
					int year, int monthOfYear, int dayOfMonth) {
				mYearStart = year;
				mMonthStart = monthOfYear;
				mDayStart = dayOfMonth;
				updateDisplayStart();				
			}
        };
        
        /**
         * Same as the start listener, but for the end date fields.
         */
        protected DatePickerDialog.OnDateSetListener mDateEndSetListener =
                new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, 
							int year, int monthOfYear, int dayOfMonth) {
						mYearEnd = year;
						mMonthEnd = monthOfYear;
						mDayEnd = dayOfMonth;
						updateDisplayEnd();
					}
                };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        
        // initDaos must run before openSQLite, which calls getmDb() on each DAO.
        this.initDaos();
        this.openSQLite();
        // initViews must run before initPickAccounts and iniListeners, which attach listeners to
        // the buttons it looks up.
        this.initViews();
        this.initPickAccounts();
        this.iniListeners();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        StringBuilder dirDestiny = new StringBuilder(getString(R.string.export_dir_destiny)).append(" ");
        mDirDestiny.setText(dirDestiny.append(ExternalStorageAdapter.getExternalStoragePublicPath()));
        
        // The date fields must be filled before the display updaters format them.
        this.initDates();
        this.updateDisplayEnd();
        this.updateDisplayStart();
        
        Integer type = null;
        // A saved export type wins over the Intent extra, so a recreated activity keeps its own
        // type.
        if (savedInstanceState == null) {
            type = null;
        } else {
        	type = (Integer) savedInstanceState.getSerializable(getString(R.string.export_to));
        }
        
        //Recebendo parâmetros do Intent:
        Bundle extras = getIntent().getExtras();
        
        if (type == null) {
        	// getInt returns 0 when the key is absent, so the default is TYPE_XLS when no extras
        	// or no type are given.
        	type = extras != null? extras.getInt(getString(R.string.export_to)) : 0;
        }
        
        mPickType = (Spinner)findViewById(R.id.pickType);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(
                this, R.array.export_type, android.R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPickType.setAdapter(typeAdapter);
        mPickType.setSelection(type);
        
        // Obtain the shared Tracker instance.
        Tracker tracker = ((FinancasApplication) this.getApplication()).getTracker();
        tracker.setScreenName("Export");
        tracker.send(new HitBuilders.AppViewBuilder().build());        
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The Up arrow just closes this screen, with no result set.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	private void initDaos(){
		this.mDbHelper = new ExportDao(this);	
		this.mNotificationDao = new NotificationDao(this);	
		this.mAccountDao = new AccountDao(this);	
	}
	
    private void initViews(){
        mPickDateStart = (Button)findViewById(R.id.pickDateStart);
        mPickDateEnd = (Button)findViewById(R.id.pickDateEnd);
        mPickAccounts = (Button)findViewById(R.id.pickAccounts);
        mDirDestiny = (TextView)findViewById(R.id.dirDestiny);
        getSupportActionBar().setTitle(getString(R.string.menu_export));
        mOk = (Button)findViewById(R.id.ok);
		mOk.setText(getString(R.string.export));
    }

    private void iniListeners(){
        // On success this shows a toast, returns RESULT_OK and closes. When export() returns false
        // because no account was checked, nothing is shown here and the activity stays open. Any
        // exception shows the failure toast and also keeps the activity open.
        mOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick (
				View arg0) {
			    try {
					boolean success = ExportActivity.this.export();
					if (success) {
						CharSequence text = getString(R.string.export_success);
						Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();	
					}
				} catch (Exception e) {
					CharSequence text = getString(R.string.export_fail);
					Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
				}
			}
		});
        
		Button mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        // showDialog creates each dialog once through onCreateDialog and then reuses it, so the
        // picker starts from the dates current at its first opening.
        mPickDateStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                showDialog(DATESTART_DIALOG_ID);				
			}
		});
        
        mPickDateEnd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                showDialog(DATEEND_DIALOG_ID);	
			}
		});
        
    }
    
    
    
    private void initPickAccounts(){
    	pickAccounts = new PickAccounts(this);
    	// The dialog is created once, with empty callbacks. The checked accounts are read later,
    	// straight from pickAccounts, in export().
    	pickAccountsDialog = pickAccounts.create(new PickDialogCallBack() {
			
			@Override
			public void ok() {
			}
			
			@Override
			public void cancel() {
				
			}
		}, true);
    	mPickAccounts.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickAccountsDialog.show();
			}
		});

    }


    
    /**
     * Reads optional millisecond bounds from the Intent. getLong yields 0 for a missing key, and
     * the > 0 checks then leave that bound at the current date. The end calendar is cloned before
     * the start time is applied, so it starts at "now" and not at the start date.
     */
    private void  initDates(){
        Long dateStart = null, dateEnd = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	dateStart = extras.getLong("searchDateStart");
        }
        if (extras != null) {
        	dateEnd = extras.getLong("searchDateEnd");
        }
        final Calendar cStart = Calendar.getInstance();
        final Calendar cEnd = (Calendar)cStart.clone();
        if (dateStart != null && dateStart > 0){
        	cStart.setTimeInMillis(dateStart);
        }
        
        mYearStart = cStart.get(Calendar.YEAR);
        mMonthStart = cStart.get(Calendar.MONTH);
        mDayStart = cStart.get(Calendar.DAY_OF_MONTH);
	        
        if (dateStart != null && dateEnd > 0){
	 	    	cEnd.setTimeInMillis(dateEnd);
	 	    }
	 	    
        mYearEnd = cEnd.get(Calendar.YEAR);
        mMonthEnd = cEnd.get(Calendar.MONTH);
        mDayEnd = cEnd.get(Calendar.DAY_OF_MONTH);
    }
    
    private void updateDisplayStart() {
        // Formats only the year, month and day taken from the fields. The time of day comes from
        // "now", which does not affect this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, mYearStart);
        date.set(Calendar.MONTH, mMonthStart);
        date.set(Calendar.DAY_OF_MONTH, mDayStart);
        mPickDateStart.setText(sdf.format(date.getTime()));
    }
    
    private void updateDisplayEnd() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMMM yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, mYearEnd);
        date.set(Calendar.MONTH, mMonthEnd);
        date.set(Calendar.DAY_OF_MONTH, mDayEnd);
        mPickDateEnd.setText(sdf.format(date.getTime()));
    }


    /**
     * Builds the date picker for a given id, seeded with the current fields. Unknown ids return
     * null, and showDialog gets no dialog for them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DATESTART_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                    mDateStartSetListener, 
                    mYearStart, mMonthStart, mDayStart);
            break;
        case DATEEND_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                    mDateEndSetListener, 
                    mYearEnd, mMonthEnd, mDayEnd);
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reopens any DAO connection that is closed or was never opened before handling the
        // result.
        openSQLite();
        // Passes a "go to main" result from a child on up the stack by finishing with the same
        // code.
        if   (resultCode == ACTIVITY_MAIN) {
	        goMain();
        }
    }
    
	
	/** 
	 * Volta para a activity principal (menu principal - Main)
	 */
	private void goMain(){
    	setResult(ACTIVITY_MAIN);
		finish();
	}
	
	
	/**
	 * Exporta a lista de registros encontrada para o armazenamento externo
	 * @return true se o arquivo foi gerado
	 * @throws Exception em caso de falha na exportação
	 */
	@SuppressWarnings("unchecked")
	private boolean export () throws Exception{
		boolean created = Boolean.FALSE;
        Calendar cDateFrom = Calendar.getInstance();
        cDateFrom.set(Calendar.YEAR, mYearStart);
        cDateFrom.set(Calendar.MONTH, mMonthStart);
        cDateFrom.set(Calendar.DAY_OF_MONTH, mDayStart);
        // Sets both the 12-hour and the 24-hour field to their minimum. The later HOUR_OF_DAY set
        // decides the result, so the start lands on 00:00:00.000 of the start day in the default
        // time zone.
        cDateFrom.set(Calendar.HOUR, cDateFrom.getMinimum(Calendar.HOUR));
        cDateFrom.set(Calendar.HOUR_OF_DAY, cDateFrom.getMinimum(Calendar.HOUR_OF_DAY));
        cDateFrom.set(Calendar.MINUTE, cDateFrom.getMinimum(Calendar.MINUTE));
        cDateFrom.set(Calendar.SECOND, cDateFrom.getMinimum(Calendar.SECOND));
        cDateFrom.set(Calendar.MILLISECOND, cDateFrom.getMinimum(Calendar.MILLISECOND));

        Calendar cDateTo = Calendar.getInstance();
        cDateTo.set(Calendar.YEAR, mYearEnd);
        cDateTo.set(Calendar.MONTH, mMonthEnd);
        cDateTo.set(Calendar.DAY_OF_MONTH, mDayEnd);
        // With the maxima of GregorianCalendar, the end becomes 23:59:59.999 of the end day. This
        // makes the range inclusive of every instant of the last day.
        cDateTo.set(Calendar.HOUR, cDateTo.getMaximum(Calendar.HOUR));
        cDateTo.set(Calendar.HOUR_OF_DAY, cDateTo.getMaximum(Calendar.HOUR_OF_DAY));
        cDateTo.set(Calendar.MINUTE, cDateTo.getMaximum(Calendar.MINUTE));
        cDateTo.set(Calendar.SECOND, cDateTo.getMaximum(Calendar.SECOND));
        cDateTo.set(Calendar.MILLISECOND, cDateTo.getMaximum(Calendar.MILLISECOND));
        
        
        // Account ids checked in the picker dialog; an empty list blocks the export.
        ArrayList<Long> accounts = pickAccounts.getAccountsChecked();
        if (accounts.size() == 0){
        	pickAccountsDialog.show();
        } else {
	        StringBuilder name = new StringBuilder();
	        // The file name is "start_end" in this pattern. The day is not padded and the month is
	        // always two digits, so the first of March and the tenth of March give names that
	        // start "1-03-" and "10-03-". Each adapter adds its own location and extension.
	        SimpleDateFormat sdf = new SimpleDateFormat("d-MM-yyyy");
	        sdf.setTimeZone(TimeZone.getDefault());
	        name.append(sdf.format(cDateFrom.getTime()));
        	name.append("_");
	        name.append(sdf.format(cDateTo.getTime()));
	        // A position that matches neither constant writes nothing, but still reports success
	        // below.
	        switch(mPickType.getSelectedItemPosition()){
	        case TYPE_XLS:
	        	// The spreadsheet takes one flat transaction cursor for all checked accounts
	        	// within the millisecond range.
	        	Cursor cursor = this.mDbHelper.fetchTransactionsExport(accounts, cDateFrom.getTimeInMillis(), cDateTo.getTimeInMillis());
	        	ExcelAdapter.export(cursor, name.toString());
	        	break;
	        case TYPE_XML:
		        //descobrir a conta, o grupo e as transações
		        //gerar a saída em XML
	        	exportToXml(cDateFrom, cDateTo, accounts, name);
	        	break;
	        }
	        created = Boolean.TRUE;
        }
        return created;
	}

	/**
	 * Walks accounts, then their groups, then their transactions, each fetched for the same time
	 * range, and collects them into a BackupDomain tree. Each inner cursor is closed after its
	 * loop. If the account cursor is null, an empty backup is still written. A null group or
	 * transaction cursor leaves that list unset instead of empty.
	 */
	protected void exportToXml(Calendar cDateFrom, Calendar cDateTo, ArrayList<Long> accounts, StringBuilder name) throws Exception{
		Cursor cAccounts = this.mDbHelper.fetchAccountsExport(accounts, cDateFrom.getTimeInMillis(), cDateTo.getTimeInMillis());
        BackupDomain backup = new BackupDomain();
        backup.setAccounts(new ArrayList<AccountDomain>());
        if (cAccounts != null){
	        while (cAccounts.moveToNext()) {
	        	
	        	AccountDomain account = new AccountDomain();
	        	
	        	account.setName(XmlAdapter.getAliasName(cAccounts));
	        	account.setColor(XmlAdapter.getDataColor(cAccounts));
	        	// The row's _id is needed to fetch its groups. The name and color are read through
	        	// XmlAdapter helpers.
	        	Long accountID = cAccounts.getLong(cAccounts.getColumnIndex("_id"));
	        	
	
	            Cursor cGroups =
	            	this.mDbHelper.fetchGroupsExport(
	            			accountID, 
	            			cDateFrom.getTimeInMillis(), 
	            			cDateTo.getTimeInMillis());
	            	
	        	if (cGroups != null){
	        		account.setGroups(new ArrayList<GroupDomain>());
	        		while (cGroups.moveToNext()) {
		        		GroupDomain group = new GroupDomain();
		        		
		        		group.setName(XmlAdapter.getAliasName(cGroups));
		        		
		            	Long groupID = cGroups.getLong(cGroups.getColumnIndex("_id"));
		            	
		        		
		        		// Transactions are narrowed to both the account and the group, so a
		        		// transaction shows up only under its own group.
		        		Cursor cTransaction = 
		        				this.mDbHelper.fetchTransactionsExport(
		        						accountID, 
		        						groupID, 
		        						cDateFrom.getTimeInMillis(), 
		        						cDateTo.getTimeInMillis());
		        		
		        		if (cTransaction != null){
		        			group.setTransactions(new ArrayList<TransactionDomain>());
		        			while (cTransaction.moveToNext()) {
		        				
		        				TransactionDomain transaction = new TransactionDomain();
		
			        			// Confirmation and date are stored as strings, through toString()
			        			// on the helper results.
			        			transaction.setConfirm(XmlAdapter.isConfirmed(cTransaction).toString());					
			        			transaction.setDate(XmlAdapter.getAliasDate(cTransaction).toString());					
			        			transaction.setDesc(XmlAdapter.getAliasDesc(cTransaction));					
			        			transaction.setValue(XmlAdapter.getDataValue(cTransaction));					
			        			transaction.setLoteID(XmlAdapter.getDataLoteID(cTransaction));
			        			
			        			group.getTransactions().add(transaction);
		        			}
		        			cTransaction.close();
		        		}
		        		account.getGroups().add(group);
	        		}
	        		cGroups.close();
	        	}
	        	backup.getAccounts().add(account);
	        }
	        cAccounts.close();
        }
        // Serializes the whole tree at once, after all cursors have been read, using the same
        // date-range name as the spreadsheet.
        XmlAdapter.export(backup, name.toString());
	}
	
    
    
    
    /** 
     * Volta para a activity principal (menu principal - Main)
     */
    public void onButtonMainClick(View v) {
    	goMain();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes every DAO that was created; the null checks cover a destroy before initDaos ran.
        this.closeSQLite();
    }

    private void closeSQLite(){
        if  (this.mDbHelper != null){
            this.mDbHelper.close();
        }
        if  (this.mNotificationDao != null){
            this.mNotificationDao.close();
        }
        if  (this.mAccountDao != null){
            this.mAccountDao.close();
        }
    }

    /**
     * Opens each DAO only when its database is missing or closed, so repeated calls from onCreate
     * and onActivityResult do not open it twice. The DAOs must already exist.
     */
    private void openSQLite(){
        if  (this.mDbHelper.getmDb() == null || !this.mDbHelper.getmDb().isOpen()){
            this.mDbHelper.open();
        }
        if  (this.mNotificationDao.getmDb() == null || !this.mNotificationDao.getmDb().isOpen()){
            this.mNotificationDao.open();
        }
        if  (this.mAccountDao.getmDb() == null || !this.mAccountDao.getmDb().isOpen()){
            this.mAccountDao.open();
        }
    }


	/**
	 * Adds nothing beyond the superclass behavior.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
