/*
 * Stand-in for com.sina.weibo.sdk.api.TextObject of the Sina Weibo SDK, which no registry
 * serves. The text part of a Weibo message.
 */
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class TextObject {

	public String actionUrl;
	public String title;
	public String text;

	void toBundle(Bundle b) {
		b.putString("textTitle", title);
		b.putString("text", text);
		b.putString("textActionUrl", actionUrl);
	}
}
