/*
 * Holds one service message like PushDetail, but with an int messageType and a primitive isReply
 * that defaults to false.
 */
package com.peldevia.wei.model;

public class ServiceValley {
	public int id;
	public String senderId;
    public String receiverId;
    public String wordType;
    public int messageType;
    public String shareContent;
    public String message;
    public boolean isReply;
	public String createdAt;
	public String updatedAt;
	public ServiceValley() {
		
	}
	public YoUser senderObject;
}
