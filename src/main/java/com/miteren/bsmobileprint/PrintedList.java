/*
 * Shows the print history kept in ResourceService.historyDocList as a list. Tapping an entry
 * reprints its stored file by opening ConfirmPrint. Entries are removed one at a time by long
 * press, or all at once from the menu. The history string from getStrPrintedList is written to the
 * MiterenMobilePrint preferences under DEFAULT_PRINTEDLIST when the screen opens, after a clear,
 * and when it is left by home or back.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.miteren.bsmobileprint.adapt.PrintedListAdapt;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.File;

/**
 * 列印紀錄
 * @ClassName : PrintedList
 */
public class PrintedList extends ActionBarActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ActionBar actionBar;
	/**
	 * The history list view; it is looked up again and given a new adapter each time the list is
	 * redrawn.
	 */
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printed_list);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); // 設置返回鍵顯示
		actionBar.setTitle(R.string.btnPrinted);

		// Builds the list first, then writes the current history to preferences at once.
		drawPrintedList();
		submit();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.printed_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			// finish() only schedules the close, so submit still runs and saves the history before
			// the screen goes away.
			submit();
			break;
		}
		case R.id.printed_delete: {
			// Clears every history entry, redraws the now empty list and saves the empty history.
			ResourceService.getInstance().historyDocList.clear();
			drawPrintedList();
			submit();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving by back also saves the history, including any entries removed by long press.
		submit();
	}

	/**
	 * 點列印紀錄底下的項目
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no current printer name and an empty printer list there is nothing to print on. The
		// activity's own intent is kept as currentJobIntent, and a non-cancelable alert is shown
		// whose confirm button closes this screen.
		if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)
				&& ResourceService.getInstance().printerDropdown.size() == 0) {
			ResourceService.getInstance().currentJobIntent = getIntent();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialogAlert))
					.setMessage(getString(R.string.INF0001))
					.setCancelable(false).setPositiveButton(R.string.btnConfirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									finish();
								}
							});
			builder.show();
		} else {
			// 取得選取項目的檔案
			File file = new File(ResourceService.getInstance().historyDocList
					.get(position).printedName);
			if (file.exists()) {
				// 轉到確認列印畫面
				Intent newIntent = new Intent();
				// chooseIntent is the same object as newIntent, so each putExtra and setData below
				// applies to that one Intent: file_name holds the absolute path, and the data is a
				// file Uri for that path.
				ResourceService.getInstance().chooseIntent = newIntent;
				String filePath = file.getAbsolutePath();
				newIntent.putExtra("file_name", filePath);
				ResourceService
						.getInstance().chooseIntent
						.putExtra("file_name", filePath);
				newIntent.setData(Uri.fromFile(new File(filePath)));
				ResourceService
						.getInstance().chooseIntent.setData(Uri.fromFile(new File(
						filePath)));
				newIntent.setClass(this, ConfirmPrint.class);
				startActivity(newIntent);
			} else {
				// 顯示查無此檔案訊息
				Toast toast = Toast.makeText(this, R.string.INF0022,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * A new PrintedListAdapt is created on each call. Rows cannot take focus, so a tap on a row
	 * reaches the click and long-click listeners set here.
	 */
	private void drawPrintedList() {
		mListView = (ListView) findViewById(R.id.PrintedListView);
		PrintedListAdapt mprintLstAdapt = new PrintedListAdapt(this);

		mListView.setAdapter(mprintLstAdapt);
		mprintLstAdapt.notifyDataSetChanged();
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	private void submit() {
		// commit() writes synchronously before returning.
		SharedPreferences storage = getSharedPreferences("MiterenMobilePrint",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();

		// Uses the same preferences file that PrinterOptions writes its settings to; the whole
		// history is stored as the single string from getStrPrintedList.
		editor.putString("DEFAULT_PRINTEDLIST",
				ResourceService.getInstance().getStrPrintedList());
		editor.commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Asks for confirmation before deleting the pressed entry. Returning true consumes the
		// long press, so onItemClick does not also fire.
		AlertDialog.Builder builder = new AlertDialog.Builder(PrintedList.this);
		builder.setTitle(getString(R.string.dialogAlert))
				.setMessage(getString(R.string.INF0024))
				.setPositiveButton(R.string.btnConfirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Trigger OnDelete
								ResourceService.getInstance().historyDocList
										.remove(position);
								mListView = (ListView) findViewById(R.id.PrintedListView);
								PrintedListAdapt mprintLstAdapt = new PrintedListAdapt(
										PrintedList.this);
								mListView.setAdapter(mprintLstAdapt);
								mprintLstAdapt.notifyDataSetChanged();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.btnCancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancel leaves the history unchanged and only reattaches a new
								// adapter.
								mListView = (ListView) findViewById(R.id.PrintedListView);
								PrintedListAdapt mprintLstAdapt = new PrintedListAdapt(
										PrintedList.this);
								mListView.setAdapter(mprintLstAdapt);
								dialog.dismiss();
							}
						}).show();
		return true;
	}
}
