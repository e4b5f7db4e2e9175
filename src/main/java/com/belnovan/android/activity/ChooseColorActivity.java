/*
 * Lets the user pick a color and returns it to the caller. The starting color is read from the
 * intent extras or saved state under "color" before super.onCreate, and populateFields applies it
 * to the picker. save returns the picker's current color under the same key with RESULT_OK. The
 * database and DAO hooks are empty because nothing is stored here.
 */
package com.belnovan.android.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belnovan.android.R;
import com.belnovan.android.util.CrudUtil;
import com.larswerkman.holocolorpicker.ColorPicker;

public class ChooseColorActivity extends CrudUtil {

	/* Controles da view */
	private ColorPicker mPicker;
	
	private Bundle mBundle;
	private int mAtualColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* Inicia variaveis */
		mBundle = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
		
		if (mBundle != null) {
			// getInt returns 0 when the key is absent, so the picker then starts at 0.
			mAtualColor = mBundle.getInt("color");
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_color);
	}

	@Override
	protected void initViewsAdvanced() {
		mPicker = (ColorPicker) findViewById(R.id.picker);
		mPicker.setShowOldCenterColor(false);
		mPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// Keeps the latest color, but save reads the picker directly.
				mAtualColor = color;
			}
		});
	}

	@Override
	protected void populateFields() {
		mPicker.setColor(mAtualColor);
	}

	@Override
	protected void setActivityTitle() {
		getSupportActionBar().setTitle(getString(R.string.account_color));
	}

	@Override
	protected void initDaos() {
	}

	@Override
	protected void setAttFromBundleAdvanced(Bundle savedInstanceState) {
	}

	@Override
	protected void save() {
		Intent intent = new Intent();
		intent.putExtra("color", mPicker.getColor());
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	@Override
	protected void openSQLite() {
	}

	@Override
	protected void closeSQLite() {
	}

	@Override
	protected void initListenersAdvanced() {
		// Relabels the inherited positive button for selecting.
		mButtonPositive.setText(R.string.select);
	}
	
}
