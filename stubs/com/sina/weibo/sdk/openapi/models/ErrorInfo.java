/*
 * Stand-in for com.sina.weibo.sdk.openapi.models.ErrorInfo of the Sina Weibo SDK, which no
 * registry serves. A Weibo error body ({"error":..,"error_code":..,"request":..}); null when the
 * text is not such JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {

	public String error;
	public String error_code;
	public String request;

	public static ErrorInfo parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			ErrorInfo info = new ErrorInfo();
			info.error = obj.optString("error");
			info.error_code = obj.optString("error_code");
			info.request = obj.optString("request");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code + ", request: " + request;
	}
}
