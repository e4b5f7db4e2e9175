/*
 * Decides whether to show the login form or hand off to PINActivity; on the form it signs the user
 * in against Parse, with a local fallback. When a PIN is enabled and stored and no first-login
 * flag is set, it jumps to PINActivity and finishes. Otherwise it builds the form and prefills the
 * last mail. An authenticated Parse user, or a case with no remembered mail and no first-login
 * flag, skips straight to MainActivity. A successful online login stores the mail and an MD5
 * digest of the password in Preferences, and logInOffline compares against those when there is no
 * network or Parse reports an error.
 */
package com.belnovan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.dao.AccountDao;
import com.belnovan.android.util.Animator;
import com.belnovan.android.util.Fonts;
import com.belnovan.android.util.NetworkUtil;
import com.belnovan.android.util.ParseConfig;
import com.belnovan.android.util.Preferences;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 
 * Activity that controls the login. In this activity the user is
 * asked about info (mail and password), can create an account, or
 * proceed to the main activity.
 */
public class LoginActivity extends ActionBarActivity {

	/**
	 * Request code for SignupActivity.
	 */
	protected static final int ACTIVITY_SIGNUP = 1;
	/**
	 * Request code used only when launching IntroActivity.
	 */
	private static final int ACTIVITY_INTRO = 2;

	private EditText mMail;
	private EditText mPassword;
	private Button mLogin;
	private Button mAnony;

	/**
	 * True when the caller asked for first-login mode. In that mode the form stays visible even
	 * when no mail is remembered, instead of skipping to the main screen.
	 */
	private boolean mFirstLogin = false;
	public static final String ARG_FIRST_LOGIN = "ARG_FIRST_LOGIN";
	private Tracker tracker;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The screen view is sent before the PIN check, so it is recorded even when the user is
		// redirected to PINActivity.
		tracker = ((FinancasApplication) getApplication()).getTracker();
		tracker.setScreenName("Login");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		// Groups as (intent has the first-login extra) OR (PIN disabled) OR (no PIN stored), and
		// any of these shows the login form. Only an enabled, stored PIN with no first-login flag
		// goes to PINActivity.
		if(getIntent() != null && getIntent().getBooleanExtra(ARG_FIRST_LOGIN, false) || !Preferences.isPin(this) || Preferences.getPIN(this) == null) {
			// Both window features must be requested before setContentView.
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.activity_login);

			// PARSE.COM CONFIG
			Parse.initialize(getApplicationContext(), ParseConfig.appID,
					ParseConfig.clientID);

			// ACCOUNT
			AccountDao accountDao = new AccountDao(this);
			accountDao.open();
			accountDao.close();

			ActionBar actionBar = getSupportActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			setSupportProgressBarIndeterminateVisibility(false);

			Bundle mBundle;
			// On recreation the saved state is read instead of the intent extras. If neither is
			// present, mFirstLogin keeps its default of false.
			if (savedInstanceState == null) {
				mBundle = getIntent().getExtras();
			} else {
				mBundle = savedInstanceState;
			}
			if (mBundle != null)
				mFirstLogin = mBundle.getBoolean(ARG_FIRST_LOGIN);

			// Get SharedPreferences
			final String lastMail = Preferences.getLastMail(this);

			// SIGNUP
			Button signup = (Button) findViewById(R.id.signup);
			Typeface robotoCondensed = Fonts.getInstance().getRobotoCondensed(this.getAssets());
			signup.setTypeface(robotoCondensed);
			signup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(LoginActivity.this,SignupActivity.class);
					startActivityForResult(i, ACTIVITY_SIGNUP);
				}
			});

			// Version
			TextView v = (TextView) findViewById(R.id.version);
			v.setTypeface(robotoCondensed);

			// Button Forgot Password
			Button forgot = (Button) findViewById(R.id.forget);
			Typeface robotoRegular = Fonts.getInstance().getRobotoRegular(this.getAssets());
			forgot.setTypeface(robotoRegular);
			forgot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only a null Editable is rejected. An empty mail is still sent to the reset
					// request, and any error it returns is shown as a toast.
					if (mMail.getText() == null) {
						Toast.makeText(LoginActivity.this,
								getString(R.string.mail), Toast.LENGTH_SHORT)
								.show();
					} else {
						setSupportProgressBarIndeterminateVisibility(true);

						ParseUser.requestPasswordResetInBackground(mMail
								.getText().toString(),
								new RequestPasswordResetCallback() {

									@Override
									public void done(ParseException e) {
										setSupportProgressBarIndeterminateVisibility(false);
										// A successful reset shows nothing; only a ParseException
										// produces a toast.
										if (e != null) {
											Toast.makeText(LoginActivity.this,
													e.getMessage(),
													Toast.LENGTH_SHORT).show();
										}
									}
								});
					}

				}
			});

			// APP ICON
			ImageView mIcon = (ImageView) findViewById(R.id.icon);
			// Animator.fadeIn is used only from Honeycomb on; on older versions the view is simply
			// made visible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Animator.fadeIn(LoginActivity.this, mIcon);
			} else {
				mIcon.setVisibility(View.VISIBLE);
			}
			

			// LOGIN BTN
			mLogin = (Button) findViewById(R.id.login);
			mLogin.setTypeface(robotoRegular);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The fade targets the login button's grandparent container rather than the button
				// itself.
				Animator.fadeIn(LoginActivity.this, (View) mLogin.getParent().getParent());
			} else {
				((View) mLogin.getParent().getParent()).setVisibility(View.VISIBLE);
			}

			// ANONY BTN
			mAnony = (Button) findViewById(R.id.anony);
			mAnony.setTypeface(robotoRegular);
			// PASSWORD
			mPassword = (EditText) findViewById(R.id.password);
			mPassword.setTypeface(robotoCondensed);

			// MAIL
			mMail = (EditText) findViewById(R.id.mail);
			mMail.setTypeface(robotoCondensed);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Animator.fadeIn(LoginActivity.this, (View) mMail.getParent());
			} else {
				((View) mMail.getParent()).setVisibility(View.VISIBLE);
			}
			
			
			// Prefills the last mail that logged in successfully. When one exists the anonymous
			// button is hidden, so only a real login is offered.
			mMail.setText(lastMail);

			if (lastMail.length() > 0)
				mAnony.setVisibility(View.GONE);
			mLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setSupportProgressBarIndeterminateVisibility(true);

					// With no connection the credentials are checked locally right away, without
					// calling Parse.
					int status = NetworkUtil.getConnectivityStatus(LoginActivity.this);
					
					if (NetworkUtil.TYPE_NOT_CONNECTED == status) {
						logInOffline();
					} else {
						ParseUser.logInInBackground(mMail.getText().toString(), mPassword.getText()
								.toString(), new LogInCallback() {
							@Override
							public void done(ParseUser user, ParseException e) {
								// Any Parse failure, network errors included, shows Parse's
								// message and then falls back to the local check.
								if (e != null) {
									Log.e("PARSE_ERROR", e.getMessage());
									Toast.makeText(LoginActivity.this,e.getMessage(), Toast.LENGTH_SHORT).show();
									logInOffline();
								} else {
									// After a successful online login, the mail and the password
									// digest become the stored values that logInOffline compares
									// against.
									Preferences.setLastMail(LoginActivity.this,mMail.getText().toString());
									try {
										
										byte[] bytesOfMessage = mPassword.getText().toString().getBytes("UTF-8");
										MessageDigest md = MessageDigest.getInstance("MD5");
										// The raw digest bytes are turned into a String with the
										// platform default charset. logInOffline builds its string
										// the same way, so the same password yields equal strings.
										byte[] thedigest = md.digest(bytesOfMessage);										
										Preferences.setLastPass(LoginActivity.this,new String(thedigest));
										
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									} catch (NoSuchAlgorithmException e1) {
										e1.printStackTrace();
									}
									
									setSupportProgressBarIndeterminateVisibility(false);
									goToMain();
								}
							}
						});
					}
				}

				// Succeeds only when the typed mail equals the stored last mail and the digest of
				// the typed password equals the stored one. A mail that differs from the
				// remembered one fails before any hashing.
				protected void logInOffline(){
					if(mMail.getText().toString().equals(Preferences.getLastMail(LoginActivity.this))){
						
						try {
							byte[] bytesOfMessage = mPassword.getText().toString().getBytes("UTF-8");
							MessageDigest md = MessageDigest.getInstance("MD5");
							byte[] thedigest = md.digest(bytesOfMessage);
							
							if(new String(thedigest).equals(Preferences.getLastPass(LoginActivity.this))){
								goToMain();
								// Returning skips hiding the spinner because the activity is
								// finishing.
								return;
							}else{
								Toast.makeText(LoginActivity.this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
							}
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
					}else{
						Toast.makeText(LoginActivity.this,getString(R.string.error_login), Toast.LENGTH_SHORT).show();
					}
					// Reached on every failure path, including the caught exceptions, so the
					// spinner is stopped whenever login does not succeed.
					setSupportProgressBarIndeterminateVisibility(false);
					
				
				}
			});

			mAnony.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goToMain();
				}
			});
			
			
			// An already authenticated Parse session skips the form entirely.
			ParseUser user = ParseUser.getCurrentUser();
			if (user != null && user.isAuthenticated()) {
				goToMain();
			} else {
				// With no remembered mail and no first-login flag, the form is skipped. The fixed
				// option value sends this case straight to MainActivity.
				if (lastMail == null || lastMail.length() == 0) {
					if(!mFirstLogin){
						
						String option = "free";

						if (option.equals("free")) {
							goToMain();
						} else {
							Intent i = new Intent(this, IntroActivity.class);
							startActivityForResult(i, ACTIVITY_INTRO);
							finish();
						}
						

					}
				}
			}
		} else {
			// On the PIN path the PIN screen replaces this one on the back stack.
			startActivity(new Intent(this, PINActivity.class));
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Finishes after starting MainActivity, so Back does not return to the login form.
	 */
	private void goToMain() {
		Intent i = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == Activity.RESULT_CANCELED) finish();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	
	
}
