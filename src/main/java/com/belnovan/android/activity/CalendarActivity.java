/*
 * Shows a year of income, expense, net and running totals month by month, and lets the user step
 * between years, filter by account and open one month's transactions. onCreate opens the DAOs,
 * builds twelve month rows and computes each month's first and last millisecond from one shared
 * Calendar. fillData then queries CalendarDao for every month and writes formatted, sign-coloured
 * values. The month bounds, the selected accounts and the projected-or-confirmed flag are shared
 * state read by every query, so each change to them (year arrows, the account dialog, a return
 * from preferences) is followed by fillData. Each month's net total reads values stored as tags on
 * its income and expense views, so those two are filled first.
 */
package com.belnovan.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.adapter.DbAdapter;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.dao.CalendarDao;
import com.belnovan.android.dao.NotificationDao;
import com.belnovan.android.dao.PreferencesDao;
import com.belnovan.android.dialog.PickAccounts;
import com.belnovan.android.interfaces.PickDialogCallBack;
import com.belnovan.android.util.Formater;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds one TextView group and one start/end millisecond pair per month; the year shown is
 * whatever year the shared calendar field is in.
 */
public class CalendarActivity extends ActionBarActivity{
    
    /**
     * Request code for the preferences screen; onActivityResult uses it to know the calendar
     * preference must be re-read before reloading.
     */
    private static final int ACTION_PREFERENCES = 2;

    /**
     * Request code used when a month's transaction list is opened; its result takes the plain
     * reload branch.
     */
    private static final int ACTION_SHOWTRANSACTION = 1;

    /**
     * Compared against the result code, not the request code: a child returning it makes this
     * screen also return it and finish, so the value passes further back.
     */
    private static final int ACTION_MAIN = 99;

    /**
     * Dialog builder for account selection; its checked accounts become the accounts list when the
     * dialog's ok callback runs.
     */
    private PickAccounts pickAccounts;

    /**
     * Ids of the accounts every query is restricted to; it starts empty and is replaced as a whole
     * by the dialog, never appended to. With exactly one id the queries are asked to include
     * transfers (see isTransf).
     */
    private ArrayList<Long> accounts;

    private CalendarDao mCalendarDao;
    
    private AccountDao mAccountDao;
    
    private AlertDialog dialogPickAccounts;

    private NotificationDao mNotificationDao;
    
    private PreferencesDao mPreferencesDao;
    
    private TextView mYear;

    /**
     * Shared, mutable date cursor: setDates moves it month by month and leaves it on the last
     * millisecond of December, and prev/next shift its year before setDates runs again.
     */
    private Calendar calendar;
    
    private RelativeLayout mNext;

    private RelativeLayout mPrev;
    
    /**
     * Per-month views, four per row: income, expense, net (income minus expense) and the running
     * total up to that month's end.
     */
    private TextView mExpenseJanuary;

    private TextView mIncomeJanuary;

    private TextView mTotalJanuary;
    
    private TextView mAcumuladoJanuary;
    
    private TextView mExpenseFebruary;

    private TextView mIncomeFebruary;

    private TextView mTotalFebruary;
    
    private TextView mAcumuladoFebruary;
    
    private TextView mExpenseMarch;

    private TextView mIncomeMarch;

    private TextView mTotalMarch;
    
    private TextView mAcumuladoMarch;
    
    private TextView mExpenseApril;

    private TextView mIncomeApril;

    private TextView mTotalApril;
    
    private TextView mAcumuladoApril;
    
    private TextView mExpenseMay;

    private TextView mIncomeMay;

    private TextView mTotalMay;
    
    private TextView mAcumuladoMay;
    
    private TextView mExpenseJune;

    private TextView mIncomeJune;

    private TextView mTotalJune;
    
    private TextView mAcumuladoJune;
    
    private TextView mExpenseJuly;

    private TextView mIncomeJuly;

    private TextView mTotalJuly;
    
    private TextView mAcumuladoJuly;
    
    private TextView mExpenseAugust;

    private TextView mIncomeAugust;

    private TextView mTotalAugust;
    
    private TextView mAcumuladoAugust;
    
    private TextView mExpenseSetember;

    private TextView mIncomeSetember;

    private TextView mTotalSetember;
    
    private TextView mAcumuladoSetember;
    
    private TextView mExpenseOctober;

    private TextView mIncomeOctober;

    private TextView mTotalOctober;
    
    private TextView mAcumuladoOctober;
    
    private TextView mExpenseNovember;

    private TextView mIncomeNovember;

    private TextView mTotalNovember;
    
    private TextView mAcumuladoNovember;
    
    private TextView mExpenseDecember;

    private TextView mIncomeDecember;

    private TextView mTotalDecember;
    
    private TextView mAcumuladoDecember;

    /**
     * Database helper opened and closed together with the four DAOs.
     */
    private DbAdapter mDbHelper;
    
    /**
     * Month bounds in epoch milliseconds, rewritten by setDates; start is day 1 at 00:00:00.000
     * and end is the last day at the maximum time of day, both in the default time zone.
     */
    private long januaryDateStart;
    
    private long januaryDateEnd;
    
    private long februaryDateStart;
    
    private long februaryDateEnd;
    
    private long marchDateStart;
    
    private long marchDateEnd;
    
    private long aprilDateStart;
    
    private long aprilDateEnd;
    
    private long mayDateStart;
    
    private long mayDateEnd;
    
    private long juneDateStart;
    
    private long juneDateEnd;
    
    private long julyDateStart;
    
    private long julyDateEnd;
    
    private long augustDateStart;
    
    private long augustDateEnd;
    
    private long setemberDateStart;
    
    private long setemberDateEnd;
    
    private long octoberDateStart;
    
    private long octoberDateEnd;
    
    private long novemberDateStart;
    
    private long novemberDateEnd;
    
    private long decemberDateStart;
    
    private long decemberDateEnd;

    /**
     * Chooses between the projected and the confirmed DAO queries in all three setTotal* methods;
     * the initial true is replaced from preferences in onCreate.
     */
    private Boolean isTotalProjetado = true;
    
    @Override
    public void onStart() {
        super.onStart();
        
    }

    @Override
    public void onStop() {
        super.onStop();
        
    }

    /**
     * Startup order matters: DAOs must exist before openSQLite, views before setYear and
     * initListeners, dates and the accounts list before fillData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_calendar);

        // Initialize
        initDaos();
        // The preference read on the next line and every later DAO query need the databases opened
        // here.
        openSQLite();

        isTotalProjetado = mPreferencesDao.isCalendarTotalProjetado();
        
        // Set up the action bar.
        getSupportActionBar().setTitle(getString(R.string.menu_calendar)); 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Must run before setYear, initListeners and fillData, which all write to or attach to the
        // views it looks up.
        initViews();
        
        // The cursor starts at the current instant, so the first year shown is the current year.
        calendar= Calendar.getInstance();
        // Computes all twenty-four month bounds before anything reads them.
        setDates();
        
        // Safe to read the year here because setDates only changes month, day and time, never the
        // year.
        setYear();
        
        initListeners();

        initPickAccount();

        // Created before fillData because isTransf calls accounts.size(); an empty list is what
        // the DAO queries get until the user picks accounts.
        accounts = new ArrayList<Long>();
        
        // First load of all twelve months for the current year.
        fillData();
        
        /**
         * Google Analytics
         * */
        Tracker tracker = ((FinancasApplication)this.getApplication()).getTracker();
        tracker.setScreenName("Calendar");
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Only constructs the objects; their databases are opened afterwards by openSQLite.
     */
    private void initDaos() {
        mDbHelper = new DbAdapter(this);
        mCalendarDao = new CalendarDao(this);
        mAccountDao = new AccountDao(this);
        mNotificationDao = new NotificationDao(this);
        mPreferencesDao= new PreferencesDao(this);
    }
    
    /**
     * Inflates the same month layout twelve times and appends each copy to the months container.
     * The ids inside the layout carry the january suffix for every copy, but each findViewById is
     * scoped to its own inflated copy, so the lookups never collide.
     */
    protected void initViews() {
        
        LinearLayout mMonths = (LinearLayout) findViewById(R.id.months);
        // This local view shadows the calendar field inside this method; it only ever refers to
        // the current inflated row.
        View calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        // Janeiro
        mIncomeJanuary = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseJanuary = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalJanuary = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoJanuary = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        // January keeps the label from the layout; the later rows overwrite the button text with
        // their month name.
        Button goTo = (Button) calendar.findViewById(R.id.goTo_january);
        // The listener reads the bound fields when it is clicked, not when it is created, so after
        // prev/next it opens the newly computed range of the displayed year.
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(januaryDateStart,januaryDateEnd);
            }
        });
        
        mMonths.addView(calendar);

        // February
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        // Same ids as January, looked up in the freshly inflated February copy.
        mIncomeFebruary = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseFebruary = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalFebruary = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoFebruary = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        // Only the button label distinguishes a row visually; the four value views are filled
        // later by fillData.
        goTo.setText(getString(R.string.february));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(februaryDateStart,februaryDateEnd);
            }
        });
        
        mMonths.addView(calendar);

        // March
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeMarch = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseMarch = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalMarch = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoMarch = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.march));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(marchDateStart,marchDateEnd);
            }
        });
        
        mMonths.addView(calendar);        
        
        // April
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeApril = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseApril = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalApril = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoApril = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.april));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(aprilDateStart,aprilDateEnd);
            }
        });
        
        mMonths.addView(calendar);                

        // May
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeMay = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseMay = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalMay = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoMay = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.may));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(mayDateStart,mayDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // June
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeJune = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseJune = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalJune = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoJune = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.june));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(juneDateStart,juneDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // July
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeJuly = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseJuly = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalJuly = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoJuly = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.july));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(julyDateStart,julyDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // August
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeAugust = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseAugust = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalAugust = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoAugust = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.august));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(augustDateStart,augustDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // Setember
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeSetember = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseSetember = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalSetember = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoSetember = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.setember));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(setemberDateStart,setemberDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // October
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeOctober = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseOctober = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalOctober = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoOctober = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.october));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(octoberDateStart,octoberDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // November
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeNovember = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseNovember = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalNovember = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoNovember = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.november));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(novemberDateStart,novemberDateEnd);
            }
        });
        
        mMonths.addView(calendar);                
        
        // December
        calendar = getLayoutInflater().inflate(R.layout.calendar_month, null);
        
        mIncomeDecember = (TextView) calendar.findViewById(R.id.income_january);
        mExpenseDecember = (TextView) calendar.findViewById(R.id.expense_january);
        mTotalDecember = (TextView) calendar.findViewById(R.id.total_january);
        mAcumuladoDecember = (TextView) calendar.findViewById(R.id.acumulado_january);
        
        goTo = (Button) calendar.findViewById(R.id.goTo_january);
        goTo.setText(getString(R.string.december));
        goTo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTransaction(decemberDateStart,decemberDateEnd);
            }
        });
        
        mMonths.addView(calendar);
        
        // The year label and the two arrows live in the activity layout itself, not in the
        // inflated rows.
        mYear = (TextView) findViewById(R.id.year);
        
        // Assigned here so that initListeners can attach to them; calling it earlier would hit
        // null fields.
        mPrev = (RelativeLayout) findViewById(R.id.prev);
        mNext = (RelativeLayout) findViewById(R.id.next);
    }
    
    /**
     * The arrows move the displayed year by one; all recomputation happens in prev and next.
     */
    protected void initListeners() {
        
        mPrev.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                prev();
            }
        });
        
        mNext.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                next();
            }
        });
    }
    
    /**
     * Pins the cursor's time of day to its first millisecond (AM) or its last (any other value)
     * without touching the date.
     */
    private void setDateAMPM(int AMPM){
        if(AMPM==Calendar.AM){
            // For AM, HOUR_OF_DAY 0, HOUR 0 and AM_PM AM agree, so the result is 00:00:00.000.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.HOUR, calendar.getActualMinimum(Calendar.HOUR));
            calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
            calendar.set(Calendar.AM_PM, Calendar.AM);
        } else {
            // For the end of day, HOUR is set to its maximum (11) with AM_PM PM after HOUR_OF_DAY
            // 23, so both paths agree on 23:59:59.999.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.HOUR, calendar.getActualMaximum(Calendar.HOUR));
            calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
            calendar.set(Calendar.AM_PM, Calendar.PM);
        }
    }
    
    /**
     * Walks the shared cursor from January to December, recording each month's first and last
     * millisecond; it keeps the cursor's year and leaves the cursor on December 31 at
     * 23:59:59.999.
     */
    private void setDates(){
        
        // Janeiro
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        // The day is reset to 1 right after the month changes, so the maximum read a few lines
        // below comes from the month just chosen rather than a carried-over day.
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        januaryDateStart = calendar.getTimeInMillis();
        
        // getActualMaximum(DATE) follows the month and year, for example 29 for February of a leap
        // year and 28 otherwise.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        januaryDateEnd = calendar.getTimeInMillis();

        //Fevereiro
        calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        februaryDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        februaryDateEnd = calendar.getTimeInMillis();
        
        //Março
        calendar.set(Calendar.MONTH, Calendar.MARCH);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        marchDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        marchDateEnd = calendar.getTimeInMillis();

        //Abril
        calendar.set(Calendar.MONTH, Calendar.APRIL);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        aprilDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        aprilDateEnd = calendar.getTimeInMillis();

        //Maio
        calendar.set(Calendar.MONTH, Calendar.MAY);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        mayDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        mayDateEnd = calendar.getTimeInMillis();
        
        //Junho
        calendar.set(Calendar.MONTH, Calendar.JUNE);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        juneDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        juneDateEnd = calendar.getTimeInMillis();

        //Julho
        calendar.set(Calendar.MONTH, Calendar.JULY);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        julyDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        julyDateEnd = calendar.getTimeInMillis();
        
        //Augosto
        calendar.set(Calendar.MONTH, Calendar.AUGUST);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        augustDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        augustDateEnd = calendar.getTimeInMillis();
        
        //Setembro
        calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        setemberDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        setemberDateEnd = calendar.getTimeInMillis();
        
        //Outubro
        calendar.set(Calendar.MONTH, Calendar.OCTOBER);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        octoberDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        octoberDateEnd = calendar.getTimeInMillis();
        
        //Novembro
        calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        novemberDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        novemberDateEnd = calendar.getTimeInMillis();
        
        //Dezembro
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        setDateAMPM(Calendar.AM);
        decemberDateStart = calendar.getTimeInMillis();

        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        setDateAMPM(Calendar.PM);
        decemberDateEnd = calendar.getTimeInMillis();
    }
    
    /**
     * Recomputes and redraws all four values for every month from the current bounds, account list
     * and flag; it is the single refresh path called after every state change.
     */
    private void fillData(){
        
        // Janeiro
        setTotalPago(accounts,mExpenseJanuary,januaryDateStart,januaryDateEnd);
        setTotalRecebido(accounts,mIncomeJanuary,januaryDateStart,januaryDateEnd);
        setTotalAcumulado(accounts,mAcumuladoJanuary,januaryDateEnd);
        // Must follow setTotalPago and setTotalRecebido for the same month because it reads the
        // totals they stored as view tags.
        setTotal(mTotalJanuary,mIncomeJanuary,mExpenseJanuary);
        
        // February
        setTotalPago(accounts,mExpenseFebruary,februaryDateStart,februaryDateEnd);
        setTotalRecebido(accounts,mIncomeFebruary,februaryDateStart,februaryDateEnd);
        setTotalAcumulado(accounts,mAcumuladoFebruary,februaryDateEnd);
        setTotal(mTotalFebruary,mIncomeFebruary,mExpenseFebruary);
        
        // March
        setTotalPago(accounts,mExpenseMarch,marchDateStart,marchDateEnd);
        setTotalRecebido(accounts,mIncomeMarch,marchDateStart,marchDateEnd);
        setTotalAcumulado(accounts,mAcumuladoMarch,marchDateEnd);
        setTotal(mTotalMarch,mIncomeMarch,mExpenseMarch);
        
        // April
        setTotalPago(accounts,mExpenseApril,aprilDateStart,aprilDateEnd);
        setTotalRecebido(accounts,mIncomeApril,aprilDateStart,aprilDateEnd);
        setTotalAcumulado(accounts,mAcumuladoApril,aprilDateEnd);
        setTotal(mTotalApril,mIncomeApril,mExpenseApril);
        
        // May
        setTotalPago(accounts,mExpenseMay,mayDateStart,mayDateEnd);
        setTotalRecebido(accounts,mIncomeMay,mayDateStart,mayDateEnd);
        setTotalAcumulado(accounts,mAcumuladoMay,mayDateEnd);
        setTotal(mTotalMay,mIncomeMay,mExpenseMay);
        
        // June
        setTotalPago(accounts,mExpenseJune,juneDateStart,juneDateEnd);
        setTotalRecebido(accounts,mIncomeJune,juneDateStart,juneDateEnd);
        setTotalAcumulado(accounts,mAcumuladoJune,juneDateEnd);
        setTotal(mTotalJune,mIncomeJune,mExpenseJune);
        
        // July
        setTotalPago(accounts,mExpenseJuly,julyDateStart,julyDateEnd);
        setTotalRecebido(accounts,mIncomeJuly,julyDateStart,julyDateEnd);
        setTotalAcumulado(accounts,mAcumuladoJuly,julyDateEnd);
        setTotal(mTotalJuly,mIncomeJuly,mExpenseJuly);
        
        // Agust
        setTotalPago(accounts,mExpenseAugust,augustDateStart,augustDateEnd);
        setTotalRecebido(accounts,mIncomeAugust,augustDateStart,augustDateEnd);
        setTotalAcumulado(accounts,mAcumuladoAugust,augustDateEnd);
        setTotal(mTotalAugust,mIncomeAugust,mExpenseAugust);
        
        // September
        setTotalPago(accounts,mExpenseSetember,setemberDateStart,setemberDateEnd);
        setTotalRecebido(accounts,mIncomeSetember,setemberDateStart,setemberDateEnd);
        setTotalAcumulado(accounts,mAcumuladoSetember,setemberDateEnd);
        setTotal(mTotalSetember,mIncomeSetember,mExpenseSetember);
        
        // October
        setTotalPago(accounts,mExpenseOctober,octoberDateStart,octoberDateEnd);
        setTotalRecebido(accounts,mIncomeOctober,octoberDateStart,octoberDateEnd);
        setTotalAcumulado(accounts,mAcumuladoOctober,octoberDateEnd);
        setTotal(mTotalOctober,mIncomeOctober,mExpenseOctober);
        
        // November
        setTotalPago(accounts,mExpenseNovember,novemberDateStart,novemberDateEnd);
        setTotalRecebido(accounts,mIncomeNovember,novemberDateStart,novemberDateEnd);
        setTotalAcumulado(accounts,mAcumuladoNovember,novemberDateEnd);
        setTotal(mTotalNovember,mIncomeNovember,mExpenseNovember);
        
        // December
        setTotalPago(accounts,mExpenseDecember,decemberDateStart,decemberDateEnd);
        setTotalRecebido(accounts,mIncomeDecember,decemberDateStart,decemberDateEnd);
        setTotalAcumulado(accounts,mAcumuladoDecember,decemberDateEnd);
        setTotal(mTotalDecember,mIncomeDecember,mExpenseDecember);
    }
    
    /**
     * The running total depends only on the month's end, so each month shows everything up to its
     * last millisecond, not just that month's movements.
     */
    private void setTotalAcumulado(ArrayList<Long> accounts,TextView mText,Long dateEnd) {
        
        double total;

        // Projected and confirmed are separate DAO queries; the flag decides which one all twelve
        // months use.
        if(isTotalProjetado){
            total = mCalendarDao.getTotalProjetadoAcumulado(accounts,dateEnd,isTransf());
        } else {
            total = mCalendarDao.getTotalConfirmadoAcumulado(accounts,dateEnd,isTransf());
        }
        
        setTextTotalValues(mText,total);
    }

    /**
     * True only when exactly one account is selected; with no filter (empty list) or with several
     * accounts it is false.
     */
    private boolean isTransf() {
        return accounts.size()==1;
    }

    /**
     * Stores the DAO's expense total as a tag on the view, keyed by the view's own id, so setTotal
     * can read the raw number back instead of parsing formatted text.
     */
    private void setTotalPago(ArrayList<Long> accounts, TextView mText, Long dateStart,Long dateEnd) {
        
        double total;
        
        if(isTotalProjetado){
            total = mCalendarDao.getTotalPagoProjetado(accounts,dateStart,dateEnd,isTransf());
        } else {
            total = mCalendarDao.getTotalPago(accounts,dateStart,dateEnd,isTransf());
        }
        
        // The raw DAO value goes in the tag; only the displayed text is sign-flipped below.
        mText.setTag(mText.getId(),total);
        
        // The expense shows with its sign flipped (0 - total, so no spending shows 0, not -0), while
        // the stored tag keeps the value as the DAO returned it.
        setTextTotalValues(mText,0 - total);
    }
    
    /**
     * Same pattern as setTotalPago, but the income is shown with the sign the DAO returns.
     */
    private void setTotalRecebido(ArrayList<Long> accounts, TextView mText, Long dateStart, Long dateEnd) {
        
        double total;

        if(isTotalProjetado){
            total = mCalendarDao.getTotalRecebidoProjetado(accounts,dateStart,dateEnd,isTransf());
        } else {
            total = mCalendarDao.getTotalRecebido(accounts,dateStart,dateEnd,isTransf());
        }
        
        // Read back by setTotal for the net value of this month.
        mText.setTag(mText.getId(),total);
        
        setTextTotalValues(mText,total);
    }

    /**
     * Computes the net as income tag minus expense tag: with income 500 and expense 200 from the
     * DAO, the expense row reads -200 and the net reads 300, drawn with the positive colour.
     */
    private void setTotal(TextView mText,TextView income, TextView expense) {
        
        // The cast needs a Double tag, so calling this before the expense view is filled would
        // fail when unboxing.
        double expenseD = (Double)expense.getTag(expense.getId());
        double incomeD = (Double)income.getTag(income.getId());
        double result = incomeD - expenseD;
        
        setTextTotalValues(mText,result);
    }

    /**
     * Formats the value as currency through Formater and colours the same view by the value's
     * sign.
     */
    private void setTextTotalValues(TextView mText, double total) {
        
        mText.setText(Formater.currency(total));
        setTotalColor(mText, total);
    }

    /**
     * Positive values get a fixed ARGB colour, negative red and exactly zero black; the sign
     * tested is that of the value shown, so an expense of 200 shown as -200 is red.
     */
    private void setTotalColor(TextView mText, double total) {
        
        // Color by the sign of the value.
        if (total > 0) {
            mText.setTextColor(0xFF698B22);
        } else if (total < 0) {
            mText.setTextColor(Color.RED);
        }else{
            mText.setTextColor(Color.BLACK);
        }
    }

    /**
     * Shows the four-digit year of the cursor in the default time zone, the same zone
     * Calendar.getInstance uses, so the label matches the year the bounds were built for.
     */
    private void setYear() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        mYear.setText(sdf.format(calendar.getTime()));
    }
    
    /**
     * Runs when the transaction list or preferences screen returns: it reopens the databases, then
     * either passes the ACTION_MAIN result on or reloads the data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Each DAO is reopened only if its database is missing or closed, so this is harmless when
        // nothing was closed.
        openSQLite();
        
        // The result code is checked before the request code, so ACTION_MAIN coming back from
        // either child wins over the preferences reload.
        if(resultCode==ACTION_MAIN){
            goMain();
        } else if (requestCode ==  ACTION_PREFERENCES){
            // The user may have switched between projected and confirmed totals, so the flag is
            // re-read before the reload uses it.
            isTotalProjetado = mPreferencesDao.isCalendarTotalProjetado();
            fillData();
        } else {
            fillData();
        }
    }

    /**
     * Returns ACTION_MAIN to whatever started this screen and closes it, continuing the same chain
     * this screen obeys in onActivityResult.
     */
    public void goMain() {
        setResult(ACTION_MAIN);
        finish();
    }

    /**
     * Only the year changes; setDates rebuilds every month bound from the shifted cursor, so the
     * order year, dates, data must stay as it is.
     */
    public void prev() {
        calendar.add(Calendar.YEAR, -1);
        setYear();
        setDates();
        fillData();
    }
    
    /**
     * Mirror of prev for the following year.
     */
    public void next() {
        calendar.add(Calendar.YEAR, 1);
        setYear();
        setDates();
        fillData();
        
    }
    
    /**
     * Opens the transaction list for one month's range; the same request code is used for every
     * month.
     */
    private void showTransaction(Long dataStart, Long dateEnd) {
        Intent i = new Intent(this, TransactionActivity.class);
        // Passes filter code 7 along with the start and end in milliseconds under the keys date
        // and date_end.
        i.putExtra("filter_selected", 7);
        i.putExtra("date",dataStart);
        i.putExtra("date_end",dateEnd);
        startActivityForResult(i,ACTION_SHOWTRANSACTION);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar, menu);
        return true;
    }
    
    /**
     * Handled items return true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow only finishes this screen; no result code is set.
        case android.R.id.home:
            finish();
            break;
        // Started for a result so onActivityResult can re-read the preference and reload.
        case R.id.preferences:
            Intent i = new Intent(this, PreferencesActivity.class);
            startActivityForResult(i,ACTION_PREFERENCES);
            break;
        case R.id.filter:
            pickAccounts();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the account dialog once, with no account checked by default; the same dialog is shown
     * every time the filter item is chosen.
     */
    public void initPickAccount() {
        pickAccounts = new PickAccounts(this);
        pickAccounts.setDefaultChecked(false);

        //Ok
        dialogPickAccounts = pickAccounts.create(new PickDialogCallBack() {
            // Replaces the account list with the checked ids and reloads all months; cancel leaves
            // the previous selection and the display unchanged.
            public void ok() {
                accounts = pickAccounts.getAccountsChecked();

                fillData();
            }
            
            public void cancel() {}
        },true);
    }

    /**
     * Needs initPickAccount to have run, since it shows the dialog created there.
     */
    public void pickAccounts() {
        dialogPickAccounts.show();
    }
    
    /**
     * Releases the databases and dismisses the account dialog when the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Each close is guarded against null, so this runs even if creation stopped before all
        // DAOs existed.
        closeSQLite();
        
        // The dialog is dismissed so it does not outlive this screen.
        if(pickAccounts!=null && dialogPickAccounts!=null)
            dialogPickAccounts.dismiss();
    }

    /**
     * Closes the four DAOs first and the database helper last.
     */
    private void closeSQLite() {
        if(mAccountDao!=null) mAccountDao.close();
        if(mCalendarDao!=null) mCalendarDao.close();
        if(mNotificationDao!=null) mNotificationDao.close();
        if(mPreferencesDao!=null) mPreferencesDao.close();
        if(mDbHelper!=null) mDbHelper.close();
    }

    /**
     * Opens each database only when it is missing or closed, so it can be called on creation and
     * again on every activity result; the objects must already exist from initDaos.
     */
    private void openSQLite() {
        
        if(mAccountDao.getmDb()==null || !mAccountDao.getmDb().isOpen()) mAccountDao.open();
        if(mCalendarDao.getmDb()==null || !mCalendarDao.getmDb().isOpen()) mCalendarDao.open();
        if(mNotificationDao.getmDb()==null || !mNotificationDao.getmDb().isOpen()) mNotificationDao.open();
        if(mPreferencesDao.getmDb()==null || !mPreferencesDao.getmDb().isOpen()) mPreferencesDao.open();
        if(mDbHelper.getmDb()==null || !mDbHelper.getmDb().isOpen()) mDbHelper.open();
    }
}
