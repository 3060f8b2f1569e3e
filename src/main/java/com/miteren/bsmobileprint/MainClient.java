/*
 * Runs the main menu. It sets up ResourceService once with the scaled screen size, shows the
 * current printer, and opens a picker or another screen for each button. Image, document and
 * camera results come back through onActivityResult and go on to ConfirmPrint as a URI. The
 * printer search result (request 3) only refreshes the printer label. The camera photo path is
 * built before the camera starts, saved in onSaveInstanceState and restored in onCreate, so
 * request 2 can still find the file if the screen was recreated. Clicks are filtered by
 * ResourceService.isFastClick.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miteren.bsmobileprint.logger.ConfigureLog4J;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class MainClient extends AppCompatActivity implements View.OnClickListener {
	private long exitTime = 0;
	public static final int FILE_SELECT_CODE = 0x111;
	/**
	 * Absolute path of the file the camera is asked to write; getFilePath sets it.
	 */
	public String cameraphoto;
	private LinearLayout mainPrinter;

	private ActionBar actionBar;

	public void initialResource() {
		// Runs only while isInitialed is false, so a later onCreate skips the setup.
		if (!ResourceService.getInstance().isInitialed) {
			// Get screen size
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			float density = dm.density;
			// Screen size scaled by density
			int realScreenWidth = (int) (screenWidth * density);
			int realScreenHeight = (int) (screenHeight * density);

			ResourceService.getInstance().initialResource(this, realScreenWidth,
					realScreenHeight);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Log4J is configured before anything else in onCreate; the returned logger is not kept.
		ConfigureLog4J.configure(getApplicationContext());
		Logger.getLogger(getClass());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The photo's path, kept while the camera app had the screen recreated.
		if (savedInstanceState != null) {
			cameraphoto = savedInstanceState.getString("cameraphoto");
		}


		mainPrinter = (LinearLayout) findViewById(R.id.MainPrinter);
		mainPrinter.setOnClickListener(this);

		// Image Print Button
		Button btnImage = (Button) findViewById(R.id.btnImagePrint);
		btnImage.setOnClickListener(this);

		// Text Print Button
		Button btnText = (Button) findViewById(R.id.btnTextPrint);
		btnText.setOnClickListener(this);

		// Configuration Button
		Button btnConfig = (Button) findViewById(R.id.btnConfiguration);
		btnConfig.setOnClickListener(this);

		// Camera Print Button
		Button btnCamera = (Button) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(this);

		// History Code Button
		Button btnHistory = (Button) findViewById(R.id.btnShowHistoryCode);
		btnHistory.setOnClickListener(this);

		// Completed Jobs Button
		Button btnPrinted = (Button) findViewById(R.id.btnPrinted);
		btnPrinted.setOnClickListener(this);

		// About Button
		Button btnAbout = (Button) findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(this);

		// Scan Button
		Button btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(this);

		// Get Action Bar
		actionBar = getSupportActionBar();

		initialResource();

		TextView CurrentMainPrinter = (TextView) findViewById(R.id.CurrentMainPrinter);
		// The label shows String.valueOf of the current printer, or is cleared when there is none.
		if (ResourceService.getInstance().currentPrinter != null) {
			CurrentMainPrinter.setText(String
					.valueOf(ResourceService.getInstance().currentPrinter));

		} else {
			CurrentMainPrinter.setText("");
		}

	}

	/**
	 * Passes a picked image, document or camera photo on to ConfirmPrint, and
	 * refreshes the shown printer after printer selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (requestCode) {
			// Request 0 also starts PrinterOptions, PrintedList, HistoryCode and About; whichever
			// of them returns a non-null Intent has its data sent to ConfirmPrint as well.
			case 0:
				Intent intent = new Intent();
				intent.setData(data.getData());
				intent.setClass(this, ConfirmPrint.class);
				startActivity(intent);
				break;
			// Request 1 is the document picked in FileSearch.
			case 1:
				Intent intent2 = new Intent();
				intent2.setData(data.getData());
				intent2.setClass(this, ConfirmPrint.class);
				startActivity(intent2);
				break;
			case 2:
				// The camera is handled in both branches because with EXTRA_OUTPUT the photo is
				// written to cameraphoto and data may be null.
				if (resultCode == RESULT_OK) {
					Uri uri = Uri.fromFile(new File(cameraphoto));
					// send
					Intent scanphoto = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// Asks the media scanner to index the new photo so that other apps can see it.
					scanphoto.setData(uri);
					this.sendBroadcast(scanphoto);

					// start
					Intent photoIntent = new Intent();
					photoIntent.setData(uri);
					photoIntent.setClass(this, ConfirmPrint.class);
					startActivity(photoIntent);
				}

				break;

			default:
				break;
			}

	
		} else {
			switch (requestCode) {
			case 2:
				if (resultCode == RESULT_OK) {
					Uri uri = Uri.fromFile(new File(cameraphoto));
					// send
					Intent scanphoto = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					scanphoto.setData(uri);
					this.sendBroadcast(scanphoto);
					// start
					Intent photoIntent = new Intent();
					photoIntent.setData(uri);
					photoIntent.setClass(this, ConfirmPrint.class);
					startActivity(photoIntent);
				}
				break;
			// The printer label is refreshed only when PrinterSearch returns no Intent; a result
			// that carries data lands in the default case of the first switch.
			case 3:
				TextView CurrentMainPrinter = (TextView) findViewById(R.id.CurrentMainPrinter);
				if (ResourceService.getInstance().currentPrinter != null) {
					CurrentMainPrinter.setText(String
							.valueOf(ResourceService.getInstance().currentPrinter));

				} else {
					CurrentMainPrinter.setText("");
				}
				break;

			}

		}
	}

	@Override
	public void onClick(final View btn) {
		// Clicks that isFastClick rejects are ignored.
		if (!ResourceService.isFastClick()) {
			// Image, document and camera printing are refused with an alert when no printer is set
			// and the printer dropdown is empty; other buttons go ahead.
			if ((btn.getId() == R.id.btnImagePrint
					|| btn.getId() == R.id.btnTextPrint
					|| btn.getId() == R.id.btnCamera)
					&& CommonUtil.isBlank(ResourceService.getInstance().currentPrinter)
					&& ResourceService.getInstance().printerDropdown.size() == 0) {
				// Stores this activity's launching intent in ResourceService before showing the
				// alert.
				ResourceService.getInstance().currentJobIntent = getIntent();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialogAlert))
						.setMessage(getString(R.string.INF0001))
						.setCancelable(false)
						.setPositiveButton(R.string.btnConfirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
										// Confirming the alert enables the clicked button.
										btn.setEnabled(true);
									}
								});

				builder.show();

			} else {
				Intent intent;

				switch (btn.getId()) {

				// Click Printer Select Button
				case R.id.MainPrinter:
					Intent PrinterIntent = new Intent();
					PrinterIntent.setClass(this,
							PrinterSearch.class);
					startActivityForResult(PrinterIntent, 3);
					break;

				// Click Configuration Button
				case R.id.btnConfiguration:
					intent = new Intent();
					intent.setClass(this,
							PrinterOptions.class);
					startActivityForResult(intent, 0);
					break;

				// Click Image Print Button
				case R.id.btnImagePrint:
					Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
					getImage.addCategory(Intent.CATEGORY_OPENABLE);
					getImage.setType("image/*");
					startActivityForResult(getImage, 0);
					break;

				case R.id.btnCamera: {
					Intent cameraintent = new Intent(
							android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

					// getFilePath also stores the path in cameraphoto, which onActivityResult
					// reads for request 2.
					String imageFilePath = getFilePath();
					File file = new File(imageFilePath);
					Uri outputFileUri = Uri.fromFile(file);
					cameraintent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
							outputFileUri);
					// Result code 2 sends the photo through the camera branch of onActivityResult.
					startActivityForResult(cameraintent, 2);

					break;
				}

				// Click Text Print Button
				case R.id.btnTextPrint:
					Intent selectIntent = new Intent();
					selectIntent.setClass(this,
							FileSearch.class);
					startActivityForResult(selectIntent, 1);

					break;

				// Click Completed Job Button
				case R.id.btnPrinted:
					Intent Printedintent = new Intent();
					Printedintent.setClass(this,
							PrintedList.class);
					startActivityForResult(Printedintent, 0);
					break;

				// Click History Code Button
				case R.id.btnShowHistoryCode:
					Intent hisintent = new Intent();
					hisintent.setClass(this,
							HistoryCode.class);
					startActivityForResult(hisintent, 0);
					break;

				// Click Scan Button
				case R.id.btnScan:
					Intent qrcodeintent = new Intent();
					qrcodeintent.setClass(this,
							CaptureActivity.class);
					startActivity(qrcodeintent);
					// The menu closes when the scanner opens; other screens return here by
					// starting MainClient again.
					finish();
					break;

				// Click About Button
				case R.id.btnAbout:
					Intent aboutintent = new Intent();
					aboutintent.setClass(this,
							About.class);
					startActivityForResult(aboutintent, 0);
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending photo path so onCreate can restore it if the activity is recreated
		// while the camera is open.
		outState.putString("cameraphoto", cameraphoto);
	}

	private String getFilePath() {
		String appFolderPath = "";

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

		}

		String sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Photos are written to the DCIM folder at the root of external storage.
		appFolderPath = sdcardPath + "/DCIM";

		// The file is named after the current time to the second, as yyyyMMddHHmmss.jpg.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date(System.currentTimeMillis());
		String timeStamp = format.format(date);

		cameraphoto = appFolderPath + "/" + timeStamp + ".jpg";
		return cameraphoto;

	}
}
