/*
 * Shows the screen after a login and offers four actions: fetch the user's print job list, rescan,
 * log out, or go back to MainClient. Each action reads its state from the ResourceService
 * singleton. The fetch runs on a background thread. With payAbility it calls scanCard; otherwise
 * it first gets mfp_direct_print and passes it to scanCard_notMFP. A reply starting with an XML
 * prolog opens ListSelection. A reply starting with "INF", or any other reply, shows an alert.
 * Alerts are posted to the main looper because dialogs have to be built on the UI thread.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

public class LoginsuccessActivity extends ActionBarActivity implements
		View.OnClickListener {

	private ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginresult);
		
		initView();
	}

	private void initView() {

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(getResources().getString(R.string.welcome));

		TextView CurrentUser = (TextView) findViewById(R.id.CurrentUser);
		CurrentUser.setText(getResources().getString(R.string.User) + " "
				+ ResourceService.getInstance().userName);

		// Logout Button
		Button logout = (Button) findViewById(R.id.logout);
		logout.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so setClickable(false) has to come after it
		// to keep the logout button disabled.
		logout.setClickable(false);
		logout.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.unclickable));

		// Print Job List Button
		Button printJobList = (Button) findViewById(R.id.printJobList);
		printJobList.setOnClickListener(this);
		String mfp_direct_print = ResourceService.getInstance().mfp_direct_print;

		// The job list button stays enabled with payAbility, and also without it unless
		// mfp_direct_print is exactly "YES".
		if (ResourceService.getInstance().payAbility) {
			printJobList.setClickable(true);
		} else {
			if (mfp_direct_print.equals("YES")) {
				printJobList.setClickable(false);
				printJobList.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.unclickable));
			} else {
				printJobList.setClickable(true);
			}
		}

		Button rescan = (Button) findViewById(R.id.backtoscan);
		rescan.setOnClickListener(this);

		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// Home finishes this screen and starts MainClient again instead of only going back.
			this.finish();
			Intent intent = new Intent();
			intent.setClass(LoginsuccessActivity.this, MainClient.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
      {
         // Back behaves like the home button: this screen finishes and MainClient starts.
         if (keyCode==KeyEvent.KEYCODE_BACK )
         {
        	 this.finish();

				Intent intent = new Intent();
				intent.setClass(LoginsuccessActivity.this, MainClient.class);
				startActivity(intent);
         }
         else
         {
          return false;
         }
        // Both branches return false, so no key is reported as consumed and super.onKeyDown is
        // never called.
        return false;
	}

	/**
	 * Opens the scanner screen and closes this one.
	 */
	public void runBack() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Click Print Job List Button
		case R.id.printJobList:
			// The HTTP calls run on a worker thread, and any UI work from it is posted to the main
			// looper.
			new Thread() {
				@Override
				public void run() {
					String tmpResult;
					if (ResourceService.getInstance().payAbility) {
						tmpResult = HttpService.getInstance().scanCard(
								ResourceService.getInstance()
										.getCurrentPrinter(),
								ResourceService.getInstance().userName,
								ResourceService.getInstance().currentReader);
					} else {
						// Without payAbility the direct print setting is fetched first, using the
						// printer console address written as "ip:port".
						String mfp_direct_print = HttpService.getInstance()
								.getmfp_direct_print(
										ResourceService.getInstance().userName,
										ResourceService.getInstance()
												.getCurrentPrinter().consoleIp
												+ ":"
												+ ResourceService.getInstance()
														.getCurrentPrinter().consolePort,
										ResourceService.getInstance().currentReader);

						tmpResult = HttpService.getInstance().scanCard_notMFP(
								ResourceService.getInstance()
										.getCurrentPrinter(),
								ResourceService.getInstance().userName,
								ResourceService.getInstance().currentReader,
								mfp_direct_print);
					}
					final String result = tmpResult;

					// A reply starting with an XML declaration is taken as the job list.
					if (result.startsWith("<?xml version=")) {

						callSelection(result);

					} else if (result.startsWith("INF")) {
						// Code INF0008 is replaced by the INF0016 string resource instead of
						// showing the server text.
						if (result.startsWith("INF0008:")) {
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {

								@Override
								public void run() {
									new AlertDialog.Builder(
											LoginsuccessActivity.this)
											.setMessage(R.string.INF0016)
											.setCancelable(false)
											.setPositiveButton(

											R.string.btnConfirm,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {

															dialog.dismiss();

														}

													}).show();

								}

							});

						} else {
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {

								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											LoginsuccessActivity.this);

									// Drops the first eight characters, the code and its colon:
									// "INF0012:No jobs" shows "No jobs".
									builder.setMessage(
											result.substring(8))
											.setCancelable(false)
											.setPositiveButton(

											R.string.btnConfirm,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {

															dialog.dismiss();

														}

													}).show();

								}

							});

						}

					} else {
						// A reply that is neither XML nor INF shows the INF0029 message.
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {

							@Override
							public void run() {
								new AlertDialog.Builder(
										LoginsuccessActivity.this)
										.setMessage(R.string.INF0029)
										.setCancelable(false)
										.setPositiveButton(

										R.string.btnConfirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {

														dialog.dismiss();

													}

												}).show();

							}

						});

					}
				}
			}.start();
			break;

		// Rescan Button
		case R.id.backtoscan:
			runBack();
			break;

		// Logout Button
		case R.id.logout:

			// Logout is a network call, so it runs on its own thread; after it returns, this
			// screen finishes and MainClient starts from that thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The MFP context is derived from the current brand code by
					// CommonUtil.mfpContext.
					HttpService.getInstance().LogoutMFP(
							ResourceService.getInstance().currentmoduleIP,
							CommonUtil.mfpContext(ResourceService.getInstance().currentbrandcode),
							ResourceService.getInstance().currentReader,
							ResourceService.getInstance().userName);

					LoginsuccessActivity.this.finish();
					Intent intent = new Intent();
					intent.setClass(LoginsuccessActivity.this, MainClient.class);
					startActivity(intent);

				}
			}).start();
			break;

		// Exit Button
		case R.id.exit:
			this.finish();
			Intent intent = new Intent();
			intent.setClass(LoginsuccessActivity.this, MainClient.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Runs on the worker thread and hands the XML to assemblyJobList before ListSelection starts,
	 * so the parse finishes before the next screen opens.
	 */
	private void callSelection(String data) {

		ResourceService.getInstance().assemblyJobList(data);

		Intent intent = new Intent(LoginsuccessActivity.this,
				ListSelection.class);
		startActivity(intent);
		this.finish();

	}
}
