/*
 * Numeric PIN screen that either checks the stored PIN to unlock the app or, when IS_REGISTER is
 * set, registers a new one in two steps. Digit buttons append their label to the field and the
 * back button deletes. Registration runs as two instances of this activity: the first passes the
 * typed PIN to the second under CONFIRM_PIN and finishes. The second saves the PIN only if the
 * same digits are typed again. In unlock mode a correct PIN opens MainActivity, and the third
 * wrong try sends the user to LoginActivity.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.R;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.ParseConfig;
import com.belnovan.android.util.Preferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseUser;

public class PINActivity extends ActionBarActivity{
	
	/**
	 * Intent extra key carrying the PIN typed on the first registration step; its presence marks
	 * the confirm step.
	 */
	protected static final String CONFIRM_PIN = "confirm";
	/**
	 * Intent extra key; true selects registration, false or absent selects unlock.
	 */
	static final String IS_REGISTER = "is_register";
	private boolean isRegister;
	private String confirmRegister;
	private TextView mPin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);
		 // Parse is initialized before any listener can run, since the third failed unlock may
		 // call ParseUser.getCurrentUser and logOut.
		 Parse.initialize(getApplicationContext(), ParseConfig.appID, ParseConfig.clientID);
		 
		 Tracker t = ((FinancasApplication) getApplication()).getTracker();
	     t.setScreenName("PIN");
	     t.send(new HitBuilders.AppViewBuilder().build());
	     
		Intent it = getIntent();

		// Without an intent, isRegister stays false and confirmRegister null, which means unlock
		// mode.
		if (it != null) {
			isRegister = it.getBooleanExtra(IS_REGISTER, false);
			confirmRegister = it.getStringExtra(CONFIRM_PIN);
		}
		
		mPin = (EditText) findViewById(R.id.pin);
		mPin.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		
		TextView labelPIN = (TextView)findViewById(R.id.label_pin);
		labelPIN.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
		
		// The label depends on the step: no confirmRegister means choosing, otherwise confirming.
		// Only registration gets the Up arrow, handled in onOptionsItemSelected.
		if(isRegister) {
			if(confirmRegister == null) {
				labelPIN.setText(getString(R.string.choose_pin));
			}
			else {
				labelPIN.setText(getString(R.string.confirm_pin));
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		
		((ImageButton)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String pin = mPin.getText().toString();
				// Drops the last character; an empty field is left alone, so substring(0, -1) is
				// never reached.
				if(pin.length() != 0) mPin.setText(pin.substring(0, pin.length()-1));
			}
		});
		
		((ImageButton)findViewById(R.id.back)).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				mPin.setText(null);
				// Returning false leaves the event unconsumed, so the click listener also fires on
				// release, finds the field empty and does nothing.
				return false;
			}
		});
		
		((ImageButton)findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
					
			// Wrong-try counter kept in this listener, so it lives only as long as this activity
			// instance; a new PIN screen starts again at 0.
			private int fail = 0;

			@Override
			public void onClick(View view) {
				
				if(!isRegister) {
					if(Preferences.getPIN(getApplicationContext()).equals(mPin.getText().toString())) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
					else {
						// First wrong try moves fail from 0 to 1 with a toast, the second from 1
						// to 2 with a toast. On the third, fail is 2, so the Parse user is logged
						// out (if the logout preference is set and a user exists) and
						// LoginActivity opens as a first login.
						if(fail < 2) {
							mPin.setText("");
							Toast.makeText(getApplicationContext(), getString(R.string.msg_pin_fail), Toast.LENGTH_SHORT).show();
							fail++;
						} 
						else {
							if(Preferences.isLogoutOut(PINActivity.this) && ParseUser.getCurrentUser() != null) ParseUser.logOut();
							Intent it = new Intent(getApplicationContext(), LoginActivity.class);
							it.putExtra(LoginActivity.ARG_FIRST_LOGIN, true);
							startActivity(it);
							finish();
						}
					}
					
				}
				else {
					// First step: hands the typed PIN to a fresh confirm screen and closes this
					// one, so Back does not return to it.
					if(confirmRegister == null) {
						Intent it = new Intent(getApplicationContext(), PINActivity.class);
						it.putExtra(CONFIRM_PIN, mPin.getText().toString());
						it.putExtra(IS_REGISTER, true);
						startActivity(it);
						finish();
					}
					else if(confirmRegister != null && mPin.getText().toString().equals(confirmRegister)) {
						// Both the PIN value and the PIN-enabled flag are stored; on a mismatch
						// the screen stays open for another try.
						Preferences.setPin(PINActivity.this, confirmRegister);
						Preferences.setPin(PINActivity.this, true);
						Toast.makeText(getApplicationContext(), getString(R.string.msg_pin_registred), Toast.LENGTH_SHORT).show();
						finish();
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.msg_confirm_pin_fail), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
		});
		
		initNumber((Button) findViewById(R.id.number_one));
		initNumber((Button) findViewById(R.id.number_two));
		initNumber((Button) findViewById(R.id.number_tree));
		initNumber((Button) findViewById(R.id.number_four));
		initNumber((Button) findViewById(R.id.number_five));
		initNumber((Button) findViewById(R.id.number_six));
		initNumber((Button) findViewById(R.id.number_seven));
		initNumber((Button) findViewById(R.id.number_eight));
		initNumber((Button) findViewById(R.id.number_nine));
		initNumber((Button) findViewById(R.id.number_zero));
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	      // app icon in action bar clicked
	      this.finish();
	      return true;
	    default:
	      return super.onOptionsItemSelected(item);
	    }
	  }
	
	public void initNumber(Button view) {
		view.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Appends the pressed button's label text, so each digit button's text must be its
				// digit.
				mPin.setText(mPin.getText().toString() + ((Button) view).getText());
			}
		});
	}

}
