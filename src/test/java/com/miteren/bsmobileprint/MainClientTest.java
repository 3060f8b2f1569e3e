/*
 * Seeds the app's preferences file before launch, then checks that the launcher intent resolves to
 * MainClient and that startup carried the seeded values into the home screen and ResourceService:
 * the printer name is shown, the copy count is read as a number, the printed list is split into
 * entries, and the root logger has appenders.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;


import com.miteren.bsmobileprint.service.ResourceService;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the home screen with its settings loaded. */
@RunWith(RobolectricTestRunner.class)
public class MainClientTest {

	@Before
	public void setUp() {
		TestSupport.resetApp();
	}

	@Test
	public void launcherShowsHomeScreenWithSavedPrinterAndSettings() {
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the values are stored before the activity reads them;
		// the printed-list value is "path;timestamp" and only the path should come back.
		context.getSharedPreferences("MiterenMobilePrint", 0).edit()
				.putString("DEFAULT_PRINTER", "Office").putString("DEFAULT_COPY", "3")
				.putString("DEFAULT_PRINTEDLIST", "/sdcard/a.pdf;2026-12-01 10:00:00").commit();

		// Resolving through the package manager checks that the manifest declares MainClient as
		// launcher, not only that MainClient can be built.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainClient.class.getName(), launch.getComponent().getClassName());
		MainClient main = Robolectric.buildActivity(MainClient.class, launch).setup().get();

		// Parallel arrays: buttons[i] must show the text of texts[i], e.g. btnConfiguration shows
		// print_config.
		int[] buttons = { R.id.btnImagePrint, R.id.btnTextPrint, R.id.btnCamera, R.id.btnConfiguration,
				R.id.btnPrinted, R.id.btnShowHistoryCode, R.id.btnAbout, R.id.btnScan };
		int[] texts = { R.string.btnImagePrint, R.string.btnTextPrint, R.string.btnCamera, R.string.print_config,
				R.string.btnPrinted, R.string.btnHistoryCode, R.string.btnAbout, R.string.btnScan };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(main.getString(texts[i]), ((Button) main.findViewById(buttons[i])).getText().toString());
		}
		assertEquals("Office", ((TextView) main.findViewById(R.id.CurrentMainPrinter)).getText().toString());
		ResourceService rs = ResourceService.getInstance();
		// setup runs onCreate through onResume, so initialisation has finished by this point.
		assertTrue(rs.isInitialed);
		// The stored text "3" must come back as the int 3.
		assertEquals(3, rs.currentCopy);
		// The first history entry keeps only the part before ';', "/sdcard/a.pdf".
		assertEquals("/sdcard/a.pdf", rs.historyDocList.get(0).printedName);
		// Startup must have attached at least one appender to the root logger.
		assertTrue(Logger.getRootLogger().getAllAppenders().hasMoreElements());
	}
}
