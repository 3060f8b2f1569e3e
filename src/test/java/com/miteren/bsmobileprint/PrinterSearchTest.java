/*
 * Runs a printer search end to end against the local PrintServer on loopback. A saved printer and
 * a broadcast address are seeded, and PrinterSearch is opened for a result from MainClient. Its
 * search button requests the TcpReceive service, which the test creates itself because Robolectric
 * only records service starts. The test then picks a result, which is saved; picks and removes
 * kept printers; goes back so the home screen shows the current printer; and finally starts the
 * listener with its port taken to check that no thread crashes.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.miteren.bsmobileprint.obj.Printer;
import com.miteren.bsmobileprint.service.ResourceService;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search the stand-in by UDP and TcpReceive, keep, pick and remove printers, back home. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {

	@Before
	public void setUp() {
		TestSupport.resetApp();
		TestSupport.startServer();
	}

	@Test
	public void searchKeepPickAndRemovePrinters() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("MiterenMobilePrint", 0);
		// BROADCAST_ADDRESS sends the search to loopback. DEFAULT_PRINTERLIST holds one record of
		// name;host;console host;console port.
		prefs.edit().putString("BROADCAST_ADDRESS", "127.0.0.1")
				.putString("DEFAULT_PRINTERLIST", "Colour-MFP;127.0.0.1:8111;127.0.0.1;8119").commit();
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		ResourceService rs = ResourceService.getInstance();
		// MainClient loads the saved list off the UI thread, so the test polls until the single
		// record appears in printerList.
		TestSupport.waitFor(() -> rs.printerList.size() == 1, 10);

		Intent started = TestSupport.tapHome(main, R.id.MainPrinter);
		// The screen is started for a result, so MainClient receives the pick when the screen
		// finishes.
		assertEquals(3, shadowOf(main).getNextStartedActivityForResult().requestCode);
		ActivityController<PrinterSearch> screen = Robolectric.buildActivity(PrinterSearch.class, started)
				.setup();
		PrinterSearch search = screen.get();
		ListView kept = (ListView) search.findViewById(R.id.PrinterListView);
		ListView results = (ListView) search.findViewById(R.id.SearchResultListView);

		search.findViewById(R.id.btnPrinterSearch).performClick();
		Intent listen = shadowOf(app).getNextStartedService();
		assertEquals(TcpReceive.class.getName(), listen.getComponent().getClassName());
		// Robolectric only records startService, so the service is built and created here to make
		// the listener actually run.
		ServiceController<TcpReceive> tcp = Robolectric.buildService(TcpReceive.class, listen).create();
		// The search button is disabled during a search and enabled again when it ends; after
		// that, TcpReceive must have been stopped.
		TestSupport.waitFor(() -> search.findViewById(R.id.btnPrinterSearch).isEnabled(), 20);
		assertEquals(TcpReceive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		tcp.destroy();
		assertTrue(rs.hostnameList.contains("127.0.0.2:8111"));
		List<String> found = new ArrayList<String>();
		for (Printer p : rs.searchResultList)
			found.add(p.printerName + "@" + p.hostName);
		// The found list becomes the failure message, so a miss shows every printer the search
		// returned.
		assertTrue(found.toString(), found.contains("Office-Laser@127.0.0.1:8111")
				&& found.contains("Colour-MFP@127.0.0.2:8111") && found.contains("前台打印机@127.0.0.1:8111"));
		assertEquals(found.size(), results.getAdapter().getCount());

		int office = found.indexOf("Office-Laser@127.0.0.1:8111");
		// Picking a result appends it to DEFAULT_PRINTERLIST after the seeded record, makes it
		// DEFAULT_PRINTER and clears the results, which leaves two kept printers.
		results.performItemClick(results.getChildAt(office), office, 0);
		// DEFAULT_PRINTER is written off the UI thread, so it is polled rather than read once.
		TestSupport.waitFor(() -> "Office-Laser".equals(prefs.getString("DEFAULT_PRINTER", null)), 10);
		assertEquals("Colour-MFP;127.0.0.1:8111;127.0.0.1;8119|Office-Laser;127.0.0.1:8111;127.0.0.1;8119",
				prefs.getString("DEFAULT_PRINTERLIST", ""));
		assertEquals(0, results.getAdapter().getCount());
		assertEquals(2, kept.getAdapter().getCount());

		// Picking a kept printer sets the current printer and saves it at once, without waiting.
		kept.performItemClick(kept.getChildAt(0), 0, 0);
		assertEquals("Colour-MFP", rs.currentPrinter);
		assertEquals("Colour-MFP", prefs.getString("DEFAULT_PRINTER", null));

		// The test waits until both rows are laid out as child views, because getChildAt(1) needs
		// the second one to exist.
		TestSupport.waitFor(() -> kept.getChildCount() == 2, 5);
		kept.getChildAt(1).performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.INF0024), shadowOf(confirm).getMessage().toString());
		// The positive button removes the second kept printer, which leaves only the seeded record
		// in preferences.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> kept.getAdapter().getCount() == 1, 5);
		assertEquals("Colour-MFP;127.0.0.1:8111;127.0.0.1;8119", prefs.getString("DEFAULT_PRINTERLIST", ""));

		search.onBackPressed();
		assertTrue(search.isFinishing());
		// Destroying the screen stops TcpReceive again, which is the second stop recorded.
		screen.pause().stop().destroy();
		assertEquals(TcpReceive.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Even with RESULT_CANCELED, the home screen's label shows the printer picked on the
		// search screen.
		shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("Colour-MFP", ((TextView) main.findViewById(R.id.CurrentMainPrinter)).getText().toString());

		// with the listening port held by another app, the listener ends without a crash
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread the service starts are collected; the finally block
		// restores the earlier handler so other tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		// Binding the listener's port first makes its own bind fail. The 500 ms sleep gives the
		// listener's thread time to reach that failure before the crash list is checked.
		try (ServerSocket taken = new ServerSocket(28131)) {
			Robolectric.buildService(TcpReceive.class).create();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(crashes.toString(), crashes.isEmpty());
	}
}
