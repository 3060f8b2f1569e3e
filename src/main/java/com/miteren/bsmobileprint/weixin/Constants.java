/*
 * Static WeChat settings; APP_ID is what the wxapi classes pass to the SDK.
 */
package com.miteren.bsmobileprint.weixin;

public class Constants {
	public static final String APP_ID = "YOUR_WX_APP_ID";
	// 商户号
	public static final String MCH_ID = "YOUR_MCH_ID";
	// API密钥
	public static final String API_KEY = "YOUR_API_KEY";
}
