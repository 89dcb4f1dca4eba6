/*
 * Stand-in for com.sina.weibo.sdk.openapi.models.StatusList of the Sina Weibo SDK, which no
 * registry serves. A page of Weibo posts, read from Weibo's JSON ({"statuses":[...],
 * "total_number":n}); null when the text is not such JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StatusList {

	public ArrayList<Status> statusList = new ArrayList<Status>();
	public int total_number;

	public static StatusList parse(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			StatusList list = new StatusList();
			list.total_number = obj.optInt("total_number");
			JSONArray statuses = obj.optJSONArray("statuses");
			for (int i = 0; statuses != null && i < statuses.length(); i++) {
				list.statusList.add(Status.parse(statuses.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
