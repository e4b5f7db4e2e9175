/*
 * Creates a Parse account, or edits the one signed in, from a name, email and repeated password.
 * When a current user exists, the form is prefilled and the button becomes Save. When the
 * passwords match and the email is at least three characters, it does one of two things. An
 * unauthenticated user is signed up and then logged in with the same credentials; an authenticated
 * user is saved. The activity finishes with RESULT_OK only after the last network callback
 * succeeds; otherwise it shows the Parse error message in a toast.
 */
package com.belnovan.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.ParseConfig;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

public class SignupActivity extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView, so the indeterminate
		// spinner can be toggled later.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_signup);
        
        // Google analytics ================================================================
		Tracker t = ((FinancasApplication) getApplication()).getTracker();
		t.setScreenName("Signup");
		t.send(new HitBuilders.AppViewBuilder().build());
		// Google analytics ================================================================

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Parse must be initialized before ParseUser.getCurrentUser below is called.
		Parse.initialize(this.getApplicationContext(), ParseConfig.appID, ParseConfig.clientID);

		ParseAnalytics.trackAppOpened(getIntent());		
		
		final Button actionSign = (Button) findViewById(R.id.action_sign_up);
		actionSign.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		final EditText name = (EditText) findViewById(R.id.nome);
		name.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
		final EditText mail = (EditText) findViewById(R.id.email);
		mail.setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));
		final EditText password = (EditText) findViewById(R.id.senha);
		password.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		final EditText passwordConfirm = (EditText) findViewById(R.id.senha_confirm);
		passwordConfirm.setTypeface(Fonts.getInstance().getRobotoCondensed(getAssets()));
		
		// A non-null user switches the screen into edit mode; the listener reuses this same object
		// instead of creating a new user.
		final ParseUser currentUser = ParseUser.getCurrentUser();
		if(currentUser != null){
			
			actionSign.setText(getString(R.string.save));
			getSupportActionBar().setTitle(getString(R.string.menu_key));
			
			name.setText(currentUser.getString("name"));
			mail.setText(currentUser.getEmail());
		}
        
        actionSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requires the two password fields to match and the password to have at least one
				// character. Otherwise the mismatch message is shown.
				if (password.getText().toString().equals(passwordConfirm.getText().toString())
						  && password.getText() != null && password.getText().length() >= 1) {
					
					ParseUser user = currentUser;
					if(user == null){
						user = new ParseUser();
					}
					
                    user.setEmail(mail.getText().toString().toLowerCase());
                    // The username is always the lowercased email, so login below uses the email
                    // as the username.
                    user.setUsername(user.getEmail().toLowerCase());
                    user.put("name", name.getText().toString());
                    user.setPassword(password.getText().toString());
                    
                    // The length check on the username doubles as the email check, so an email
                    // shorter than three characters shows error_no_mail.
                    if(user.getUsername() != null && user.getUsername().length() >= 3){
                    	//show spin
                    	SignupActivity.this.setSupportProgressBarIndeterminateVisibility(true);
                    	
                    	if(! user.isAuthenticated()){
	                    	try {
								// Sign-up and the following login both run asynchronously, and
								// their callbacks are the only place the activity finishes.
								user.signUpInBackground(new SignUpCallback() {
									
									@Override
									public void done(ParseException e) {
										
										// The spinner is hidden as soon as sign-up answers, before
										// the login request starts.
										SignupActivity.this.setSupportProgressBarIndeterminateVisibility(false);
										if(e != null){
											Log.e("PARSE_ERROR", e.getMessage());
				                        	Toast.makeText(SignupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
										}else{ 
			                        		//sign in
			                        		ParseUser.logInInBackground(mail.getText().toString().toLowerCase(),
			                        				password.getText().toString(), new LogInCallback() {			                        			
													@Override
													public void done(ParseUser user, ParseException e) {
														if(e != null){
															Log.e("PARSE_ERROR", e.getMessage());
									                        Toast.makeText(SignupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
														}else{
															//login sucessfully
															SignupActivity.this.setResult(RESULT_OK);
															finish();
														}
													}
												});
			                        	}
									}
						
								});
							} catch (Exception e) {
								// A synchronous exception is reported only when it carries a
								// message.
								if(e.getMessage() != null){
									Toast.makeText(SignupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
                    	}else{
                    		// An authenticated user saves the changed name, email, username and
                    		// password in place, with no new login.
                    		user.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									
									SignupActivity.this.setSupportProgressBarIndeterminateVisibility(false);
									
									if(e != null){
										Log.e("PARSE_ERROR", e.getMessage());
			                        	Toast.makeText(SignupActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
									}else{
										SignupActivity.this.setResult(RESULT_OK);
										finish();
									}
									
								}
							});
                    	}
                    }else{
                    	// Also reached when the email is empty, because the username is copied
                    	// from it.
                    	Toast.makeText(SignupActivity.this, getString(R.string.error_no_mail), Toast.LENGTH_SHORT).show();
                    }
				}else{					
		        	// Reached for mismatched passwords or an empty password.
		        	Toast.makeText(SignupActivity.this, getString(R.string.msg_password_confirm), Toast.LENGTH_SHORT).show();		            
				}
			}
		});
        		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signup, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation closes the screen without setting a result.
			finish();
			break;		
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
}
