/*
 * Runs the WeChat pay path against the print server. setUp signs alice in at reader R200 on the
 * office printer and fills the job list from a card scan; openOrder ticks job 1002 and opens
 * OrderList; each pay test then builds WXPayEntryActivity from an answer intent, checks the dialog
 * it shows, and may confirm it to see which screen comes next. PrintServer.heldJobs tells whether
 * 1002 is still waiting. The last test only checks that a refresh broadcast registers the app id.
 */
package com.miteren.bsmobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.weixin.Constants;
import com.miteren.bsmobileprint.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import printserver.PrintServer;

/** Pay and print, and register with WeChat. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	@Before
	public void setUp() {
		// Order matters: reset first, then the server, then the printer choice, since the scan
		// below talks to that printer.
		TestSupport.resetApp();
		TestSupport.startServer();
		TestSupport.useOfficePrinter();
		ResourceService rs = ResourceService.getInstance();
		rs.currentReader = "R200";
		rs.userName = "alice";
		rs.payAbility = true;
		// The scan answer goes straight into assemblyJobList, so the job list is full before any
		// screen opens.
		rs.assemblyJobList(HttpService.getInstance().scanCard(rs.getCurrentPrinter(), "alice", "R200"));
	}

	/** Ticks the priced job 1002 and opens the order from the job list. */
	private OrderList openOrder() {
		ListSelection list = Robolectric.buildActivity(ListSelection.class).setup().get();
		ResourceService rs = ResourceService.getInstance();
		for (int i = 0; i < rs.jobList.size(); i++) {
			// Every job is visited, so 1002 ends ticked and any other job ends unticked.
			rs.clickJob(i, "1002".equals(rs.jobList.get(i).jobId));
		}
		list.findViewById(R.id.print).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees a newer start or
		// null.
		Intent order = shadowOf(list).getNextStartedActivity();
		assertEquals(OrderList.class.getName(), order.getComponent().getClassName());
		return Robolectric.buildActivity(OrderList.class, order).setup().get();
	}

	/** Confirms the answer's dialog and gives the screen the app opens next. */
	private String confirmAndNext(WXPayEntryActivity pay) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peek polls for up to 10 seconds without removing the intent; the get below then takes
		// it.
		TestSupport.waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null, 10);
		return shadowOf(pay).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void unpaidOrderShowsPaymentFailedAndListsHeldJobsAgain() {
		OrderList order = openOrder();
		String total = ((TextView) order.findViewById(R.id.orderTotal)).getText().toString();
		// The total must mention a count of 2 and an amount of 1.0; passing the text as message
		// shows it on failure.
		assertTrue(total, total.contains("2 (") && total.contains("1.0"));

		order.findViewById(R.id.pay).performClick();
		// The intent OrderList starts on Pay serves as the payment answer; it carries no success
		// code, and the test expects payment_failed.
		Intent answer = shadowOf(order).getNextStartedActivity();
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
		assertEquals(pay.getString(R.string.payment_failed), TestSupport.dialogMessage(10));
		assertEquals(ListSelection.class.getName(), confirmAndNext(pay));
		// A failed payment must leave job 1002 held on the server.
		assertTrue(PrintServer.heldJobs("alice").contains("1002"));
	}

	@Test
	public void paidOrderIsPrintedAndLeavesTheHeldList() {
		openOrder();
		// COMMAND_PAY_BY_WX with error code 0 is a successful payment answer.
		Intent paid = new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
		WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup().get();
		// dialogMessage waits up to 10 seconds, so the print request has been answered before
		// heldJobs is read.
		assertEquals(pay.getString(R.string.INF0032), TestSupport.dialogMessage(10));
		assertFalse(PrintServer.heldJobs("alice").contains("1002"));
		assertEquals(ListSelection.class.getName(), confirmAndNext(pay));
	}

	@Test
	public void paidOrderWhosePrintIsRefusedShowsThatAnswer() throws InterruptedException {
		openOrder();
		ResourceService rs = ResourceService.getInstance();
		// job 1002 was released at the printer meanwhile
		HttpService.getInstance().printJobs(rs.getCurrentPrinter(), "R200", "alice", "<job_id>1002</job_id>");
		Intent paid = new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, 0);
		TestSupport.holdServer(2000);
		Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
		// the refusal is answered once: the server is gone before the answer is shown
		long end = System.currentTimeMillis() + 10000;
		// Polls every 20 ms while the main looper has nothing queued, for at most 10 seconds;
		// queued work means the answer has reached the main thread, and the server can be stopped.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		PrintServer.stop();
		// The server's own refusal text must reach the dialog unchanged.
		assertEquals("Job 1002 is not held for alice", TestSupport.dialogMessage(5));
	}

	@Test
	public void refreshBroadcastRegistersTheAppWithWeChat() {
		// Cleared first so the wait below can only end when the broadcast registers the app again.
		WXAPIFactory.registeredAppId = null;
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		TestSupport.waitFor(() -> WXAPIFactory.registeredAppId != null, 5);
		assertEquals(Constants.APP_ID, WXAPIFactory.registeredAppId);
	}
}
