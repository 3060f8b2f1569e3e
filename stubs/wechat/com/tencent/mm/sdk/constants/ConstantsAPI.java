// Stand-in for the WeChat SDK (no registry serves it): only the members this app calls.
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {
	int COMMAND_PAY_BY_WX = 5;
}
