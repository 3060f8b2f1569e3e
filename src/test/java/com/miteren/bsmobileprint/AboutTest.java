/*
 * Checks the About screen end to end: a home-screen tap must start About, About must fill its name
 * label from the app_name resource and its version label from the product constant, and the action
 * bar's Up item must close it.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.miteren.bsmobileprint.constant.CommConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** About, opened from the home screen, shows the app's name and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Before
	public void setUp() {
		// Runs before every test so that state left by an earlier test cannot leak into this one.
		TestSupport.resetApp();
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		MainClient main = Robolectric.buildActivity(MainClient.class).setup().get();
		// tapHome gives back the intent the tap started; its component, not an action, must name
		// About.
		Intent intent = TestSupport.tapHome(main, R.id.btnAbout);
		assertEquals(About.class.getName(), intent.getComponent().getClassName());

		// About is built from that same intent, as the system would do after the tap.
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals(about.getString(R.string.app_name),
				((TextView) about.findViewById(R.id.aboutName)).getText().toString());
		// The label is the fixed word "Version", a space, then the constant.
		assertEquals("Version " + CommConstant.BS_PRODUCT_VERSION,
				((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
		// android.R.id.home is the action bar's Up item; handling it must finish the activity.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}
}
