// Stand-in for the WeChat SDK (no registry serves it). Billing is not rebuilt: every pay
// request is answered unpaid, delivered as WeChat does, by an intent to the app's
// wxapi.WXPayEntryActivity that handleIntent turns into onResp. registerApp records the app id.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	public static final String EXTRA_TYPE = "_wxapi_command_type";
	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	/** Answer for a pay request that was not paid (the user did not complete the payment). */
	public static final int ERR_UNPAID = -2;

	/** App id recorded by the last registerApp call. */
	public static String registeredAppId;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			public boolean sendReq(BaseReq req) {
				if (req.getType() != ConstantsAPI.COMMAND_PAY_BY_WX)
					return false;
				Intent answer = new Intent();
				answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
				answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				answer.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX);
				answer.putExtra(EXTRA_ERR_CODE, ERR_UNPAID);
				context.startActivity(answer);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX)
					return false;
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_UNPAID);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
