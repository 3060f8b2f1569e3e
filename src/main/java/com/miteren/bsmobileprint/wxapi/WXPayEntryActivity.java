/*
 * Receives WeChat pay results and turns them into the next screen of the print flow. onCreate and
 * onNewIntent hand the incoming intent to the SDK, which calls onResp. For a successful pay
 * response, a worker thread calls payPrinting with the printer, reader and user held in
 * ResourceService. Network calls stay on worker threads, while every dialog is posted to the main
 * looper. Each dialog's confirm button clears the shared job and order lists before moving on to
 * ListSelection or MainClient.
 */
package com.miteren.bsmobileprint.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miteren.bsmobileprint.ListSelection;
import com.miteren.bsmobileprint.MainClient;
import com.miteren.bsmobileprint.R;
import com.miteren.bsmobileprint.obj.Printer;
import com.miteren.bsmobileprint.service.HttpService;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.weixin.Constants;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		// The SDK instance is kept in a field so onNewIntent can reuse it for later results.
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newer intent, and handleIntent then dispatches the
		// result to onResp through the same api.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * Requests from WeChat are ignored; only responses are acted on.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);

		// Only pay responses go further; any other response type is just logged.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			// Copied to a final local so the anonymous worker thread can read it.
			final int errCode = resp.errCode;

			// payPrinting is a network call, so it runs off the main thread, and each dialog below
			// is posted back to the main looper.
			new Thread() {
				public void run() {
					// An errCode of 0 is the SDK's success code; every other value goes to the
					// last branch.
					if (errCode == 0) {
						final String payResult = HttpService.getInstance().payPrinting(
								ResourceService.getInstance()
										.getCurrentPrinter(),
								ResourceService.getInstance().currentReader,
								ResourceService.getInstance().userName);
						// A payPrinting result starting with INF0009 shows the INF0032 message and
						// then rescans the card; any other result shows the server's own text.
						if (payResult.startsWith("INF0009")) {
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											WXPayEntryActivity.this);
									builder.setMessage(R.string.INF0032)
											.setCancelable(false)
											.setPositiveButton(
													R.string.btnConfirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.dismiss();
															// Both shared lists are emptied before the next
															// screen opens.
															ResourceService
																	.getInstance().jobList
																	.clear();
															ResourceService
																	.getInstance().orderList
																	.clear();

															// The card scan is another network call, so it gets
															// its own thread even though the click arrives on
															// the main thread.
															new Thread() {
																public void run() {
																	Printer printer = ResourceService
																			.getInstance()
																			.getCurrentPrinter();
																	String mfp_direct_print = ResourceService
																			.getInstance().mfp_direct_print;
																	String result = HttpService
																			.getInstance()
																			.scanCard_notMFP(
																					printer,
																					ResourceService
																							.getInstance().userName,
																					ResourceService
																							.getInstance().currentReader,
																					mfp_direct_print);
																	// A reply that begins with an XML declaration is
																	// passed to assemblyJobList and opens ListSelection;
																	// any other reply returns to MainClient.
																	if (result
																			.startsWith("<?xml version=")) {

																		ResourceService
																				.getInstance()
																				.assemblyJobList(
																						result);
																		Intent intent = new Intent();
																		intent.setClass(
																				WXPayEntryActivity.this,
																				ListSelection.class);
																		// If the target activity is already in the task,
																		// CLEAR_TOP finishes the activities above it instead
																		// of stacking a second copy.
																		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		startActivity(intent);

																	} else {
																		Intent intent = new Intent();
																		intent.setClass(
																				WXPayEntryActivity.this,
																				MainClient.class);
																		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		startActivity(intent);
																	}
																}
															}.start();

														}
													});
									builder.show();
								}
							});
						} else {
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									String result = payResult;
									AlertDialog.Builder builder = new AlertDialog.Builder(
											WXPayEntryActivity.this);
									// Any result other than the literal ERROR has its first eight
									// characters dropped before display, so such a result must
									// hold at least eight characters; ERROR is shown as it is.
									if (!result.equals("ERROR")) {
										result = result.substring(8);
									}
									builder.setMessage(result)
											.setCancelable(false)
											.setPositiveButton(
													R.string.btnConfirm,
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.dismiss();
															ResourceService
																	.getInstance().jobList
																	.clear();
															ResourceService
																	.getInstance().orderList
																	.clear();

															// Unlike the other two branches, this path goes
															// straight to MainClient without scanning the card
															// again.
															Intent intent = new Intent();
															intent.setClass(
																	WXPayEntryActivity.this,
																	MainClient.class);
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);

														}
													});
									builder.show();
								}
							});
						}
					} else { /*支付失败*/
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										WXPayEntryActivity.this);
								// Here too, confirming rescans the card: the user lands on
								// ListSelection if the server returns an XML job list, and on
								// MainClient otherwise.
								builder.setMessage(R.string.payment_failed)
										.setCancelable(false)
										.setPositiveButton(
												R.string.btnConfirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.dismiss();
														ResourceService
																.getInstance().jobList
																.clear();
														ResourceService
																.getInstance().orderList
																.clear();

														new Thread() {
															public void run() {
																Printer printer = ResourceService
																		.getInstance()
																		.getCurrentPrinter();
																String mfp_direct_print = ResourceService
																		.getInstance().mfp_direct_print;
																String result = HttpService
																		.getInstance()
																		.scanCard_notMFP(
																				printer,
																				ResourceService
																						.getInstance().userName,
																				ResourceService
																						.getInstance().currentReader,
																				mfp_direct_print);
																if (result
																		.startsWith("<?xml version=")) {

																	ResourceService
																			.getInstance()
																			.assemblyJobList(
																					result);
																	Intent intent = new Intent();
																	intent.setClass(
																			WXPayEntryActivity.this,
																			ListSelection.class);
																	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																	startActivity(intent);

																} else {
																	Intent intent = new Intent();
																	intent.setClass(
																			WXPayEntryActivity.this,
																			MainClient.class);
																	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																	startActivity(intent);
																}
															}
														}.start();
													}
												});
								builder.show();
							}
						});
					}
				}
			}.start();
		}
	}
}
