/*
 * Stand-in for com.sina.weibo.sdk.api.share.BaseRequest of the Sina Weibo SDK, which no registry
 * serves. A request to the Weibo app; it writes itself into the Intent's extras.
 */
package com.sina.weibo.sdk.api.share;

import android.os.Bundle;

public abstract class BaseRequest {

	public String transaction;

	public void toBundle(Bundle b) {
		b.putString("transaction", transaction);
	}
}
