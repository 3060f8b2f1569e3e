// Stand-in for the WeChat SDK (no registry serves it): only the members this app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
