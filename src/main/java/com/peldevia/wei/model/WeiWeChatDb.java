/*
 * Sugar ORM row holding an app id and an app key, plus three strings and one image for each of the
 * groups prefixed us, hk and cn.
 */
package com.peldevia.wei.model;

import com.orm.SugarRecord;

public class WeiWeChatDb extends SugarRecord<WeiWeChatDb> {
	public String appId;
	public String appKey;
	public String usString1;
	public String usString2;
	public String usString3;
	public String hkString1;
	public String hkString2;
	public String hkString3;
	public String cnString1;
	public String cnString2;
	public String cnString3;


	public String usImage;

	public String hkImage;

	public String cnImage;


	/**
	 * Arguments go in field order: the app id and key, then three strings each for us, hk and cn,
	 * then the us, hk and cn images.
	 */
	public WeiWeChatDb(String appId, String appKey, String usString1,
			String usString2, String usString3, String hkString1,
			String hkString2, String hkString3, String cnString1,
			String cnString2, String cnString3, String usImage,
			String hkImage, String cnImage) {
		this.appId = appId;
		this.appKey = appKey;
		this.usString1 = usString1;
		this.usString2 = usString2;
		this.usString3 = usString3;
		this.hkString1 = hkString1;
		this.hkString2 = hkString2;
		this.hkString3 = hkString3;
		this.cnString1 = cnString1;
		this.cnString2 = cnString2;
		this.cnString3 = cnString3;
		this.usImage = usImage;
		this.hkImage = hkImage;
		this.cnImage = cnImage;
	}

	/**
	 * Leaves every field null; Sugar ORM builds rows through this constructor when reading.
	 */
	public WeiWeChatDb() {

	}


}
