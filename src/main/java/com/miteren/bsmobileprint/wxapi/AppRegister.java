/*
 * Broadcast receiver that registers Constants.APP_ID with WeChat on every broadcast it gets,
 * building a new IWXAPI each time with null given to the factory as the app id.
 */
package com.miteren.bsmobileprint.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miteren.bsmobileprint.weixin.Constants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null);

		// 将该app注册到微信
		api.registerApp(Constants.APP_ID);
	}
}
