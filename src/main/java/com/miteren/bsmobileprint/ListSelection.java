/*
 * Lists the held jobs kept in the ResourceService singleton and lets the user tick them one by one
 * or all at once. Print has three outcomes. When payAbility is on and iszero() is false, it builds
 * the order and opens OrderList. Otherwise it sends the ticked jobs to the job handler on a worker
 * thread and shows the server's message. A successful print reloads the list from the server. Up
 * and Back both go to MainClient, and truly finishing calls cancelPrinting on the singleton.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;

/**
 * The user's held jobs at the scanned printer (ResourceService.jobList): tick jobs and print them
 * there, or pay for priced jobs in OrderList.
 */
public class ListSelection extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Renders rs.jobList, and every change to the selection or the list is followed by
	 * notifyDataSetChanged on it.
	 */
	private DataAdapt adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_selection);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.btnPrintJobList);

		// The localized labels are copied into the singleton before the adapter is created.
		ResourceService rs = ResourceService.getInstance();
		rs.colorSurfaceString = getString(R.string.colorSurface);
		rs.totalSurfaceString = getString(R.string.totalSurface);
		rs.duplexString = getString(R.string.duplexJob);
		rs.singleString = getString(R.string.singleJob);
		rs.yuan = getString(R.string.yuan);

		adapter = new DataAdapt(this);
		ListView list = (ListView) findViewById(R.id.jobList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		CheckBox selectAll = (CheckBox) findViewById(R.id.selectAll);
		selectAll.setOnClickListener(this);
		Button print = (Button) findViewById(R.id.print);
		print.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ResourceService rs = ResourceService.getInstance();
		// Toggles the tapped row by passing the opposite of the job's current isSelected.
		rs.clickJob(position, !rs.jobList.get(position).isSelected);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		final ResourceService rs = ResourceService.getInstance();
		switch (v.getId()) {
		case R.id.selectAll:
			rs.clickAllJob(((CheckBox) v).isChecked());
			adapter.notifyDataSetChanged();
			break;
		case R.id.print:
			// With nothing ticked it shows a message and stays on this screen, and no request is
			// sent.
			if (rs.getSelectionCount() == 0) {
				showAnswer(getString(R.string.noJobTicked), false);
			} else if (rs.payAbility && !rs.iszero()) {
				rs.assemblyOrderList();
				startActivity(new Intent(this, OrderList.class));
			} else {
				// The print data is read on the main thread before the worker starts, so ticks
				// made while the request runs do not change what is sent.
				final String data = rs.fetchPrintingData();
				new Thread() {
					public void run() {
						final String result = HttpService.getInstance().printJobs(rs.getCurrentPrinter(),
								rs.currentReader, rs.userName, data);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// Answers look like "INF0009:<message>", and substring(8) drops
								// the seven-character code and its colon. Any other answer shows
								// ERR0011. Only INF0009 counts as printed and triggers a reload.
								showAnswer(result.startsWith("INF") ? result.substring(8)
										: getString(R.string.ERR0011), result.startsWith("INF0009"));
							}
						});
					}
				}.start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a message; after printing, its confirm reloads the held jobs.
	 */
	private void showAnswer(String message, final boolean printed) {
		new AlertDialog.Builder(this).setTitle(R.string.dialogAlert).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (printed)
							reload();
					}
				}).show();
	}

	/**
	 * Lists the jobs still held for the user, or returns to MainClient when none is left.
	 */
	private void reload() {
		new Thread() {
			public void run() {
				final ResourceService rs = ResourceService.getInstance();
				final String result = HttpService.getInstance().scanCard(rs.getCurrentPrinter(), rs.userName,
						rs.currentReader);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Anything other than job-list XML means there is nothing to list, so the
						// screen goes to MainClient. That includes an "INFxxxx:" answer and ""
						// when the call fails.
						if (!result.startsWith("<?xml version=")) {
							backToMain();
							return;
						}
						// cancelPrinting runs before assemblyJobList rebuilds jobList, and only
						// then is the adapter told to redraw.
						rs.cancelPrinting();
						rs.assemblyJobList(result);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	private void backToMain() {
		startActivity(new Intent(this, MainClient.class));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			backToMain();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToMain();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false on a configuration change, so cancelPrinting runs only when the
		// screen is really leaving.
		if (isFinishing())
			ResourceService.getInstance().cancelPrinting();
		super.onDestroy();
	}
}
