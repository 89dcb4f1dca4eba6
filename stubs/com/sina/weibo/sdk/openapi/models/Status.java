/*
 * Stand-in for com.sina.weibo.sdk.openapi.models.Status of the Sina Weibo SDK, which no registry
 * serves. One Weibo post, read from Weibo's JSON; null when the text is not such JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Status {

	public String id;

	public static Status parse(String json) {
		try {
			return parse(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	static Status parse(JSONObject obj) {
		Status status = new Status();
		status.id = obj.optString("idstr", obj.optString("id"));
		return status;
	}
}
