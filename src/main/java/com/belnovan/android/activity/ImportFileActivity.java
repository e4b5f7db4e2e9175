/*
 * Lets the user pick a backup file and import it. The pick button starts FileChooserActivity for a
 * result, and onActivityResult stores the returned path in fileChoosed and shows it. The import
 * button runs ok(), which parses the file with XStream into a BackupDomain and hands it to
 * AsyncImport. AsyncImport's callbacks either finish with RESULT_OK or restore the button and the
 * spinner. The import button stays disabled while an import runs, so it cannot start a second one;
 * cancel and goMain finish with result codes the caller reads.
 */
package com.belnovan.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovan.android.FinancasApplication;
import com.belnovan.android.domain.BackupDomain;
import com.belnovan.android.interfaces.ProgressCallBack;
import com.belnovan.android.service.AsyncImport;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.thoughtworks.xstream.XStream;

import java.io.File;

public class ImportFileActivity extends ActionBarActivity {

	/**
	 * Result code sent back by goMain; onActivityResult also accepts it as an incoming result
	 * code.
	 */
	static final int ACTIVITY_MAIN = 99;
	/**
	 * Result code set by cancel; its value 0 is the same as RESULT_CANCELED.
	 */
	static final int ACTIVITY_SEARCH = 0;
	
	private TextView mDirDestiny;
	protected Button mPickFile;
	private Button mOk;
	private Button mCancel;

	static final int ACTIVITY_FILE_CHOOSER = 1;
	/**
	 * Path of the selected backup; it stays null until the chooser returns RESULT_OK.
	 */
	protected String fileChoosed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView. The spinner starts hidden
		// and is shown only while an import runs.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_import_file);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setTitle(getString(R.string.menu_import));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// DIR
		mDirDestiny = (TextView) findViewById(R.id.dirDestiny);

		// PICK FILE BTN
		mPickFile = (Button) findViewById(R.id.pickFile);
		mPickFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ImportFileActivity.this,
						FileChooserActivity.class);
				startActivityForResult(intent, ACTIVITY_FILE_CHOOSER);
			}
		});

		// OK BTN
		mOk = (Button) findViewById(R.id.ok);
		mOk.setText(getString(R.string.importe));
		mOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ok();
			}
		});

		// Cancel Button
		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				cancel();
			}
		});

		
		 // Reports a screen view named Import to the analytics tracker each time the activity is
		 // created.
		 Tracker t = ((FinancasApplication) getApplication()).getTracker(); 
	    	t.setScreenName("Import");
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code first and only then on the request code. A result of
		// ACTIVITY_MAIN (99) from any request finishes this activity through goMain.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case ACTIVITY_FILE_CHOOSER:
				String input = data
						.getStringExtra(FileChooserActivity.FILE_CHOOSED);
				// Keeps the displayed path and the field in step; ok() reads only the field.
				mDirDestiny.setText(input);
				fileChoosed = input;
				break;

			}
			break;
		case RESULT_CANCELED:
			// A canceled child may send no intent at all, so data is checked before the optional
			// error extra is read.
			if (data != null) {
				final String errorMessage = data.getStringExtra("error");
				if (errorMessage != null)
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG)
							.show();
			}
			break;
		case ACTIVITY_MAIN:
			goMain();
		}
	}

	@SuppressLint("ShowToast")
	private void ok() {
		try {
			// Progress is shown and the button disabled before the parse, so each failure branch
			// below has to undo both.
			setSupportProgressBarIndeterminateVisibility(true);
			mOk.setEnabled(false);

			// Deserialization starts from XStream's default security and then admits only types
			// under the app's package wildcard. The alias maps the XML element BackupDomain to the
			// class.
			XStream serializer = new XStream();
			XStream.setupDefaultSecurity(serializer);
			serializer.allowTypesByWildcard(new String[] { "com.belnovan.android.**" });
			serializer.alias("BackupDomain", BackupDomain.class);
			serializer.processAnnotations(BackupDomain.class);
			// Runs on the UI thread. If no file was chosen, fileChoosed is null, new File throws
			// NullPointerException, and the catch block reports an import error.
			BackupDomain b = (BackupDomain) serializer.fromXML(new File(
					fileChoosed));
			
			
			// Callbacks from AsyncImport. Success finishes with RESULT_OK, while fail and canceled
			// keep the activity open and restore the spinner and the button so the user can retry.
			ProgressCallBack callBack = new ProgressCallBack() {
				
				@Override
				public void sucess() {
					CharSequence text = getString(R.string.import_success);
					Toast toast = Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_SHORT);
					toast.show();
					
					setResult(RESULT_OK);
					finish();
				}
				
				@Override
				public void fail() {
					setSupportProgressBarIndeterminateVisibility(false);
					mOk.setEnabled(true);
					
					Toast.makeText(getApplicationContext(),getString(R.string.error_import),Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void canceled() {
					setSupportProgressBarIndeterminateVisibility(false);
					mOk.setEnabled(true);
					Toast.makeText(getApplicationContext(),getString(R.string.import_canceled),Toast.LENGTH_LONG).show();
					
				}

			};
			AsyncImport asyncImport = new AsyncImport(this, b,
					callBack);
			

			// The import goes on asynchronously. Parse errors never reach the callbacks, because
			// they are thrown above and handled by the catch.
			asyncImport.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			setSupportProgressBarIndeterminateVisibility(false);
			mOk.setEnabled(true);
			Toast.makeText(getApplicationContext(),getString(R.string.error_import),Toast.LENGTH_LONG).show();
		}

	}

	private void goMain() {
		setResult(ACTIVITY_MAIN);
		finish();
	}

	/**
	 * Finishes with ACTIVITY_SEARCH, which equals RESULT_CANCELED.
	 */
	public void cancel() {
		setResult(ACTIVITY_SEARCH);
		finish();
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
