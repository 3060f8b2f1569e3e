/*
 * An Android screen that confirms print settings for a file received by intent, then uploads it
 * and follows the print job to its result. onCreate takes the starting values from the shared
 * ResourceService singleton, finds the node address on a thread it waits for, and fills the copy
 * counter, spinners and collate box. Every control writes its value straight back to the
 * singleton. Print either uploads and then polls (executeJob, doUpload) when there has been no
 * preview, or only sends a print request for the already known job and polls (doPrint); both run
 * on worker threads that share the progress dialog and counter, and they post their dialogs to the
 * main looper. clearJob resets the singleton's job fields to the saved defaults and empties the
 * cache folder after a job ends or the user leaves.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miteren.bsmobileprint.obj.Job;
import com.miteren.bsmobileprint.obj.Printer;
import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * One activity listens for clicks, spinner selections and the collate checkbox; each callback
 * switches on the id of the view that fired it.
 */
public class ConfirmPrint extends ActionBarActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	protected Logger logger = Logger.getLogger(getClass());
	private ActionBar actionBar;
	private Handler messageHandler;
	/**
	 * Row that opens the page-range dialog when tapped, handled in the printrange case of onClick.
	 */
	private LinearLayout printrange;
	public boolean uploadresult;

	// 获取设备缺省设置，初始化全局资源
	public void initialResource() {
		// The display is measured only while the singleton reports it is not initialised, so later
		// screens reuse the stored size.
		if (!ResourceService.getInstance().isInitialed) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int widthPixels = dm.widthPixels;
			int heightPixels = dm.heightPixels;
			float density = dm.density;
			// widthPixels is multiplied by density before it is stored: for example, 720 pixels at
			// density 2.0 passes 1440 as the width.
			int screenWidth = (int) (widthPixels * density);
			int screenHeight = (int) (heightPixels * density);
			ResourceService.getInstance().initialResource(this, screenWidth,
					screenHeight);
		}
	}

	/**
	 * Resets each per-job field on the shared ResourceService to the defaults saved in preferences
	 * and deletes the cache folder, so the next file starts from the defaults. It runs on back, on
	 * up, and after a job ends.
	 */
	private void clearJob() {
		// 初始化当前全局资源
		SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
		// A missing key gives "1". parseInt throws NumberFormatException if the stored copy count
		// is not a number.
		ResourceService.getInstance().currentCopy = Integer.parseInt(storage.getString("DEFAULT_COPY", "1"));
		ResourceService.getInstance().currentColor = storage.getString("DEFAULT_COLOR", "");
		ResourceService.getInstance().currentPaperSize = storage.getString("DEFAULT_PAPERSIZE", "");
		ResourceService.getInstance().currentCollate = storage.getString("DEFAULT_COLLATE", "");
		ResourceService.getInstance().currentDuplex = storage.getString("DEFAULT_DUPLEX", "");

		// With the job and intent references dropped, a later Print without a preview has to
		// upload again.
		ResourceService.getInstance().currentJob = null;
		ResourceService.getInstance().currentJobIntent = null;
		ResourceService.getInstance().currentPage = 1;
		ResourceService.getInstance().totalPage = 1;
		ResourceService.getInstance().chooseIntent = null;
		// 清空页码范围
		ResourceService.getInstance().range = "";
		// previewtime 0 means "not previewed". onClick uses it to choose upload-then-print over
		// print-only, and the range dialog uses it to choose between saving locally and asking the
		// server.
		ResourceService.getInstance().previewtime = 0;
		ResourceService.getInstance().preview_print_code = "0";

		// 初始化绝对路径
		ResourceService.getInstance().absolutepath = null;

		// 清空cache文件夹
		if (ResourceService.getInstance().cache.exists()) {
			// Only the folder's direct files are deleted before the folder itself. File.delete
			// does not remove a non-empty directory, so a subfolder would leave the folder in
			// place.
			File files[] = ResourceService.getInstance().cache.listFiles();
			for (File f : files) {
				f.delete();
			}
			ResourceService.getInstance().cache.delete();
		}
	}

	/**
	 * Wires the buttons and stores the launching intent. It then either sends the user back to
	 * MainClient when no printer is chosen or available, or fills in the printer, node address and
	 * options.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_print);

		// 标题栏
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.confirm_print);

		// 页面范围补填框
		printrange = (LinearLayout) findViewById(R.id.printrange);
		printrange.setOnClickListener(this);

		// 加张按钮
		ImageView ivplus = (ImageView) findViewById(R.id.plus2);
		ivplus.setOnClickListener(this);

		// 减张按钮
		ImageView ivminus = (ImageView) findViewById(R.id.minus2);
		ivminus.setOnClickListener(this);

		// 直接打印按钮
		Button btnprint = (Button) findViewById(R.id.directprint);
		btnprint.setOnClickListener(this);

		// 打印预览按钮
		Button btnpreview = (Button) findViewById(R.id.btnpreview);
		btnpreview.setOnClickListener(this);

		// 初始化全局资源
		initialResource();

		// 获取待打印的文件资源
		Intent intent = getIntent();

		// 保存选择的文件路径
		ResourceService.getInstance().chooseIntent = intent;

		ResourceService.getInstance().chooseIntent.setData(intent.getData());

		// 判断打印机等必选项是否选择，没有的话提示并退回主页面
		if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)
				&& ResourceService.getInstance().printerDropdown.size() == 0) {
			// The intent is stored on the singleton before the alert that sends the user back to
			// MainClient.
			ResourceService.getInstance().currentJobIntent = getIntent();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialogAlert))
					.setMessage(getString(R.string.INF0001))
					.setCancelable(false)
					.setPositiveButton(R.string.btnConfirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setClass(ConfirmPrint.this,
											MainClient.class);
									// CLEAR_TOP brings an existing MainClient back to the top and
									// finishes the activities above it, this one included.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									clearJob();
								}
							});
			builder.show();
		} else {
			// 如果打印机没选，则将列表中第一个设为打印机
			if (CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)) {
				// The dropdown cannot be empty here: a blank printer with an empty list is caught
				// by the first branch. Its first entry becomes current, and the spinner is rebuilt
				// to show it.
				ResourceService.getInstance().currentPrinter = ResourceService.getInstance().printerDropdown.get(0);
				setCurrentPrinter();
			}
			// 获取NodeIP
			setNodeIP();

			// 更新各type栏信息
			drawData();
			// Rebuilds the printer spinner and selects the current printer's position. The
			// listener it attaches compares the selection with currentPrinter, so an unchanged
			// printer does not repeat the node lookup.
			setCurrentPrinter();
		}
	}

	/**
	 * Finds the current printer's node and keeps it as currentNodeIP.
	 */
	private void setNodeIP() {
		Thread setNodeIP = new Thread() {
			public void run() {
				Printer currentPrinter = ResourceService.getInstance().getCurrentPrinter();
				if (currentPrinter.setHostName()) {
					ResourceService.getInstance().currentNodeIP = currentPrinter.hostName;
				} else {
					ResourceService.getInstance().currentNodeIP = (currentPrinter.consoleIp + ":" + currentPrinter.consolePort);
				}
			}
		};
		setNodeIP.start();

		try {
			// Joining right after start means the caller goes on only once currentNodeIP is set:
			// it waits for the thread to finish.
			setNodeIP.join();
		} catch (InterruptedException e) {
			// If the wait is interrupted it ends early, and currentNodeIP may still hold the
			// previous printer's value.
			e.printStackTrace();
		}
	}

	// 更新资源信息
	private void drawData() {
		// 各选项文本框
		TextView copy = (TextView) findViewById(R.id.txtCopies2);
		copy.setText(String.valueOf(ResourceService.getInstance().currentCopy));

		Spinner dropdownCol = (Spinner) findViewById(R.id.dropdownColor2);
		// Each spinner takes its entries from a string-array resource and its starting position
		// from a ResourceService lookup of the stored value.
		ArrayAdapter<CharSequence> adapterCol = ArrayAdapter
				.createFromResource(this, R.array.colorEntries,
						R.layout.custom_simple_spinner);
		adapterCol
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownCol.setAdapter(adapterCol);
		// The listener is set before setSelection, so the selection can report back through
		// onItemSelected and write the same text into the singleton.
		dropdownCol.setOnItemSelectedListener(this);
		dropdownCol.setSelection(ResourceService.getInstance()
				.getCurrentColorPosition(this));

		Spinner dropdownDup = (Spinner) findViewById(R.id.dropdownDuplex2);
		ArrayAdapter<CharSequence> adapterDup = ArrayAdapter
				.createFromResource(this, R.array.duplexEntries,
						R.layout.custom_simple_spinner);
		adapterDup
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownDup.setAdapter(adapterDup);
		dropdownDup.setOnItemSelectedListener(this);
		dropdownDup.setSelection(ResourceService.getInstance()
				.getCurrentDuplexPosition(this));

		Spinner dropdownPaperSize = (Spinner) findViewById(R.id.dropdownPaperSize2);
		ArrayAdapter<CharSequence> adapterPS = ArrayAdapter
				.createFromResource(this, R.array.paperSizeEntries,
						R.layout.custom_simple_spinner);
		adapterPS
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownPaperSize.setAdapter(adapterPS);
		dropdownPaperSize.setOnItemSelectedListener(this);
		dropdownPaperSize.setSelection(ResourceService.getInstance()
				.getCurrentPaperSizePosition(this));

		CompoundButton chkCollate = (CompoundButton) findViewById(R.id.chkCollate2);
		chkCollate.setOnCheckedChangeListener(this);
		// Collate is stored as the text "1" or "0", and only "1" ticks the box.
		// compareToIgnoreCase throws NullPointerException when currentCollate is null.
		if (ResourceService.getInstance().currentCollate
				.compareToIgnoreCase("1") == 0) {
			chkCollate.setChecked(true);
		} else {
			chkCollate.setChecked(false);
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first, and then the shared job state is reset.
		super.onBackPressed();
		clearJob();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 返回同样初始化
			finish();
			clearJob();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the collate box is handled. Its state becomes the "1"/"0" text that drawData reads
	 * back.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.chkCollate2:
			ResourceService.getInstance().currentCollate = isChecked ? "1": "0";
			break;
		}
	}

	/**
	 * Writes the selected text into the matching ResourceService field, so settings take effect as
	 * soon as they change, not when Print is pressed.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The spinner is looked up again by id; parent is the same view.
		Spinner dropdown = (Spinner) findViewById(parent.getId());
		switch (parent.getId()) {
		case R.id.commonDropdownPrinters2:
			// The printer is replaced, and the blocking node lookup repeated, only when the text
			// differs, so re-selecting the current printer costs nothing.
			if (!dropdown.getSelectedItem().toString().equals(ResourceService.getInstance().currentPrinter)) {
				ResourceService.getInstance().currentPrinter = dropdown.getSelectedItem().toString();
				// The chosen printer's node is found as onCreate finds the first one's.
				setNodeIP();
			}
			break;
		case R.id.dropdownColor2:
			ResourceService.getInstance().currentColor = dropdown.getSelectedItem().toString();
			break;
		case R.id.dropdownPaperSize2:
			ResourceService.getInstance().currentPaperSize = dropdown.getSelectedItem().toString();
			break;
		case R.id.dropdownDuplex2:
			ResourceService.getInstance().currentDuplex = dropdown.getSelectedItem().toString();
			break;
		}
	}

	/**
	 * Sets the field for the spinner that lost its selection to null. The printer spinner has no
	 * case, so currentPrinter is kept.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		Spinner dropdown = (Spinner) findViewById(parent.getId());
		dropdown.setSelection(-1);
		switch (parent.getId()) {
		case R.id.dropdownColor2:
			ResourceService.getInstance().currentColor = null;
			break;
		case R.id.dropdownPaperSize2:
			ResourceService.getInstance().currentPaperSize = null;
			break;
		case R.id.dropdownDuplex2:
			ResourceService.getInstance().currentDuplex = null;
			break;
		}
	}

	public void onClick(View btn) {
		switch (btn.getId()) {
		case R.id.btnpreview:
			// Each preview adds one to previewtime. Any value of 1 or more makes Print skip the
			// upload and work with currentJob.
			ResourceService.getInstance().previewtime = ResourceService
					.getInstance().previewtime + 1;
			submitResource();

			Intent previewintent = new Intent();
			previewintent.setClass(this, Preview.class);
			// Request code 0: on return, onActivityResult redraws the settings and enables Print
			// again.
			startActivityForResult(previewintent, 0);
			break;
		case R.id.directprint:
			// 首先不能去操作(直到获取打印码)
			btn.setEnabled(false);
			// 进度条
			pBar = new ProgressDialog(this);
			pBar.setMessage(getString(R.string.INF0009));
			pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pBar.setMax(100);
			pBar.show();
			// The back key cannot close the progress dialog; only the workers' cancel calls close
			// it.
			pBar.setCancelable(false);
			// 保存打印相关资源修改
			submitResource();
			// 先判断是否点了预览。0是没点，直接打印
			if (ResourceService.getInstance().previewtime == 0) {
				// With no preview, the upload and polling run on worker threads inside executeJob,
				// so the click returns at once.
				executeJob();
			} else if (ResourceService.getInstance().previewtime >= 1) {
				// 判断currentJob是否封存，已封存的话提示重新传
				if (ResourceService.getInstance().currentJob == null) {
					// After a preview, a null currentJob means there is no uploaded job to print.
					// The user is sent to MainClient with request code 3, which makes
					// onActivityResult finish this screen when the result returns.
					pBar.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.dialogAlert))
							.setMessage(getString(R.string.INF0016))
							.setCancelable(false)
							.setPositiveButton(R.string.btnConfirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											Intent intent = new Intent();
											intent.setClass(
													ConfirmPrint.this,
													MainClient.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivityForResult(intent, 3);
											clearJob();
										}
									});
					builder.show();
				}
				// 判断打印机选了没
				else if (CommonUtil
						.isBlank(ResourceService.getInstance().currentPrinter)) {
					// With no printer, the user is sent to PrinterOptions. Returning with code 0
					// redraws the spinners and enables Print again.
					pBar.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.dialogAlert))
							.setMessage(getString(R.string.INF0001))
							.setCancelable(false)
							.setPositiveButton(R.string.btnConfirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent selectIntent = new Intent();
											selectIntent
													.setClass(ConfirmPrint.this,
															PrinterOptions.class);
											startActivityForResult(
													selectIntent, 0);
											dialog.dismiss();
										}
									});
					builder.show();
				}
				// 直接打印
				else {
					// The print request waits on this thread, not on the UI thread.
					new Thread() {
						public void run() {
							doPrint();
						}
					}.start();
					// 清空cache文件夹
					if (ResourceService.getInstance().cache.exists()) {
						File files[] = ResourceService.getInstance().cache
								.listFiles();
						for (File f : files) {
							f.delete();
						}
						ResourceService.getInstance().cache.delete();
					}
				}
			}
			break;
		// Copies never go below 1: at 1 the same number is written back.
		case R.id.minus2:
			TextView copyNumMi = (TextView) findViewById(R.id.txtCopies2);
			int numberMi = Integer.parseInt(copyNumMi.getText().toString());
			if (numberMi > 1) {
				numberMi--;
			}
			copyNumMi.setText(String.valueOf(numberMi));
			break;
		// There is no upper bound. The number reaches currentCopy only through submitResource,
		// which runs on preview, on print or on return to this screen.
		case R.id.plus2:
			TextView copyNumPl = (TextView) findViewById(R.id.txtCopies2);
			int numberPl = Integer.parseInt(copyNumPl.getText().toString());
			copyNumPl.setText(String.valueOf(numberPl + 1));
			break;
		case R.id.printrange:
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.dialog_printrange,
					(ViewGroup) findViewById(R.id.dialog_printrange));
			final EditText et = (EditText) layout.findViewById(R.id.txtrange2);
			TextView tt = (TextView) findViewById(R.id.tvrange);
			// The dialog opens with the range currently shown, or with the hint text when none is
			// set.
			et.setText(tt.getText());
			AlertDialog.Builder rangeDialog = new AlertDialog.Builder(this);
			rangeDialog.setTitle(getString(R.string.range))
					.setView(layout)
					.setPositiveButton(getString(R.string.btnConfirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									final EditText txtrange = (EditText) layout
											.findViewById(R.id.txtrange2);
									final String range = txtrange.getText()
											.toString();

									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											txtrange.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
									dialog.dismiss();

									// 如果还没预览，直接存
									if (ResourceService.getInstance().previewtime == 0) {
										TextView tvrange = (TextView) findViewById(R.id.tvrange);
										if (range.compareTo("") == 0) {
											tvrange.setText(R.string.HINT008);
											ResourceService.getInstance().range = "";
										} else {
											tvrange.setText(range);
											ResourceService.getInstance().range = range;
										}
									} else {// 如果已预览，先传给服务器，成功后更新页面。
										// 清空cache文件夹
										if (ResourceService.getInstance().cache
												.exists()) {
											File files[] = ResourceService
													.getInstance().cache
													.listFiles();
											for (File f : files) {
												f.delete();
											}
											ResourceService.getInstance().cache
													.delete();
										}
										try {
											// The array carries the response, or the upload's error,
											// out of the anonymous Runnable, since captured locals
											// must be final.
											final String[] result = { "", "" };
											// The upload runs on its own thread, so the dialog's
											// click handler returns at once.
											Thread upRangeThread = new Thread(
													new Runnable() {
														public void run() {
															try {
																result[0] = HttpService
																		.getInstance()
																		.uploadPrintrange(
																				ConfirmPrint.this,
																				ResourceService
																						.getInstance()
																						.getCurrentPrinter(),
																				ResourceService
																						.getInstance().currentJob,
																				range,
																				ResourceService
																						.getInstance().currentNodeIP);
															} catch (IOException e) {
																// On IOException, result[0] stays empty and
																// result[1] holds the message, which the last branch
																// shows when neither code matches.
																result[1] = getString(R.string.INF0015) + e.getMessage();
															}
															// The answer is handled on the UI thread, which the upload does not hold up.
															runOnUiThread(new Runnable() {
																public void run() {
																	if (CommonUtil.getResultTag(
																			result[0], "result")
																			.equals("0000")) {
																		ResourceService.getInstance().currentPage = 1;
																		TextView tvrange = (TextView) findViewById(R.id.tvrange);
																		if (range.compareTo("") == 0) {
																			tvrange.setText(R.string.HINT008);
																			ResourceService
																					.getInstance().range = "";
																		} else {
																			tvrange.setText(range);
																			ResourceService
																					.getInstance().range = range;
																		}
																	} else if (CommonUtil
																			.getResultTag(result[0],
																					"result").equals(
																					"0013")) {
																		new AlertDialog.Builder(
																				ConfirmPrint.this)
																				.setTitle(
																						getString(R.string.dialogInfo))
																				.setMessage(
																						R.string.ERR0013)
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
																	} else if (!CommonUtil.isBlank(result[1])) {
																		new AlertDialog.Builder(ConfirmPrint.this).setTitle(getString(R.string.dialogAlert))
																				.setMessage(result[1]).setPositiveButton(R.string.btnConfirm, null).show();
																	}
																}
															});
														}
													});
											upRangeThread.start();
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}
							})
					.setNegativeButton(getString(R.string.btnCancel),
							new DialogInterface.OnClickListener() {
								// Cancel only hides the keyboard, and the range stays as it was.
								public void onClick(DialogInterface dialog,
										int which) {
									final EditText txtrange = (EditText) layout
											.findViewById(R.id.txtrange2);
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											txtrange.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
									dialog.dismiss();
								}
							}).show();
			break;
		}
	}

	// 保存当前资源配置信息
	private void submitResource() {
		TextView view = (TextView) findViewById(R.id.txtCopies2);
		int copy = 1;
		try {
			copy = Integer.parseInt(view.getText().toString());
		} catch (NumberFormatException nfe) {
		}
		ResourceService.getInstance().currentCopy = copy;
	}

	// 执行打印任务
	private void executeJob() {
		// 初始化资源信息
		ResourceService.getInstance().currentJob = null;
		ResourceService.getInstance().currentJobIntent = null;
		ResourceService.getInstance().currentPage = 1;
		ResourceService.getInstance().totalPage = 1;

		new Thread() {
			public void run() {
				// doUpload runs synchronously on this worker. A false result only closes the
				// progress here; any message comes from doUpload itself.
				if (doUpload() == true) {
					// 时间进度条
					new Thread(new Runnable() {
						public void run() {
							while (progress <= 99) {
								pBar.setProgress(progress);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								progress++;
							}
						}
					}).start();

					int retryTime = 0;
					String showMsg = "";
					try {
						// The timeout is the integer in the first two characters of
						// currentTimeOut, and each pass adds 3 to retryTime after a 5-second
						// sleep. For example, "30" gives passes at retryTime 0, 3, …, 30, which is
						// 11 polls and about 55 seconds. If currentTimeOut is shorter than two
						// characters or does not start with two digits, the outer catch skips the
						// result dialog, closes the progress and clearJob runs.
						while (Integer.parseInt(ResourceService.getInstance().currentTimeOut.substring(0, 2)) >= retryTime) {
							try {
								Thread.sleep(5000);
								retryTime += 3;
								String result = HttpService.getInstance().getPrintNotify(ConfirmPrint.this,
										ResourceService.getInstance().getCurrentPrinter(),
										ResourceService.getInstance().currentJob,
										ResourceService.getInstance().currentNodeIP);
								System.out.print(result);
								// Code 0000 means the job is done. The server comment becomes the
								// message; for users without "YES" auth, the release code is
								// stored in the history and its text is shown instead.
								if (CommonUtil.getResultTag(result, "result").equals("0000")) {
									showMsg = CommonUtil.getResultTag(result, "comment");
									if (!ResourceService.getInstance().userAuth.equals("YES")) {
										ResourceService.getInstance().addHistoryCode(
												ResourceService.getInstance().currentJob.releaseCode,
												ResourceService.getInstance().currentJob.expireTime,
												ResourceService.getInstance().absolutepath
														.substring(ResourceService.getInstance().absolutepath.lastIndexOf("/") + 1));
										SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
										SharedPreferences.Editor editor = storage.edit();
										editor.putString("DEFAULT_HISTORYCODE", ResourceService.getInstance().historyCodes);
										// commit writes synchronously, here on the worker thread.
										editor.commit();

										showMsg = String.format(getString(R.string.USE_RELEASE_CODE));
										showMsg += String.format(getString(R.string.info_release_code_),
												ResourceService.getInstance().currentJob.releaseCode);
										showMsg += String.format(getString(R.string.info_expire_time_),
												ResourceService.getInstance().currentJob.expireTime);
									}
									// The finished file's path is added to the printed list, and
									// the whole list is saved again under DEFAULT_PRINTEDLIST.
									ResourceService.getInstance().addPrintedtoList(
											ResourceService.getInstance().absolutepath);
									SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
									SharedPreferences.Editor editor = storage.edit();
									editor.putString("DEFAULT_PRINTEDLIST", ResourceService.getInstance()
											.getStrPrintedList());
									editor.commit();
									break;
								} else if (CommonUtil.getResultTag(result, "result")
										.equals("0012")) {
									showMsg = CommonUtil.getResultTag(result, "comment");
									break;
								}
							} catch (Exception e) {
								// A failed request is only logged and the loop goes on. retryTime
								// has already been raised, so the failure still counts toward the
								// timeout.
								e.printStackTrace();
							}
						}
						progress = 100;
						pBar.setProgress(progress);
						pBar.cancel();
						// If showMsg is still the initial literal, no final code arrived before
						// the timeout, so the timeout text is shown.
						if (showMsg == "") {
							showMsg = getString(R.string.info_timeout);
						}
						final AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmPrint.this);
						builder.setTitle(getString(R.string.dialogInfo))
								.setMessage(showMsg)
								.setCancelable(false)
								.setPositiveButton(R.string.btnConfirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
												Intent intent = new Intent();
												intent.setClass(ConfirmPrint.this, MainClient.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												// Request code 3 finishes this screen when
												// MainClient's result comes back.
												startActivityForResult(intent, 3);
												clearJob();
											}
										});
						// The dialog is built on the worker but shown on the main thread by
						// posting to its looper.
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							public void run() {
								builder.show();
							}
						});
					} catch (Exception e) {
						pBar.cancel();
					}
					// clearJob runs at once on this worker, before the user confirms the dialog,
					// and runs again when they confirm.
					clearJob();
				} else {
					pBar.cancel();
				}
			}
		}.start();
	}

	/**
	 * Shared percentage from 0 to 100 that the animator threads advance and read. It is set back
	 * to 0 only on doPrint's success path.
	 */
	private int progress = 0;
	/**
	 * Created on each Print click and closed by whichever worker path finishes.
	 */
	public ProgressDialog pBar;

	/**
	 * Runs on the executeJob worker. It resolves the file's Uri from the intent, checks the
	 * server, uploads the file and stores the returned job in currentJob. It returns true only
	 * after an upload whose result message is blank.
	 */
	private boolean doUpload() {
		boolean uploadResult = false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// 进度条
		pBar.setProgress(progress);

		// Animates progress up to 80 in 50 ms steps; from 0 that is 80 steps, about 4 seconds.
		new Thread(new Runnable() {
			public void run() {
				while (progress <= 79) {
					pBar.setProgress(progress);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					progress++;
				}
			}
		}).start();

		try {
			Uri uri = null;
			// 根据上传方式获取uri
			if (Intent.ACTION_SEND.equals(action)) {
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					uri = extras.getParcelable(Intent.EXTRA_STREAM);
				} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
					return false;
				}
			} else {
				uri = intent.getData();
			}
			InputStream input = getContentResolver().openInputStream(uri);
			if (input != null) {
				Printer printer = ResourceService.getInstance()
						.getCurrentPrinter();
				if (printer != null) {
					Job job = new Job(input, uri.getPath());
					try {
						String path = uri.getPath();
						if (path.contains("/external/images")) {
							String myImageUrl = "content://media" + path;
							Uri myImageUri = Uri.parse(myImageUrl);

							String[] proj = { MediaStore.Images.Media.DATA };
							@SuppressWarnings("deprecation")
							Cursor actualimagecursor = managedQuery(
									myImageUri, proj, null, null, null);
							int actual_image_column_index = actualimagecursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							actualimagecursor.moveToFirst();

							ResourceService.getInstance().absolutepath = actualimagecursor
									.getString(actual_image_column_index);
						} else {
							ResourceService.getInstance().absolutepath = path;
						}
						// 取文件名
						path = ResourceService.getInstance().absolutepath
								.substring(ResourceService.getInstance().absolutepath
										.lastIndexOf("/") + 1);

						// The server gets only the name after the last '/'; for example,
						// /storage/DCIM/a.jpg gives a.jpg.
						job.setFileName(path);
						StringBuffer checkError = new StringBuffer();
						// When checkServerFirst returns false it has written the reason into
						// checkError, and the else branch below shows that text.
						if (HttpService.getInstance().checkServerFirst(this,
								ResourceService.getInstance().getCurrentPrinter(),
								job, checkError, ResourceService.getInstance().currentNodeIP)) {
							String result = HttpService.getInstance().doUpload(
									this,
									printer,
									job,
									ResourceService.getInstance().currentNodeIP);

							// A blank message from fetchResultMsg means success. job_id, and for
							// users without "YES" auth the release code and expiry, are read from
							// the same response.
							String resultMsg = CommonUtil.fetchResultMsg(this,
									result);
							if (CommonUtil.isBlank(resultMsg)) {
								String jobid = CommonUtil.getResultTag(result, "job_id");
								job.setJobId(jobid);
								ResourceService.getInstance().currentJob = job;

								if (!ResourceService.getInstance().userAuth.equals("YES")) {
									ResourceService.getInstance().currentJob.releaseCode = CommonUtil
											.getResultTag(result, "release_code");
									ResourceService.getInstance().currentJob.expireTime = CommonUtil
											.getResultTag(result, "expire_time");
								}

								uploadResult = true;
							} else {
								uploadResult = false;
								// Without a server comment, the local message is shown and the
								// result code chooses what follows: 0011 opens PrinterOptions,
								// 0013 enables Print again, and any other code returns to
								// MainClient and clears the job.
								if (CommonUtil.isBlank(CommonUtil
										.getResultTag(result, "comment"))) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											this);
									builder.setTitle(getString(R.string.dialogAlert))
											.setMessage(resultMsg)
											.setPositiveButton(R.string.btnConfirm,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															if (CommonUtil.getResultTag(result, "result").equals("0011")) {
																Intent intent = new Intent();
																intent.setClass(ConfirmPrint.this, PrinterOptions.class);
																startActivityForResult(intent, 0);
															}
															else if (CommonUtil.getResultTag(result, "result").equals("0013")) {
																((Button) findViewById(R.id.directprint)).setEnabled(true);
															} else {
																Intent intent = new Intent();
																intent.setClass(ConfirmPrint.this, MainClient.class);
																intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																startActivity(intent);
																clearJob();
															}
															dialog.dismiss();
														}
													});
									Handler h = new Handler(Looper.getMainLooper());
									h.post(new Runnable() {
										public void run() {
											builder.show();
										}
									});
								} else {
									String comment = CommonUtil.getResultTag(result, "comment");
									// Each character is turned back into one byte through
									// ISO-8859-1, and the bytes are decoded as UTF-8; for example,
									// the two characters Ã© become é.
									String decodedComment = new String(comment.getBytes("ISO-8859-1"),"utf-8");
									AlertDialog.Builder builder = new AlertDialog.Builder(this);
									builder.setTitle(getString(R.string.dialogAlert))
											.setMessage(decodedComment)
											.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															Intent intent = new Intent();
															intent.setClass(ConfirmPrint.this,
																	MainClient.class);
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
															clearJob();
															dialog.dismiss();
														}
													});
									Handler h = new Handler(
											Looper.getMainLooper());
									h.post(new Runnable() {
										public void run() {
											builder.show();
										}
									});
								}
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setTitle(getString(R.string.dialogAlert))
									.setMessage(checkError.toString())
									.setCancelable(false)
									.setPositiveButton(R.string.btnConfirm,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											});
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								public void run() {
									builder.show();
								}
							});
							// Returns false after closing the stream; executeJob's else branch
							// then closes the progress.
							input.close();
							return uploadResult;
						}
					} catch (IOException | RuntimeException e) {
						final String error = getString(R.string.INF0015) + e.getMessage();
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								((Button) findViewById(R.id.directprint)).setEnabled(true);
								new AlertDialog.Builder(ConfirmPrint.this).setTitle(getString(R.string.dialogAlert))
										.setMessage(error).setPositiveButton(R.string.btnConfirm, null).show();
							}
						});
					}
				}
			}
			input.close();
		} catch (Exception e) {
			// Any other failure, for example a Uri that cannot be opened, gives false with no
			// message.
			uploadResult = false;
		}
		return uploadResult;
	}

	/**
	 * Runs when PrinterOptions, Preview or MainClient return. The settings are redrawn, the copies
	 * saved and the printer spinner rebuilt, and then Print is enabled again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		drawData();
		submitResource();

		try {
			// The empty catch means a failure here leaves Print disabled but does not stop the
			// request-code check below.
			setCurrentPrinter();
			((Button) findViewById(R.id.directprint)).setEnabled(true);
		} catch (Exception e) {

		}
		// 请求码为3时结束当前页面
		if (requestCode == 3) {
			this.finish();
		}
	}

	/**
	 * Rebuilds the printer spinner from printerDropdown and selects the current printer's
	 * position. The adapter is backed by that same list.
	 */
	private void setCurrentPrinter() {
		Spinner dropdownN = (Spinner) findViewById(R.id.commonDropdownPrinters2);
		ArrayAdapter<String> adapterN = new ArrayAdapter<String>(this,
				R.layout.custom_spinner,
				ResourceService.getInstance().printerDropdown);
		adapterN.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		dropdownN.setAdapter(adapterN);
		dropdownN.setOnItemSelectedListener(this);
		dropdownN.setSelection(ResourceService.getInstance().getCurrentPrinterPosition());
	}

	/**
	 * Runs on the worker that the Print click starts after a preview. It sends the print request
	 * for currentJob and waits for the reply. On 0000 it polls for the outcome on another thread;
	 * otherwise it shows the server comment.
	 */
	private void doPrint() {
		try {
			// Animates progress up to 66 in 100 ms steps; from 0 that is 66 steps, about 6.6
			// seconds.
			new Thread(new Runnable() {
				public void run() {
					while (progress <= 65) {
						pBar.setProgress(progress);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						progress++;
					}
				}
			}).start();
			// A one-element array carries the reply out of the anonymous thread, since captured
			// locals must be final.
			final String[] result = { null };

			// 执行打印
			Thread doPrintThread = new Thread() {
				public void run() {
					try {
						result[0] = HttpService.getInstance().doPrinting(
								ConfirmPrint.this,
								ResourceService.getInstance().getCurrentPrinter(),
								ResourceService.getInstance().currentJob,
								ResourceService.getInstance().currentNodeIP);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A blank reply, which includes the case after an IOException, shows the
					// print-failed dialog.
					if (CommonUtil.isBlank(result[0])) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								ConfirmPrint.this);
						builder.setTitle(getString(R.string.dialogInfo))
								.setMessage(
										getString(R.string.info_print_failed))
								.setCancelable(false)
								.setPositiveButton(R.string.btnConfirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
											}
										});
						// 对话框须在主线程显示
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							public void run() {
								builder.show();
							}
						});
					}
				}
			};
			doPrintThread.start();
			try {
				// join blocks the calling thread, a worker of the print click, until doPrinting
				// returns, so result[0] is known before it is checked.
				doPrintThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Code 0000 means the request was accepted. Progress starts again from 0, and polling
			// decides the final message.
			if (CommonUtil.getResultTag(result[0], "result").equals("0000")) {
				progress = 0;
				pBar.setProgress(progress);
				// 查询打印结果
				new Thread() {
					public void run() {
						try {
							int retryTime = 0;
							String showMsg = "";
							// Same timeout rule as in executeJob, but with a 3-second sleep: "30"
							// gives polls at retryTime 0, 3, …, 30, which is 11 polls and about 33
							// seconds.
							while (Integer.parseInt(ResourceService
									.getInstance().currentTimeOut.substring(0,
											2)) >= retryTime) {
								try {
									Thread.sleep(3000);
									retryTime += 3;
									String result = HttpService.getInstance()
											.getPrintNotify(
													ConfirmPrint.this,
													ResourceService.getInstance()
															.getCurrentPrinter(),
													ResourceService.getInstance().currentJob,
													ResourceService.getInstance().currentNodeIP);
									System.out.print(result);
									// Code 0000 ends polling. Users without "YES" auth get their
									// release code saved to the history and shown, and the file is
									// added to the printed list.
									if (CommonUtil.getResultTag(result, "result").equals("0000")) {
										showMsg = CommonUtil.getResultTag(result, "comment");
										if (!ResourceService.getInstance().userAuth.equals("YES")) {
											ResourceService
													.getInstance()
													.addHistoryCode(
															ResourceService.getInstance().currentJob.releaseCode,
															ResourceService.getInstance().currentJob.expireTime,
															ResourceService.getInstance().absolutepath
																	.substring(ResourceService.getInstance().absolutepath
																			.lastIndexOf("/") + 1));
											SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
											SharedPreferences.Editor editor = storage.edit();
											editor.putString("DEFAULT_HISTORYCODE", ResourceService.getInstance().historyCodes);
											editor.commit();

											showMsg = String.format(getString(R.string.USE_RELEASE_CODE));
											showMsg += String.format(getString(R.string.info_release_code_),
													ResourceService.getInstance().currentJob.releaseCode);
											showMsg += String.format(getString(R.string.info_expire_time_),
													ResourceService.getInstance().currentJob.expireTime);
										}
										ResourceService.getInstance()
												.addPrintedtoList(ResourceService.getInstance().absolutepath);
										SharedPreferences storage = getSharedPreferences("MiterenMobilePrint", MODE_PRIVATE);
										SharedPreferences.Editor editor = storage.edit();
										editor.putString("DEFAULT_PRINTEDLIST", ResourceService.getInstance()
												.getStrPrintedList());
										editor.commit();
										break;
									} else if (CommonUtil.getResultTag(result, "result").equals("0012")) {
										showMsg = CommonUtil.getResultTag(result, "comment");
										break;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							progress = 100;
							pBar.setProgress(progress);
							pBar.cancel();
							// The initial literal still held means no final code arrived, so the
							// timeout text is shown.
							if (showMsg == "") {
								showMsg = getString(R.string.info_timeout);
							}
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									ConfirmPrint.this);
							builder.setTitle(getString(R.string.dialogInfo))
									.setMessage(showMsg)
									.setCancelable(false)
									.setPositiveButton(
											R.string.btnConfirm,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();
													Intent intent = new Intent();
													intent.setClass(ConfirmPrint.this, MainClient.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													// Unlike in executeJob, MainClient is started
													// without a request code, so onActivityResult is not
													// called for it and this screen is not finished.
													startActivity(intent);
												}
											});
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								public void run() {
									builder.show();
								}
							});
						} catch (Exception e) {
							pBar.cancel();
						}
						// The job is cleared on this worker right after the dialog is posted,
						// whether or not the user has confirmed it.
						clearJob();
					}
				}.start();
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Any result other than 0000 shows the server comment. The job is kept, so the
				// progress closes and Print is enabled again for the user to try again.
				String comment = CommonUtil.getResultTag(result[0], "comment");
				builder.setTitle(getString(R.string.dialogAlert))
						.setMessage(comment)
						.setCancelable(false)
						.setPositiveButton(R.string.btnConfirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					public void run() {
						pBar.cancel();
						((Button) findViewById(R.id.directprint)).setEnabled(true);
						builder.show();
					}
				});
			}
		} catch (Exception e) {
			// Exceptions thrown on this thread are shown to the user with their message added, on
			// the UI thread.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialogAlert))
					.setMessage(getString(R.string.INF0015) + e.getMessage())
					.setCancelable(false)
					.setPositiveButton(R.string.btnConfirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					builder.show();
				}
			});
		}
	}

	/**
	 * Empties and removes the cache folder as clearJob does, without resetting the other job
	 * fields.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (ResourceService.getInstance().cache.exists()) {
			File files[] = ResourceService.getInstance().cache.listFiles();
			for (File f : files) {
				f.delete();
			}
			ResourceService.getInstance().cache.delete();
		}
	}

}
