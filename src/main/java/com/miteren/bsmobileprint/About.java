/*
 * Shows the about screen with the action bar's Up arrow enabled, filling the version line from
 * CommConstant.BS_PRODUCT_VERSION.
 */
package com.miteren.bsmobileprint;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.miteren.bsmobileprint.constant.CommConstant;

/**
 * The app's name and version.
 */
public class About extends ActionBarActivity {

	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.btnAbout);

		TextView version = (TextView) findViewById(R.id.aboutVersion);
		// about_version is a format string, and the version constant fills its placeholder.
		version.setText(getString(R.string.about_version, CommConstant.BS_PRODUCT_VERSION));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow arrives as android.R.id.home, and finishing returns to whichever activity
		// started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
