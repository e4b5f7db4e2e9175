/*
 * Sets the Roboto faces in code on the text and the button, and the button's listener is the
 * screen's only behaviour.
 */
package com.belnovan.android.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belnovan.android.util.Fonts;

/**
 * Shown by PremiumActivity after a purchase: thanks the user, and its button closes the screen.
 */
public class CongratsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_congrats);

		((TextView) findViewById(R.id.label_congrats)).setTypeface(Fonts.getInstance().getRobotoLight(getAssets()));

		Button ok = (Button) findViewById(R.id.ok);
		ok.setTypeface(Fonts.getInstance().getRobotoRegular(getAssets()));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set before finishing, so a caller that started this screen for a
				// result gets RESULT_CANCELED.
				finish();
			}
		});
	}
}
