/*
 * Plain holder for a service's ids, name, picture, URLs and timestamps; its boxed Boolean flags
 * stay null unless set.
 */
package com.peldevia.wei.model;

public class WeiServicePojo {
	public String callbackUrl;
	public String createdAt;
	public String description;
	public String greetingUrl;
	public String id;
	public String profilePic;
	public String serviceId;
	public String serviceName;
	public String updatedAt;
	public String userId;
	public Boolean isApproved;
	public Boolean isEnabled;
	public Boolean isSubscribed;
	public Boolean requireLocation;
}
