/*
 * Looks up a yo_user row by user_id and returns the first match, or null when none exists.
 */
package com.peldevia.wei.controller;

import com.peldevia.wei.model.YoUser;

import java.util.List;

public class UserController {
	public static YoUser findUserByUid(String uid) {
		List<YoUser> resultList = YoUser.findWithQuery(YoUser.class, "Select * from yo_user where user_id = ?", uid);
        return resultList.isEmpty() ? null : resultList.get(0);
    }
}
