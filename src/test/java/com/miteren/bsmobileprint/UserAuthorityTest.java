/*
 * Tests the user authentication screen against the local PrintServer's users and domains. setUp
 * resets the singleton, restarts the server and turns on Robolectric's real spinner selection;
 * tearDown clears that setting so other tests keep the default. Each test opens UserAuthority from
 * PrinterOptions or on its own and waits for the domain list to load. It then saves through the
 * options menu and checks preferences, the singleton and the caller's label.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miteren.bsmobileprint.service.ResourceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** User authentication, from PrinterOptions' Auth row, against the stand-in's users. */
@RunWith(RobolectricTestRunner.class)
public class UserAuthorityTest {

	/**
	 * Robolectric reads this system property when it decides how spinners report a selection.
	 */
	private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

	@Before
	public void setUp() {
		TestSupport.resetApp();
		TestSupport.startServer();
		// Robolectric's own spinner calls onItemSelected at once, even for an empty list (no
		// domains yet), which Android never does; use the real selection, as on a device
		System.setProperty(REAL_SPINNER, "true");
	}

	@After
	public void tearDown() {
		// The property is process-wide, so it is cleared after each test.
		System.clearProperty(REAL_SPINNER);
	}

	@Test
	public void switchAuthFetchDomainsAndSaveCheckedLogin() {
		TestSupport.useOfficePrinter();
		ResourceService rs = ResourceService.getInstance();
		// a known host, no domains fetched yet
		rs.domainDropdown.clear();
		rs.domainPost.clear();
		PrinterOptions options = Robolectric.buildActivity(PrinterOptions.class).setup().get();
		options.findViewById(R.id.Auth).performClick();
		// The screen is started for a result, and this intent is used again later to deliver that
		// result.
		Intent intent = shadowOf(options).getNextStartedActivityForResult().intent;
		UserAuthority auth = Robolectric.buildActivity(UserAuthority.class, intent).setup().get();
		Spinner domains = (Spinner) auth.findViewById(R.id.dropdownDomain);
		// The test waits for the first domain to be selected and for the progress dialog to close;
		// two domains then arrive in server order.
		TestSupport.waitFor(() -> "STAFF".equals(domains.getSelectedItem()) && !auth.pBar.isShowing(), 10);
		assertEquals(2, domains.getCount());
		assertEquals("GUEST", domains.getItemAtPosition(1));

		View user = auth.findViewById(R.id.linearLayout15);
		// Unticking hides the user row and sets userAuth to "NO"; ticking again shows the row.
		auth.findViewById(R.id.chkUserAuth).performClick();
		assertEquals(View.GONE, user.getVisibility());
		assertEquals("NO", rs.userAuth);
		auth.findViewById(R.id.chkUserAuth).performClick();
		assertEquals(View.VISIBLE, user.getVisibility());

		((EditText) auth.findViewById(R.id.txtUserName)).setText("alice");
		((EditText) auth.findViewById(R.id.txtPassword)).setText("alice123");
		// quick holds the server's answers for 3 s and fails if the save blocks the UI thread for
		// 1.5 s or more. The screen finishes only after the server answers.
		TestSupport.quick(() -> auth.onOptionsItemSelected(new RoboMenuItem(R.id.saveauth)));
		TestSupport.waitFor(auth::isFinishing, 10);
		SharedPreferences prefs = auth.getSharedPreferences("MiterenMobilePrint", 0);
		assertEquals("YES", prefs.getString("USER_AUTH", null));
		assertEquals("alice", prefs.getString("DEFAULT_USERNAME", null));
		assertEquals("STAFF", prefs.getString("DEFAULT_DOMAIN", null));
		// The domain list is stored as name;post pairs joined by "|".
		assertEquals("STAFF;0|GUEST;1", prefs.getString("DEFAULT_DOMAINLIST", null));

		// Back on PrinterOptions, the Authority label shows the saved user name.
		shadowOf(options).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("alice", ((TextView) options.findViewById(R.id.CurrentAuthority)).getText().toString());
	}

	@Test
	public void savedDomainStaysWhenTheListArrives() {
		TestSupport.useOfficePrinter();
		ResourceService rs = ResourceService.getInstance();
		// These values are set before the screen opens. When the list arrives as STAFF then GUEST,
		// the new adapter must keep GUEST instead of falling back to the first entry.
		rs.userName = "guest";
		rs.password = "guest";
		rs.currentDomain = "GUEST";
		UserAuthority auth = Robolectric.buildActivity(UserAuthority.class).setup().get();
		Spinner domains = (Spinner) auth.findViewById(R.id.dropdownDomain);
		// the list arrives as STAFF, GUEST: a new adapter that must keep the saved domain
		TestSupport.waitFor(() -> "GUEST".equals(domains.getSelectedItem()) && !auth.pBar.isShowing(), 10);
		auth.onOptionsItemSelected(new RoboMenuItem(R.id.saveauth));
		TestSupport.waitFor(auth::isFinishing, 10);
		assertEquals("GUEST", rs.currentDomain);
	}

	@Test
	public void domainEntryWithoutItsPostIsSkipped() {
		ResourceService rs = ResourceService.getInstance();
		rs.domainDropdown.clear();
		rs.domainPost.clear();
		// In "OK:0:STAFF;GUEST" only one post, 0, is given for two names, so GUEST has no post and
		// is dropped, which leaves [STAFF] [0].
		rs.assemblyServerDomainList("OK:0:STAFF;GUEST");
		assertEquals("[STAFF] [0]", rs.domainDropdown + " " + rs.domainPost);
	}

	@Test
	public void noDomainAndRefusedLoginAreShown() {
		UserAuthority auth = Robolectric.buildActivity(UserAuthority.class).setup().get();
		// With no printer set, the screen shows INF0001 instead of loading. The test waits until
		// the latest dialog is no longer the progress dialog.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != auth.pBar, 10);
		assertEquals(auth.getString(R.string.INF0001), TestSupport.dialogMessage(1));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		TestSupport.useOfficePrinter();
		// Once a printer is set, refresh fetches the domains again.
		auth.findViewById(R.id.refresh).performClick();
		Spinner domains = (Spinner) auth.findViewById(R.id.dropdownDomain);
		TestSupport.waitFor(() -> "STAFF".equals(domains.getSelectedItem()) && !auth.pBar.isShowing(), 10);
		((EditText) auth.findViewById(R.id.txtUserName)).setText("alice");
		((EditText) auth.findViewById(R.id.txtPassword)).setText("wrong");
		// A wrong password shows the server's message; the screen stays open and no user name is
		// saved.
		auth.onOptionsItemSelected(new RoboMenuItem(R.id.saveauth));
		assertEquals("Wrong password for alice", TestSupport.dialogMessage(10));
		assertFalse(auth.isFinishing());
		assertNull(auth.getSharedPreferences("MiterenMobilePrint", 0).getString("DEFAULT_USERNAME", null));
	}
}
