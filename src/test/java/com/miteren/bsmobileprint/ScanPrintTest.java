/*
 * Covers scan-to-print against the local PrintServer. A QR code is drawn with ZXing, written where
 * the camera intent asked, and returned as the camera result so CaptureActivity decodes it. The
 * code's fields pick the printer, card reader, MFP login flag and brand code. A login then leads
 * to LoginsuccessActivity or ListSelection, and every release is checked both in the dialog text
 * and in PrintServer.heldJobs. The app does its network work on worker threads, so helpers chain
 * screens by polling for the next started intent, asserting its class and building the activity
 * from it.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.miteren.bsmobileprint.obj.Job;
import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import printserver.PrintServer;

/** Scan a printer's code, log in there, release held jobs or a release code's job. */
@RunWith(RobolectricTestRunner.class)
public class ScanPrintTest {

	/**
	 * The field is reassigned in setUp after the reset, so each test holds the new singleton
	 * rather than a stale one.
	 */
	private ResourceService rs;

	@Before
	public void setUp() {
		TestSupport.resetApp();
		TestSupport.startServer();
		rs = ResourceService.getInstance();
	}

	/** An MFP printer's code, login at the MFP, then logout there. */
	@Test
	public void mfpScanLogsInAndOutAtTheMfp() throws Exception {
		// The scanned fields, split by ";", are the console, printer name, reader, MFP login,
		// brand code and a last flag. The assert below shows them landing in that order, with a
		// final "NO" giving payAbility false.
		ScanLogin scan = next(scanFromMain("127.0.0.1:8119;Colour-MFP;R100;YES;07;NO"), ScanLogin.class);
		assertEquals("Colour-MFP", rs.getCurrentPrinter().printerName);
		assertEquals("Colour-MFP R100 YES 07 false", rs.currentScanPrinterName + " " + rs.currentReader + " "
				+ rs.currentmfplogin + " " + rs.currentbrandcode + " " + rs.payAbility);
		// Scanning also saves the scanned printer as DEFAULT_PRINTER.
		assertEquals("Colour-MFP", scan.getSharedPreferences("MiterenMobilePrint", 0).getString("DEFAULT_PRINTER", ""));

		// With MFP login "YES", a good login goes to LoginsuccessActivity and sets
		// mfp_direct_print.
		LoginsuccessActivity success = next(login(scan, "alice", "alice123"), LoginsuccessActivity.class);
		assertEquals("YES", rs.mfp_direct_print);
		success.findViewById(R.id.logout).performClick();
		// Logout returns home. Asking the server afterwards to log the same user out at that
		// reader is refused as not logged in, which shows the logout reached the server.
		assertEquals(MainClient.class.getName(), started(success).getComponent().getClassName());
		assertEquals("FAIL:alice is not logged in at R100",
				HttpService.getInstance().LogoutMFP("127.0.0.1:8125", "test", "R100", "alice"));
	}

	/** A plain printer's code, login lists the held jobs, two ticked ones print. */
	@Test
	public void plainScanListsAndReleasesTickedJobs() throws Exception {
		// With MFP login "NO", a login lists the user's held jobs on ListSelection instead.
		ScanLogin scan = next(scanFromMain("127.0.0.1:8119;Office-Laser;R200;NO;00;NO"), ScanLogin.class);
		ListSelection selection = next(login(scan, "alice", "alice123"), ListSelection.class);
		ListView list = (ListView) selection.findViewById(R.id.jobList);
		assertEquals(2, list.getAdapter().getCount());
		TextView poster = (TextView) list.getChildAt(1).findViewById(R.id.printTime);
		// The second line of the second row's text sums up the sides and the colour sides.
		assertEquals("One-sided   Colour sides: 2/All sides: 2", poster.getText().toString().split("\n")[1]);

		// Both rows are ticked, so print releases both jobs and the server has none left for the
		// user.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		selection.findViewById(R.id.print).performClick();
		assertEquals("2 job(s) printed at Office-Laser", answer());
		assertTrue(PrintServer.heldJobs("alice").isEmpty());
		assertEquals(MainClient.class.getName(), started(selection).getComponent().getClassName());
	}

	/** The job list, exit and rescan after a login. */
	@Test
	public void afterLoginListExitAndRescan() {
		// atPrinter registers the printer with the console and sets the current printer, reader
		// and user directly, which skips the scan and the login.
		atPrinter("Office-Laser", "R200");
		LoginsuccessActivity success = Robolectric.buildActivity(LoginsuccessActivity.class).setup().get();
		success.findViewById(R.id.printJobList).performClick();
		next(success, ListSelection.class);
		// The jobs appear in the order the server lists them.
		assertEquals("1001 1002", rs.jobList.get(0).jobId + " " + rs.jobList.get(1).jobId);

		success = Robolectric.buildActivity(LoginsuccessActivity.class).setup().get();
		success.findViewById(R.id.exit).performClick();
		assertEquals(MainClient.class.getName(), started(success).getComponent().getClassName());
		assertTrue(success.isFinishing());

		success = Robolectric.buildActivity(LoginsuccessActivity.class).setup().get();
		success.findViewById(R.id.backtoscan).performClick();
		assertEquals(CaptureActivity.class.getName(), started(success).getComponent().getClassName());
	}

	/** A saved release code, picked and sent, prints its job. */
	@Test
	public void releaseCodePrintsItsJob() throws Exception {
		atPrinter("Office-Laser", "R200");
		// With userAuth set to "NO", the uploaded job ends up held under the release_code the
		// server returns, as the count below shows.
		rs.userAuth = "NO";
		Job job = new Job(new ByteArrayInputStream("minutes".getBytes()), "/sdcard/minutes.txt");
		job.setFileName("minutes.txt");
		String upload = HttpService.getInstance().doUpload(RuntimeEnvironment.getApplication(),
				rs.getCurrentPrinter(), job, "127.0.0.1:8111");
		// doPrinting needs the job id from the upload's answer, which getResultTag reads by its
		// tag name.
		job.setJobId(CommonUtil.getResultTag(upload, "job_id"));
		HttpService.getInstance().doPrinting(RuntimeEnvironment.getApplication(), rs.getCurrentPrinter(), job,
				"127.0.0.1:8111");
		String code = CommonUtil.getResultTag(upload, "release_code");
		assertEquals(1, PrintServer.heldJobs(code).size());
		// The code is saved as history with 24 hours of life, so the ReleaseCode screen lists it.
		rs.addHistoryCode(code, "24", "minutes.txt");

		ScanLogin scan = Robolectric.buildActivity(ScanLogin.class).setup().get();
		scan.findViewById(R.id.releaseCode).performClick();
		ReleaseCode release = next(scan, ReleaseCode.class);
		// Picking a row fills the text box with that code, and releasePrint sends what the box
		// holds.
		shadowOf((ListView) release.findViewById(R.id.releaseCodeList)).performItemClick(0);
		assertEquals(code, ((EditText) release.findViewById(R.id.txtReleaseCode)).getText().toString());
		release.findViewById(R.id.releasePrint).performClick();
		assertEquals("1 job(s) printed at Office-Laser", answer());
		assertTrue(PrintServer.heldJobs(code).isEmpty());
	}

	/** A photo without a code, a printer the console does not know, a cancelled camera. */
	@Test
	public void unreadableOrUnknownCodeIsReported() throws Exception {
		// A plain white bitmap holds no code, so the scan shows scanWrong, sets isQRCodeWrong and
		// returns home.
		Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.WHITE);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		photograph(capture, blank);
		assertEquals(capture.getString(R.string.scanWrong), answer());
		assertTrue(rs.isQRCodeWrong);
		assertEquals(MainClient.class.getName(), started(capture).getComponent().getClassName());

		capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// A well-formed code that names a printer the console does not know gives the same message
		// and adds no printer.
		photograph(capture, qr("127.0.0.1:8119;Nowhere;R200;NO;00;NO"));
		assertEquals(capture.getString(R.string.scanWrong), answer());
		assertTrue(rs.isQRCodeWrong && rs.getPrinterByName("Nowhere") == null);

		capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// A fresh CaptureActivity launches the camera on start, and cancelling that camera sends
		// the user back home.
		Intent camera = shadowOf(capture).getNextStartedActivity();
		shadowOf(capture).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertEquals(MainClient.class.getName(), started(capture).getComponent().getClassName());
	}

	/** A refused MFP login, no job ticked. */
	@Test
	public void refusalsAreShown() {
		atPrinter("Colour-MFP", "R100");
		rs.currentmfplogin = "YES";
		// The server's own refusal text is shown as it is, first for a wrong password and then for
		// an unknown reader.
		login(Robolectric.buildActivity(ScanLogin.class).setup().get(), "alice", "wrong");
		assertEquals("Wrong password for alice", answer());
		rs.currentReader = "R999";
		login(Robolectric.buildActivity(ScanLogin.class).setup().get(), "alice", "alice123");
		assertEquals("Unknown card reader R999", answer());
		rs.currentReader = "R100";

		// rs.jobList is filled straight from scanCard's answer, so ListSelection opens with the
		// user's two jobs.
		rs.assemblyJobList(HttpService.getInstance().scanCard(rs.getCurrentPrinter(), "alice", "R100"));
		ListSelection selection = Robolectric.buildActivity(ListSelection.class).setup().get();
		// The first selectAll press ticks both jobs and the second clears them, so print then
		// reports noJobTicked.
		selection.findViewById(R.id.selectAll).performClick();
		assertEquals(2, rs.getSelectionCount());
		selection.findViewById(R.id.selectAll).performClick();
		selection.findViewById(R.id.print).performClick();
		assertEquals(selection.getString(R.string.noJobTicked), answer());
	}

	/** A user's name typed as a release code is unknown, and the user's held job stays. */
	@Test
	public void userNameIsNoReleaseCode() {
		atPrinter("Office-Laser", "R200");
		ReleaseCode release = Robolectric.buildActivity(ReleaseCode.class).setup().get();
		((EditText) release.findViewById(R.id.txtReleaseCode)).setText("bob");
		// A user name sent as a release code is refused, and the user's held job stays on the
		// server.
		release.findViewById(R.id.releasePrint).performClick();
		assertEquals("Unknown release code bob", answer());
		assertEquals(1, PrintServer.heldJobs("bob").size());
	}

	private void atPrinter(String printer, String reader) {
		// addPrinter returns false when the console refuses the printer, so the assert stops the
		// test at that point.
		assertTrue(rs.addPrinter(printer, TestSupport.CONSOLE));
		rs.currentPrinter = printer;
		rs.currentReader = reader;
		rs.userName = "alice";
	}

	/** MainClient's scan button, then the camera app's photo of the code. */
	private static CaptureActivity scanFromMain(String code) throws Exception {
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		Intent scan = TestSupport.tapHome(main, R.id.btnScan);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// The capture screen is built from the home screen's intent, so it runs as it would after
		// the tap.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		photograph(capture, qr(code));
		return capture;
	}

	/** Plays the camera app: writes the photo where it was asked to and answers RESULT_OK. */
	private static void photograph(CaptureActivity capture, Bitmap photo) throws Exception {
		// The capture screen asks the camera app to save its photo to the EXTRA_OUTPUT Uri.
		// Writing a JPEG there and answering RESULT_OK is what makes it decode the image.
		Intent camera = shadowOf(capture).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static Bitmap qr(String text) throws Exception {
		// Pixel i is set from matrix column i % 300 and row i / 300; for example, i = 301 reads
		// column 1, row 1.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		int[] pixels = new int[300 * 300];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = matrix.get(i % 300, i / 300) ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
	}

	private static ScanLogin login(ScanLogin scan, String user, String password) {
		// ScanLogin shows pBar while it loads; typing starts only after it is dismissed, so the
		// login click does not race that work.
		TestSupport.waitFor(() -> !scan.pBar.isShowing(), 15);
		((EditText) scan.findViewById(R.id.txtUserName)).setText(user);
		((EditText) scan.findViewById(R.id.txtPassword)).setText(password);
		scan.findViewById(R.id.login).performClick();
		return scan;
	}

	private static Intent started(Activity from) {
		// Screens are started from worker-thread results posted to the main looper, so the test
		// polls until an intent is recorded.
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 15);
		return shadowOf(from).getNextStartedActivity();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The message of the dialog shown, which the user then confirms. */
	private static String answer() {
		// The dialog is confirmed after its message is read, because flows such as a print then go
		// on to return home.
		String message = TestSupport.dialogMessage(15);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message;
	}
}
