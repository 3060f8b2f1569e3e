package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miteren.bsmobileprint.adapt.PrinterListAdapt;
import com.miteren.bsmobileprint.adapt.PrinterListResultAdapt;
import com.miteren.bsmobileprint.constant.CommConstant;
import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Kept printers and the search for print servers: a UDP broadcast that the servers answer by
 * TCP to TcpReceive, then each known host's printer list. The choice is left in ResourceService
 * and saved in preferences; MainClient reads it back when this screen returns.
 */
public class PrinterSearch extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ActionBar actionBar;
	private PrinterListAdapt printerAdapt;
	private PrinterListResultAdapt resultAdapt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_search);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.printer_search_title);

		ListView printers = (ListView) findViewById(R.id.PrinterListView);
		printerAdapt = new PrinterListAdapt(this);
		printers.setAdapter(printerAdapt);
		printers.setOnItemClickListener(this);
		printers.setOnItemLongClickListener(this);

		ListView results = (ListView) findViewById(R.id.SearchResultListView);
		resultAdapt = new PrinterListResultAdapt(this);
		results.setAdapter(resultAdapt);
		results.setOnItemClickListener(this);

		findViewById(R.id.btnPrinterSearch).setOnClickListener(this);
	}

	// Search button: broadcast, collect the answering hosts, list their printers
	@Override
	public void onClick(final View btn) {
		btn.setEnabled(false);
		ResourceService.getInstance().searchResultList.clear();
		resultAdapt.notifyDataSetChanged();
		startService(new Intent(this, TcpReceive.class));
		final String address = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE)
				.getString("BROADCAST_ADDRESS", "255.255.255.255");

		new Thread() {
			public void run() {
				broadcast(address);
				final List<String> hosts = new ArrayList<String>(
						ResourceService.getInstance().hostnameList);
				final List<String> lists = new ArrayList<String>();
				for (String host : hosts) {
					lists.add(HttpService.getInstance().getPrinterList(host));
				}
				// the result list changes on the main thread, along with its adapter
				runOnUiThread(new Runnable() {
					public void run() {
						stopService(new Intent(PrinterSearch.this, TcpReceive.class));
						for (int i = 0; i < hosts.size(); i++) {
							ResourceService.getInstance().addPrinterByXML(hosts.get(i), lists.get(i));
						}
						resultAdapt.notifyDataSetChanged();
						btn.setEnabled(true);
					}
				});
			}
		}.start();
	}

	/**
	 * Sends the search message a few times over two seconds, the time given to the servers'
	 * answers to reach TcpReceive (which may start listening after the first one).
	 */
	private void broadcast(String address) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			byte[] message = CommConstant.BROCADECAST_MESSAGE.getBytes("UTF-8");
			DatagramPacket packet = new DatagramPacket(message, message.length,
					InetAddress.getByName(address), CommConstant.DEFAULT_PORT);
			for (int i = 0; i < 4; i++) {
				socket.send(packet);
				Thread.sleep(500);
			}
		} catch (Exception e) {
			Log.w("PrinterSearch", "search broadcast failed: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	// A found printer is added and made current; a kept one becomes current
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.SearchResultListView) {
			ResourceService.getInstance().selectResultItem(position);
			new Thread() {
				public void run() {
					ResourceService.getInstance().confirmResultItem();
					runOnUiThread(new Runnable() {
						public void run() {
							printersChanged();
						}
					});
				}
			}.start();
		} else {
			ResourceService.getInstance().selectPrinter(position);
			ResourceService.getInstance().currentPrinter = ResourceService
					.getInstance().printerList.get(position).printerName;
			printersChanged();
		}
	}

	// Long tap on a kept printer: remove it after a confirm
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final String name = ResourceService.getInstance().printerList.get(position).printerName;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialogAlert))
				.setMessage(getString(R.string.INF0024))
				.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ResourceService.getInstance().removePrinter(name);
						printersChanged();
					}
				})
				.setNegativeButton(R.string.btnCancel, null);
		builder.show();
		return true;
	}

	/**
	 * Redraws both lists and saves the kept printers and the current one as
	 * ResourceService.initialResource reads them.
	 */
	private void printersChanged() {
		printerAdapt.notifyDataSetChanged();
		resultAdapt.notifyDataSetChanged();
		ResourceService.getInstance().savePrinters(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		stopService(new Intent(this, TcpReceive.class));
		super.onDestroy();
	}
}
