/*
 * Sugar ORM row for a user with profile, device, code and flag fields. UserManager treats the row
 * with isOwner set as the current user, and its isVerified decides what isLogin returns.
 */
package com.peldevia.wei.model;

import com.orm.SugarRecord;

public class YoUser extends SugarRecord<YoUser> {
	public String userId;
	public String deviceId;
	public String deviceType;
	public String mobile;
	public String name;
	public String profilePic;
	public String realName;
	public String recoverCode;
	public String confirmationCode;
	public String password;
	public String countryCode;
	public String ageType;
	public String gender;
	public String userType;
	public boolean isVerified;
	public boolean isBlock;
	public boolean isOwner;
	/**
	 * New rows start with pushCount 0 and isContact set to the string "NO".
	 */
	public int pushCount = 0;
	public String isContact = "NO";
	public long lastUpdate;
	public long getLastUpdate() {
		return lastUpdate;
	}

}
