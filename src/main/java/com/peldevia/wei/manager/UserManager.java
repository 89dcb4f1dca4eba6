/*
 * Tracks the app's current user in one shared instance, backed by the Sugar ORM YoUser table and
 * the "USERID" and "SESSION" preferences. isLogin finds the owner row and caches it as the current
 * user. setUser replaces the current user and stores its id, and logout unverifies the owner and
 * clears the session.
 */
package com.peldevia.wei.manager;

import android.content.Context;
import android.net.Uri;

import com.peldevia.wei.R;
import com.peldevia.wei.model.YoUser;
import com.peldevia.wei.util.WeiUtil;

import java.util.List;

public class UserManager {

	private static UserManager singleton = null;
	private Context mContext;
	/**
	 * The static field outlives any instance; a blank YoUser is created only when no user has been
	 * set yet.
	 */
	private static YoUser mUser;
	
	public static synchronized UserManager getInstance(Context context) {
		if (singleton == null) singleton = new UserManager(context);
		return singleton;
	}
	
	private UserManager(Context context) {
		singleton = this;
		singleton.mContext = context;
		if(mUser == null) {
			mUser = new YoUser();
		}
	}
	
	public void setUser(YoUser user) {
		mUser = user;
		// user must not be null, since its userId is read here.
		WeiUtil.savePreferences(mContext, "USERID", user.userId);
	}
	
	public boolean isLogin() {
		// The first row marked owner becomes the current user, and its isVerified is returned.
		// With no owner row, the result is false and mUser is left unchanged.
		List<YoUser> users = YoUser.listAll(YoUser.class);
		
		if(!users.isEmpty()) {
			for (YoUser user : users) {
				if(user.isOwner) {
					mUser = user;
					return user.isVerified;
				}
			}
		}
		return false;
	}
	
	public YoUser getUser() {
		return mUser;
	}
	
	/**
	 * The stored owner stays, unverified, so isLogin() is false until a new code is confirmed; the
	 * session is dropped.
	 */
	public void logout() {
		for (YoUser user : YoUser.listAll(YoUser.class)) {
			if (user.isOwner) {
				user.isVerified = false;
				user.save();
			}
		}
		WeiUtil.savePreferences(mContext, "SESSION", "");
	}
	public String getDefaultImage() {
		// Builds an android.resource URI from the launcher icon's package, type and entry names.
		return Uri.parse("android.resource://" + mContext.getResources().getResourcePackageName(R.drawable.ic_launcher)
				 + '/' + mContext.getResources().getResourceTypeName(R.drawable.ic_launcher) + '/' 
				 + mContext.getResources().getResourceEntryName(R.drawable.ic_launcher) ).toString();
	}
}
