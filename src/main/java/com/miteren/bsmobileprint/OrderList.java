/*
 * Shows the order ListSelection built from ResourceService.orderList with a total line, and sends
 * a pay request through the IWXAPI when Pay is tapped. The API is created and registered with
 * Constants.APP_ID in onCreate, before any tap can reach onClick.
 */
package com.miteren.bsmobileprint;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.miteren.bsmobileprint.adapt.OrderAdapt;
import com.miteren.bsmobileprint.service.ResourceService;
import com.miteren.bsmobileprint.weixin.Constants;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The ticked priced jobs (ResourceService.orderList) with their totals; Pay sends a WeChat pay
 * request, whose answer comes to WXPayEntryActivity.
 */
public class OrderList extends ActionBarActivity implements View.OnClickListener {

	private ActionBar actionBar;
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.order_title);

		ListView list = (ListView) findViewById(R.id.OrderListView);
		list.setAdapter(new OrderAdapt(this));

		ResourceService rs = ResourceService.getInstance();
		TextView total = (TextView) findViewById(R.id.orderTotal);
		// order_total is a format string with four arguments in this order: surfaces, colour
		// surfaces, currency label and amount.
		total.setText(getString(R.string.order_total, rs.gettotalsurfaces(), rs.gettotalcolorsurfaces(),
				rs.yuan, String.valueOf(rs.gettotalpay())));

		Button pay = (Button) findViewById(R.id.pay);
		pay.setOnClickListener(this);

		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		api.registerApp(Constants.APP_ID);
	}

	@Override
	public void onClick(View v) {
		ResourceService rs = ResourceService.getInstance();
		// The current time in milliseconds becomes the trade number and is stored in the
		// singleton, so each tap makes a new number.
		rs.out_trade_no = String.valueOf(System.currentTimeMillis());
		PayReq req = new PayReq();
		req.appId = Constants.APP_ID;
		req.partnerId = Constants.MCH_ID;
		req.prepayId = rs.out_trade_no;
		req.packageValue = "Sign=WXPay";
		// The amount travels as text in extData and comes from the same gettotalpay as the total
		// line.
		req.extData = String.valueOf(rs.gettotalpay());
		api.sendReq(req);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
