/*
 * Checks that choices made on PrinterOptions are saved and restored. The test sets four spinners,
 * changes copies and collate, and leaves with back. It then resets the ResourceService singleton
 * and starts MainClient so the values are reloaded from storage. Both the reloaded singleton
 * fields and a fresh PrinterOptions must show the same choices.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.miteren.bsmobileprint.service.ResourceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Print settings changed on PrinterOptions are saved and read back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class PrinterOptionsTest {

	/**
	 * SPINNERS and CHOSEN are parallel arrays: CHOSEN[i] is the position selected in SPINNERS[i].
	 * The labels the later asserts expect are the ones named in the comment below.
	 */
	private static final int[] SPINNERS = { R.id.dropdownColor, R.id.dropdownDuplex, R.id.dropdownPaperSize,
			R.id.dropdownTimeOut };
	// Mono, Duplex, Letter, 60 seconds
	private static final int[] CHOSEN = { 1, 1, 3, 3 };

	@Before
	public void setUp() {
		TestSupport.resetApp();
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		Intent intent = TestSupport.tapHome(main, R.id.btnConfiguration);
		PrinterOptions options = Robolectric.buildActivity(PrinterOptions.class, intent).setup().get();
		// After a reset the copy count starts at 1.
		assertEquals("1", ((TextView) options.findViewById(R.id.txtCopies)).getText().toString());
		for (int i = 0; i < SPINNERS.length; i++) {
			((Spinner) options.findViewById(SPINNERS[i])).setSelection(CHOSEN[i]);
		}
		// Idling runs the posted onItemSelected callbacks before the buttons are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		// Three plus clicks and one minus give 1 + 3 - 1 = 3 copies. The single collate click
		// unticks it, and it is read back as "0".
		for (int id : new int[] { R.id.plus, R.id.plus, R.id.plus, R.id.minus, R.id.chkCollate }) {
			options.findViewById(id).performClick();
		}
		// Back press is the point where the options are saved; isFinishing confirms the screen
		// left.
		options.onBackPressed();
		assertTrue(options.isFinishing());

		// After the reset, MainClient's setup must reload every field from preferences, since the
		// new singleton starts empty.
		TestSupport.resetApp();
		Robolectric.buildActivity(MainClient.class).setup();
		ResourceService rs = ResourceService.getInstance();
		assertEquals("Mono", rs.currentColor);
		assertEquals("Duplex", rs.currentDuplex);
		assertEquals("Letter", rs.currentPaperSize);
		assertEquals("60 seconds", rs.currentTimeOut);
		assertEquals(3, rs.currentCopy);
		assertEquals("0", rs.currentCollate);

		// This screen is built without an intent, so its spinners and copy count come from the
		// reloaded singleton.
		Activity again = Robolectric.buildActivity(PrinterOptions.class).setup().get();
		for (int i = 0; i < SPINNERS.length; i++) {
			assertEquals(CHOSEN[i], ((Spinner) again.findViewById(SPINNERS[i])).getSelectedItemPosition());
		}
		assertEquals("3", ((TextView) again.findViewById(R.id.txtCopies)).getText().toString());
		assertFalse(((CompoundButton) again.findViewById(R.id.chkCollate)).isChecked());
	}
}
