/*
 * Takes a photo with the camera app into a fixed cache file, decodes a QR code from it off the
 * main thread, and registers the printer it names in the ResourceService singleton. The outcome
 * crosses back to the main thread through a Handler on the main looper. On success the printers
 * are saved and ScanLogin opens; on failure an alert returns to MainClient. A cancelled photo
 * returns to MainClient at once.
 */
package com.miteren.bsmobileprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miteren.bsmobileprint.service.ResourceService;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Scans a printer's QR code: the camera app takes a photo, its code
 * "console ip:port;printer;reader;MFP login YES/NO;brand code;pay YES/NO" adds the printer
 * and makes it current, then ScanLogin opens.
 */
public class CaptureActivity extends AppCompatActivity {

	Logger logger = Logger.getLogger(getClass());

	/**
	 * The camera app writes the image here, and the worker thread later reads it back.
	 */
	private File photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photo = new File(getExternalCacheDir(), "qrcode.jpg");
		// Runs only on a fresh start, because after a recreation the camera result still arrives
		// and relaunching would open the camera again.
		if (savedInstanceState == null) {
			// Deletes any earlier photo so an old image cannot be decoded if the camera writes
			// nothing.
			photo.delete();
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(camera, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			backToMain();
			return;
		}
		// Decoding and addPrinter's network call run on a worker thread, and UI work waits for the
		// post to the main looper.
		new Thread() {
			public void run() {
				final boolean ok = addScannedPrinter();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showResult(ok);
					}
				});
			}
		}.start();
	}

	/**
	 * Reads the photo's code and adds its printer (a network call); false when either fails.
	 */
	private boolean addScannedPrinter() {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
			// A file that cannot be decoded gives a null bitmap, and the resulting exception is
			// caught below as a failed read.
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
			String[] fields = text.split(";");
			ResourceService rs = ResourceService.getInstance();
			// With fewer than six fields, or when addPrinter refuses, it returns before any
			// current* field is touched.
			if (fields.length < 6 || !rs.addPrinter(fields[1], fields[0]))
				return false;
			rs.currentPrinter = fields[1];
			rs.currentScanPrinterName = fields[1];
			rs.currentReader = fields[2];
			rs.currentmfplogin = fields[3];
			rs.currentbrandcode = fields[4];
			// Any value other than YES, ignoring case, turns paying off.
			rs.payAbility = "YES".equalsIgnoreCase(fields[5]);
			return true;
		} catch (Exception e) {
			logger.warn("QR code not read : " + e);
			return false;
		}
	}

	private void showResult(boolean ok) {
		ResourceService rs = ResourceService.getInstance();
		// Set on both paths, so the flag reflects this scan whichever way it went.
		rs.isQRCodeWrong = !ok;
		if (ok) {
			// The added printer is saved before this screen finishes.
			rs.savePrinters(this);
			startActivity(new Intent(this, ScanLogin.class));
			finish();
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.dialogAlert).setMessage(R.string.scanWrong)
				.setCancelable(false).setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						backToMain();
					}
				}).show();
	}

	private void backToMain() {
		startActivity(new Intent(this, MainClient.class));
		finish();
	}
}
