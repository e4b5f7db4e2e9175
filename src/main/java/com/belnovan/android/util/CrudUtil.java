/*
 * Template for create and edit screens: a support action bar activity with save and cancel
 * buttons, where subclasses fill in the abstract hooks. Calling setContentView runs the whole
 * setup in a fixed order: DAOs, views, opening the database, listeners, field population and
 * title. The row being edited comes from saved state or the launching intent. The database opened
 * during setup is closed in onDestroy.
 */
package com.belnovan.android.util;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.belnovan.android.FinancasApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import incomeincloud.android.activity.R;

public abstract class CrudUtil extends ActionBarActivity {

	protected static final int ACTION_MAIN = 99;

	protected Long mRowId;

	protected Button mButtonPositive;
	protected Button mButtonNegative;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set. That is why this comes
		// before setAttFromBundle and the subclass's setContentView.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
		setAttFromBundle(savedInstanceState);
		// The up arrow is handled in onOptionsItemSelected, which finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		
		Tracker t = ((FinancasApplication) getApplication()).getTracker();

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void setContentView(int layoutResID) {
		// The hooks run after the layout is inflated, so findViewById works. openSQLite comes
		// before initListeners and populateFields so that they can query the database.
		super.setContentView(layoutResID);
		initDaos();
		initViews();
		openSQLite();
		initListeners();
		populateFields();
		setActivityTitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	protected void setAttFromBundle(Bundle savedInstanceState) {
		// Saved state takes priority over the intent. With no extras mRowId is null, and with
		// extras that lack _id, Bundle.getLong yields 0.
		mRowId = (savedInstanceState == null) ? null
				: (Long) savedInstanceState.getSerializable("_id");
		if (mRowId == null) {
			Bundle extras = getIntent().getExtras();
			mRowId = (extras != null) ? extras.getLong("_id")
					: null;
		}
		// Runs after mRowId is resolved, so subclasses can rely on it.
		setAttFromBundleAdvanced(savedInstanceState);
	}

	private void initViews() {
		// The layout must contain button_positive and button_negative. Otherwise findViewById
		// returns null and the setText calls throw a NullPointerException.
		mButtonPositive = (Button) findViewById(R.id.button_positive);
		mButtonPositive.setText(getString(R.string.save));
		mButtonPositive.setTypeface(Fonts.getInstance().getRobotoRegular(
				getAssets()));
		mButtonNegative = (Button) findViewById(R.id.button_negative);
		mButtonNegative.setText(getString(R.string.cancel));
		mButtonNegative.setTypeface(Fonts.getInstance().getRobotoRegular(
				getAssets()));
		initViewsAdvanced();
	}

	public void initListeners() {
		mButtonPositive = (Button) findViewById(R.id.button_positive);
		mButtonPositive.setText(getString(R.string.save));
		mButtonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The spinner is shown before save(), and nothing in this class hides it again.
				setSupportProgressBarIndeterminateVisibility(true);
				save();
			}
		});
		mButtonNegative = (Button) findViewById(R.id.button_negative);
		mButtonNegative.setText(getString(R.string.cancel));
		mButtonNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancel();
			}
		});
		initListenersAdvanced();
	}

	protected void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the openSQLite call made from setContentView.
		closeSQLite();
	}

	protected abstract void initViewsAdvanced();

	protected abstract void setAttFromBundleAdvanced(Bundle savedState);

	protected abstract void save();

	protected abstract void initDaos();

	protected abstract void populateFields();

	protected abstract void setActivityTitle();

	protected abstract void closeSQLite();

	protected abstract void openSQLite();

	protected abstract void initListenersAdvanced();

}
