/*
 * Shows an intro screen with a transparent overlay action bar and Roboto typefaces. When the user
 * taps the got-it button it moves to MainActivity. Because the activity finishes after starting
 * MainActivity, this screen is replaced rather than stacked under the main one.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.util.Fonts;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class IntroActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The overlay must be requested before setContentView so the layout draws under the action
		// bar. The fully transparent drawables below then let the layout show through.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_intro);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
	
		// MAKE BTN CONDENSED
		Button btnAnony = (Button) findViewById(R.id.got_it);
		// One condensed typeface from the Fonts singleton is shared by the button and the label.
		Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(this.getAssets());
		btnAnony.setTypeface(robotoCondensed);
		btnAnony.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToLogin();
			}
		});
		
		// SET LABEL
		TextView mTvLabel = (TextView)findViewById(R.id.label_intro);
		mTvLabel.setTypeface(robotoCondensed);
		
		// SET INTRO
		mTvLabel = (TextView)findViewById(R.id.intro_cloud);
		// The same TextView variable is reused for the intro text, which gets the regular typeface
		// instead of the condensed one.
		mTvLabel.setTypeface(Fonts.getInstance().getRobotoRegular(this.getAssets()));
		
		// Tracking
		 Tracker t = ((FinancasApplication) getApplication()).getTracker(); 
	    	t.setScreenName("Intro");
	    	t.send(new HitBuilders.AppViewBuilder().build());
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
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
	 * Finishing after startActivity removes this screen from the back stack, so Back from the main
	 * screen does not return here.
	 */
	protected void goToLogin(){
		Intent i = new Intent(IntroActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}
}
