/*
 * Builds a YoUser from a server JSON user object, taking pushCount from an optional second count
 * object. A missing or mistyped key stops the parse with a printed JSONException, and the user
 * comes back with only the fields set before that key.
 */
package com.peldevia.wei.dao;

import android.content.Context;

import com.peldevia.wei.model.YoUser;

import org.json.JSONException;
import org.json.JSONObject;

public class YoUserDao {
    public static YoUser parseJsonObj(JSONObject obj, JSONObject countObj, Context ctx) {
        YoUser u = new YoUser();
        try {

            u.userId = obj.getString("user_id");
            u.name = obj.getString("name");
            u.gender = obj.getString("gender");
            u.ageType = obj.getString("age_type");
            u.countryCode = obj.getString("mobile_country_code");
            u.mobile = obj.getString("mobile_number");
            u.isVerified = obj.getBoolean("is_verified");
            u.profilePic = obj.getString("profile_pic");

            if (countObj != null) {
                u.pushCount = countObj.getInt("push_count");
            }

            // A leading zero is dropped, so "0123" becomes "123" and the number matches lookups
            // keyed by country code plus mobile.
            if (u.mobile.startsWith("0")) {
                u.mobile = u.mobile.substring(1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return u;
    }
}
