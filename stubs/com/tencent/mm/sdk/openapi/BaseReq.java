/*
 * Stand-in for com.tencent.mm.sdk.openapi.BaseReq of the old Tencent WeChat SDK, which no
 * registry serves. A request to the WeChat app; it writes itself into the Intent's extras.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {

	public String transaction;

	public void toBundle(Bundle b) {
		b.putString("transaction", transaction);
	}
}
