/*
 * Hosts NewsTodayFragment and turns its day selections into filtered TransactionActivity launches.
 * On creation it initializes Parse and records the open with both ParseAnalytics and the tracker.
 * It adds the fragment only on a fresh start. Both goToTransactions methods widen the given day to
 * its first and last millisecond and pass these as the date and date_end extras, with
 * FILTER_SELECTED set to 7. The overload that takes a category id also passes it under group__id.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.fragments.NewsTodayFragment;
import com.belnovan.android.util.ParseConfig;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseAnalytics;

import java.util.Calendar;

public class NewsTodayActivity extends ActionBarActivity  implements NewsTodayFragment.Callbacks{
	
	private Tracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_today);
		// Parse
		Parse.initialize(getApplicationContext(), ParseConfig.appID,ParseConfig.clientID);

		ParseAnalytics.trackAppOpened(getIntent());
		
		tracker = ((FinancasApplication) getApplication()).getTracker();
    	tracker.setScreenName("Acompanhamento Diario");
    	tracker.send(new HitBuilders.AppViewBuilder().build());
    	
    	// BACK
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// After recreation the fragment manager restores the existing fragment, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new NewsTodayFragment())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.news_today, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	    switch(item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    
		return result;
	}

	/**
	 * Takes any instant in a day and opens that day's transactions. The caller's Calendar is not
	 * changed because both bounds work on clones.
	 */
	public void goToTransactions(Calendar day) {
		
		Calendar cStart = (Calendar) day.clone();			
		// Start of day: an input at 15:42:10.250 becomes 00:00:00.000 of the same day.
		cStart.set(Calendar.MILLISECOND, cStart.getActualMinimum(Calendar.MILLISECOND));
		cStart.set(Calendar.MINUTE, cStart.getActualMinimum(Calendar.MINUTE));
		cStart.set(Calendar.HOUR_OF_DAY, cStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		cStart.set(Calendar.SECOND, cStart.getActualMinimum(Calendar.SECOND));
		
		Calendar cEnd = (Calendar) day.clone();
		cEnd.setTimeInMillis(day.getTimeInMillis());
		// End of day: the same input becomes 23:59:59.999, so date_end covers the whole day.
		cEnd.set(Calendar.MILLISECOND, cEnd.getActualMaximum(Calendar.MILLISECOND));
		cEnd.set(Calendar.MINUTE, cEnd.getActualMaximum(Calendar.MINUTE));
		cEnd.set(Calendar.HOUR_OF_DAY, cEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		cEnd.set(Calendar.SECOND, cEnd.getActualMaximum(Calendar.SECOND));
		
		Intent i = new Intent(NewsTodayActivity.this, TransactionActivity.class);
		i.putExtra(TransactionActivity.FILTER_SELECTED,7);
		i.putExtra("date", cStart.getTimeInMillis());
		i.putExtra("date_end", cEnd.getTimeInMillis());
		
		startActivity(i);
		
	}

	/**
	 * Builds the same day bounds as the single-argument version and adds the category id.
	 */
	@Override
	public void goToTransactions(Calendar day, Long categoriaID) {
		
		
		Calendar cStart = (Calendar) day.clone();			
		cStart.set(Calendar.MILLISECOND, cStart.getActualMinimum(Calendar.MILLISECOND));
		cStart.set(Calendar.MINUTE, cStart.getActualMinimum(Calendar.MINUTE));
		cStart.set(Calendar.HOUR_OF_DAY, cStart.getActualMinimum(Calendar.HOUR_OF_DAY));
		cStart.set(Calendar.SECOND, cStart.getActualMinimum(Calendar.SECOND));
		
		Calendar cEnd = (Calendar) day.clone();
		cEnd.setTimeInMillis(day.getTimeInMillis());
		cEnd.set(Calendar.MILLISECOND, cEnd.getActualMaximum(Calendar.MILLISECOND));
		cEnd.set(Calendar.MINUTE, cEnd.getActualMaximum(Calendar.MINUTE));
		cEnd.set(Calendar.HOUR_OF_DAY, cEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
		cEnd.set(Calendar.SECOND, cEnd.getActualMaximum(Calendar.SECOND));
		
		Intent iTranscations = new Intent(NewsTodayActivity.this, TransactionActivity.class);		
		iTranscations.putExtra(TransactionActivity.FILTER_SELECTED,7);
		iTranscations.putExtra("date", cStart.getTimeInMillis());
		iTranscations.putExtra("date_end", cEnd.getTimeInMillis());
		// The category filter is applied on top of the date range.
		iTranscations.putExtra("group__id", categoriaID);
		
		
		startActivity(iTranscations);
		
	}
	
}
