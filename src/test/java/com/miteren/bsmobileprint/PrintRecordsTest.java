/*
 * Exercises the Printed and History Code screens from the home screen, using records seeded into
 * the app's SharedPreferences. Before each test the ResourceService singleton is reset and the
 * local PrintServer is restarted. Each test then writes a record string, opens the screen through
 * its home button, and checks both what the ListView shows and what is written back. Records are
 * joined by "|" and their fields by ";".
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.miteren.bsmobileprint.service.ResourceService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What printing recorded, shown from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PrintRecordsTest {

	/**
	 * This is the same preferences file the app reads (name "MiterenMobilePrint", mode 0), so
	 * strings committed here are what the screens load when they open.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("MiterenMobilePrint", 0);

	@Before
	public void setUp() {
		// resetApp nulls the singleton's instance field by reflection, so the next getInstance
		// builds a new one and nothing from an earlier test leaks in.
		TestSupport.resetApp();
		TestSupport.startServer();
	}

	@Test
	public void printedListReopensDeletesOneAndAll() throws IOException {
		TestSupport.useOfficePrinter();
		// Only kept.pdf is created on disk; gone.pdf is listed but never exists, and that
		// difference is what the two row clicks below check.
		File kept = new File(Environment.getExternalStorageDirectory(), "kept.pdf");
		kept.createNewFile();
		String gone = kept.getParent() + "/gone.pdf";
		// The leading "|" makes an empty first record, yet the list still counts 2, so empty
		// entries are passed over.
		prefs.edit().putString("DEFAULT_PRINTEDLIST", "|" + kept + ";2026-12-01 10:00:00|" + gone
				+ ";2026-12-02 10:00:00").commit();
		PrintedList printed = open(R.id.btnPrinted, PrintedList.class);
		ListView list = (ListView) printed.findViewById(R.id.PrintedListView);
		assertEquals(2, list.getCount());
		assertEquals("kept.pdf", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.PrintedItemDocname)).getText().toString());

		// Tapping the row of an existing file starts ConfirmPrint with that file's Uri; tapping
		// the row of the missing file shows toast INF0022 instead.
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(printed).getNextStartedActivity();
		assertEquals(ConfirmPrint.class.getName(), started.getComponent().getClassName());
		assertEquals(Uri.fromFile(kept), started.getData());
		list.performItemClick(null, 1, 1);
		assertEquals(printed.getString(R.string.INF0022), ShadowToast.getTextOfLatestToast());

		// A long click asks for confirmation with INF0024, and only the positive button deletes
		// that one record. Idling the main looper lets the refresh the screen posts run before the
		// count is checked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(printed.getString(R.string.INF0024), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());

		// The menu's delete-all empties the list and stores an empty string, not a missing key, so
		// getString returns "" rather than the null default.
		shadowOf(printed).clickMenuItem(R.id.printed_delete);
		assertEquals(0, list.getCount());
		assertEquals("", prefs.getString("DEFAULT_PRINTEDLIST", null));
	}

	@Test
	public void historyCodeListsLiveCodesAndDropsExpiredOnes() {
		// Each record is code;hours;created time;document name. The live record is created now
		// with 24 hours; the expired one is dated 48 hours back, and 48 > 24, so it is dropped.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String live = "123456;24;" + format.format(new Date()) + ";report.pdf";
		String expired = "654321;24;" + format.format(new Date(System.currentTimeMillis() - 48 * 3600000L))
				+ ";old.pdf";
		prefs.edit().putString("DEFAULT_HISTORYCODE", live + "|" + expired).commit();
		HistoryCode codes = open(R.id.btnShowHistoryCode, HistoryCode.class);
		ListView list = (ListView) codes.findViewById(R.id.HistoryCodeListView);
		assertEquals(1, list.getCount());
		Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals("123456", row.get("ItemTitle"));
		assertEquals("report.pdf", row.get("ItemDocname"));
		// Opening the screen also writes the filtered string back into
		// ResourceService.historyCodes, leaving only the live record.
		assertEquals(live, ResourceService.getInstance().historyCodes);

		// a lone record that lacks its fields is passed over
		ResourceService.getInstance().historyCodes = "123456;24";
		// This activity is built straight from the singleton field just set, not from preferences,
		// which still hold a valid record and would give a count of 1.
		codes = Robolectric.buildActivity(HistoryCode.class).setup().get();
		assertEquals(0, ((ListView) codes.findViewById(R.id.HistoryCodeListView)).getCount());
	}

	/** Taps a home-screen button and opens the screen it starts. */
	private static <T extends Activity> T open(int button, Class<T> screen) {
		// A fresh MainClient is built on each call. tapHome retries the tap until a screen starts,
		// the intent's class is asserted, and that intent is then used to build the screen so it
		// gets the same extras.
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		Intent intent = TestSupport.tapHome(main, button);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
