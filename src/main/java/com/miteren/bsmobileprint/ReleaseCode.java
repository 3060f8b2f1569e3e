/*
 * Lists the saved release codes from ResourceService.historyCodes and copies a tapped code into
 * the text field. Print sends the field's code to the job handler on a worker thread and shows the
 * server's message in an alert on the main thread. Up and Back both open MainClient and finish.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Prints the job of a release code, typed or picked from the saved codes, at the scanned printer.
 */
public class ReleaseCode extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Rows for the SimpleAdapter. Each map holds ItemTitle, the code, and ItemDocname, the
	 * document name or an empty string, matching the adapter's from keys.
	 */
	private ArrayList<HashMap<String, String>> codes = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_code);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.releasecodeprint);

		// records "code;expire hours;time;document name" joined by '|'
		for (String record : ResourceService.getInstance().historyCodes.split("\\|")) {
			// Two '|' in a row produce an empty record, which is skipped here so it adds no blank
			// row.
			if (record.length() == 0)
				continue;
			String[] fields = record.split(";");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ItemTitle", fields[0]);
			// Records with fewer than four fields get an empty name; for example "1234;24;t" shows
			// only the code.
			map.put("ItemDocname", fields.length > 3 ? fields[3] : "");
			codes.add(map);
		}
		ListView list = (ListView) findViewById(R.id.releaseCodeList);
		list.setAdapter(new SimpleAdapter(this, codes, R.layout.history_code_listitem, new String[] {
				"ItemTitle", "ItemDocname" }, new int[] { R.id.ItemTitle, R.id.ItemDocname }));
		list.setOnItemClickListener(this);
		Button print = (Button) findViewById(R.id.releasePrint);
		print.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		((EditText) findViewById(R.id.txtReleaseCode)).setText(codes.get(position).get("ItemTitle"));
	}

	@Override
	public void onClick(View v) {
		// The code is read and trimmed on the main thread before the worker starts, and whatever
		// remains is sent as the code.
		final String code = ((EditText) findViewById(R.id.txtReleaseCode)).getText().toString().trim();
		new Thread() {
			public void run() {
				ResourceService rs = ResourceService.getInstance();
				final String result = HttpService.getInstance().releaseCode(rs.getCurrentPrinter(),
						rs.currentReader, code);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// As in ListSelection, "INFxxxx:<text>" shows the text after its
						// eight-character prefix. Other answers, including "" when the call fails,
						// show ERR0011.
						new AlertDialog.Builder(ReleaseCode.this).setTitle(R.string.dialogAlert)
								.setMessage(result.startsWith("INF") ? result.substring(8)
										: getString(R.string.ERR0011))
								.setCancelable(false).setPositiveButton(R.string.btnConfirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}
										}).show();
					}
				});
			}
		}.start();
	}

	/**
	 * Both Up and Back open MainClient explicitly instead of only finishing.
	 */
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
}
