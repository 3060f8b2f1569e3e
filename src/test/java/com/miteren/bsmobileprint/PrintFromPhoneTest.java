/*
 * Each test resets the app, starts the print server, picks the office printer and writes its own
 * files under external storage through the helpers at the bottom. Without a stored job, print
 * clicks Print and reads the refusal dialog; tests that need the server to accept call upload
 * first, which sends the file through HttpService and fills the ResourceService fields
 * ConfirmPrint reads. shown and TestSupport.waitFor poll for dialogs instead of idling once,
 * because answers come back after the click returns.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miteren.bsmobileprint.obj.Job;
import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.util.CommonUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Printing from the phone. The picker, FileSearch, the camera and a sharing app hand a file
 * to ConfirmPrint, whose print ends in the stand-in's licence refusal; behind the check (a job
 * uploaded here) print, preview and page range reach the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintFromPhoneTest {

	/**
	 * Fetched after the reset; tests write its public fields to put the screens into a given
	 * state.
	 */
	private ResourceService rs;

	@Before
	public void setUp() {
		TestSupport.resetApp();
		TestSupport.startServer();
		TestSupport.useOfficePrinter();
		rs = ResourceService.getInstance();
	}

	@Test
	public void pickedImageEndsInLicenceRefusal() throws IOException {
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		// Image print opens the system picker with ACTION_GET_CONTENT; the result is fed back
		// below as if a gallery app had answered.
		Intent picker = TestSupport.tapHome(main, R.id.btnImagePrint);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		Uri picked = Uri.fromFile(picture("Pictures/photo.jpg"));
		// receiveResult delivers the answer to the original request, so MainClient then starts
		// ConfirmPrint with the picked Uri.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertRefused(main, picked);
	}

	@Test
	public void documentFromFileSearchEndsInLicenceRefusal() throws IOException {
		// Ten lines stay on one page.
		File doc = text("Documents/report.txt", 10);
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		Intent search = TestSupport.tapHome(main, R.id.btnTextPrint);
		// The search screen must have been started for a result with request code 1.
		assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
		FileSearch files = Robolectric.buildActivity(FileSearch.class, search).setup().get();
		// Folders are listed with a trailing '/'; tapping one lists its contents and updates
		// currentPath.
		tap(files, "Documents/");
		assertEquals(doc.getParent(), ((TextView) files.findViewById(R.id.currentPath)).getText().toString());
		tap(files, "report.txt");
		// Choosing a file finishes FileSearch with RESULT_OK; its result intent goes back to
		// MainClient unchanged.
		assertTrue(files.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, shadowOf(files).getResultIntent());
		assertRefused(main, Uri.fromFile(doc));
	}

	@Test
	public void fileSearchGoesUpAndCancelsAtTheRoot() throws IOException {
		text("Documents/report.txt", 1);
		FileSearch files = Robolectric.buildActivity(FileSearch.class).setup().get();
		TextView path = (TextView) files.findViewById(R.id.currentPath);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		tap(files, "Documents/");
		// ".." goes up one level, here back to the storage root.
		tap(files, "..");
		assertEquals(root, path.getText().toString());
		tap(files, "Documents/");
		// Back inside a subfolder goes up one level instead of closing; only at the root does it
		// finish, with RESULT_CANCELED and no data.
		files.onBackPressed();
		assertEquals(root, path.getText().toString());
		assertFalse(files.isFinishing());
		files.onBackPressed();
		assertTrue(files.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(files).getResultCode());
		assertNull(shadowOf(files).getResultIntent());
	}

	@Test
	public void cameraPhotoEndsInLicenceRefusal() throws IOException {
		ActivityController<MainClient> home = Robolectric.buildActivity(MainClient.class).setup();
		Intent camera = TestSupport.tapHome(home.get(), R.id.btnCamera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is given a file Uri to write to; the test writes a real JPEG there since no
		// camera app runs.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = new File(photo.getPath());
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// the system recreated the home screen while the camera app had it
		MainClient main = home.recreate().get();
		// A camera answer carries no data, so MainClient must rely on the Uri it kept across the
		// recreation.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertRefused(main, photo);
	}

	@Test
	public void sharedFileEndsInLicenceRefusal() throws IOException {
		// A second printer on the same console gives the spinner two entries.
		rs.addPrinter("Annex-Laser", TestSupport.CONSOLE);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("Pictures/shared.jpg")));
		// Resolving the share intent proves that the manifest routes image/jpeg ACTION_SEND to
		// ConfirmPrint.
		assertEquals(ConfirmPrint.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(share, 0).activityInfo.name);
		ConfirmPrint confirm = Robolectric.buildActivity(ConfirmPrint.class, share).setup().get();
		// the annex printer, on the other node, is chosen
		((Spinner) confirm.findViewById(R.id.commonDropdownPrinters2)).setSelection(1);
		String shown = print(confirm);
		assertTrue(shown, shown.contains("127.0.0.2:8111 has no licence"));
	}

	@Test
	public void galleryPictureWithoutItsFileIsReported() throws IOException {
		// A content Uri with no file path behind it; the resolver serves JPEG bytes for it, yet
		// ConfirmPrint reports INF0015 and keeps Print enabled.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(jpeg.toByteArray()));
		ConfirmPrint confirm = Robolectric.buildActivity(ConfirmPrint.class, new Intent().setData(picked)).setup().get();
		String shown = print(confirm);
		assertTrue(shown, shown.startsWith(confirm.getString(R.string.INF0015)));
		assertTrue(confirm.findViewById(R.id.directprint).isEnabled());
	}

	@Test
	public void uploadedJobPrintsAndRecordsHistoryAndReleaseCode() throws IOException {
		File doc = text("Documents/minutes.txt", 10);
		ConfirmPrint confirm = open(doc);
		// Set after the upload step starts from defaults; with userAuth "NO" the job is released
		// by code, and that code must show in the dialog.
		rs.userAuth = "NO";
		String code = upload(confirm, doc, 1).releaseCode;
		String shown = print(confirm);
		assertTrue(shown, shown.contains(code));
		String saved = confirm.getSharedPreferences("MiterenMobilePrint", 0).getString("DEFAULT_HISTORYCODE", "");
		// The saved history entry must begin with the code and 24 and end with the file name,
		// joined by ';'.
		assertTrue(saved, saved.startsWith(code + ";24;") && saved.endsWith(";minutes.txt"));
		assertPrinted(doc);
	}

	@Test
	public void previewShowsAndFlingsPagesThenPrints() throws IOException {
		// 70 lines at 60 per page make two pages, so the title must read 1/2 and then 2/2.
		File doc = text("Documents/report.txt", 70);
		ConfirmPrint confirm = open(doc);
		rs.userName = "alice";
		rs.password = "alice123";
		// a saved domain the server no longer lists: the server's default is used
		rs.currentDomain = "OLD";
		upload(confirm, doc, 1);
		confirm.findViewById(R.id.btnpreview).performClick();
		Preview preview = Robolectric.buildActivity(Preview.class, shadowOf(confirm).getNextStartedActivity()).setup().get();
		ImageView page = (ImageView) preview.findViewById(R.id.commonPreview2);
		// Waits for both the first drawn page and its title.
		TestSupport.waitFor(() -> page.getDrawable() != null && title(preview).endsWith(" 1/2"), 10);
		// each page shows its own text lines
		int[] first = pixels(page);
		// An all-white page would have red at 0xFF everywhere; some pixel below 0x80 shows text
		// was drawn.
		assertTrue(Arrays.stream(first).anyMatch(colour -> Color.red(colour) < 0x80));
		// Down at x=300, up at x=100 with x velocity -1000 is a leftward swipe, which must move on
		// to the next page.
		MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		assertTrue(preview.onFling(from, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0), -1000, 0));
		// The bitmap must change as well as the title.
		TestSupport.waitFor(() -> title(preview).endsWith(" 2/2") && !Arrays.equals(first, pixels(page)), 10);
		// no printer chosen: Print asks for one, and works again once it is chosen
		rs.currentPrinter = "";
		preview.findViewById(R.id.action_print).performClick();
		// With no printer set, no progress bar appears; the prompt shows instead, and confirming
		// it opens PrinterOptions.
		assertFalse(preview.pBar.isShowing());
		assertEquals(preview.getString(R.string.INF0001), TestSupport.dialogMessage(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button posted, so the options screen has been started before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent options = shadowOf(preview).getNextStartedActivity();
		assertEquals(PrinterOptions.class.getName(), options.getComponent().getClassName());
		rs.currentPrinter = "Office-Laser";
		// The printer is set by hand before the result returns, as PrinterOptions would; Preview
		// then re-enables Print once its own work ends.
		shadowOf(preview).receiveResult(options, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> preview.findViewById(R.id.action_print).isEnabled() && !preview.pBar.isShowing(), 10);
		TestSupport.quick(() -> preview.findViewById(R.id.action_print).performClick());
		String shown = shown(20);
		// The job was uploaded as alice, so the server reports it held for her.
		assertTrue(shown, shown.contains("held for alice"));
		assertPrinted(doc);
		// printed, the job is gone
		preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
		assertFalse(preview.pBar.isShowing());
		assertEquals(preview.getString(R.string.INF0016), TestSupport.dialogMessage(1));
	}

	@Test
	public void largePicturePreviewIsScaledToTheScreen() throws IOException {
		File photo = storage("Pictures/large.jpg");
		// A 2000x2000 picture; the preview must shrink it, but not below rs.screenWidth.
		ImageIO.write(new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ConfirmPrint confirm = open(photo);
		rs.userAuth = "NO";
		upload(confirm, photo, 2);
		// Built without an intent: the preview works from the job and path that upload stored.
		Preview preview = Robolectric.buildActivity(Preview.class).setup().get();
		ImageView page = (ImageView) preview.findViewById(R.id.commonPreview2);
		TestSupport.waitFor(() -> page.getDrawable() != null, 10);
		int width = ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth();
		assertTrue(width + " px", width < 2000 && width >= rs.screenWidth);
	}

	@Test
	public void optionsChosenAfterPreviewArePrinted() throws IOException {
		File doc = text("Documents/minutes.txt", 10);
		ConfirmPrint confirm = open(doc);
		rs.userName = "bob";
		rs.password = "bob123";
		upload(confirm, doc, 1);
		// Each click adds one copy, so 1 becomes 3, which the server echoes as "3 copies".
		confirm.findViewById(R.id.plus2).performClick();
		confirm.findViewById(R.id.plus2).performClick();
		String shown = print(confirm);
		assertTrue(shown, shown.contains("minutes.txt, 3 copies, is held for bob"));
	}

	@Test
	public void previewBeforeUploadEndsInLicenceRefusal() throws IOException {
		ConfirmPrint confirm = open(text("Documents/report.txt", 70));
		confirm.findViewById(R.id.btnpreview).performClick();
		// Preview before any upload sets previewtime to 1; with no stored job the preview then
		// meets the licence refusal itself.
		assertEquals(1, rs.previewtime);
		Robolectric.buildActivity(Preview.class, shadowOf(confirm).getNextStartedActivity()).setup();
		assertTrue(shown(10).contains("no licence"));
	}

	@Test
	public void refusedPrintOrGoneJobLeavesTheScreenUsable() throws IOException {
		File doc = text("Documents/minutes.txt", 10);
		ConfirmPrint confirm = open(doc);
		rs.userName = "bob";
		rs.password = "bob123";
		Job job = upload(confirm, doc, 1);
		// the job was sent already, from another screen
		HttpService.getInstance().doPrinting(confirm, rs.getCurrentPrinter(), job, rs.currentNodeIP);
		TestSupport.quick(() -> confirm.findViewById(R.id.directprint).performClick());
		String shown = shown(20);
		assertTrue(shown, shown.contains("was already sent"));
		assertFalse(confirm.pBar.isShowing());
		// After the refusal the progress bar must be gone and Print usable again.
		assertTrue(confirm.findViewById(R.id.directprint).isEnabled());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		rs.currentJob = null;
		// With no current job, Print shows INF0016.
		assertEquals(confirm.getString(R.string.INF0016), print(confirm));
		assertFalse(confirm.pBar.isShowing());
	}

	@Test
	public void pageRangeKeptBeforePreviewThenSentAcceptedOrRefused() throws IOException {
		File doc = text("Documents/report.txt", 70);
		ConfirmPrint confirm = open(doc);
		TextView shownRange = (TextView) confirm.findViewById(R.id.tvrange);
		// Before upload the range is only kept locally: shown in the label and stored in rs.range.
		range(confirm, "1-2");
		assertEquals("1-2", shownRange.getText().toString());
		assertEquals("1-2", rs.range);
		rs.userAuth = "NO";
		upload(confirm, doc, 1);
		// After upload the range goes to the server, and the label changes only once it answers,
		// hence the wait.
		TestSupport.quick(() -> range(confirm, "2"));
		TestSupport.waitFor(() -> "2".equals(shownRange.getText().toString()), 10);
		assertEquals("2", rs.range);
		range(confirm, "3");
		// Page 3 lies outside the two-page document; the answer maps to the ERR0013 message and
		// the earlier range "2" stays.
		assertEquals(confirm.getString(R.string.ERR0013), shown(5));
		assertEquals("2", rs.range);
	}

	/** The file the activity started ConfirmPrint with is refused by the licence check on Print. */
	private static void assertRefused(Activity from, Uri expected) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(ConfirmPrint.class.getName(), started.getComponent().getClassName());
		assertEquals(expected, started.getData());
		ConfirmPrint confirm = Robolectric.buildActivity(ConfirmPrint.class, started).setup().get();
		String shown = print(confirm);
		assertTrue(shown, shown.contains("has no licence for mobile printing"));
	}

	private static ConfirmPrint open(File file) {
		return Robolectric.buildActivity(ConfirmPrint.class, new Intent().setData(Uri.fromFile(file))).setup().get();
	}

	/** Uploads the file as ConfirmPrint would after the licence check, to its node. */
	private Job upload(ConfirmPrint confirm, File file, int previewtime) throws IOException {
		Job job = new Job(new FileInputStream(file), file.getPath());
		String answer = HttpService.getInstance().doUpload(confirm, rs.getCurrentPrinter(), job, rs.currentNodeIP);
		// The whole reply is the assert message so a failure shows it; "0000" is the success code,
		// as in CommonUtil.fetchResultMsg.
		assertEquals(answer, "0000", CommonUtil.getResultTag(answer, "result"));
		job.setJobId(CommonUtil.getResultTag(answer, "job_id"));
		job.releaseCode = CommonUtil.getResultTag(answer, "release_code");
		job.expireTime = CommonUtil.getResultTag(answer, "expire_time");
		// currentJob, absolutepath and previewtime are what the print and preview screens read to
		// treat the file as uploaded.
		rs.currentJob = job;
		rs.absolutepath = file.getPath();
		rs.previewtime = previewtime;
		return job;
	}

	private static String print(ConfirmPrint confirm) {
		confirm.findViewById(R.id.directprint).performClick();
		// Allows up to 20 seconds for the answer.
		return shown(20);
	}

	/** Message of the next dialog that is not the progress bar. */
	private static String shown(long seconds) {
		TestSupport.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is itself an AlertDialog, so it must be excluded or the progress bar
			// would be taken for the answer.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, seconds);
		return TestSupport.dialogMessage(1);
	}

	private void assertPrinted(File doc) {
		String printed = RuntimeEnvironment.getApplication().getSharedPreferences("MiterenMobilePrint", 0)
				.getString("DEFAULT_PRINTEDLIST", "");
		// Printed-list entries are a path followed by ';' and a time, so the path plus ';' matches
		// a whole path.
		assertTrue(printed, printed.contains(doc.getPath() + ";"));
	}

	private static void range(ConfirmPrint confirm, String range) {
		confirm.findViewById(R.id.printrange).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.txtrange2)).setText(range);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int[] pixels(ImageView view) {
		Bitmap page = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// One ARGB int per pixel, row by row, with a stride equal to the width.
		int[] pixels = new int[page.getWidth() * page.getHeight()];
		page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
		return pixels;
	}

	private static String title(Preview preview) {
		// valueOf turns a missing title into "null" rather than throwing.
		return String.valueOf(preview.getSupportActionBar().getTitle());
	}

	private static void tap(FileSearch files, String name) {
		ListView list = (ListView) files.findViewById(R.id.fileList);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				// With a null view, the click listener still gets position and id i.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test at once when the name is not listed.
		throw new AssertionError(name + " is not listed");
	}

	private static File storage(String path) {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Creates any missing parent folders; folders that already exist are fine.
		file.getParentFile().mkdirs();
		return file;
	}

	private static File picture(String path) throws IOException {
		File file = storage(path);
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** A text document of the given number of lines (the stand-in puts 60 on a page). */
	private static File text(String path, int lines) throws IOException {
		File file = storage(path);
		// Files.write puts a line separator after every line, including the last.
		Files.write(file.toPath(), Collections.nCopies(lines, "line of text"));
		return file;
	}
}
